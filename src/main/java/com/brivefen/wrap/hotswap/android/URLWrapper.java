/*
 * Adds credentials to HTTP and HTTPS connections opened through java.net.URL. wrap_openConnection
 * gets the connection from orig_openConnection, works out the port, and asks
 * NativeUtility.getCredInjectType whether this host and port may receive credentials. It then adds
 * a Basic Authorization header or the SSO cookie, depending on SSOConstant.mLoginType. Headers can
 * be set here because a connection that openConnection has just returned has not connected yet.
 */
package com.brivefen.wrap.hotswap.android;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@JStyletWrapper(wrappedClass = "java.net.URL")
public class URLWrapper {
    static final String TAG_LOG = "URLWrapper";

    /**
     * The annotation names openConnection as the wrapped method and orig_openConnection as the
     * original, which this method calls for the real connection.
     */
    @JStyletWrapMethod(originalMethod = "orig_openConnection", wrappedMethod = "openConnection")
    public URLConnection wrap_openConnection() throws IOException {
        Log.v(TAG_LOG, "Hostswap openConnection()"); 
        URLConnection conn = orig_openConnection();        
        if (conn instanceof HttpURLConnection) {
            // process user credential
            URL url = conn.getURL();
            Log.v(TAG_LOG, String.format("URL: %1s", url));
            int port = url.getPort();
            if (port < 0) {
                // if port is not set, it must be HTTP or HTTPS. 80 for HTTP; and 443 for HTTPS
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    port = 443;
                } else {
                    port = 80;
                }
            }
            
            // get credential injection status
            int type = NativeUtility.getCredInjectType(url.getHost(), port);
            
            if (type == 0) {// no credential inject
                Log.v(TAG_LOG, "Credential injection is not allowed");
            } else if (SSOConstant.mLoginType.equals("ac")
                    && Utility.isCredentialAvailable()) {// inject
                // A header the caller already set is kept. Otherwise user "a" with password "b"
                // gives "a:b", encoded as "Basic YTpi".
                if (TextUtils.isEmpty(conn.getRequestProperty("Authorization"))) {
                    String input = Utility.upc.getUserName() + ":" + Utility.upc.getPassword();
                    // getBytes uses the platform default charset; NO_WRAP keeps newlines out of
                    // the header value.
                    byte[] encoding = Base64.encode(input.getBytes(), Base64.NO_WRAP);
                    String authEnc = new String(encoding);
                    conn.setRequestProperty("Authorization", "Basic " + authEnc);
                    Log.v(TAG_LOG, "Credential has been injected");
                } else {
                    Log.v(TAG_LOG, "Credential injection has been skipped");
                }
            } else if (!TextUtils.isEmpty(SSOConstant.ssoCookie) && (SSOConstant.mLoginType.equals("saml") || SSOConstant.mLoginType.equals("sm"))) {
                String cookie = conn.getRequestProperty("Cookie");
                if (TextUtils.isEmpty(cookie)) {
                    conn.addRequestProperty("Cookie", SSOConstant.ssoCookie);
                } else {
                    // Existing cookies are kept and the SSO cookie is appended after "; ".
                    cookie += "; " + SSOConstant.ssoCookie;
                    conn.setRequestProperty("Cookie", cookie);
                }
                Log.v(TAG_LOG, "Credential has been injected");
            } else {
                Log.v(TAG_LOG, "Credential injection is unavailable");
            }
        }
 
        return conn;
    }
    
    private URLConnection orig_openConnection() throws IOException {
        throw new UnsupportedOperationException();
    }
}
