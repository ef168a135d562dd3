/*
 * Wraps AbstractHttpClient.execute(HttpHost, HttpRequest, HttpContext) so that allowed requests
 * carry the user's login. It asks the native policy about the target host and port, then picks
 * what to add from SSOConstant's login type. For "ac" it puts Utility.upc into the client's
 * credentials provider, and for "saml" or "sm" it adds SSOConstant.ssoCookie to the Cookie header.
 * The request always ends in orig_execute, whether or not anything was added.
 */
package com.brivefen.wrap.hotswap.android;

import android.text.TextUtils;
import android.util.Log;

import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

@JStyletWrapper(wrappedClass = "org.apache.http.impl.client.AbstractHttpClient")
public class DefaultHttpClientWrapper extends DefaultHttpClient
{
    static final String	TAG_LOG	= "DefaultHttpClientWrapper";

    @JStyletWrapMethod(
            originalMethod = "orig_execute",
            wrappedMethod = "execute")
    public final HttpResponse wrap_execute(final HttpHost host, final HttpRequest request, final HttpContext context)
            throws IOException, ClientProtocolException
    {
        Log.v("DefaultHttpClientWrapper", "Hostswap execute(HttpHost, HttpRequest, HttpContext)");
        
	final HttpResponse response;
        // A null request passes straight to the original without a policy check.
        if (request == null)
        {
            response = orig_execute(host, request, context);
        }
        else
        {
            Log.v(TAG_LOG, String.format("host: %1s", host));

            // get port
            int svrPort = host.getPort();
            // A host with no explicit port gets the scheme default, e.g. https gives 443.
            if(svrPort < 0)
            {
                if(host.getSchemeName().equalsIgnoreCase("https"))
                {
                    svrPort = 443;
                }
                else
                {
                    svrPort = 80;
                }
            }

            final int result = NativeUtility.getCredInjectType(host.getHostName(), svrPort);
            // inject credentials if permitted
            if (result == 0)
            {
                Log.v("DefaultHttpClientWrapper", "Credential injection is not allowed");

                response = orig_execute(host, request, context);
            }
            else
            {
                // "ac" login: put the user credential into the credentials provider
                if(SSOConstant.getLoginType().equals(SSOConstant.LOGIN_TYPE_AC) && Utility.isCredentialAvailable())
                {
                    // The scope matches any port on this host, so one entry covers every port the
                    // client may reach there.
                    final AuthScope authScope = new AuthScope(host.getHostName(), AuthScope.ANY_PORT);
    
                    final CredentialsProvider provider = getCredentialsProvider();
    
                    // The new provider is set on the client, so it stays in place for later
                    // requests.
                    if (provider == null)
                    {
                        final CredentialsProvider provider2 = new BasicCredentialsProvider();
                        provider2.setCredentials(authScope, Utility.upc);
    
                        setCredentialsProvider(provider2);
    
                        Log.v("DefaultHttpClientWrapper", "Credential has been injected");
                    }
                    else if (provider.getCredentials(authScope) == null)
                    {
                        provider.setCredentials(authScope, Utility.upc);
    
                        Log.v("DefaultHttpClientWrapper", "Credential has been injected");
                    }
                    else
                    {
                        Log.v("DefaultHttpClientWrapper", "Credential injected has been skipped");
                    }
                }
                // SAML or SM login: add the SSO cookie to the request
                else if(!TextUtils.isEmpty(SSOConstant.ssoCookie) &&( SSOConstant.getLoginType().equals(SSOConstant.LOGIN_TYPE_SAML) || SSOConstant.getLoginType().equals(SSOConstant.LOGIN_TYPE_SM)))
                {
                    Header header = request.getFirstHeader("Cookie");
                    if (header != null){
                        // Appends ssoCookie to the value of the first Cookie header, separated by
                        // a semicolon.
                        request.setHeader("Cookie", header.getValue() + "; " + SSOConstant.ssoCookie);
                    }
                    else
                    {
                        request.addHeader("Cookie", SSOConstant.ssoCookie);
                    }
                    
                    Log.v("DefaultHttpClientWrapper", "Credential has been injected");
                }
                else{
                    Log.v("DefaultHttpClientWrapper", "Credential injection is unavailable");
                }

                // Runs for every allowed request, including when nothing was injected.
                response = orig_execute(host, request, context);
            }
        }
        return response;
    }

    private final HttpResponse orig_execute(final HttpHost httphost, final HttpRequest httprequest, final HttpContext httpcontext)
            throws IOException, ClientProtocolException
    {
        throw new UnsupportedOperationException();
    }
}
