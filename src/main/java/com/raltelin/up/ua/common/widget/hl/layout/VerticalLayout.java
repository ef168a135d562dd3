package com.raltelin.up.ua.common.widget.hl.layout;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.hl.AbstractUaHlWidget;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * An algorithm which lays out widgets vertically (i.e. one above another).
 */
public final class VerticalLayout implements Toolkit.Container.LayoutAlgorithm {
    /**
     * Whether or not the content will be horizontally centered.
     */
    private final boolean centerContent;
    
    /**
     * This is also what getIsDecorated reports. Without it, getDecorators returns an empty array.
     */
    private boolean hasSeparators;
    
    private boolean hasBorder;
    
    /**
     * @param doCenterContent If true, content will be horizontally centered.
     */
    public VerticalLayout(boolean doCenterContent, boolean withSeparators, boolean withBorder) {
        centerContent = doCenterContent;
        hasSeparators = withSeparators;
        hasBorder = withBorder;
    } //end constructor
    
    /**
     * See {@link Toolkit.Container.LayoutAlgorithm#getPreferredHeight}.
     */
    public int getPreferredHeight(AbstractUaHlWidget[] widgetArray, int containerWidth, int packHeight, 
            int widgetHeightLimit, UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
        // Runs the layout computation without setting any bounds.
        return layoutImpl(widgetArray, containerWidth, packHeight, widgetHeightLimit, containerAttrs, false);
    } //end getPreferredHeight();
    
    /**
     * Nothing smart here, just assuming we want to inherit the width of our container for now.
     */
    public int getPreferredWidth(AbstractUaHlWidget[] widgets, int containerWidth, UaThemeAttrs attrs, 
            UaThemeAttrs.ForContainer containerAttrs) {
        return containerWidth;
    }
    
    /**
     * See {@link Toolkit.Container.LayoutAlgorithm#layout}.
     */
    public void layout(AbstractUaHlWidget[] widgetArray, int containerWidth, int packHeight, int widgetHeightLimit, 
            UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
        // Same computation as getPreferredHeight but with bounds set. The used height is discarded
        // here.
        layoutImpl(widgetArray, containerWidth, packHeight, widgetHeightLimit, containerAttrs, true);
    } //end layout();

