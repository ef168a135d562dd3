/*
 * Wraps android.webkit.CallbackProxy so that WebView callbacks can fill in HTTP auth credentials
 * and decide on untrusted certificates. wrap_onPageStarted records the host and port of each
 * http(s) page in CURRENT_HOST for that proxy. The auth and SSL callbacks read that entry, and a
 * null WebViewClient removes it. Each wrap_ method passes to its orig_ counterpart whenever it
 * does not handle the event itself. The annotations pair each orig_ stub, which only throws here,
 * with the wrapped method.
 */
package com.brivefen.wrap.hotswap.android;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;

import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpHost;

@JStyletWrapper (wrappedClass = "android.webkit.CallbackProxy")
public final class CallbackProxyWrapper
{
    final static String	TAG					= "CallbackProxyWrapper";

    // Maps each proxy instance to the host of its latest http(s) page. It is static and shared, so
    // every access is synchronized on the map.
    final static HashMap<Object, HttpHost> CURRENT_HOST = new HashMap<Object, HttpHost>();

    @JStyletWrapMethod(
            originalMethod = "orig_onPageStarted",
            wrappedMethod = "onPageStarted")
    public void wrap_onPageStarted(final String url, final Bitmap favicon)
    {
        // Other schemes leave the previous entry in place.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
        {
            Log.d(TAG, String.format("onPageStarted: %s", url));
            try
            {
                final URL u = new URL(url);
                final String hostName = u.getHost();
                int port = u.getPort();
                if (port < 0)
                {
                    if (u.getProtocol().equals("https"))
                    {
                        port = 443;
                    }
                    else
                    {
                        port = 80;
                    }
                }
                final HttpHost host = new HttpHost(hostName, port);
                synchronized (CURRENT_HOST)
                {
                    CURRENT_HOST.put(this, host);
                }
            }
            catch (final Exception e)
            {
                // A malformed URL is only logged, and the original callback still runs below.
                Log.e(TAG, "Error occurred when handing WebView onPageStarted", e);
            }
        }
        orig_onPageStarted(url, favicon);
    }

    private final void orig_onPageStarted(final String url, final Bitmap favicon)
    {
        throw new UnsupportedOperationException();
    }

    @JStyletWrapMethod(
            originalMethod = "orig_onReceivedHttpAuthRequest",
            wrappedMethod = "onReceivedHttpAuthRequest")
    public void wrap_onReceivedHttpAuthRequest(final HttpAuthHandler handler, final String hostName, final String realmName)
    {

        Log.d(TAG, String.format("onReceivedHttpAuthRequest: %s", hostName));

        // Credentials are only injected when the handler allows stored username and password.
        // Every case that does not inject falls back to the original handling.
        if (!handler.useHttpAuthUsernamePassword())
        {
            Log.v(TAG, "Leave to original handling");

            orig_onReceivedHttpAuthRequest(handler, hostName, realmName);
        }
        else if (!Utility.isCredentialAvailable())
        {
            Log.v(TAG, "Credential injection is unavailable");

            orig_onReceivedHttpAuthRequest(handler, hostName, realmName);
        }
        else
        {
            HttpHost host = null;

            synchronized (CURRENT_HOST)
            {
                host = CURRENT_HOST.get(this);
            }
            // A host recorded for another name, for example one left from an earlier page, is
            // discarded. The match ignores case.
            if (host != null && !host.getHostName().equalsIgnoreCase(hostName))
            {
                host = null;
            }
            if (host == null)
            {
                Log.w(TAG, "Current host of onReceivedHttpAuthRequest was not found");

                orig_onReceivedHttpAuthRequest(handler, hostName, realmName);
            }
            else
            {
                // A result of 0 means the native policy forbids injection for this host and port.
                // Any other value allows it.
                final int result = NativeUtility.getCredInjectType(host.getHostName(), host.getPort());
                if (result == 0)
                {
                    Log.v(TAG, "Credential injection is not allowed");

                    orig_onReceivedHttpAuthRequest(handler, hostName, realmName);
                }
                else
                {
                    // Replies with the shared user credential and does not call the original
                    // handler.
                    handler.proceed(Utility.upc.getUserName(), Utility.upc.getPassword());

                    Log.v(TAG, "Credential has been injected");
                }
            }
        }
    }

    private final void orig_onReceivedHttpAuthRequest(final HttpAuthHandler handler, final String hostName, final String realmName)
    {
        throw new UnsupportedOperationException();
    }

    @JStyletWrapMethod(
            originalMethod = "orig_onReceivedSslError",
            wrappedMethod = "onReceivedSslError")
    public void wrap_onReceivedSslError(final SslErrorHandler handler,
            final SslError error)
    {
        Log.d(TAG, String.format("onReceivedSslError: %d", error.getPrimaryError()));

        HttpHost host = null;

        synchronized (CURRENT_HOST)
        {
            host = CURRENT_HOST.get(this);
        }
        // With no recorded host, or for error types other than untrusted or ID mismatch, the
        // original handler decides.
        if (host == null)
        {
            Log.w(TAG, "Current host of onReceivedSslError was not found");
        }
        else if (error.hasError(SslError.SSL_UNTRUSTED)
                || error.hasError(SslError.SSL_IDMISMATCH))
        {
            try
            {
                final URL u = new URL(error.getUrl());
                // The native check uses the host and port of the error URL, not the recorded host.
                // A missing port becomes the scheme default.
                final int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
                final int result = NativeUtility.allowUntrustedCert(u.getHost(), port);
                // A non-zero result accepts the certificate and 0 rejects it. Both branches return
                // without the original handler.
                if (result != 0)
                {
                    handler.proceed();

                    Log.v(TAG, "Untrusted SSL certificate has been accepted");

                    return;
                }
                else
                {
                    handler.cancel();

                    Log.v(TAG, "Untrusted SSL certificate has been rejected");

                    return;
                }
            }
            catch (final Exception e)
            {
                // For example, a malformed error URL ends up here and falls through to the
                // original handler.
                Log.w(TAG, "Error occurred when handling WebView onReceivedSslError", e);
            }
        }
        orig_onReceivedSslError(handler, error);
    }

    private final void orig_onReceivedSslError(final SslErrorHandler handler,
            final SslError error)
    {
        throw new UnsupportedOperationException();
    }

    @JStyletWrapMethod(
            originalMethod = "orig_setWebViewClient",
            wrappedMethod = "setWebViewClient")
    final public void wrap_setWebViewClient(final WebViewClient client)
    {
        // A null client is taken as teardown, and this proxy's entry is dropped so the static map
        // does not keep it.
        if (client == null)
        {
            Log.v(TAG, "On destory");

            synchronized (CURRENT_HOST)
            {
                CURRENT_HOST.remove(this);
            }
        }
        orig_setWebViewClient(client);
    }

    final private void orig_setWebViewClient(final WebViewClient client)
    {
        throw new UnsupportedOperationException();
    }
}
