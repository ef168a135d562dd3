/*
 * Signs a user in through a web view and treats a named cookie as proof of success. Startup
 * matches SAMLAuthenticationProvider: it clears session cookies, waits for them to go, and
 * installs any "cookie" extra once its domains are clear. The WebViewClient records the prefix of
 * every finished page. After each page it calls getToken, which searches the prefix URL's cookies
 * for the configured name. When the token is found, it fills SAMLAuthenticationProvider's static
 * list, keeps the hosts, clears session cookies and reports success with "sm".
 */
package com.brivefen.wrap.auth.provider;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.SSOAuthenticationProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

@SuppressLint("SetJavaScriptEnabled")
public class SMAuthenticationProvider extends SSOAuthenticationProvider {
	private static final String TAG = "SMAuthenticationProvider";
	/**
	 * setACcookie appends to this static list without clearing it, so entries from repeated calls
	 * build up.
	 */
	private static ArrayList<SSOToken> ACcookies = new ArrayList<SSOToken>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(this);
		// remove the session cookies
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeSessionCookie();

		SSOConstant.ssoCookie = "";

		// wait for cookies to be clean
		boolean isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
		// Up to four polls, 250 ms apart, about one second in all.
		for (int i = 0; i < 4 && isCookieClear == false; i++) {
			try {
				Thread.sleep(250);
				isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Check if we have a shared cookie
		Bundle bundle = getIntent().getExtras();
		String	extra_cookie = null;

		// extract extra parameter
		if(bundle!= null) {
			extra_cookie = bundle.getString("cookie");
		}
		String	cachedCookie = extra_cookie;
		if (cachedCookie != null) {
			CCAPI.v(TAG, "shared SM cookie found");

			isCookieClear = false;
			Cookie[] cookies =  SSOConstant.parseSAMLCookie(cachedCookie);

			// wait until no cookie is left for the shared cookie domains
			for (int i = 0; i < 4 && isCookieClear == false; i++) {
				int clearCount = 0;
				for (clearCount = 0; clearCount < cookies.length; clearCount++) {
					if (!TextUtils.isEmpty(CookieManager.getInstance().getCookie(cookies[clearCount].getDomain())))
						break;
				}
				if (clearCount == cookies.length) {
					isCookieClear = true;
				} else {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Installed only after the wait.
			SSOConstant.setCookie(cachedCookie);
		}

		mWebView.setWebViewClient(new WebViewClient() {
			// Unlike the other provider, this one also records prefixes on the prefix URL's own
			// host.
			ArrayList<String> hosts = new ArrayList<String>();
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				CCAPI.v(TAG, "onPageStarted url = " + url);
				// Start up spinner whenever a new url is loaded
				if(mProgress == null) {
					mProgress = new ProgressDialog(SMAuthenticationProvider.this);
					mProgress.setMessage(Utility.getString("authenticating_user"));
					mProgress.setIndeterminate(true);
					mProgress.setCancelable(false);
				}

				if (!mProgress.isShowing()) {
					mProgress.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view,String url) {
				CCAPI.v(TAG, "onPageFinished url = " + url);
				// Now we need to check if we got the token
				String host = SSOConstant.getUrlPrefix(url);
				// Each prefix is stored once.
				if (!hosts.contains(host))
					hosts.add(host);

				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}

				// The cookie jar is reread after every page, so success fires on the first page
				// after which the named cookie exists.
				SSOToken token=getToken();
				if (token!=null) {
					// set the global accept control cookie list
					SAMLAuthenticationProvider.setACcookie();
					  
					CCAPI.v(TAG, "token success");
					// reserve the cookie for silent sign in next time
					SSOConstant.keepSAMLCookie(hosts);
					CCAPI.v(TAG, "SM cookie kept");

					// Removed only after keepSAMLCookie has captured the cookies.
					CookieManager.getInstance().removeSessionCookie();
					SMAuthenticationProvider.this.onSuccess((SSOToken) null, "sm" );
				} else {
					CCAPI.v(TAG, "token not found");
					// Without the token the page stays in view so the user can continue signing
					// in.
					if (!mWebView.isShown())
						mWebView.setVisibility(View.VISIBLE);
					super.onPageFinished(view, url);
				}
			}
		});

		// The login path is loaded as is, without resolving it against the prefix URL.
		mWebView.loadUrl(getStartPage());
	}

	@Override
	protected String getStartPage() {
		return getSSOLoginPath();
	}

	public static void setACcookie() {
	  	 String cookie = CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL());
	  	 if(cookie != null) {
	  		 CCAPI.v(TAG, "AC cookie found");
		     String[] cookieattrs = cookie.split(";");
		      for(String cookieattr : cookieattrs) {
			      // split("=") breaks at every "=", so "a=b=c" keeps only "b" as its value; parts
			      // without "=" are dropped.
			      String name_value[] = cookieattr.split("=");
			      if (name_value.length >= 2) {
				      SSOToken  token = new SSOToken(SSOToken.Type.COOKIE, name_value[0], name_value[1]);
				      ACcookies.add(token);
			      }
	    	 }
	  	 }
	  }
	 
	  public static ArrayList<SSOToken> getACcookie() {
		 return ACcookies;
	  }
	
	@Override
	protected SSOToken getToken() {
	  	String cookie = CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL());
	  	SSOToken token = null;
	  	// A null header means the prefix URL has no cookies, so there is no token.
	  	if (cookie == null)
	  		return null;

	  	CCAPI.v(TAG, "AC token cookies found");
	  	// Both names are trimmed because parts after ";" start with a space; with the header "x=1;
	  	// T=abc" and the name "T", the token value is "abc", left untrimmed.
	  	String TOKEN_NAME = getSSOCookieName().trim();
	    String[] cookieattrs = cookie.split(";");
	    
	    // The first matching cookie wins; if no name matches, the loop ends and null is returned.
	    for(String cookieattr : cookieattrs) {
	      String name_value[] = cookieattr.split("=");
	      if (name_value.length >= 2) {
	    	  if(name_value[0].trim().equals(TOKEN_NAME)) {
	    		  token = new SSOToken(SSOToken.Type.COOKIE, TOKEN_NAME, name_value[1]);
	    		  if (token != null) {
	    			  return token;
	    		  }
	    	  }
	      }
	    }
		return token;
	}
}
