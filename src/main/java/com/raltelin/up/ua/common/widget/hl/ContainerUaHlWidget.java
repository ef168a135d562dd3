/*
 * Connects a toolkit container to the middle-level (ML) widget layer. It keeps a list of child
 * widgets and a layout algorithm, and when it is put on screen it builds an on-screen component
 * that owns the ML containers the children are placed in. setOnScreen picks a decorated variant
 * (separators, row backgrounds, border, optional scrolling) or an undecorated one from the layout
 * algorithm, and that component's constructor attaches the existing children to its children's
 * container. addWidget attaches later children and asks the parent to resize, and it relays out
 * the container. Each layout pass runs the algorithm over the child array at the component's size,
 * then grows the content size to the farthest child edge so that HW containers can scroll.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ClassUtil;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.up.ua.common.widget.ml.AbstractUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.HwContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * The concrete off-screen widget class for the abstract
 * Toolkit.Container class.
 * 
 * @see AbstractUaHlWidget
 * 
 * @see ContainerUaHlWidget.UndecoratedOnScreenComponent
 * @see ContainerUaHlWidget.DecoratedOnScreenComponent
 */
public final class ContainerUaHlWidget 
	extends NotLabeledUaHlWidget implements Toolkit.Container 
{
    /**
     * Base for both on-screen variants: shared sizing, a layout guard that can't recurse,
     * off-screen teardown and debug text. Subclasses supply the ML widget tree through getMlWidget
     * and getChildrensContainer, and place the children in layoutImpl.
     */
    private abstract class OnScreenComponent 
    	extends NotLabeledUaHlWidget.NotLabeledOnScreenComponent 
    {
        protected abstract ContainerUaMlWidget getChildrensContainer();
        protected abstract UaMlWidget getMlWidget();
        protected abstract void layoutImpl();
        protected abstract boolean hasBorder();

        final ContainerUaHlWidget container = ContainerUaHlWidget.this;

		public OnScreenComponent(final ContainerUaMlWidget parentIfAny) {
            super(parentIfAny);
        }

		/**
		 * Delegates to the children's container, passing no widget to start searching after.
		 */
		public void focusFirstTextField() {
			getChildrensContainer().focusTextFieldAfter(null);
		}
		
        /**
         * The available height is passed both as the available height and as the limit for
         * flexible-height children. The result is then clamped for bordered or top-level
         * containers. With 200 available and 350 asked for, those return 200 and scroll their
         * content, while a nested container without a border returns 350 and makes its parent
         * grow.
         */
        public final int getPreferredHeight
            (final int availableWidth, final int availableHeight) 
        {
            UaThemeAttrs.ForContainer l_attrs = getNestedContainerAttrs();

            // Get the "best" height.
        	int preferredHeight = container.layoutAlgorithm.
        		getPreferredHeight
            		(   container.childList.toArray(), 
            			availableWidth, availableHeight, availableHeight, 
            			container.getUaTheme().getAttrs(), l_attrs);

            // If we have a border or are the top-level container, then
            // limit ourselves to the availableHeight.
            if (    preferredHeight > availableHeight 
                 && (   container.layoutAlgorithm.getHasBorder() 
                     || null == parentIfAny
                    )
               )
            {
                preferredHeight = availableHeight;
            }
            // A non-positive answer from the algorithm becomes 0, so callers never see a negative
            // size.
            if (preferredHeight <= 0) {
            	preferredHeight = 0;
            }

            return preferredHeight;
        }
        
        /**
         * Unlike the height, the width is not clamped to availableWidth; only negative values are
         * raised to 0.
         */
        public final int getPreferredWidth(final int availableWidth) {

            UaThemeAttrs.ForContainer l_attrs = getNestedContainerAttrs();

            int preferredWidth = container.layoutAlgorithm.
            	getPreferredWidth
            	(	container.childList.toArray(),	availableWidth,
            		container.getUaTheme().getAttrs(),
            		l_attrs
            	);
            
            if (preferredWidth <= 0) {
            	preferredWidth = 0;
            }
        	return preferredWidth;
        }

        protected final void clear() {
            getChildrensContainer().clear();
        }

        /**
         * Focus changes are ignored for containers; the method is final, so neither variant can
         * react to them.
         */
        protected final void setHasFocus(boolean hasFocus) {
        }

        /**
         * Order matters here: children leave the screen first so that their own ML widgets are
         * released, then this component's ML widget is removed from its ML parent. Last, the
         * container forgets this component, so getOnScreenComponentIfAny returns null and a later
         * setOnScreen builds a fresh one.
         */
        protected final void setOffScreenImpl() {
            // Here we must clear out all the widget objects associated with my children.
            for (int i = 0; i < container.getNumChildren(); i++) {
            	final AbstractUaHlWidget.WidgetOnScreenComponent 
            		onScreenComponentIfAny = 
            			container.childList.getWidget(i).
            			getOnScreenComponentIfAny();
                if (null != onScreenComponentIfAny) {
                    onScreenComponentIfAny.setOffScreen();
                }
            }
            
            // Now remove me altogether.
            final AbstractUaMlWidget mlWidget = (AbstractUaMlWidget) getMlWidget();
            final ContainerUaMlWidget parentIfAny = mlWidget.getParentIfAny();
            if (null != parentIfAny) {
                parentIfAny.deleteChildWidget(mlWidget);
            }
            container.onScreenComponentIfAny = null;
        }

        /**
         * True while layoutImpl is running; a layout() call that arrives then is recorded instead
         * of running again inside the current pass.
         */
        private boolean isLayingOut = false;
        /**
         * Set by such a nested call, this makes the running pass loop once more after its current
         * layoutImpl finishes.
         */
        private boolean needsAnotherLayout = false;
        /**
         * Repeats layoutImpl until no request arrives during a pass, then invalidates once. Two
         * requests made during one pass still cause only one more pass.
         */
        protected final void layout() {
            if (isLayingOut) {
                needsAnotherLayout = true;
            }
            else {
                isLayingOut = true;
                do {
                    needsAnotherLayout = false;
                    layoutImpl();
                }
                while (needsAnotherLayout);
                isLayingOut = false;
                invalidate();
            }
        }
        
        /**
         * Builds a tree dump: this component's bounds, class name and label, then each child's own
         * dump on a new line with the indent widened by three spaces.
         */
        protected final String toString(final String indent) {
            final StringBuffer buf = new StringBuffer();
            
            buf.append
            	(  indent + boundsToString() + " " + 
            	   ClassUtil.getSimpleName(getClass()) + " (\"" +  
            	   container.getLabelIfNonEmpty() + "\") "
            	);
            
            final int numWidgetChildren = container.getNumChildren();
            if (0 >= numWidgetChildren) {
                buf.append (" No Children.");
            }
            for (int i = 0; i < numWidgetChildren; i++) {
                buf.append('\n');
                final AbstractUaHlWidget childWidget = 
                	container.childList.getWidget(i);
                buf.append(childWidget.getOnScreenComponentIfAny().
                        toString(indent + "   ")
                        );
            }
            
            return buf.toString();
        }

    }
    
    /**
     * Variant without decorations: one ML container holds the children directly. A top-level
     * component gets its own HW container that scrolls both ways; a nested one gets an LW
     * container added inside the parent's ML container.
     */
    private final class UndecoratedOnScreenComponent 
    	extends OnScreenComponent 
    {
        final ContainerUaHlWidget container = ContainerUaHlWidget.this;

        private final ContainerUaMlWidget containerWidget;
        
        private UndecoratedOnScreenComponent
        	(   final ContainerUaMlWidget parentIfAny,  
        		final UaLlWidgetToolkit toolkit
        	) 
        {
            super(parentIfAny);
            // A null parent means this is the top-level container, which needs its own scrollable
            // HW container.
            if (null == parentIfAny) {
            	final HwContainerUaMlWidget hwWidget = 
            		new HwContainerUaMlWidget(null, "", false, toolkit); 
            	hwWidget.setIsHorizontallyScrollable(true);
            	hwWidget.setIsVerticallyScrollable(true);
            	containerWidget = hwWidget;
            }
            else {
            	containerWidget = parentIfAny.addLwContainerWidget();
            }
            // containerWidget is already assigned here, so every child present at construction is
            // attached to this component's container.
            final int numWidgets = container.getNumChildren();
            for (int i=0; i<numWidgets; i++) {
                childList.getWidget(i).setChildrensContainerOnScreen
                    (getChildrensContainer());
            }
        }

        public ContainerUaMlWidget getChildrensContainer() {
            return containerWidget;
        }

        protected final UaMlWidget getMlWidget() {
            return containerWidget;
        }

        protected boolean hasBorder() {
            return false;
        }

        /**
         * Frames the ML container at this component's bounds and lays out the children. It then
         * sets the HW content size to the larger of the viewport and the farthest child edge.
         * Example: a 240x320 viewport with a child at y=300 and height 60 gives maxY 360, so the
         * content size is 240x360 and 40 pixels can scroll.
         */
        protected final void layoutImpl() {
	        final UaThemeAttrs.ForContainer l_attrs = getNestedContainerAttrs();

            final int width = getWidth();
            final int height = getHeight();
            containerWidget.setFrame(getX(), getY(), width, height);
            // A zero or negative size skips the layout and leaves the children where they were.
            if (width > 0 && height > 0) {
                container.layoutAlgorithm.layout
                    (container.childList.toArray(), 
                    	width, 		height, 
                    	getMaxHeightForFlexHeightWidget(), 
                    	container.getUaTheme().getAttrs(), 
                    	l_attrs);

                
                // Starting from the viewport size keeps the content size from ever being smaller
                // than the visible area.
                int maxX = width;
                int maxY = height;
                
                final int numWidgets = container.childList.getNumWidgets();
                for (int i=0; i<numWidgets; i++) {
                    final AbstractUaHlWidget.WidgetOnScreenComponent 
                    	widget = 
                    		container.childList.getWidget(i).
                    		getOnScreenComponentIfAny();
                    // A child that is not on screen ends the method early, so the content size
                    // stays as it was.
                    if (null == widget) {
                        return;
                    }
                    final int widgetMaxX = widget.getX() + widget.getWidth();
                    final int widgetMaxY = widget.getY() + widget.getHeight(); 
                    if (widgetMaxX > maxX) {
                        maxX = widgetMaxX;
                    }
                    if (widgetMaxY > maxY) {
                        maxY = widgetMaxY;
                    }
                }
                // Only the top-level HW container has a content size; a nested LW container is
                // sized only by its frame.
                if (containerWidget instanceof HwContainerUaMlWidget) {
                	final HwContainerUaMlWidget hwWidget = 
                		(HwContainerUaMlWidget) containerWidget;
                	hwWidget.setContentSize(maxX, maxY);
                }
            }
        }
         
    }

    /**
     * Decorated variant. A fixed outer widget holds a scrolling widget, which may be the outer
     * widget itself, an added HW scrolling container or an added LW container. Inside it sit an
     * optional LW row background canvas, the children's container and an HW decorator canvas, and
     * a border canvas goes on the outer widget when the algorithm has a border. createContainer
     * can rebuild everything below the outer widget, so those fields are not final.
     */
    private final class DecoratedOnScreenComponent 
    	extends OnScreenComponent 
    {
        final ContainerUaHlWidget container = ContainerUaHlWidget.this;

        private ContainerUaMlWidget containerWidget;
        private final ContainerUaMlWidget outerWidget;
    	
    	private ContainerUaMlWidget scrollingWidget;

    	private UaMlWidget backgroundWidgetIfAny;
    	private UaMlWidget decoratorWidgetIfAny;
    	private UaMlWidget borderWidgetIfAny;
    	
        /**
         * Empty until the first layout, so the painters draw nothing before then.
         */
        private Decorator.HorizontalSeparator[] hSeparators = new Decorator.HorizontalSeparator[0];
        private Decorator.Background[] rowBackgrounds = new Decorator.Background[0];
        /**
         * Set by each layoutImpl pass from the algorithm's decorators; BorderPainter draws only
         * while it is non-null.
         */
        private Decorator.Border borderIfAny;
        
        private DecoratedOnScreenComponent
        	(   final ContainerUaMlWidget parentIfAny,
        		final UaLlWidgetToolkit toolkit
        	) 
        {
            super(parentIfAny);
            
            // As in the undecorated variant, the top level gets its own HW container and a nested
            // container adds an LW container to its parent.
            outerWidget = (null == parentIfAny)?
            		(ContainerUaMlWidget)
            			new HwContainerUaMlWidget(null, "", false, toolkit):
            		parentIfAny.addLwContainerWidget();
            
            // The outer widget always gets the rounded background fill, whatever the scrolling
            // setup.
            outerWidget.setPainter
            	(new BackgroundPainter(container.getUaTheme(), true));
		
            // The first build assumes no scrolling; layoutImpl rebuilds with scrolling once the
            // content turns out to be taller than the viewport.
            createContainer(false);
        }

        /**
         * Fills the whole graphics context with the nested container fill color as a rounded
         * rectangle, ignoring the x, y, width and height arguments. The arc sizes are twice the
         * theme corner radius, so a radius of 6 gives arcs of 12. Nothing is painted when
         * isRounded is false.
         */
        private final class BackgroundPainter 
        	implements UaLlUiPlatform.Painter 
        {
            private final UaTheme uaTheme;
            private final boolean isRounded;

            private BackgroundPainter
            	(final UaTheme uaTheme, final boolean isRounded) 
            	{
                this.uaTheme = uaTheme;
                this.isRounded = isRounded;
            }
            

            public void paint
	        	(   final UaGraphicsContext g, 
	        		final int x, 	final int y, 
	        		final int width, final int height) 
	        		{
                if (isRounded) {
                    final int cornerRadius =
                            uaTheme.getAttrs().getCornerRadius();
                        g.setColor(getNestedContainerAttrs().getFillColor());
                    g.fillRoundRect(
                            0, 0, g.getWidth(), g.getHeight(),
                            cornerRadius << 1, cornerRadius << 1);
                }
            }
        }

        /**
         * Draws the rounded container border over the graphics context's full size, using the
         * nesting level counted from this container's parent. It draws only if the last layout
         * found a Border decorator.
         */
        private final class BorderPainter 
        	implements UaLlUiPlatform.Painter 
        {
        	public void paint(
        			final UaGraphicsContext g, final int x,
				final int y, final int width, final int height) {
        		int l_w = g.getWidth();
        		int l_h = g.getHeight();
                if (null != borderIfAny) {
	                final UaTheme uaTheme = container.getUaTheme();
            		final UaTheme.Renderer renderer = uaTheme.getRenderer();
            		renderer.drawRoundRectContainerBorder(
            				g, 
            				l_w, l_h,
            				getNestingLevelInBorderedContainers(
                            container.getParentContainerIfAny())
                    		);
                }
            }

        }

        /**
         * Draws every row background rectangle from the last layout, using the row attributes and
         * this container's nesting level; both trailing renderer flags are always false.
         */
        private final class RowBackgroundPainter 
        	implements UaLlUiPlatform.Painter 
        {
            public void paint
            	(	final UaGraphicsContext g, 
            		final int x, final int y,
            		final int width, final int height
            	) 
            {
                final int nestingLevel =
                        getNestingLevelInBorderedContainers(container);

                final UaThemeAttrs.ForContainerRow l_rowBgAttrs = 
                		getNestedContainerAttrs().getContainerRowAttrs();
                final UaTheme uaTheme = container.getUaTheme();
                final UaTheme.Renderer renderer = uaTheme.getRenderer();
                for (int i=0; i<rowBackgrounds.length; i++) {
                    final Decorator.Background background = rowBackgrounds[i];
                    renderer.drawContainerRowBackground
                        (   g, 
                        	l_rowBgAttrs,  
                        	nestingLevel,
                            background.getX(), background.getY(), 
                            background.getW(), background.getH(), 
                            false, false);
                }
            }
        }

        /**
         * Draws each horizontal separator at its decorator's y, from x=0 across the full width of
         * the graphics context. The attributes come from the hierarchy level for this container's
         * nesting depth.
         */
        private final class DecoratorPainter 
        	implements UaLlUiPlatform.Painter 
        {
            public void paint
	            (   final UaGraphicsContext g,
					final int x, final int y,
					final int width, final int height
				) 
			{
                final UaThemeAttrs l_attrs = container.getUaTheme().getAttrs();
                final int nestingLevel =
                        getNestingLevelInBorderedContainers(container);
                final UaThemeAttrs.ForContainer l_containerAttrs = 
                		l_attrs.getForHierarchyLevel(nestingLevel).
                		getContainer();

                final int l_w = g.getWidth();
				final UaThemeAttrs.ForHorizontalSeparator l_hrAttrs = 
						l_containerAttrs.getHorizontalSeparatorAttrs();
                for (int i = 0; i < hSeparators.length; i++) {
                    final Decorator.HorizontalSeparator decorator = 
                    	hSeparators[i];
                    
                    final UaTheme uaTheme = container.getUaTheme();
                    final UaTheme.Renderer renderer = 
                		uaTheme.getRenderer();
                    renderer.drawHorizontalSeparator
                        (	g, 
                        	l_hrAttrs,  
                        	0, decorator.getY(), 
                        	l_w);
                }
            }
        }
        
        /**
         * Clears the outer widget and rebuilds the tree beneath it, then moves every child into
         * the new children's container. Painters are created fresh on each call, but they read the
         * component's current decorator arrays.
         */
        private void createContainer(final boolean hasToScroll) {
	        outerWidget.clear();

        	final BorderPainter borderPainter = new BorderPainter();
        	final DecoratorPainter decoratorPainter = new DecoratorPainter();
            final RowBackgroundPainter rowBackgroundPainter = 
            	new RowBackgroundPainter();
            
            // The outer widget hosts the children itself only when there is no border and either
            // it already is an HW container or no scrolling is needed. Example: a nested container
            // without a border and with hasToScroll false takes this path and gets no background
            // canvas.
            if ((!container.layoutAlgorithm.getHasBorder()) &&
            		(	(outerWidget instanceof HwContainerUaMlWidget) 
            			||
            			!hasToScroll
            		)
               )
            {
            	scrollingWidget = outerWidget;
            }
            else {
            	// When scrolling, an HW container takes the viewport's place and scrolls both
            	// ways; otherwise a plain LW container gives the bordered layout its own layer.
            	if (hasToScroll) {
            		final HwContainerUaMlWidget scrollingContainer = 
            			outerWidget.addHwContainerWidget
	            			("", 
	            					getNestingLevelInBorderedContainers(container),
	            					false
	                        );
            		scrollingWidget = scrollingContainer;
            		scrollingContainer.setIsHorizontallyScrollable(true);
                	scrollingContainer.setIsVerticallyScrollable(true);
            	}
            	else {
            		scrollingWidget = outerWidget.addLwContainerWidget(); 
            	}
                // Created only on this path, so the row backgrounds are painted only when a
                // separate scrolling widget exists.
                backgroundWidgetIfAny = createCanvasIfAny
                	(scrollingWidget, rowBackgroundPainter, false);
            }
            // The children's container and decorator canvas are added after the background canvas,
            // inside the scrolling widget, so they move together when it scrolls.
            containerWidget = scrollingWidget.addLwContainerWidget();
        	decoratorWidgetIfAny = 
        		createCanvasIfAny(scrollingWidget, decoratorPainter, true);

            // The children must be re-attached on every rebuild, because outerWidget.clear()
            // removed the previous children's container.
            final int numWidgets = container.getNumChildren();
            for (int i = 0; i < numWidgets; i++) {
                container.childList.getWidget(i).
                	setChildrensContainerOnScreen(getChildrensContainer());
            }
            // The border canvas sits on the outer widget, outside the scrolling widget, so it
            // stays fixed while the content scrolls.
            if (container.layoutAlgorithm.getHasBorder()) {
        		borderWidgetIfAny = 
        			createCanvasIfAny(outerWidget, borderPainter, true);
            }
        	
        }

        // Adds a HW or LW canvas drawn by the painter; none without a painter.
        private UaMlWidget createCanvasIfAny
        	(   final ContainerUaMlWidget parent,
        		final UaLlUiPlatform.Painter painterIfAny,
        		final boolean isHw
        	)
        {
            final UaMlWidget widget;
            if (null == painterIfAny) {
                widget = null;
            }
            else {
                // An HW canvas is used for decorators and the border, an LW canvas for row
                // backgrounds.
                if (isHw) {
                    widget = parent.addHwCanvasWidget();
                }
                else {
                    widget = parent.addLwCanvasWidget();
                }
                widget.setPainter(painterIfAny);
            }
            return widget;
        }

        public ContainerUaMlWidget getChildrensContainer() {
             return containerWidget;
        }

        /**
         * The outer widget, not the children's container, is what gets framed by the parent and
         * removed when this component goes off screen.
         */
        protected final UaMlWidget getMlWidget() {
            return outerWidget;
        }

        /**
         * Based on the theme border thickness for this nesting level, while layout and
         * createContainer use the algorithm's getHasBorder flag.
         */
        protected boolean hasBorder() {
            return getNestedContainerAttrs().getBorderThickness() > 0;
        }

        /**
         * Frames the outer widget, lays out the children and measures their extent. It then
         * collects decorators and switches to a scrolling container if the content overflows, and
         * finally frames each layer.
         */
        protected final void layoutImpl() {
	        final UaThemeAttrs.ForContainer l_attrs = getNestedContainerAttrs();

        	final int width = getWidth();
            final int height = getHeight();
            
            outerWidget.setFrame(getX(), getY(), width, height);
            // An HW outer widget that is not itself the scrolling widget gets a content size equal
            // to its frame, so only the inner scrolling container scrolls.
            if (      (outerWidget instanceof HwContainerUaMlWidget)
                   && (outerWidget != scrollingWidget)
               )
            {
            	final HwContainerUaMlWidget hwWidget = 
            		(HwContainerUaMlWidget) outerWidget;
                hwWidget.setContentSize(width, height);
            }
            if (width > 0 && height > 0) {
                container.layoutAlgorithm.layout
                	(   container.childList.toArray(), 
                		width, height, 
                        getMaxHeightForFlexHeightWidget(), 
                        container.getUaTheme().getAttrs(), 
                        l_attrs
                    );

                // As in the undecorated variant, the extents start at the viewport size and grow
                // to the farthest child edge.
                int maxX = width;
                int maxY = height;
                final int numWidgets = container.childList.getNumWidgets();
                for (int i=0; i<numWidgets; i++) {
                    final AbstractUaHlWidget.WidgetOnScreenComponent 
	                	widget = 
	                		container.childList.getWidget(i).
	                		getOnScreenComponentIfAny();
                    // Returning here skips the decorator update and framing, so the previous
                    // decorators and frames remain.
                    if (null == widget) {
                        return;
                    }
                    final int widgetMaxX = 
                    	widget.getX() + widget.getWidth();
                    final int widgetMaxY = 
                    	widget.getY() + widget.getHeight();
                    if (widgetMaxX > maxX) {
                        maxX = widgetMaxX;
                    }
                    if (widgetMaxY > maxY) {
                        maxY = widgetMaxY;
                    }
                }
                
                final Decorator[] decorators = 
                	container.layoutAlgorithm.getDecorators(
                        width, height, 
                        container.childList.toArray(),
                        container.getUaTheme().getAttrs(), 
                        l_attrs
                    );

                final WlArrayList rowBackgroundList = new WlArrayList(5);
                final WlArrayList hSeparatorList = new WlArrayList(5);
                // Reset on every pass so that a border dropped by the algorithm stops being
                // painted; if several Border decorators arrive, the last one wins.
                borderIfAny = null;
                for (int i=0; i<decorators.length; i++) {
                    if (decorators[i] instanceof Decorator.Background) {
                        rowBackgroundList.add(decorators[i]);
                    }
                    if (decorators[i] instanceof Decorator.HorizontalSeparator) {
                        hSeparatorList.add(decorators[i]);
                    }
                    if (decorators[i] instanceof Decorator.Border) {
                        borderIfAny = (Decorator.Border) decorators[i];
                    }
                }
                // The arrays are replaced rather than filled in place, so a painter never sees a
                // partly built array.
                rowBackgrounds = new Decorator.Background[rowBackgroundList.getSize()];
                rowBackgroundList.toArray(rowBackgrounds);
                hSeparators = new Decorator.HorizontalSeparator[hSeparatorList.getSize()];
                hSeparatorList.toArray(hSeparators);

                // Bordered and top-level containers keep their viewport height and scroll; other
                // containers grow to the full content height and never scroll.
                final boolean shouldScroll = 
                	(   (null != borderIfAny) ||
                		(null == parentIfAny)
                	);

                // Example: height 200 with content reaching maxY 350 gives lv_height 200 when
                // scrolling, which triggers the rebuild below. A non-scrolling container gets
                // lv_height 350 and simply grows.
                final int lv_height = 
                	(shouldScroll)?
                		height:
                		maxY;

                // The content doesn't fit and we aren't scrolling yet:
                // switch to a scrolling HW container.
                if (    (lv_height < maxY) &&
                		(scrollingWidget instanceof LwContainerUaMlWidget)
                   )
                {
                    // rebuild my container
                	createContainer(true);

                	// relayout the children
                    container.layoutAlgorithm.layout
                        (   container.childList.toArray(), 
                            width, height, 
                            getMaxHeightForFlexHeightWidget(), 
                            container.getUaTheme().getAttrs(), 
                            l_attrs);

                }
                 
                // A separate scrolling widget takes the visible area, while the layers inside it
                // below span the full content.
                if (outerWidget != scrollingWidget) {
                	scrollingWidget.setFrame(0, 0, width, lv_height);
                }
                if (scrollingWidget instanceof HwContainerUaMlWidget) {
                	((HwContainerUaMlWidget)scrollingWidget).
                		setContentSize(maxX, maxY);
                }
                
                // The border frames the visible area only, so it stays in place while the content
                // scrolls.
                if (null != borderWidgetIfAny) {
                	borderWidgetIfAny.setFrame(0, 0, width, lv_height); 
                }
	            if (null != backgroundWidgetIfAny) {
	            	backgroundWidgetIfAny.setFrame(0, 0, maxX, maxY);
	            }

                containerWidget.setFrame(0, 0, maxX, maxY);
                // This canvas always exists, because createContainer always passes a non-null
                // DecoratorPainter.
                decoratorWidgetIfAny.setFrame(0, 0, maxX, maxY);
            }
        }
         
        
    }	
    
    /**
     * Looks up theme attributes for this container's depth among bordered containers; the painters
     * and both layout variants read their fill, row and border settings through this.
     */
    private UaThemeAttrs.ForContainer getNestedContainerAttrs() {
    	return getUaTheme().getAttrs()
    		.getForNestedContainer(getNestingLevelInBorderedContainers(this));
    } 
    
    /**
     * Holds the children in insertion order; the layout algorithm receives them as an array on
     * each pass.
     */
    private final UaHlWidgetList childList;
    private final LayoutAlgorithm layoutAlgorithm;
    /**
     * Null while off screen; setOnScreen sets it and setOffScreenImpl clears it. Every public
     * operation below does nothing on screen while it is null.
     */
    private OnScreenComponent onScreenComponentIfAny;
    private final UaLlWidgetToolkit toolkit;

    private static final int CHILD_LIST_INITIAL_SIZE = 8;
    public ContainerUaHlWidget
        (   final Toolkit.ContainerWidgetSpec spec, final UaTheme uaTheme,
        	final LayoutAlgorithm layoutAlgorithm, 
        	final UaLlWidgetToolkit toolkit
        ) 
    {
        super(spec, uaTheme);
        this.childList = new UaHlWidgetList(CHILD_LIST_INITIAL_SIZE);
        this.layoutAlgorithm = layoutAlgorithm;
        this.toolkit = toolkit;
    }

    /**
     * Builds a menu from the given widget's actions, with that widget also passed as the focused
     * descendant. A null widget shows an empty menu, and nothing happens while the container is
     * off screen.
     */
    public void showContextMenu(final Toolkit.Widget widgetIfAny) {
		if (null != onScreenComponentIfAny) {
            final UaMenuActionList menuActionList = new UaMenuActionList();
            if (null != widgetIfAny) {
            	widgetIfAny.addActionsToList(menuActionList, widgetIfAny);
            }
			onScreenComponentIfAny.showMenu(menuActionList.getActions());
		}
	}

    /**
     * For the decorated variant this returns the LL container of the outer widget, not of the
     * children's container.
     */
    public ContainerUaLlWidget getLlContainerWidget() {
    	return (null == onScreenComponentIfAny) ? 
        		null :
        		((ContainerUaMlWidget)
                		onScreenComponentIfAny.getMlWidget()).
                		getLlContainerWidget();
    }
        
    /**
     * Called by children, through addWidget, when their size changes; it marks this component's
     * bounds and preferred size as changed and does nothing while off screen.
     */
    public void childPreferredSizeChanged() {
        if (null != onScreenComponentIfAny) {
            onScreenComponentIfAny.boundsChanged();
            onScreenComponentIfAny.preferredSizeChanged();
        }
    }

    public boolean getHasBorder() { 
    	return layoutAlgorithm.getHasBorder();
    }
    
    /**
     * A composite widget is replaced by its enclosing container, and every widget must be an
     * AbstractUaHlWidget or the cast throws. The order is: store the child, set its parent, attach
     * it on screen if this container is on screen, tell the parent container to resize, then lay
     * out again.
     */
    public void addWidget(final Toolkit.Widget widget) {
    	final Toolkit.Widget widgetToAdd;
    	if (widget instanceof CompositeWidget) {
    		widgetToAdd = ((CompositeWidget) widget).getEnclosingContainer();
    	}
    	else {
    		widgetToAdd = (AbstractUaHlWidget) widget;
    	}
        
        childList.addWidget((AbstractUaHlWidget) widgetToAdd);

        ((AbstractUaHlWidget) widgetToAdd).setParentContainer(this);
        if (null != onScreenComponentIfAny) {
           ((AbstractUaHlWidget) widgetToAdd).setChildrensContainerOnScreen
                (onScreenComponentIfAny.getChildrensContainer());
        }

        // The parent container is assumed to be a ContainerUaHlWidget; this lets size changes
        // travel up the hierarchy.
        if (null != getParentContainerIfAny()) {
        	( (ContainerUaHlWidget) getParentContainerIfAny()).
        		childPreferredSizeChanged();
        }
        
        if (null != onScreenComponentIfAny) {
            onScreenComponentIfAny.layout();
        }
    }

    /**
     * Detaches each child from this container and takes any on-screen child off screen before the
     * list is emptied. It then clears the ML children's container when this container is on
     * screen.
     */
    public void clear() {
		final int numWidgets = getNumChildren();
        for (int i = 0; i < numWidgets; i++) {
            final AbstractUaHlWidget widget = childList.getWidget(i);
            widget.setParentContainer(null);
            if (null != widget.getOnScreenComponentIfAny()) {
                widget.getOnScreenComponentIfAny().setOffScreen();
            }
        }
        childList.clear();
        if (null != onScreenComponentIfAny) {
            onScreenComponentIfAny.clear();
        }
    }

    public void focusFirstTextField() {
		if (null != onScreenComponentIfAny) {
			onScreenComponentIfAny.focusFirstTextField();
		}
	}

	public int getNumChildren() {
        return childList.getNumWidgets();
    }

    public Toolkit.Widget getChild(final int index) {
        return (Toolkit.Widget) childList.getWidget(index);
    }

    public void addActionsToList(
            final UaMenuActionList actionList, 
            final Toolkit.Widget descendantWithFocus
        ) 
    {
        (getActionProvider()).addActionsToList
	        (actionList, descendantWithFocus);
    }

    public WidgetOnScreenComponent getOnScreenComponentIfAny() {
        return onScreenComponentIfAny;
    }

    /**
     * Builds a new on-screen component on each call, decorated or undecorated according to the
     * layout algorithm; the constructor places the current children right away, before any layout.
     */
    public WidgetOnScreenComponent setOnScreen(
            final ContainerUaMlWidget parentIfAny
        )
	{
        onScreenComponentIfAny = 
            (layoutAlgorithm.getIsDecorated())? 
                (OnScreenComponent) 
                	new DecoratedOnScreenComponent(parentIfAny, toolkit):
                (OnScreenComponent) 
                	new UndecoratedOnScreenComponent(parentIfAny, toolkit);
        return onScreenComponentIfAny;
    }

    /**
     * Containers always report themselves enabled.
     */
    protected boolean getEnablement() {
        return true;
    }
    
}
