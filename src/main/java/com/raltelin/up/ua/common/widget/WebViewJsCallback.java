package com.raltelin.up.ua.common.widget;

/*
 * Interface for receiving a callback from a web page being rendered.
 */
public interface WebViewJsCallback {

    /**
     * Receives the arguments sent back by the page as an array of strings.
     */
    public void handleCallback(String[] callbackInfo);
}
