package com.raltelin.up.ua.common.widget;

/**
 * Pairs a WebViewJsCallback with the JavaScript class name through which JavaScript can call back to it.
 */
public final class WebViewJsInterface {

    private final WebViewJsCallback webViewJsCallback;
    private final String jsClassName;
    
    /**
     * Neither argument is checked, so either getter may return null.
     */
    public WebViewJsInterface(WebViewJsCallback webViewJsCallback, String jsClassName) {
        this.webViewJsCallback = webViewJsCallback;
        this.jsClassName = jsClassName;
    }
    
    public WebViewJsCallback getwWbViewJsCallback() {
        return webViewJsCallback;
    }
    
    public String getJsClassName() {
        return jsClassName;
    }

}
