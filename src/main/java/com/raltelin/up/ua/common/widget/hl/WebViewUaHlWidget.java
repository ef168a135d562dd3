/*
 * Wraps a web view as a high-level widget that always reports itself enabled and adds no menu
 * actions. When the widget is placed in a container, setOnScreen builds an on-screen component.
 * That component asks the parent for a web view widget, configures JavaScript and the JS interface
 * from the spec, and loads the spec's URL. It claims all the width and height it is offered, and
 * on layout it copies its bounds to the web view. The widget holds a reference to the component
 * only while it is on screen.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.ml.WebViewUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * The impl.
 */
public final class WebViewUaHlWidget extends NotLabeledUaHlWidget implements Toolkit.Html {

    //---------------------------------------------------------
    // Fields

    private final Toolkit.WebViewWidgetSpec spec;
    /**
     * Set by setOnScreen and cleared by the component's setOffScreenImpl, so it is null whenever
     * the widget is off screen, which is what getOnScreenComponentIfAny then reports.
     */
    private WebViewOnScreenComponent onScreenComponentIfAny;

    //---------------------------------------------------------
    // Construction

    public WebViewUaHlWidget(Toolkit.WebViewWidgetSpec spec, UaTheme uaTheme) {
        super(spec, uaTheme);
        this.spec = spec;
    }

    //---------------------------------------------------------
    // Package Private overrides

    @Override
    protected AbstractUaHlWidget.WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parent) {
        // Each call builds a new component, and with it a new web view in the parent, replacing
        // any reference held before.
        onScreenComponentIfAny = new WebViewOnScreenComponent(parent);
        return onScreenComponentIfAny;
    }

    @Override
    public AbstractUaHlWidget.WidgetOnScreenComponent getOnScreenComponentIfAny() {
        return onScreenComponentIfAny;
    }

    @Override
    protected boolean getEnablement() {
        // this widget is always enabled.
        return true;
    }

    //---------------------------------------------------------
    // from Widget

    @Override
    public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
        // nothing to do.
    }

    //---------------------------------------------------------
    // Inner Classes

    private final class WebViewOnScreenComponent extends NotLabeledUaHlWidget.NotLabeledOnScreenComponent {

        private final WebViewUaMlWidget webViewUaMlWidget;

        WebViewOnScreenComponent(ContainerUaMlWidget parent) {
            super(parent);
            webViewUaMlWidget = parent.addWebViewWidget();
            // Spec settings are applied before loadUrl is called, so they are already set when the
            // first load is requested.
            webViewUaMlWidget.setIsJavascriptEnabled(spec.getIsJavascriptEnabled());
            webViewUaMlWidget.setWebViewJsInterface(spec.getWebViewJsInterface());
            webViewUaMlWidget.loadUrl(spec.getUrl());
            // Enablement comes from the outer widget, which answers true in every case.
            setEnablement(WebViewUaHlWidget.this.getEnablement());
        }

        @Override
        protected UaMlWidget getMlWidget() {
            return webViewUaMlWidget;
        }

        @Override
        protected final void layout() {
            // The web view is placed exactly on the bounds the parent assigned to this component,
            // with no margins.
            webViewUaMlWidget.setFrame(getX(), getY(), getWidth(), getHeight());
        }

        @Override
        protected void setOffScreenImpl() {
            // Dropping the outer reference makes getOnScreenComponentIfAny return null until
            // setOnScreen runs again.
            WebViewUaHlWidget.this.onScreenComponentIfAny = null;
        }

        @Override
        public int getPreferredWidth(int availableWidth) {
            // We expand to fill all offered real estate.
            return availableWidth;
        }

        @Override
        public int getPreferredHeight(int availableWidth, int availableHeight) {
            // We expand to fill all offered real estate.
            return availableHeight;
        }

        protected void setHasFocus(boolean hasFocus) {
            // no-op: focus changes are ignored for this component.
        }

        @Override
        protected String toString(String indent) {
            // Debug text made of the bounds, the class name and the outer widget's label in
            // quotes.
            return indent + boundsToString()
                + " " + getClass().getName()
                + " (\""
                + WebViewUaHlWidget.this.getLabelIfNonEmpty()
                + "\")";
        }
    }

}
