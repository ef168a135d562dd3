/*
 * Puts SSO cookies into the WebView cookie store before content is loaded. Each wrap_ method calls
 * injectAuthCookie with the URL that applies to its load (the given URL, the view's current URL,
 * or the base URL) and then calls the matching orig_ method. injectAuthCookie skips empty and
 * non-HTTP(S) URLs and cases with no SSO cookie. It asks NativeUtility.getCredInjectType about the
 * host and port, then writes each decrypted cookie through CookieManager.
 */
package com.brivefen.wrap.hotswap.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.net.URL;

@JStyletWrapper(wrappedClass = "android.webkit.WebView")
public final class WebViewWrapper extends WebView {
    static final String TAG_LOG = "WebViewWrapper";
    
    public WebViewWrapper(Context context) {
        super(context);
    }

    /**
     * Cookies are set before the original load runs, so the request can send them.
     */
    @JStyletWrapMethod(originalMethod = "orig_loadUrl", wrappedMethod = "loadUrl")
    public void wrap_loadUrl(String url) {
        Log.v(TAG_LOG, "hotswap: public void loadUrl(String)");
        injectAuthCookie(url);
        orig_loadUrl(url);
    }

    private final void orig_loadUrl(String uri) {
        throw new UnsupportedOperationException();
    }

    @JStyletWrapMethod(originalMethod = "orig_loadData", wrappedMethod = "loadData")
    public void wrap_loadData(String data, String mimeType, String encoding) {
        Log.v(TAG_LOG, "hotswap: public void loadData(String, String, String)");
        // Uses the URL already shown in this view; when it is null or empty no cookie is injected.
        injectAuthCookie(this.getUrl());
        orig_loadData(data, mimeType, encoding);
    }

    private final void orig_loadData(String data, String mimeType, String encoding) {
        throw new UnsupportedOperationException();
    }

    @JStyletWrapMethod(originalMethod = "orig_loadDataWithBaseURL", wrappedMethod = "loadDataWithBaseURL")
    public void wrap_loadDataWithBaseURL(String baseUrl, String data, String mimeType,
            String encoding, String failUrl) {
        Log.v(TAG_LOG, "hotswap: loadDataWithBaseURL(String, String, String, String, String)");
        // The base URL decides injection; a null base URL skips it.
        injectAuthCookie(baseUrl);
        orig_loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    private final void orig_loadDataWithBaseURL(String baseUrl, String data, String mimeType,
            String encoding, String failUrl) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns without effect on empty, non-HTTP(S) URLs or when SSOConstant.ssoCookie is empty.
     * Unlike URLWrapper, the login type is not checked.
     */
    private static void injectAuthCookie(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            Log.v(TAG_LOG, "credential injection is not applicable");
            return;
        }
        if (TextUtils.isEmpty(SSOConstant.ssoCookie)) {
            Log.v(TAG_LOG, "credential injection is unavailable");
            return;
        }
        Log.v(TAG_LOG, String.format("URL : %1s", url));
        try {
            URL current = new URL(url);
            int port = current.getPort();
            // getPort gives -1 when the URL has no explicit port; https then maps to 443 and http
            // to 80.
            if (port < 0) {
                // if port is not set, it must be HTTP or HTTPS. 80 for HTTP; and 443 for HTTPS
                if (current.getProtocol().equalsIgnoreCase("https")) {
                    port = 443;
                } else {
                    port = 80;
                }
            }
            // get credential injection status
            int type = NativeUtility.getCredInjectType(current.getHost(), port);

            // A type of 0 means this host and port may not receive credentials.
            if (type == 0) {
                Log.v(TAG_LOG, "credential injection is not allowed");
            } else {
                String cookie = SSOConstant.decryptSSOCookie();
                // cookie list format: host1:name1=value1;name2=value2,host2:name3=value3;name4=value4
                String[] cookieList = cookie.split(",");
                for (String entry: cookieList) {
                    // The limit of 2 splits only at the first ":", so later colons stay in the
                    // cookie text; entries with no ":" are skipped.
                    String[] cookieSet = entry.split(":", 2);
                    if (cookieSet.length == 2) {
                        String domain = cookieSet[0];
                        // cookie string format: name1=value1;name2=value2
                        String[] cookieStrings = cookieSet[1].split(";");
                        for (String cookieString : cookieStrings) {
                            // CookieManager is one process-wide store, so these cookies also apply
                            // to other WebViews.
                            CookieManager.getInstance().setCookie(domain, cookieString);
                        }
                    }
                }
                Log.v(TAG_LOG, "credential has been injected");
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, e.getMessage(), e);
        }

    }
}