    /**
     * {@inheritDoc}
     */
    public boolean getIsDecorated() {
        return hasSeparators;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getHasBorder() {
        return hasBorder;
    }


    /**
     * {@inheritDoc}
     */
    public Toolkit.Container.Decorator[] getDecorators(int containerWidth, int containerHeight, 
            AbstractUaHlWidget[] widgetArray, UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
        Toolkit.Container.Decorator[] theDecorators;
        // Without separators no decorators are produced at all, not even a border or a background,
        // even when hasBorder is true.
        if (!hasSeparators) {
            theDecorators = new Toolkit.Container.Decorator[0];
        }
        else {
            AbstractUaHlWidget[] visibleOnes = getVisibleWidgets(widgetArray);
            // Capacity: a separator and a background per visible widget, plus one for the border.
            WlArrayList decorators = new WlArrayList(visibleOnes.length * 2 + 1);
            if (hasBorder) {
                decorators.add(new Toolkit.Container.Decorator.Border());
            }
            
            addBgsAndSeparators(containerWidth, containerHeight, visibleOnes, decorators);
            
            theDecorators = new Toolkit.Container.Decorator[decorators.getSize()];
            decorators.toArray(theDecorators);
        }
        
        return theDecorators;
    }

    /**
     * For now, just assumes we inherit the height of our container to pack against, i.e. we don't shrink to fit.
     * Sets the bounds of the widgets (assumed to be in layout form).  It also returns the used height.
     */
    private int layoutImpl(AbstractUaHlWidget[] widgetArray, int containerWidth, int packHeight, int widgetHeightLimit, 
            UaThemeAttrs.ForContainer containerAttrs, boolean setBounds) {
        // The border is taken from both sides. Example: width 240 and thickness 2 give 236 usable
        // pixels starting at x 2.
        int availableWidth = containerWidth;
        if (hasBorder) {
            availableWidth -= (containerAttrs.getBorderThickness() * 2);
        }
        int availableHeight = packHeight;
        int heightContentSoFar = 0;
        
        int xStart = 0;
        if (hasBorder) {
            xStart = containerAttrs.getBorderThickness();
        }

        // Widgets with no on-screen component take no space and get no bounds.
        for (int i = 0; i < widgetArray.length; ++i) {            
            AbstractUaHlWidget.WidgetOnScreenComponent component = widgetArray[i].getOnScreenComponentIfAny();
            if (component != null) {
                int itemHeight = component.getPreferredHeight(availableWidth, widgetHeightLimit);
                int newHeightContentSoFar = heightContentSoFar;
                //Although this should already be true, let's guard against a buggy component
                if (itemHeight > 0) {
                    newHeightContentSoFar += itemHeight;
                    // Every positive-height widget reserves one separator height below itself, the
                    // last one included. Example: heights 20 and 30 with a 1-pixel separator give
                    // y 0 and 21 and a total of 52.
                    if (hasSeparators) {
                        //Let's account for a separator
                        newHeightContentSoFar 
                            += containerAttrs.getHorizontalSeparatorAttrs().getEffectiveHeight();
                    }
                }
                
                if (setBounds) {
                    // An item is never wider than the usable width.
                    int itemWidth = Math.min(component.getPreferredWidth(availableWidth), availableWidth);
                    int itemX = xStart;                    
                    if (centerContent) {
                        itemX = xStart + (availableWidth - itemWidth) / 2;
                    }
                    // The item's y is the height used before it, so the separator space it added
                    // lies below it.
                    int itemY = heightContentSoFar;
                    
                    //Now set the bounds, making sure that we don't let the item be taller than the packHeight.
                    component.setBounds(itemX, itemY, itemWidth, itemHeight, 
                        Math.min(availableHeight, widgetHeightLimit));
                    
                }
                heightContentSoFar = newHeightContentSoFar;
            }
        }
        
        return heightContentSoFar;
    }
    
    /**
     * Adds decorations to the decorators for background colors and separators.
     * @param containerWidth The width of the container.
     * @param containerHeight The height of the container.
     * @param visibleOnes An array of the widgets which are visible.
     * @param decorators A wlarraylist which decorators will get added to.
     */
    private void addBgsAndSeparators(int containerWidth, int containerHeight, 
            AbstractUaHlWidget[] visibleOnes, WlArrayList decorators) {
        
        // Every entry comes from getVisibleWidgets, so each one has an on-screen component. With
        // fewer than two visible widgets, one background fills the container and no separator is
        // drawn.
        if (visibleOnes.length >= 2) {
            int curY = 0;
            AbstractUaHlWidget.WidgetOnScreenComponent component = visibleOnes[0].getOnScreenComponentIfAny();
            
            // The first widget gets a background from the container top to its bottom and no
            // separator above it.
            int onScreenY = component.getY();
            int bottomY = onScreenY + component.getHeight();
            decorators.add(new Toolkit.Container.Decorator.Background(0, curY, containerWidth, bottomY - curY));
            curY = bottomY;
            
            // For each middle widget, a separator goes at its top and a background spans from the
            // previous bottom to its bottom, so any gap belongs to the following widget's band.
            for (int i = 1; i < visibleOnes.length - 1; ++i) {
                //This valid widget should be visible, so we know it has an on-screen component
                component = visibleOnes[i].getOnScreenComponentIfAny();
                onScreenY = component.getY();
                bottomY = onScreenY + component.getHeight();
                decorators.add(new Toolkit.Container.Decorator.HorizontalSeparator(0, onScreenY, component.getWidth()));
                //Oh, and let's take care of the background
                decorators.add(new Toolkit.Container.Decorator.Background(0, curY, containerWidth, bottomY - curY));
                curY = bottomY;
            }
            
            //Last one
            AbstractUaHlWidget.WidgetOnScreenComponent lastWidget = 
                visibleOnes[visibleOnes.length - 1].getOnScreenComponentIfAny();
            // The last background runs to the container bottom, but is never shorter than the last
            // widget's height.
            onScreenY = lastWidget.getY();
            int onScreenHeight = lastWidget.getHeight();
            decorators.add(
                new Toolkit.Container.Decorator.HorizontalSeparator(0, onScreenY, lastWidget.getWidth()));
            decorators.add(new Toolkit.Container.Decorator.Background(0, curY, containerWidth, 
                    Math.max(containerHeight - curY, onScreenHeight)));
        }
        else {
            decorators.add(new Toolkit.Container.Decorator.Background(0, 0, containerWidth, containerHeight));
        }
    }
    
    /**
     * Gets the visible widgets from the array.
     * @param widgetArray An array of widgets.
     * @return A possibly new array including only the visible widgets.
     */
    private AbstractUaHlWidget[] getVisibleWidgets(AbstractUaHlWidget[] widgetArray) {
        // A widget counts as visible only if it has an on-screen component with positive width and
        // height.
        WlArrayList visList = new WlArrayList(widgetArray.length);
        for (int i = 0; i < widgetArray.length; ++i) {
            AbstractUaHlWidget.WidgetOnScreenComponent component =
                widgetArray[i].getOnScreenComponentIfAny();
            if (component != null && component.getHeight() > 0 && component.getWidth() > 0) {
                visList.add(widgetArray[i]);
            }
        }
        
        AbstractUaHlWidget[] vis;
        // When every widget is visible, the input array itself is returned, not a copy.
        if (visList.getSize() == widgetArray.length) {
            vis = widgetArray;
        }
        else {
            vis = new AbstractUaHlWidget[visList.getSize()];
            visList.toArray(vis);
        }
        
        return vis;
    }
}
