/*
 * Signs a user in through a web view and captures the cookies that result. onCreate first clears
 * session cookies and waits briefly for the prefix URL's cookie to disappear. If the launching
 * intent carries a "cookie" extra, it waits the same way for that cookie's domains to clear and
 * then installs it. A WebViewClient shows a progress dialog while pages load and collects the
 * prefixes of pages on other hosts. When a page reaches the app-center path or the done marker, it
 * fills the static cookie list, keeps the collected hosts and reports success.
 * SMAuthenticationProvider also fills the static list, through setACcookie.
 */
package com.brivefen.wrap.auth.provider;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.SSOAuthenticationProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class SAMLAuthenticationProvider extends SSOAuthenticationProvider {
	private static String TAG = "SAMLAuthenticationProvider";
	/**
	 * Static, so the list outlives any one activity; getACcookie hands out this same instance.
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

		// waiting for cookies being clean
		boolean isCookieClear = TextUtils.isEmpty(CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL()));
		// Polls at most four times, 250 ms apart, so startup waits about one second at most and
		// then carries on even if the cookie is still there.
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
		String cachedCookie = extra_cookie;

		if (cachedCookie != null) {
			CCAPI.v(TAG, "shared SAML cookie found");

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
			// Set only after the wait, once the earlier session-cookie removal has finished or the
			// wait has run out.
			SSOConstant.setCookie(cachedCookie);
		}

		mWebView.setWebViewClient(new WebViewClient() {
			// Lives as long as this client and is handed to keepSAMLCookie on success.
			ArrayList<String> hosts = new ArrayList<String>();
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				CCAPI.v(TAG, "onPageStarted url = " + url);

				// Created once and reused for every page; it cannot be cancelled, so the user
				// cannot dismiss it during a load.
				if(mProgress == null) {
					mProgress = new ProgressDialog(SAMLAuthenticationProvider.this);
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

				String plainUrl = SSOConstant.getUrlPrefix(url);
				String curentDomain = SSOConstant.getHost(plainUrl);
				String acDomain = SSOConstant.getHost(Policy.bakedInPrefixURL());

				// Pages on the prefix URL's own host are skipped, and each other prefix is stored
				// once.
				if (!curentDomain.equals(acDomain) && !hosts.contains(plainUrl)) {
					hosts.add(plainUrl);
				}

				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				CCAPI.v(TAG, "url is " + url);
				// Cookies are captured before session cookies are removed, because removing them
				// first would leave nothing to store.
				if (url.contains("/appstore/getandroidappcenter")  || url.contains(getSSODone())) {
					// set the global accept control list
					setACcookie();

					// reserve the cookie for silent sign in next time
					SSOConstant.keepSAMLCookie(hosts);
					CCAPI.v(TAG, "SAML cookie kept");

					CookieManager.getInstance().removeSessionCookie();
					SAMLAuthenticationProvider.this.onSuccess((SSOToken) null, "saml");
				}
				else
				{
					// Any other page stays visible so the user can work through the login form.
					if (!mWebView.isShown())
						mWebView.setVisibility(View.VISIBLE);
					super.onPageFinished(view, url);
				}

			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				CCAPI.v(TAG, "onReceivedSslError: " + error.toString());
				// Any certificate error cancels the load, so that page is never shown.
				handler.cancel();
			}
		});

		// getStartPage returns null when the URL cannot be built, and then nothing is loaded.
		String url = getStartPage();
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected String getStartPage() {
		URL url;
		String ret = null;
		try {
			// Resolves the login path against the prefix URL; a base ending in "/app/" with the
			// path "sso/login" gives ".../app/sso/login", while a path starting with "/" replaces
			// the base path.
			url = new URL(new URL(Policy.bakedInPrefixURL()), getSSOLoginPath());
			CCAPI.v(TAG, "initial url = " + url.toString());
			ret =  url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	 /**
	  * Parses a header such as "a=1; b=2" into tokens and clears the list first, so it holds only
	  * the latest cookies and ends empty when there are none. Each part is split at its first "=",
	  * so a value like "x=y" stays whole. Names keep the space that follows ";", and parts without
	  * "=" are dropped.
	  */
	 public static void setACcookie() {
	  	 String cookie = CookieManager.getInstance().getCookie(Policy.bakedInPrefixURL());
	  	 ACcookies.clear();
	  	 if (cookie != null) {
	  		 CCAPI.v(TAG, "AC cookie found");
		     String[] cookieattrs = cookie.split(";");
		     for (String cookieattr : cookieattrs) {
					String[] name_value = cookieattr.split("=", 2);
					if (name_value.length >= 2) {
						SSOToken token = new SSOToken(SSOToken.Type.COOKIE, name_value[0], name_value[1]);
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
		// No token is used here; success is detected from the URL in onPageFinished.
		return null;
	}
}
