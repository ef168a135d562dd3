/*
 * Lays out a titled block: a label on the first line, an optional related-task button at the right
 * of that line, and a nested widget below. The constructor builds an outer container whose layout
 * algorithm is OuterContainerLayoutAlgorithm, and adds the label, then the button when the action
 * provider has actions, then the nested widget. That algorithm reads these widgets from the fields
 * rather than from the children array, and uses one routine both to compute the preferred height
 * and to place components. Widget calls are forwarded partly to the outer container (visibility,
 * parent) and partly to the nested widget (styles, listeners, back gesture).
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.ButtonRendererFactory;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.layout.HorizontalLayout;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

public final class LabeledLargeUaHlWidget implements Toolkit.Widget, CompositeWidget {

    private final ContainerUaHlWidget container;
    private final TextUaHlWidget labelTextWidget;
    /**
     * Fixed at construction from actionProvider.getHasActions; when false the button field is null
     * and layout never touches it.
     */
    private final boolean hasActions;
    private final ButtonUaHlWidget relatedTaskButtonWidgetIfAny;
    /**
     * The nested widget cast to AbstractUaHlWidget, which is needed for getOnScreenComponentIfAny
     * in layout and in the related-task action.
     */
    private final AbstractUaHlWidget widget;

    public LabeledLargeUaHlWidget(Toolkit.Widget nestedWidget, UaHlWidgetToolkit toolkit, String title,
            NativeActionCallback actionProvider) {
        // The title must be non-null and non-empty; actionProvider must also be non-null, because
        // getHasActions is called on it below.
        if (toolkit == null ||
            ObjectUtil.isNullOrEmpty(title)) {
            throw new IllegalArgumentException();
        }

        // The outer container is non-editable with no context actions; menu actions are reported
        // through the nested widget instead (see addActionsToList).
        container = toolkit.createContainer(
                new ContainerWidgetSpecImpl(
                    false, // not editable
                    NativeActionCallback.FixedActionProvider.NO_ACTIONS, // no actions
                    new OuterContainerLayoutAlgorithm()
                )
        );

        labelTextWidget = toolkit.createString(new StringWidgetSpecImpl(title));
        container.addWidget(labelTextWidget);

        hasActions = actionProvider.getHasActions();
        if (hasActions) {
            this.relatedTaskButtonWidgetIfAny = toolkit.createButton(
                    new RelatedTaskButtonWidgetSpec(toolkit.getThemeIfSet()));
            container.addWidget(this.relatedTaskButtonWidgetIfAny);
        } else {
            this.relatedTaskButtonWidgetIfAny = null;
        }

        // A nested widget that is not an AbstractUaHlWidget fails here with ClassCastException,
        // before it is added.
        this.widget = (AbstractUaHlWidget) nestedWidget;
        container.addWidget(nestedWidget);
    }

    // API of CompositeWidget

    public ContainerUaHlWidget getEnclosingContainer() {
        return container;
    }

    // API of Widget

    public void addActionsToList(final UaMenuActionList actionList, final Toolkit.Widget focusWidgetIfAny) {
        // Menu actions are collected from the nested widget only, not from the outer container.
        widget.addActionsToList(actionList, focusWidgetIfAny);
    }

    public Toolkit.Container getParentContainerIfAny() {
        return container.getParentContainerIfAny();
    }

    public void setIsVisible(final boolean isVisible) {
        // Visibility is applied to the outer container, so the label and button hide together with
        // the body, while the colour and style calls below go to the body alone.
        container.setIsVisible(isVisible);
    }

    public void setColor(int rgb) {
        widget.setColor(rgb);
    } 

    public void setEmphasized(boolean emphasized) {
        widget.setEmphasized(emphasized);
    }

    public void resetStyles() {
        widget.resetStyles();
    }

    public void setDataChangedListener(DataChangeListener listener) {
        widget.setDataChangedListener(listener);
    }    

    public boolean handleBackGesture() {
        return widget.handleBackGesture();
    }


    private final class ContainerWidgetSpecImpl implements Toolkit.ContainerWidgetSpec {
        private final boolean isEditable;
        private final NativeActionCallback contextActionProvider;
        private final Toolkit.Container.LayoutAlgorithm layoutAlgorithmIfAny;

        public ContainerWidgetSpecImpl(boolean isEditable, NativeActionCallback contextActionProvider,
                Toolkit.Container.LayoutAlgorithm layoutAlgorithmIfAny) {
            this.isEditable = isEditable;
            this.contextActionProvider = contextActionProvider;
            this.layoutAlgorithmIfAny = layoutAlgorithmIfAny;
        }

        public String getLabel() {
            return null;
        }

        public boolean getIsEditable() {
            return isEditable;
        }

        public NativeActionCallback getContextActionProvider() {
            return contextActionProvider;
        }

        public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
            return layoutAlgorithmIfAny;
        }
    }

    private final class RelatedTaskButtonWidgetSpec implements Toolkit.ButtonWidgetSpec {

        private final UaTheme themeIfSet;
        private final RelatedTaskActionImpl action;

        public RelatedTaskButtonWidgetSpec(UaTheme themeIfSet) {
            this.themeIfSet = themeIfSet;
            action = new RelatedTaskActionImpl(null);
        }

        public Action getButtonAction() {
            return action;
        }

        public NativeActionCallback getContextActionProvider() {
            // The button's context actions consist of the same action that its press runs, wrapped
            // in a new provider on each call.
            return new NativeActionCallback.SingleActionProvider(action);
        }

        public boolean getIsEditable() {
            return false;
        }

        public Toolkit.ButtonRenderer getButtonRenderer(Toolkit.ButtonState buttonState,
                UaThemeAttrs.ForButtonField buttonAttrs) {
            // The renderer is built from the theme and the button state only; the passed
            // buttonAttrs are not used.
            return ButtonRendererFactory.createRelatedTaskButtonRenderer(
                    themeIfSet, buttonState);
        }

        public String getLabel() {
            return null;
        }

        private final class RelatedTaskActionImpl extends AbstractUpUaAction {

            public RelatedTaskActionImpl(String label) {
                super(label);
            }

            public void execute() {
                // Opens the nested widget's context menu, and does nothing if that widget is not
                // on screen.
                final AbstractUaHlWidget.WidgetOnScreenComponent componentIfAny = widget
                        .getOnScreenComponentIfAny();
                if (componentIfAny != null) {
                    componentIfAny.showContextMenu();
                }
            }
        }
    }

    private final class OuterContainerLayoutAlgorithm implements Toolkit.Container.LayoutAlgorithm {

        private OuterContainerLayoutAlgorithm() {
        }

        public void layout(AbstractUaHlWidget[] children,
                int width, int height, int rhsOff, UaThemeAttrs uaThemeAttrs,
                UaThemeAttrs.ForContainer theme) {
            // Both layout and getPreferredHeight run the same routine, and only bounds=true places
            // components, so the measured and the actual heights agree.
            layout(width, height, rhsOff, uaThemeAttrs, theme, true);
        }

        public int getPreferredHeight(AbstractUaHlWidget[] children,
                int width, int height, int rhsOff, UaThemeAttrs uaThemeAttrs,
                UaThemeAttrs.ForContainer theme) {

            return layout(width, height, rhsOff, uaThemeAttrs, theme, false);
        }

        public int getPreferredWidth(AbstractUaHlWidget[] children, int maxAvailableWidth,
                                     UaThemeAttrs uaThemeAttrs, UaThemeAttrs.ForContainer theme) {
            // Content width comes from HorizontalLayout over all children within the width minus
            // both margins, then the margins are added back: with 300 available and margin 8, it
            // measures within 284.
            final int wm = uaThemeAttrs.getWidthMargin();
            final int maxContentWidth = maxAvailableWidth - wm * 2;
            final int contentWidth = HorizontalLayout.getContentWidth(children, maxContentWidth, uaThemeAttrs);
            return contentWidth + wm * 2;
        }

        private int layout(int width, int height, int rhsOff, UaThemeAttrs uaThemeAttrs,
                UaThemeAttrs.ForContainer theme, boolean bounds) {
            final int wm = uaThemeAttrs.getWidthMargin();
            final int hm = uaThemeAttrs.getHeightMargin();
            int currY = 0;
            int maxWidgetWidth;
            int prefHeight;

            // Worked example: width 300 with margins wm 8 and hm 4 gives maxWidgetWidth 284; a
            // 20-high label and a 24-high, 32-wide button give a 24-high title line and
            // maxLabelWidth 284 - 40 = 244.
            maxWidgetWidth = width - wm * 2;
            int maxLabelWidth = maxWidgetWidth;

            // label
            final AbstractUaHlWidget.WidgetOnScreenComponent titleTextComponentIfAny = labelTextWidget.getOnScreenComponentIfAny();
            // Without an on-screen label nothing is measured or placed, the body included, and the
            // preferred height is 0.
            if (titleTextComponentIfAny == null) {
                prefHeight = 0;
            } else {
                int labelHeight = titleTextComponentIfAny.getPreferredHeight(width, height);

                // related task button
                if (hasActions) {
                    final AbstractUaHlWidget.WidgetOnScreenComponent rltIcon = relatedTaskButtonWidgetIfAny.getOnScreenComponentIfAny();
                    final int rltIconHeight = rltIcon == null ? 0 : rltIcon.getPreferredHeight(width, height);
                    // The title line takes the taller of label and button so both fit; the label
                    // is then centred vertically within it.
                    final int titleLineHeight = labelHeight > rltIconHeight ? labelHeight : rltIconHeight;

                    final int rltIconWidth = layoutRelatedTaskIcon(relatedTaskButtonWidgetIfAny, width, titleLineHeight, wm, hm, bounds);
                    maxLabelWidth -= rltIconWidth + wm;

                    labelHeight = titleLineHeight;
                }

                // label position and bounds
                layoutLabel(titleTextComponentIfAny, maxLabelWidth, labelHeight, wm, bounds);
                // Continuing the example, this moves the body to y = 24 + 4 = 28.
                currY += labelHeight + hm;

                // body component
                final AbstractUaHlWidget.WidgetOnScreenComponent component = widget.getOnScreenComponentIfAny();
                if (component == null) {
                    // If the body is off screen the height is 0, even though the title line was
                    // already placed.
                    prefHeight = 0;
                } else {
                    // Room left below the title line after the container's vertical padding:
                    // height 500 and padding 10 give 500 - 10 - 28 = 462.
                    int maxComponentHeight = height - theme.getVerticalPadding() - currY;

                    int bodyWidth = Math.min(maxWidgetWidth, component.getPreferredWidth(maxWidgetWidth));

                    int bodyHeight = component.getPreferredHeight(bodyWidth, maxComponentHeight);

                    if (bodyHeight > maxComponentHeight) {
                        // Preferred sizes may exceed the limits, so both are clamped before
                        // placement.
                        bodyHeight = maxComponentHeight;
                    }
                    if (bodyWidth > maxWidgetWidth) {
                        bodyWidth = maxWidgetWidth;
                    }
                    if (bounds) {
                        // The body is centred horizontally, so a width of 200 inside 300 starts at
                        // x = 50; the last setBounds argument is the smaller of the body height
                        // and rhsOff.
                        int bodyX = (width - bodyWidth) / 2;
                        component.setBounds(bodyX, currY, bodyWidth, bodyHeight,
                                Math.min(bodyHeight, rhsOff));
                    }
                    // The height of the whole block includes a bottom margin: 28 + 100 + 4 = 132
                    // for a 100-high body.
                    prefHeight = currY + bodyHeight + hm;
                }
            }
            return prefHeight;
        }

        private void layoutLabel(AbstractUaHlWidget.WidgetOnScreenComponent widgetOnScreenComponent, int lineWidth, int lineHeight,
                int widthMargin, boolean bounds) {
            final int labelWidth = Math.min(lineWidth, widgetOnScreenComponent.getPreferredWidth(lineWidth));
            final int labelHeight = widgetOnScreenComponent.getPreferredHeight(labelWidth, lineHeight);
            if (bounds) {
                // The label starts at the left margin and is centred in the line: a 20-high label
                // in a 24-high line gets y = 2.
                widgetOnScreenComponent.setBounds(widthMargin,
                        (lineHeight - labelHeight) / 2, labelWidth, labelHeight, lineHeight);
            }
        }

        private int layoutRelatedTaskIcon(AbstractUaHlWidget relatedTaskWidgetIfAny, int lineWidth, int lineHeight,
                int widthMargin, int heightMargin, boolean bounds) {
            final AbstractUaHlWidget.WidgetOnScreenComponent relatedTaskHandlerIfAny = relatedTaskWidgetIfAny.getOnScreenComponentIfAny();
            final int prefRttalIconWidth;
            if (relatedTaskHandlerIfAny == null) {
                prefRttalIconWidth = 0;
            } else {
                // The icon width is its preferred width capped at the full line width; the caller
                // subtracts it from the label width.
                prefRttalIconWidth = Math.min(lineWidth, relatedTaskHandlerIfAny.getPreferredWidth(lineWidth));
                final int prefRttalIconHeight = relatedTaskHandlerIfAny.getPreferredHeight(prefRttalIconWidth, lineHeight);

                if (bounds) {
                    // The icon is right-aligned inside the margin and offset down by the height
                    // margin: with width 300, margin 8 and icon 32, it gets x = 260 and y = hm.
                    relatedTaskHandlerIfAny.setBounds(
                            lineWidth - widthMargin - prefRttalIconWidth, heightMargin,
                            prefRttalIconWidth, prefRttalIconHeight, lineHeight);
                }
            }
            return prefRttalIconWidth;
        }

        public boolean getIsDecorated() {
            return false;
        }

        public boolean getHasBorder() {
            return false;
        }

        public Toolkit.Container.Decorator[] getDecorators(int x, int y, AbstractUaHlWidget[] children, UaThemeAttrs uaThemeAttrs,
                UaThemeAttrs.ForContainer theme) {

            // There is no decoration or border, so the decorator array is empty.
            return new Toolkit.Container.Decorator[0];
        }

    }
    
    private final class StringWidgetSpecImpl implements Toolkit.StringWidgetSpec {
        private final String label;

        private StringWidgetSpecImpl(String name) {
            this.label = name;
        }

        public int getMaxChars() {
            // Max chars is the title's length; the label widget is read-only, non-interactive and
            // multi-line, and it has no format spec.
            return label.length();
        }

        public boolean getIsInteractive() {
            return false;
        }

        public Action getInputReadingActionIfAny() {
            return null;
        }

        public String getLabel() {
            return label;
        }

        public NativeActionCallback getContextActionProvider() {
            return NativeActionCallback.FixedActionProvider.NO_ACTIONS; // no actions
        }

        public boolean getIsEditable() {
            return false;
        }

        public String getDefaultValue() {
            return "";
        }

        public boolean getIsSingleLine() {
            return false;
        }

        public boolean getIsEmail() {
            return false;
        }

        public boolean getIsPassword() {
            return false;
        }

        public UiFieldFormatSpec getFormatSpecIfAny() {
            return null;
        }

        public boolean getIsDisableAutomaticInput() {
            return false;
        }
    }
}
