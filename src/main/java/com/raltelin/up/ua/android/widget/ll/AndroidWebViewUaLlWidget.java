package com.raltelin.up.ua.android.widget.ll;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltelin.up.ua.common.widget.WebViewJsCallback;
import com.raltelin.up.ua.common.widget.WebViewJsInterface;
import com.raltelin.up.ua.common.widget.ll.WebViewUaLlWidget;

/**
 * Shows a web page, such as the sign-up page, in an Android <code>WebView</code>. Links followed
 * on the page open in the same view.
 */
public final class AndroidWebViewUaLlWidget implements WebViewUaLlWidget, AndroidUaLlWidget {

    private final WebView webView;

    public AndroidWebViewUaLlWidget(final Context context) {
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public View getAndroidView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setIsJavascriptEnabled(boolean isEnabled) {
        webView.getSettings().setJavaScriptEnabled(isEnabled);
    }

    /**
     * The page reaches the callback as <code>window.[class name].handleCallback([...])</code>.
     * A null interface adds nothing.
     */
    @Override
    public void setWebViewJsInterface(WebViewJsInterface jsInterface) {
        if (jsInterface != null) {
            webView.addJavascriptInterface(new JsCallbackBridge(jsInterface.getwWbViewJsCallback()), jsInterface.getJsClassName());
        }
    }

    @Override
    public void setFrame(int x, int y, int width, int height) {
        // The container lays its children out itself, so the view is measured here as well.
        webView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        webView.layout(x, y, x + width, y + height);
    }

    @Override
    public void invalidate(int x, int y, int width, int height) {
        webView.invalidate(x, y, x + width, y + height);
    }

    @Override
    public void dispose() {
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * Only methods marked as JavaScript interface can be called from the page.
     */
    private static final class JsCallbackBridge {
        private final WebViewJsCallback callback;

        JsCallbackBridge(final WebViewJsCallback callback) {
            this.callback = callback;
        }

        @JavascriptInterface
        public void handleCallback(final String[] callbackInfo) {
            callback.handleCallback(callbackInfo);
        }
    }
}
