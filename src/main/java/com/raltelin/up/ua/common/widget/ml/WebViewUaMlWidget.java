/*
 * Mid-level web view that owns a low-level web view created by the toolkit at construction and
 * forwards JavaScript settings, the JS interface and URL loading to it.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.widget.WebViewJsInterface;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.up.ua.common.widget.ll.WebViewUaLlWidget;

public final class WebViewUaMlWidget extends HwUaMlWidget {

    private final WebViewUaLlWidget webViewUaLlWidget;

    public WebViewUaMlWidget(ContainerUaMlWidget parentIfAny, UaLlWidgetToolkit llWidgetToolkit) {
        super(parentIfAny);
        this.webViewUaLlWidget = llWidgetToolkit.createWebView();
    }

    public void setIsJavascriptEnabled(boolean isJavascriptEnabled) {
        this.webViewUaLlWidget.setIsJavascriptEnabled(isJavascriptEnabled);
    }

    public void setWebViewJsInterface(WebViewJsInterface webViewJsInterface) {
        this.webViewUaLlWidget.setWebViewJsInterface(webViewJsInterface);
    }

    public void loadUrl(String url) {
        this.webViewUaLlWidget.loadUrl(url);
    }

    /**
     * Returns the same low-level widget that the setters above configure.
     */
    public UaLlWidget getLlWidget() {
        return this.webViewUaLlWidget;
    }
}
