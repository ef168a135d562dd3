package com.raltelin.up.ua.common.widget.ll;

import com.raltelin.up.ua.common.widget.WebViewJsInterface;

/**
 * Interface to a widget which displays the content of a webpage.
 */
public interface WebViewUaLlWidget extends UaLlWidget {

    /**
     * Tells the web view to load the provided URL.
     */
    public void loadUrl(String url);

    /**
     * Turns javascript on or off for the web view.
     */
    public void setIsJavascriptEnabled(boolean isEnabled);

    /**
     * Sets the WebViewJsInterface used when loading a web view.
     * @param jsInterface The jsInterface.
     */
    public void setWebViewJsInterface(WebViewJsInterface jsInterface);
}
