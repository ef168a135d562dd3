/*
 * Client side of a server REST API, plus a log-file uploader and a set of logging helpers, for a
 * wrapped Android app. Device-sense runs first to obtain deviceHash, which the URL of each later
 * login, SSO-login, register or check-in request embeds. Its cookies are kept in
 * deviceSenseCookieStore and replayed on the SSO-login and on "interapp" check-ins. Each request
 * posts a URL-encoded form through a DefaultHttpClient with 25-second timeouts and the shared
 * localContext, and maps 403 and 404 to Auth.deny. Every request except device-sense sends a 200
 * body through ccapiProcessObject, which checks the status, runs signed per-package commands and
 * returns the object or null.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brivefen.wrap.assertion.KeyManager;
import com.brivefen.wrap.auth.AuthFromProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.provider.SAMLAuthenticationProvider;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCAPI
{
    static final private String LOG_TAG = "brivefen-ccapi";
    /**
     * Server-issued device identifier from device-sense, or a random SHA-1 hex made in
     * ccapiRegisterDevice; while null, every request method first calls device-sense and gives up
     * if it is still null.
     */
    static private String deviceHash = null;
    /**
     * Shared HTTP context created lazily by getLocalContext; its COOKIE_STORE attribute carries
     * cookies between all requests that pass this context to execute.
     */
    static private HttpContext localContext = null;
    /**
     * Stays true until the first response carrying a command set for this package is processed;
     * only that first set may turn on isUpgradeRecommended.
     */
    static private boolean firstTime = true;
    /**
     * Set from UPGRADE-INDICATION on the first command set and reset to false by every later one,
     * so it reflects only the first check-in of the process.
     */
    static private boolean isUpgradeRecommended = false;
    public static boolean isUpgradeRecommended()
    {
        return isUpgradeRecommended;
    }

    // URL of the most recent SENDLOGS command, so a repeated command is ignored.
    static private String sLastUrlToServer = "none yet";

    // cache the DeviceSense cookie for use when calling checkin after login to get credentials
    static private CookieStore deviceSenseCookieStore = null;


    /**
     * Return codes of ccapiSSOLogin: PASS only when both ek-cred and ek-group were stored; FAIL
     * for HTTP errors, missing keys, ONLINE_SSO_FAILED or exceptions; FAIL_COMMAND when
     * ccapiProcessResponse rejects the body.
     */
    static final public int SSO_LOGIN_PASS = 0;
    static final public int SSO_LOGIN_FAIL = 1;
    static final public int SSO_LOGIN_FAIL_COMMAND = 2;


    /**
     * Turns the tokens collected by SAMLAuthenticationProvider into cookies in the shared context
     * store; ccapiCheckin and ccapiRegisterDevice use it for the "saml" and "sm" login types.
     */
    public static CookieStore getCookieStoreFromSAMLLogin() {
        ArrayList<SSOToken> tks = SAMLAuthenticationProvider.getACcookie();
        return getCookieStoreFromTokens(tks);
    }

    /**
     * Adds a cookie for each non-null COOKIE-type token to the store held by localContext,
     * creating and attaching a BasicCookieStore when the context has none. Each cookie gets path
     * "/", the secure flag and the host of the baked-in prefix URL as its domain, so it is sent
     * only to that host over HTTPS. It reads localContext directly, so getLocalContext must
     * already have run.
     */
    public static CookieStore getCookieStoreFromTokens(List<SSOToken> tks) {
        CookieStore store = (CookieStore)localContext.getAttribute(ClientContext.COOKIE_STORE);
        if (store == null) {
            store = new BasicCookieStore();
            localContext.setAttribute(ClientContext.COOKIE_STORE, store);
        }
        for (int i=0; i<tks.size(); i++) {
            SSOToken tk = tks.get(i);
            if (tk != null && tk.getType() == SSOToken.Type.COOKIE) {
                BasicClientCookie cookie = new BasicClientCookie(tk.getName(), tk.getValue());
                cookie.setPath("/");
                cookie.setSecure(true);
                cookie.setDomain(SSOConstant.getHost(Policy.bakedInPrefixURL()));
                store.addCookie(cookie);
            }
        }
        return store;
    }

    /**
     * Copies the cookies of store into the cookie store held by localContext and returns that
     * context store for the HTTP client. Each copy gets path "/", the secure flag and the prefix
     * URL's host, whatever domain the original had. When the context already holds a store, it is
     * first replaced by an empty one, so cookies from earlier requests are dropped before the
     * copy.
     */
    private static CookieStore setDeviceSenseCookieStore(CookieStore store) {
        CookieStore cookieStore = (CookieStore)localContext.getAttribute(ClientContext.COOKIE_STORE);
        if (cookieStore != null) {
            cookieStore = new BasicCookieStore();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }

        // A null argument only logs; nothing is copied.
        if (store == null) {
            CCAPI.v("brivefen-ccapi", "DeviceSenseCookieStore is null.");
        } else {
            List<Cookie> cookies = store.getCookies();
            for (int i=0; i<cookies.size(); i++) {
                Cookie tk = cookies.get(i);
                BasicClientCookie cookie = new BasicClientCookie(tk.getName(), tk.getValue());
                cookie.setPath("/");
                cookie.setSecure(true);
                cookie.setDomain(SSOConstant.getHost(Policy.bakedInPrefixURL()));
                cookieStore.addCookie(cookie);
                CCAPI.v("brivefen-ccapi", "device sense cookie: name:"+tk.getName());
            }
        }
        return cookieStore;
    }

    /**
     * Posts the encrypted signature to the challenge-response path for this device and package,
     * replaying the device-sense cookies. A 200 body must pass ccapiProcessObject, then must carry
     * base64 "ekcred" and "ek-group" fields. ek-cred goes to NativeUtility.setCredEK and ek-group
     * to Auth.setGroupEk, and only when both are present does it return SSO_LOGIN_PASS.
     */
    public static int ccapiSSOLogin(Activity ctx, String signature){
        // Runs device-sense lazily; the second null check below catches a device-sense that failed
        // or returned no device_hash.
        if (deviceHash == null) {
            CCAPI.v(LOG_TAG, "ccapiSSOLogin : deviceHash is null");
            ccapiDeviceSense(ctx); // sets deviceHash
        }

        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiSSOLogin: device hash is null");
            return SSO_LOGIN_FAIL;
        }

        try {   // access REST API
            // Create the url.
            String url = Policy.bakedInPrefixURL() + Policy.bakedInChallengeResponsePath();
            // The last two path segments are the device hash and then this app's package name, the
            // same scheme that ccapiLogin and both check-ins use.
            url += "/" + deviceHash + "/" + Auth.getApplicationContext().getPackageName();
            CCAPI.i(LOG_TAG, "ccapiSSOLogin url: " + url);

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The signature is PKCS7-encrypted to the server certificate baked into the policy
            // before it goes into the form.
            String encSignature = NativeUtility.pkcs7Encrypt(signature, Policy.getBakedInServerCertString());
            // Newlines are removed so the form field carries the encrypted token as a single line.
            encSignature = encSignature.replaceAll("\n", "");
            params.add(new BasicNameValuePair("response-token", encSignature));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            setAcceptLanguageHeader(httpPost);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

            // The cookies captured by device-sense are put into the context store, so this request
            // carries them.
            httpClient.setCookieStore(setDeviceSenseCookieStore(deviceSenseCookieStore));
            HttpResponse response = httpClient.execute(httpPost, getLocalContext());
            StatusLine sl = response.getStatusLine();

            // If the return code is 403 or 404, deny.

            deviceSenseCookieStore = httpClient.getCookieStore();

            // The client's cookies were saved back into deviceSenseCookieStore just above, before
            // the status checks, so even a failing response updates them for the next request.
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
                return SSO_LOGIN_FAIL;
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
                return SSO_LOGIN_FAIL;
            } else if (sl.getStatusCode() != HttpURLConnection.HTTP_OK) {
                CCAPI.e(LOG_TAG, "statusCode " + sl.getStatusCode());
                CCAPI.e(LOG_TAG, "ccapiSSOLogin result: " + response.toString());
                return SSO_LOGIN_FAIL;
            }

            // ccapiProcessObject returns null for every non-okay status except error
            // ONLINE_SSO_FAILED, for a bad command signature, and after wipe, lock or upgrade
            // commands; all of those become SSO_LOGIN_FAIL_COMMAND.
            JSONObject ccapiObject = ccapiProcessResponse(ctx, response);
            if (ccapiObject == null) {
                CCAPI.e(LOG_TAG, "ccapiSSOLogin ccapiObject is null");
            	return SSO_LOGIN_FAIL_COMMAND;
            }

            // check if the server reported a failed online SSO
            String status = Utility.jsonSafeGetString  (ccapiObject, "status", null);
            // ONLINE_SSO_FAILED is the one error that ccapiProcessObject passes through, so it is
            // caught here and reported as plain SSO_LOGIN_FAIL.
            if ("error".equals(status)) {
                String code = Utility.jsonSafeGetString(ccapiObject, "code", null);
                if ("ONLINE_SSO_FAILED".equals(code)) {
                    return SSO_LOGIN_FAIL;
                }
            }

            // the sso-login response carries ek-cred, so we set the ek-cred here.
            String ek_credString = Utility.jsonSafeGetString(ccapiObject, "ekcred", null);
            // ek-cred is stored before ek-group is checked, so a body with ek-cred but no ek-group
            // leaves the credential set and still returns SSO_LOGIN_FAIL.
            if (!TextUtils.isEmpty(ek_credString)) {
                byte[] ek_cred = Base64.decode(ek_credString.getBytes(), Base64.DEFAULT);
                NativeUtility.setCredEK(ek_cred);
                CCAPI.v(LOG_TAG, "ek-cred is set after ccapiSSOLogin");
                Temp keys = new Temp();
                String ek_group_string = Utility.jsonSafeGetString(ccapiObject, "ek-group", null);
                if (!TextUtils.isEmpty(ek_group_string)) {
                    byte[] ek_group = Base64.decode(ek_group_string.getBytes(), Base64.DEFAULT);
                    keys.ek_group=ek_group;
                    Auth.setGroupEk(keys.ek_group);
                    CCAPI.v(LOG_TAG, "ek-group is set after ccapiSSOLogin");
                    CCAPI.i(LOG_TAG, "ccapiSSOLogin return true");
                    return SSO_LOGIN_PASS;
                } else {
                    CCAPI.e(LOG_TAG, "ccapiSSOLogin fail to set ek-group");
                    return SSO_LOGIN_FAIL;
                }
            } else {
                CCAPI.e(LOG_TAG, "ccapiSSOLogin fail to set ek-cred");
                return SSO_LOGIN_FAIL;
            }

        } catch (Exception e) {
            // Any exception from building, sending or reading the request ends as SSO_LOGIN_FAIL,
            // with only the stack trace printed.
            e.printStackTrace();
            return SSO_LOGIN_FAIL;
        }
    }

    /**
     * Gate for username and password login. A taken poison pill blocks the app; a true
     * Auth.checkBomb wipes, takes the pill and blocks. Only otherwise does ccapiLogin run. After
     * it succeeds, a lock still blocks; else the timebomb is refreshed, the app is marked
     * authenticated and launched from provider. Returns true only on that last path; every block
     * path returns false.
     */
    public static boolean login(Activity ctx, String user, String passwd)
    {
        boolean result = false;

        if (Auth.tookPoisonPill()) {
            Auth.administrativeBlock(ctx, Utility.getString("has_been_wiped"));
        } else if (Auth.checkBomb()) {
            Auth.wipeCommand();
            Auth.takePoisonPill();
            Auth.administrativeBlock(ctx, Utility.getString("will_be_wiped"));
        } else if (ccapiLogin(ctx, user, passwd)) {
            // If the app is locked, we don't allow the login.
            if (Auth.checkLock()) {
                Auth.administrativeBlock(ctx, Utility.getString("has_been_blocked"));
            } else {
                Auth.updateTimebomb();
                Auth.setAuthenticated(true);
                AuthFromProvider.setLaunchFromProvider(true);
                result = true;
            }
        }

        return result;
    }

    /**
     * Applies the same pill and bomb gate as login, then tries the authenticated check-in with
     * loginType and falls back to the unauthenticated one when it fails. The whitelist and
     * gateways are reloaded only after the authenticated check-in; the timebomb is refreshed after
     * either success. Whatever the outcome, the policy is exported and log settings refreshed.
     * Then either a lock blocks the app, or trusted certificates are loaded and the key pair
     * saved.
     */
    public static void checkin(Activity ctx, String loginType)
    {
        // DBGon with level 2 needs WRAP_DEBUG_INTERNALS set and DBG_LEVEL at least 2; then the
        // whole call stack is logged instead of a single info line.
        if (CCAPI.DBGon("WRAP_DEBUG_INTERNALS", 2))
            CCAPI.callStack(LOG_TAG, "======= check-in ==========");
        else
            CCAPI.i(LOG_TAG, "======= check-in ==========");

        if (Auth.tookPoisonPill()) {
            Auth.administrativeBlock(ctx, Utility.getString("has_been_wiped"));
        } else if (Auth.checkBomb()) {
            Auth.wipeCommand();
            Auth.takePoisonPill();
            Auth.administrativeBlock(ctx, Utility.getString("will_be_wiped"));
        } else {
            if (ccapiCheckin(ctx, loginType)) {

                Policy.loadWhitelist(ctx);

                Policy.loadGateways();

                CCAPI.i(LOG_TAG, "======= check-in 2 ==========");
                Auth.updateTimebomb();
            } else if (ccapiCheckinUnauthenticated(ctx)) {
                CCAPI.DBGL("WRAP_DEBUG_INTERNALS", 2, LOG_TAG, "======= check-in 3 ==========");
                Auth.updateTimebomb();
            }

            // Runs even when both check-ins failed, so the exported policy is whatever Policy
            // currently holds.
            Policy.export(ctx, "AppCenterPolicy_AppPolicy", Policy.getExportedPolicy());
            i(LOG_TAG, "======= check-in 4 ==========");
            Policy.updateLogSettings();

            // If the app is locked, we don't allow the login.
            if (Auth.checkLock()) {
                Auth.administrativeBlock(ctx, Utility.getString("has_been_blocked"));
            } else {
                int iTrusted = Policy.loadTrustedCerts();
                i(LOG_TAG, String.format("trusted certificates loaded %d", iTrusted));
                KeyManager.saveKeyPair();
            }
        }
    }

    /**
     * Identifies the device to the server. It posts a JSON holding the platform and either the
     * hashed phone ID or, when that is null, the Wi-Fi MAC address, plus the package name. On 200
     * the body is parsed by ccapiResponse without any command processing, and its "device_hash"
     * becomes deviceHash. Returns the parsed JSON, or null on any other status or exception.
     */
    public static JSONObject ccapiDeviceSense(Activity ctx)
    {
        JSONObject result = null;

        try {
            JSONObject di = new JSONObject();
            di.put("platform", "android");
            String phoneID = getPhoneID();
            if (phoneID != null) {
                di.put("phone_id", phoneID);
            } else {
                di.put("mac_address", getWifiID());
            }

            // Create the url.
            String url = Policy.bakedInPrefixURL() + Policy.bakedInDeviceSensePath();
            CCAPI.i(LOG_TAG, "ccapiDeviceSense url: " + url);

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            String di_str = di.toString();
            params.add(new BasicNameValuePair("device", di_str));
            params.add(new BasicNameValuePair("packbund", Auth.getPackageName()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            setAcceptLanguageHeader(httpPost);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());
            // Gives the client the same store that the shared context holds, so cookies it
            // receives are visible to later requests that use the context.
            httpClient.setCookieStore((CookieStore) getLocalContext().getAttribute(ClientContext.COOKIE_STORE));

            HttpResponse response = httpClient.execute(httpPost, getLocalContext());
            // keep the cookies for the later sso-login and check-in requests
            deviceSenseCookieStore = httpClient.getCookieStore();
            StatusLine sl = response.getStatusLine();

            // If the return code is 403 or 404, deny.
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
            } else if (sl.getStatusCode() != 200) {
                String statusString = Integer.toString(sl.getStatusCode());
                CCAPI.e(LOG_TAG, "ccapiDeviceSense result status: " + statusString);
            } else {
                result = ccapiResponse(response);
                if (result != null) {
                    // A body without "device_hash" leaves deviceHash null, which makes the
                    // caller's second null check fail the request.
                    deviceHash = Utility.jsonSafeGetString(result, "device_hash", null);
                    CCAPI.i(LOG_TAG, "DeviceSense deviceHash = " + deviceHash);
                } else {
                    CCAPI.e(LOG_TAG, "DeviceSense failed to return deviceHash");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Posts username and password to the login path for this device and package. On 200 with a
     * body that ccapiProcessObject accepts, the credentials are kept in Utility.upc before the
     * policy check. Only if Auth.updatePolicyFromReturnObject accepts the object are K0
     * initialized from it and gateway assertions registered, and true returned. No cookie store is
     * set on this client; cookies travel only through the shared context.
     */
    static protected boolean ccapiLogin(Activity ctx, String user, String passwd)
    {
        boolean result = false;

        if (deviceHash == null) {
            ccapiDeviceSense(ctx);
        }

        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiLogin: device hash is null");
            return false;
        }

        try {
            // Create the url.
            String url = Policy.bakedInPrefixURL() + Policy.bakedInLoginPath();
            url += "/" + deviceHash + "/" + Auth.getApplicationContext().getPackageName();
            CCAPI.i(LOG_TAG, "ccapiLogin url: " + url);

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("username", user));
            params.add(new BasicNameValuePair("password", passwd));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            setAcceptLanguageHeader(httpPost);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

            HttpResponse response = httpClient.execute(httpPost, getLocalContext());
            StatusLine sl = response.getStatusLine();

            // If the return code is 403 or 404, deny.
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
            } else if (sl.getStatusCode() != HttpURLConnection.HTTP_OK) {
                CCAPI.e(LOG_TAG, "ccapiLogin result: " + response.toString());
            } else {
                JSONObject ccapiObject = ccapiProcessResponse(ctx, response);
                if (ccapiObject == null){
                    CCAPI.e(LOG_TAG, "ccapiLogin result = nil");
                } else {
                    // ccapiProcessObject checks to see if one of our blocking commands is pending.
                    Utility.upc = new UsernamePasswordCredentials(user, passwd);
                    if (Auth.updatePolicyFromReturnObject(ctx, ccapiObject)) {
                        Auth.initializeK0(ccapiObject);
                        processResponseGateways(ccapiObject);

                        CCAPI.i(LOG_TAG, "ccapiLogin returning");
                        result = true;
                    }
                }
            }
            // Reached after any completed exchange, whatever its status; an exception skips it and
            // returns false.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Registers the device with the full DeviceInfo.properties descriptor. If device-sense yields
     * no hash, one is made locally: 14 bytes from SHA1PRNG are base64 encoded and SHA-1 hashed
     * into 40 hex characters. That hash is kept in deviceHash for later requests. Cookies are
     * chosen by loginType as in ccapiCheckin. Returns true only on 200 with a body that
     * ccapiProcessObject accepts; the policy is not updated here.
     */
    public static boolean ccapiRegisterDevice(Activity ctx, String loginType)
    {
        if (deviceHash == null) {
            ccapiDeviceSense(ctx);
        }

        if (deviceHash == null) {
            try {
                CCAPI.v(LOG_TAG, "Generate the new device hash...");
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] bytes = new byte[14];
                sr.nextBytes(bytes);
                String randomID = Base64.encodeToString(bytes, Base64.DEFAULT);
                deviceHash = digestString(randomID);
            } catch (NoSuchAlgorithmException e) {
                deviceHash = null;
            }
        }

        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiRegisterDevice: device hash is null");
            return false;
        }

        boolean result = false;
        try {
            // register device REST API
            String url = Policy.bakedInPrefixURL() + Policy.bakedInRegisterDevicePath();
            url += "/" + deviceHash;
            CCAPI.i(LOG_TAG, "ccapiRegisterDevice url: " + url);

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Unlike the check-in requests, which send only platform, phone ID and MAC, this sends
            // every property DeviceInfo collects.
            params.add(new BasicNameValuePair("device", DeviceInfo.properties().toString()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            setAcceptLanguageHeader(httpPost);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

            // "interapp" replays the device-sense cookies; "saml" and "sm" use the SAML token
            // cookies; null or any other value sets no store on the client.
            if (loginType != null) {
                if (loginType.equals("interapp")) {
                    CCAPI.i(LOG_TAG, "checkin, set the AC cookieStore!");
                    httpClient.setCookieStore(setDeviceSenseCookieStore(deviceSenseCookieStore));
                } else if (loginType.equals("saml") || loginType.equals("sm")) {
                    CCAPI.i(LOG_TAG, "checkin, set the SAML/SM cookieStore!");
                    httpClient.setCookieStore(getCookieStoreFromSAMLLogin());
                }
            }

            CCAPI.v(LOG_TAG, "request = " + httpPost + "; context = " + getLocalContext());
            HttpResponse response = httpClient.execute(httpPost, getLocalContext());
            StatusLine sl = response.getStatusLine();

            // If the return code is 403 or 404, deny.
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
            } else if (sl.getStatusCode() != 200) {
                String statusString = Integer.toString(sl.getStatusCode());
                CCAPI.e(LOG_TAG, "ccapiRegisterDevice result status: " + statusString);
            } else {
                JSONObject ccapiObject = ccapiProcessResponse(ctx, response);
                if (ccapiObject != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fallback check-in without login cookies or can_sso. It posts a device JSON of platform,
     * hashed phone ID and MAC address, and the app's versionName, empty when null, to the
     * unauthenticated path. Returns true on 200 with a body that ccapiProcessObject accepts, so
     * its commands still run, but no policy, K0 or gateways are taken from it.
     */
    static protected boolean ccapiCheckinUnauthenticated(Activity ctx)
    {
        boolean result = false;

        if (deviceHash == null) {
            ccapiDeviceSense(ctx);
        }

        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "CheckinUnauthenticated: device hash is null");
            return false;
        }

        try {
            // JSONObject.put with a null value removes the key, so a missing phone ID or MAC is
            // simply left out; unlike the other requests, both are sent when both exist.
            JSONObject di = new JSONObject()
                                       .put("platform", "android")
                                       .put("phone_id", getPhoneID())
                                       .put("mac_address", getWifiID());

            String package_name = Auth.getApplicationContext().getPackageName();
            // getPackageInfo throws NameNotFoundException for an unknown package; the catch below
            // turns that into false.
            String app_version = Auth.getApplicationContext().getPackageManager().getPackageInfo(package_name, 0).versionName;
            if (app_version == null) {
                app_version="";
            }

            // Create the url.
            String url = Policy.bakedInPrefixURL() + Policy.bakedInCheckinUnauthenticatedPath();
            url += "/" + deviceHash + "/" + package_name;
            CCAPI.i(LOG_TAG,  "ccapiCheckinUnauthenticated url: " + url);

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device", di.toString()));

            params.add(new BasicNameValuePair("app_version", app_version));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            setAcceptLanguageHeader(httpPost);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

            CCAPI.v(LOG_TAG, "request = " + httpPost + "; context = " + getLocalContext());
            HttpResponse response = httpClient.execute(httpPost, getLocalContext());
            StatusLine sl = response.getStatusLine();

            // If the return code is 403 or 404, deny.
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
            } else if (sl.getStatusCode() != 200) {
                String statusString = Integer.toString(sl.getStatusCode());
                CCAPI.e(LOG_TAG, "CheckinUnauthenticated result status: " + statusString);
            } else {
                JSONObject ccapiObject = ccapiProcessResponse(ctx, response);
                if (ccapiObject != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Authenticated check-in: the device JSON, can_sso "true" and the app version go to the
     * check-in path, with cookies chosen by loginType. A 200 body must pass both
     * ccapiProcessObject and Auth.updatePolicyFromReturnObject, or false is returned. Then K0 may
     * be initialized, gateway assertions are registered and true is returned. 403 and 404 deny and
     * return at once; any other non-200 status falls through to false.
     */
    static protected boolean ccapiCheckin(Activity ctx, String loginType)
    {
        boolean result = false;

        if (deviceHash == null) {
            ccapiDeviceSense(ctx);
        }

        if (deviceHash == null) {
            CCAPI.e(LOG_TAG, "ccapiCheckin: device hash is null");
            return false;
        }

        try {
            JSONObject di = new JSONObject();
            di.put("platform", "android");
            // Only one identifier is sent: the hashed phone ID when telephony gives one, otherwise
            // the Wi-Fi MAC.
            String phoneID = getPhoneID();
            if (phoneID != null){
            	di.put("phone_id", phoneID);
            } else {
            	di.put("mac_address", getWifiID());
            }

            String package_name = Auth.getApplicationContext().getPackageName();
            String app_version = Auth.getApplicationContext().getPackageManager().getPackageInfo(package_name, 0).versionName;
            if (app_version == null) {
                app_version="";
            }

            // Create the url.
            String url = Policy.bakedInPrefixURL() + Policy.bakedInCheckinPath();
            url += "/" + deviceHash + "/" + package_name;
            CCAPI.i(LOG_TAG, "ccapiCheckin url: " + url);

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            String di_str = di.toString();
            params.add(new BasicNameValuePair("device", di_str));
            params.add(new BasicNameValuePair("can_sso", "true"));

            params.add(new BasicNameValuePair("app_version", app_version));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            setAcceptLanguageHeader(httpPost);

            DefaultHttpClient httpClient = new DefaultHttpClient(getTimeoutParameters());

            if (loginType != null) {
                if (loginType.equals("interapp")) {
                    CCAPI.i(LOG_TAG, "checkin, set the AC cookieStore!");
                    httpClient.setCookieStore(setDeviceSenseCookieStore(deviceSenseCookieStore));
                } else if (loginType.equals("saml") || loginType.equals("sm")) {
                    CCAPI.i(LOG_TAG, "checkin, set the SAML/SM cookieStore!");
                    httpClient.setCookieStore(getCookieStoreFromSAMLLogin());
                }
            }

            CCAPI.v(LOG_TAG, "request = " + httpPost + "; context = " + getLocalContext());
            HttpResponse response = httpClient.execute(httpPost, getLocalContext());
            StatusLine sl = response.getStatusLine();

            // If the return code is 403 or 404, deny.
            if (sl.getStatusCode() == 403) {
                CCAPI.e(LOG_TAG, "statusCode 403");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_403"));
                return false;
            } else if (sl.getStatusCode() == 404) {
                CCAPI.e(LOG_TAG, "statusCode 404");
                Auth.deny(ctx, Utility.getString("connectivity_problem"), Utility.getString("server_returned_404"));
                return false;
            } else if (sl.getStatusCode() != 200) {
                String statusString = Integer.toString(sl.getStatusCode());
                CCAPI.e(LOG_TAG, "ccapiCheckin result status: " + statusString);
            } else {
                JSONObject ccapiObject = ccapiProcessResponse(ctx, response);
                if (ccapiObject == null) {
                    return false;
                } else {
                    if (!Auth.updatePolicyFromReturnObject(ctx, ccapiObject))
                        return false;
                }

                // Password login initializes K0 in ccapiLogin; here it happens only for a non-null
                // loginType, and only when SSOConstant.kekOnline equals "".
                if (loginType != null && SSOConstant.kekOnline.equals("")) {
                    CCAPI.v(LOG_TAG,"SSOLogin is true!");
                    Auth.initializeK0(ccapiObject);
                }

                processResponseGateways(ccapiObject);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the whole body into memory and hands it to Utility.jsonSafeGetObject with a null
     * default, with no status or command handling; device-sense is its only caller.
     */
    static private JSONObject ccapiResponse(HttpResponse response)
    {
        ByteArrayOutputStream baos = null;
        String responseText = null;

        try {
            baos = new ByteArrayOutputStream();
            pullContentFromResponse(response, baos);
            // new String without a charset uses the platform default, which is UTF-8 on Android.
            responseText = new String(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utility.closeStream(baos);
        }

        return Utility.jsonSafeGetObject(responseText, null);
    }

    /**
     * Does the same read as ccapiResponse, then returns what ccapiProcessObject makes of the
     * parsed object, either that object or null; any exception also yields null.
     */
    static protected JSONObject ccapiProcessResponse(Activity ctx, HttpResponse response)
    {
        JSONObject result = null;
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            pullContentFromResponse(response, baos);
            JSONObject ccapiObject = Utility.jsonSafeGetObject(new String(baos.toByteArray()), null);
            result = ccapiProcessObject(ctx, ccapiObject);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utility.closeStream(baos);
        }

        return result;
    }


    /**
     * Logs every extra of the intent as "[key=value]" at error level straight to android.util.Log,
     * bypassing the native logger used by the other helpers.
     */
    public static void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(LOG_TAG, "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(LOG_TAG,"[" + key + "=" + bundle.get(key)+"]");
            }
            Log.e(LOG_TAG,"Dumping Intent end");
        } else
            Log.e(LOG_TAG, "Dumping Intent: bundle == null");
    }

    static public void dumpActivityIntent(Activity ctx, String msg)
    {
        // A null activity is allowed here; ccapiProcessObject may pass one through from its
        // callers.
        if (ctx == null)
            CCAPI.e(LOG_TAG, "dumpActivityIntent: " + msg + ", ctx == null");
        else {
            CCAPI.e(LOG_TAG, "dumpActivityIntent:  "+msg);
            dumpIntent( ctx.getIntent() );
        }
    }

    /**
     * Central handler for every processed response. A status other than "okay" logs its code and
     * handles INVALID_APP. It records password expiry for PASSWORD_TIMED_OUT (2) or
     * PASSWORD_CHANGE_REQUIRED (3), passes ONLINE_SSO_FAILED through, and otherwise returns null.
     * On "okay" it records password_timeout, then runs either a signed SENDLOGS command or the
     * signed command set for this package. Blocking commands and bad command signatures return
     * null; every other path returns the object.
     */
    static protected 
    JSONObject ccapiProcessObject(Activity ctx, JSONObject ccapiObject)
    {
        CCAPI.i(LOG_TAG, "ccapiProcessObject");

        JSONObject result = null;

        try {
            Policy.updateLogSettings();

            // A missing status reads as "missing", so it fails the okay test like any server
            // error.
            String status = Utility.jsonSafeGetString(ccapiObject, "status", "missing");
            if (!status.equals("okay")) {
                CCAPI.e(LOG_TAG, "ccapiProcessObject status: " + status);

                String code = Utility.jsonSafeGetString(ccapiObject, "code", "missing");
                CCAPI.e(LOG_TAG, "status code: " + code);

                // Is the app supported?
                if ("INVALID_APP".equals(code)) {
                    // Enterprise apps are denied; other apps are wiped and blocked. Either way the
                    // method still continues to the null return below.
                    boolean enterpriseApp = Auth.isEnterpriseApp();
                    if (enterpriseApp) {
                        Auth.deny(null, "ccapi", "invalid app");
                    } else {
                        Auth.wipeCommand();
                        Auth.administrativeBlock(ctx, Utility.getString("will_be_wiped"));
                    }
                }

                // For statuses other than "error" these codes are not looked at. The two password
                // codes only record a status number and still return null; only ONLINE_SSO_FAILED
                // returns the object, for ccapiSSOLogin to inspect.
                if (status.equals("error")) {
                    if (code.equals("PASSWORD_TIMED_OUT")) {
                        Utility.setPwdExpireStatus(2);
                    } else if (code.equals("PASSWORD_CHANGE_REQUIRED")) {
                        Utility.setPwdExpireStatus(3);
                    } else if (code.equals("ONLINE_SSO_FAILED")) {
                    	return ccapiObject;
                    }
                }
                dumpActivityIntent (ctx, "(DYING)  Error status in intent:");
                return null;
            }

            CCAPI.i(LOG_TAG, "ccapiProcessObject2");

            // password_timeout is in seconds: a positive value, say 86400, sets the expiring flag
            // and stores 86400; zero, a negative value or a missing key (-1) leaves the flag
            // cleared.
            int seconds_left = Utility.jsonSafeGetInteger(ccapiObject, "password_timeout", -1);
            Utility.setPwdExpiring(false);
            if (seconds_left > 0) {
                Utility.setPwdExpiring(true);
                Utility.setPwdExpireTime(seconds_left);
            }

            // Send logs request from the server?
            String urlToServer = Utility.jsonSafeGetString(ccapiObject, "SENDLOGS-COMMAND", null);
            // A response with SENDLOGS-COMMAND skips the whole per-package command block in the
            // else branch, so no wipe, lock or upgrade command in it is run.
            if (urlToServer != null) {
                CCAPI.i(LOG_TAG, "SENDLOGS-COMMAND");
                // The URL is remembered before its signature is checked, so a second copy of it is
                // ignored even when the first failed validation.
                if (urlToServer.equals(sLastUrlToServer))
                    CCAPI.e(LOG_TAG, "SENDLOGS command was repeated with same one-time-token;  IGNORED");
	            else
	            {
	            	sLastUrlToServer = urlToServer;		// remember this for next time
	
	                String signatureString = Utility.jsonSafeGetString(ccapiObject, "signature", null);
	                // The signature must match the exact URL string; a mismatch only logs, and the
	                // object is still returned as a success.
	                if (!Policy.validateMessage(urlToServer, signatureString)) {
	                    CCAPI.e(LOG_TAG, "SENDLOGS command signature does not check");
	                    CCAPI.e(LOG_TAG, "urlToServer = " + urlToServer + "      len=" + urlToServer.length());
	                    CCAPI.e(LOG_TAG, "signatureString = " + signatureString + "      len=" + (signatureString == null ? 0 : signatureString.length()));
	                }
	                else
	                {
	                	String summary = Utility.jsonSafeGetString(ccapiObject, "summary", null);
	                	String description = Utility.jsonSafeGetString(ccapiObject, "description", null);
	                	NativeUtility.jniMaybeSendLogs(urlToServer, summary, description);
	                	if (NativeUtility.jniSendCurrentLogToo(true)) {	// request the current log file to be sent too.
	                    }
	                }
	            }
            } else {

                // Becomes false when there is no command set, when the first set has
                // UPGRADE-INDICATION or when a set has NO-COMMAND; while still true, the intent is
                // dumped as unknown.
                boolean bUnknownCommand = true;

                // commands for this package, and their signature
                String pkgName = Auth.getApplicationContext().getPackageName();
                // messages.<package> holds a JSON string rather than an object, so it is read as
                // text and parsed again; the raw text is what is checked against
                // signatures.messages.<package>.
                String messagesPerPackageString = Utility.jsonSafeGetString(Utility.jsonSafeGetObject(ccapiObject, "messages", null), pkgName, null);
                JSONObject messagesPerPackage = Utility.jsonSafeGetObject( messagesPerPackageString, null);

                JSONObject signaturesObject = Utility.jsonSafeGetObject(ccapiObject, "signatures", null);
                JSONObject signatureMessagesObject = Utility.jsonSafeGetObject(signaturesObject, "messages", null);
                String signatureString = Utility.jsonSafeGetString(signatureMessagesObject, pkgName, null);

                // No command set for this package is normal: nothing runs and the object is
                // returned.
                if (messagesPerPackage == null) {
                    CCAPI.i(LOG_TAG, pkgName + " commands: null");
                    bUnknownCommand = false;
                }
                else
                {
	                CCAPI.i(LOG_TAG, pkgName + " commands: ");
	                CCAPI.i(LOG_TAG, messagesPerPackage.toString(2));

	                // Unlike SENDLOGS, a bad signature here discards the whole response by
	                // returning null, before any command runs.
	                if (!Policy.validateMessage(messagesPerPackageString, signatureString)) {
	                    dumpActivityIntent (ctx, "(DYING) command signature does not check");
	                    CCAPI.e(LOG_TAG, "signatureString= " + signatureString);
	                    return null;
	                }

	                // Enterprise apps honour WIPE-COMMAND and LOCK-COMMAND; other apps honour the
	                // SSP variants instead. Checks run in this order and the first match returns
	                // null, so a set that holds both a wipe and a lock only wipes.
	                if (Auth.isEnterpriseApp()) {
		                if (Utility.jsonSafeGetObject(messagesPerPackage, "WIPE-COMMAND", null) != null) {
		                    CCAPI.i(LOG_TAG, "WIPE-COMMAND");
		                    Auth.takePoisonPill();
		                    Auth.administrativeBlock(ctx, Utility.getString("will_be_wiped"));
		                    return null;
		                }
		                if (Utility.jsonSafeGetObject(messagesPerPackage, "LOCK-COMMAND", null) != null) {
		                    CCAPI.i(LOG_TAG, "LOCK-COMMAND");
		                    Auth.lockCommand();
		                    Auth.administrativeBlock(ctx, Utility.getString("has_been_blocked"));
		                    return null;
		                }
	                }
	                else
	                {
	                    if (Utility.jsonSafeGetObject(messagesPerPackage, "SSP-WIPE-COMMAND", null) != null) {
	                        CCAPI.i(LOG_TAG, "SSP-WIPE-COMMAND");
	                        Auth.wipeCommand();
	                        // These SSP wipe paths end the process with System.exit(0) after
	                        // starting Auth.initiateADALogin, so the return after it is never
	                        // reached.
	                        Auth.initiateADALogin(Auth.getApplicationContext(), true);
	                        System.exit(0);
	                        return null;
	                    }
	                    if (Utility.jsonSafeGetObject(messagesPerPackage, "SSP-LOCK-COMMAND", null) != null) {
	                        CCAPI.i(LOG_TAG, "SSP-LOCK-COMMAND");
	                        Auth.suspendCommand();
	                        Auth.secureWorkspaceBlock(ctx, Utility.getString("has_been_blocked"));
	                        return null;
	                    }

                        if (Utility.jsonSafeGetObject(messagesPerPackage, "SSP-SYMC-WIPE-COMMAND", null) != null) {
                            CCAPI.i(LOG_TAG, "SSP-SYMC-WIPE-COMMAND");
                            Auth.wipeCommand();
                            Auth.takePoisonPill();
                            Auth.initiateADALogin(Auth.getApplicationContext(), true);
                            System.exit(0);
                            return null;
                        }
	                }

	                // UPGRADE-COMMAND applies to both kinds of app but is reached only when no
	                // wipe or lock command matched.
	                if (Utility.jsonSafeGetObject(messagesPerPackage, "UPGRADE-COMMAND", null) != null) {
	                    CCAPI.i(LOG_TAG, "UPGRADE-COMMAND");
	                    Auth.initiateUpgrade(Auth.getApplicationContext());
	                    Auth.die( ctx );
	                    return null;
	                }
	
	                // UPGRADE-INDICATION is read only from the first command set seen in this
	                // process; isUpgradeRecommended then copies Auth.isAdaInstalled().
	                if (firstTime) {
	                    firstTime = false;
	                     if (Utility.jsonSafeGetObject(messagesPerPackage, "UPGRADE-INDICATION", null) != null) {
	                        CCAPI.i(LOG_TAG, "UPGRADE-INDICATION");
	                        isUpgradeRecommended = Auth.isAdaInstalled();
	                        bUnknownCommand = false;
	                    }
	                } else {    // clear any upgrade flag from the last check-in.
	                    isUpgradeRecommended = false;
	                }

	                // NO-COMMAND unlocks the app and refreshes the timebomb; it may appear
	                // alongside UPGRADE-INDICATION.
	                if (Utility.jsonSafeGetObject(messagesPerPackage, "NO-COMMAND", null) != null) {
	                    CCAPI.i(LOG_TAG, "NO-COMMAND");
	                    Auth.unlockCommand();
	                    Auth.updateTimebomb();
	                    bUnknownCommand = false;
	                }
                }
                if (bUnknownCommand)
                    dumpActivityIntent (ctx, "unknown intent:");
            }

            result = ccapiObject;

        } catch (Exception e) {
            // Any exception in this handling, for example a JSONException from toString(2), drops
            // the response and returns null after logging it and dumping the intent.
            CCAPI.e(LOG_TAG, "(DYING) exception processing intent: ",  e);
            dumpActivityIntent (ctx, (ccapiObject == null)? "null" : ccapiObject.toString());
            result = null;
        }

        return result;
    }

	/**
	 * Reads "update-info", which is itself a JSON string, and passes host, port and assertion of
	 * each entry in its "gateways" array to NativeUtility.addGatewayAssertion. Entries that are
	 * not objects, or that lack a host or an assertion, are logged and skipped; a missing port
	 * becomes 0. For example, an entry with host "gw", port 443 and assertion "x" registers gw:443
	 * with "x".
	 */
	static protected void processResponseGateways(JSONObject ccapiObject) {
        JSONObject sub;

        String update_info_string = Utility.jsonSafeGetString(ccapiObject, "update-info", null);
        JSONObject update_info = Utility.jsonSafeGetObject(update_info_string, null);
        if (update_info == null) {
            Log.e(LOG_TAG, "no update info in ccapi return object");
        } else {
            JSONArray gatewayArr = Utility.jsonSafeGetArray(update_info,"gateways",null);
            if (gatewayArr == null) {
                Log.e(LOG_TAG, "No gateways");
            } else {
                for (int g = 0; g < gatewayArr.length(); g++) {
                    try {
                        sub = gatewayArr.getJSONObject(g);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Missing entry for gateway " + Integer.toString(g));
                        continue;
                    }
                    String host = Utility.jsonSafeGetString(sub, "host", "");
                    if ("".equals(host)) {
                        Log.e(LOG_TAG, "Missing hostname for gateway " + Integer.toString(g));
                        continue;
                    }
                    int port = Utility.jsonSafeGetInteger(sub, "port", 0);
                    String assertion = Utility.jsonSafeGetString(sub, "assertion", "");
                    if ("".equals(assertion)) {
                        Log.e(LOG_TAG, "Missing assertion for gateway " + Integer.toString(g));
                        continue;
                    }
                    Log.e(LOG_TAG, "Gateway " + Integer.toString(g) + ": " + host);
                    NativeUtility.addGatewayAssertion(host, port, assertion);
                }
            }
        }
        return;
	}

    private final static String hexDigits = "0123456789abcdef";
    /**
     * Writes two characters from hexDigits per byte, each picked by a masked nibble, so negative
     * bytes still index 0 to 15 and a 20-byte SHA-1 digest becomes 40 characters.
     */
    private static String convertBytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hexDigits.charAt(b & 0x0f));
            sb.append(hexDigits.charAt((b & 0xf0) >> 4));
        }
        return sb.toString();
    }

    /**
     * Hashes the string's bytes, in the platform default charset, with SHA-1 and returns the hex
     * form; returns null when SHA-1 is unavailable.
     */
    private static String digestString(String str) {
        String hexID = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(str.getBytes());
            byte[] hashedID = sha1.digest();
            hexID = convertBytesToHex(hashedID);
        } catch (NoSuchAlgorithmException e) {
            CCAPI.v(LOG_TAG, "couldn't obtain SHA-1 hash for device UID");
            e.printStackTrace();
        }
        return hexID;
    }

    /**
     * Only the SHA-1 hex of the telephony device ID leaves this method; returns null when there is
     * no telephony service or no device ID, which makes callers send the MAC instead.
     */
    private static String getPhoneID() {
        String hexID = null;
        TelephonyManager tm = (TelephonyManager) Auth.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String deviceID = tm.getDeviceId();
            if (deviceID != null) {
                hexID = digestString(deviceID);
            }
        }

        return hexID;
    }
    
    /**
     * Returns the MAC address from the current Wi-Fi connection info as is, not hashed, or null
     * without a Wi-Fi service or connection info.
     */
    public static String getWifiID() {
        String wifiID = null;
        WifiManager wifiMan = (WifiManager) Auth.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	if (wifiMan != null) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo != null) {
            	wifiID = wifiInfo.getMacAddress();
            }
        }

        return wifiID;
    }
    
    private static class DeviceInfo {
        /**
         * Returns true as soon as any listed su path exists; only existence is checked.
         */
        public static boolean isRootAvailable() {
            String[] paths = {"/system/bin/su", "system/xbin/su", "/sbin/su"};
            for (String path : paths) {
                File f = new File(path);
                if (f.exists()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keys set with put always appear, with values that are never null; putOpt skips null
         * values, so, for example, a missing serial number or phone ID is simply left out of the
         * JSON.
         */
        public static JSONObject properties() throws JSONException {
            JSONObject root = new JSONObject()
                .put("platform", "android")
                .put("device_class", fetchDeviceClass())
                .put("icon_px", fetchIconSize())
                .put("sdk_version", android.os.Build.VERSION.SDK_INT)
                .putOpt("version", Build.DISPLAY)
                .putOpt("product_string", Build.PRODUCT)
                .putOpt("version_string", android.os.Build.VERSION.RELEASE)
                .putOpt("phone_id", CCAPI.getPhoneID())
                .putOpt("mac_address", CCAPI.getWifiID())
                .putOpt("is_mdm_enabled", BrivefenAdminIndirect.isActive())
                .putOpt("product_name", Build.MODEL)
                .putOpt("model_number", Build.PRODUCT)
                .putOpt("manufacturer", Build.MANUFACTURER)
                .putOpt("is_rooted", isRootAvailable())
                .putOpt("serial_number", getDeviceSerialNumber());
            return root;
        }

        public static String getDeviceSerialNumber() {
            try {
                // Reads Build.SERIAL by reflection; any failure, such as a missing field or a
                // failed cast, gives null, which properties then omits.
                return (String) Build.class.getField("SERIAL").get(null);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Maps screen density to an icon size in pixels: 120 dpi gives 36, 160 gives 48, 240 gives
         * 72, and any other density, including higher ones, keeps the default 48.
         */
        private static int fetchIconSize() {
            DisplayMetrics dm = Auth.getApplicationContext().getResources().getDisplayMetrics();
            int n = 48;     // set a reasonable default, if necessary.
            switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:    //  120, LDPI
            	CCAPI.i(LOG_TAG, "LDPI");
            	n=36;
            	break;
            case DisplayMetrics.DENSITY_DEFAULT:    //  160, MDPI
            	CCAPI.i(LOG_TAG, "MDPI");
            	break;
            case DisplayMetrics.DENSITY_HIGH:           //  240, HDPI
            	CCAPI.i(LOG_TAG, "HDPI");
            	n=72;
            	break;
            default:
            	CCAPI.i(LOG_TAG, "unknown dpi value " + Integer.toString(dm.densityDpi));
            	break;
            }

            return n;
        }
        
        /**
         * Estimates the diagonal in inches from pixel counts and physical dpi; 5.0 or less is a
         * phone, more is a tablet. For example, 800 by 1280 pixels at 160 dpi both ways gives 5
         * and 8 inches, a diagonal of about 9.43, so "tablet". Any exception keeps "phone".
         */
        private static String fetchDeviceClass()
        {
            String device_class = "phone";

            DisplayMetrics dm = Auth.getApplicationContext().getResources().getDisplayMetrics();

            try {
                double x = (double) dm.heightPixels / dm.ydpi;
                double y = (double) dm.widthPixels / dm.xdpi;
                double screenInches = Math.sqrt(x*x + y*y);
                device_class = (screenInches <= 5.0) ? "phone" : "tablet";
                } catch (Exception e) {
            }

            return device_class;
        }
    }


    /**
     * Each client gets fresh parameters with a 25-second connect timeout and a 25-second wait for
     * data; a timeout throws into the caller's catch block, which turns it into a failure result.
     */
    static protected HttpParams getTimeoutParameters()
    {
        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 25000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 25000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        return httpParameters;
    }

    /**
     * Copies the entity body into os in 512-byte chunks, then closes the stream and consumes the
     * entity, which HttpClient needs before the connection can be reused. A null entity writes
     * nothing, and any error is swallowed, leaving os with whatever was already read.
     */
    static protected void pullContentFromResponse(HttpResponse response, OutputStream os)
    {
        byte[] sBuffer = new byte[512];

        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream istream = null;
                try {
                    istream = entity.getContent();
                    while (true) {
                        int nBytesReceived = istream.read(sBuffer);
                        if (nBytesReceived == -1)
                            break;
                        os.write(sBuffer, 0, nBytesReceived);
                    }
                } finally {
                    Utility.closeStream(istream);
                    entity.consumeContent();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Creates the shared context on first use with an empty BasicCookieStore. Every request method
     * passes this context to execute, so its cookies persist across calls for the life of the
     * process.
     */
    static HttpContext getLocalContext()
    {
        if (localContext == null) {
            localContext = new BasicHttpContext();
            CookieStore cookieStore = new BasicCookieStore();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }

        return localContext;
    }


    /**
     * Sends the language code of the configuration locale, for example "de", as the
     * Accept-Language header; without an application context or configuration no header is set.
     */
    static void setAcceptLanguageHeader(HttpPost httpPost)
    {
        if (Auth.getApplicationContext() != null) {
            Configuration cfg = Auth.getApplicationContext().getResources().getConfiguration();

            if (cfg != null) {
                String lang = cfg.locale.getLanguage(); 
                boolean have_lang = (lang != null & lang.length() > 0);

                if (have_lang) {
                    httpPost.setHeader("Accept-Language", lang);
                }
            }
        }
    }


    /**
     * Logs each user-facing string that the deny and block paths use, which shows whether they
     * resolve.
     */
    public static void selfTest()
    {
        CCAPI.i(LOG_TAG, Utility.getString("connectivity_problem"));
        CCAPI.i(LOG_TAG, Utility.getString("has_been_blocked"));
        CCAPI.i(LOG_TAG, Utility.getString("has_been_wiped"));
        CCAPI.i(LOG_TAG, Utility.getString("will_be_wiped"));
        CCAPI.i(LOG_TAG, Utility.getString("server_returned_403"));
        CCAPI.i(LOG_TAG, Utility.getString("server_returned_404"));
    }

    // **********************************     UPLOADER
    static private String pPostBoundary = null; // Marker that separates components in a post operation
    /**
     * Non-null from saveLogsSpace until the flushing doSendFile(null); while set, files are queued
     * here instead of being sent one at a time.
     */
    static private ByteBuilder accumulatedFileData = null;
    /**
     * Text outline of the queued message, the part headers plus a size note per file, logged when
     * the message is sent.
     */
    static private StringBuilder debugFileData = null;

    /**
     * Numbers the form fields upload0, upload1 and so on of a queued message; it goes back to 0
     * after the flush.
     */
    static private int iFileSegmentCnt = 0;
    /**
     * Both markers are built once by initPostBoundary, which must run before addFile or
     * sendDataRequest reads them.
     */
    static private String boundaryMarker;
    static private String endMarker;

    /**
     * Starts queue mode: nexpectedMax sizes the buffer, and the boundary is set up before the
     * first file is added.
     */
    static public void saveLogsSpace( int nexpectedMax )
    {
        accumulatedFileData = new ByteBuilder(nexpectedMax);
        debugFileData = new StringBuilder( 5000 );
        initPostBoundary();
    }

    /**
     * The boundary is a random UUID made once per process and reused by every later message. The
     * markers are the opening "--boundary" line and the closing "--boundary--" line, each ending
     * in CRLF.
     */
    static private void initPostBoundary()
    {
        if(pPostBoundary == null) {
            pPostBoundary = UUID.randomUUID().toString();
            boundaryMarker = new String( "--" + pPostBoundary + "\r\n");
            endMarker = new String( "--" + pPostBoundary + "--\r\n");
        }
    }

    /**
     * Appends one multipart part to base. The part holds the boundary line, a Content-Disposition
     * naming field upload<count> and the file's base name, an octet-stream type, the
     * Content-Length, a blank line, the raw file bytes and a closing CRLF. Errors are logged and
     * leave base with whatever was already appended.
     */
    static private ByteBuilder addFile(ByteBuilder base, String fullpath)
    {
        // Queue mode is detected by accumulatedFileData being set; only then is the debug outline
        // built.
        boolean doAll = accumulatedFileData != null;
        i(LOG_TAG, "    in addFile  " + fullpath);
        String filename = Utility.fileBaseName(fullpath);
        i(LOG_TAG, "sendFile " + fullpath + " ("+ filename + ")     " + (doAll? "" : "    INDIVIDUAL"));

        try {
            File sourceFile = new File( fullpath );
            int fileLength = (int) sourceFile.length();
            String header= boundaryMarker
               + "Content-Disposition: form-data; name=\"upload" + iFileSegmentCnt + "\"; filename=\"" + filename + "\"\r\n"
               + "Content-Type: application/octet-stream\r\n"
               + "Content-Length: " + fileLength + "\r\n"
               + "\r\n";
             base.append(header);
             if (doAll) debugFileData.append(header);
             base.appendFile( fullpath );
             if (doAll) debugFileData.append( "< file contents, size=" + sourceFile.length() + ">\r\n");
             base.append("\r\n");
        } catch (Exception e) {
            CCAPI.e("addFile", "Exception", e);
        }  
        return base;
    }

// Create an HTML post request to send a file to a remote server.
//  After saveLogsSpace() files are accumulated into one message, which is
//  sent when fullpath is null; otherwise the single file is sent at once.
    public static int doSendFile( String fullpath, final String uploadURL )
    {
        // Returns 0 when a message is sent, or the new part count when a file is only queued; for
        // example, three queued files return 1, 2 and 3, and the flush returns 0.
        i(LOG_TAG, "doSendFile(" + fullpath + ", " + uploadURL + ")");

        int rc;
        if (fullpath == null) {
            // The send thread keeps its own reference to the buffer, so clearing the queue state
            // right after it starts leaves the upload intact, and the next file starts a new
            // message or is sent alone.
            rc = sendDataRequest(accumulatedFileData, uploadURL);
            accumulatedFileData = null;
            debugFileData = null;
            iFileSegmentCnt = 0;
        } else if (accumulatedFileData != null) {
            addFile( accumulatedFileData, fullpath );
            iFileSegmentCnt++;
            rc = iFileSegmentCnt;
        } else {
            // A single file sent outside queue mode still needs the boundary, which saveLogsSpace
            // would otherwise have set up.
            initPostBoundary();
            ByteBuilder boundBytes= new ByteBuilder( 50000 );   //  rough expectation
            addFile( boundBytes, fullpath );
            rc = sendDataRequest(boundBytes, uploadURL);
        }
        return rc;
    }

    /**
     * Closes the message with the end marker, then posts it on a new thread, with the boundary in
     * the Content-Type header. It returns 0 at once, so the server's response code and message are
     * only logged, never returned to the caller.
     */
    static private int sendDataRequest(final ByteBuilder uploadData, final String uploadURL)
    {
        uploadData.append(endMarker);

        // start the POST operation in a separate thread.
        Thread sendDataActivity = new Thread() {
            @Override
            public void run() {
                super.run();
                HttpURLConnection conn = null;
                DataOutputStream dos = null;

                try {
                    // open a URL connection
                    URL url = new URL(uploadURL);

                    // Open a HTTP  connection to  the URL
                    conn = (HttpURLConnection) url.openConnection();
                    // 30-second connect and read timeouts, separate from the 25-second timeouts
                    // used by the REST calls.
                    conn.setConnectTimeout(30000);  //  ms
                    conn.setReadTimeout(30000);
                    conn.setDoOutput(true);     // Allow Outputs
                    conn.setDoInput(true);      // Allow Inputs

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + pPostBoundary);
                        // Fixed-length streaming declares the byte count up front instead of
                        // buffering or chunking; HttpURLConnection fails the request when the
                        // bytes written differ from this count.
                        conn.setFixedLengthStreamingMode( uploadData.length() );

                    dos = new DataOutputStream(conn.getOutputStream());
                    
                    int iContentBytes= uploadData.write(dos);
                    dos.flush();
                    
                    // Responses from the server (code and message)
                    int serverResponseCode = conn.getResponseCode();
                    String serverResponseMessage = conn.getResponseMessage();

                    v("sendDataRequest", "iContentBytes="+ iContentBytes + "     server response code " + serverResponseCode + " ==     " + serverResponseMessage);

                    conn.disconnect();

                } catch (Exception e) {
                    CCAPI.e("sendDataRequest", "Exception", e);
                } finally {
                    Utility.closeStream(dos);
                    if (conn != null)
                        conn.disconnect();
                }
            }
        };

        // The outline is logged on the caller's thread, whether or not the send thread has
        // started.
        if (debugFileData != null )
            i("sendDataRequest", "   msg structure  " + debugFileData);

        sendDataActivity.start();
        i("sendDataRequest", "started send data operations");

       return 0;
    }
    // **********************************     END UPLOADER

    static byte[] getSubarray( byte[] src, int offset, int len) {
        // Copies len bytes from offset on; an offset plus len past the end of src throws
        // ArrayIndexOutOfBoundsException.
        byte[] dest = new byte[len];
        for (int i=0; i<len; i++)
            dest[i] = src[offset + i];

        return dest;
    }

    /**
     * Renders up to 499 bytes as printable ASCII: bytes below 0x20, and those at or above 0x7f,
     * including negative bytes, become '?'. For example, the bytes 0x41 0x0a give "A?".
     */
    static String getHexSubarray( byte[] src, int offset, int len) {
        byte[] dest= getSubarray(src, offset, len);
        char[] ch= new char[500];

        for (int i=0; i<len && i<499; i++) {
            char dx = (char)dest[i];
            ch[i]= (dx < 0x20 || dx >= 0x7f)  ?'?' : dx;
        }
        ch[ len>=500 ? 499 : len ]= '\0';
        String sx= new String(ch);

        return sx;
    }


    /**
     * The counter is shared by all threads. The first uncaught exception logs its stack and marks
     * the native logs. The third logs that handling failed again. The fourth and later exit with
     * the negated count, starting at -4. The handler that was set before is then called, if any.
     */
    public static void init_logging_Java() {
        // The handler that was installed before is captured first, so the new one can chain to it
        // after logging.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable e) {
                iAlreadyDying++;
                if (iAlreadyDying >= 4)
                    System.exit(-iAlreadyDying);        //  this shouldn't happen the first time, or the second.

                // A count of 2 matches neither branch, so the second exception gets only the two
                // general log lines below.
                if (iAlreadyDying==3)                   // handling the exception caused yet another one
                    CCAPI.e(LOG_TAG, "//dled exception causing another exception: " + e);
                else if (iAlreadyDying==1) {
                    CCAPI.showExceptionStack( "E "+LOG_TAG, "Dying with uncaught exception:  ", e );
                    NativeUtility.jniMarkLogsForCrash();
                }
                CCAPI.e(LOG_TAG, " uncaught exception:  " + e);
                CCAPI.e(LOG_TAG, android.util.Log.getStackTraceString(e));
                if (previousHandler != null)
                    previousHandler.uncaughtException(th, e);
            }
        });
    }

    /**
     * Counts the uncaught exceptions that the handler from init_logging_Java has seen; the count
     * drives that handler's escalation up to exit.
     */
    static int iAlreadyDying = 0;

    // *********************    LOGGING / TRACE / WRITE TO LOGFILE    *******************
    static public void logLine(final String tag, final String msg)
        // single line logging: file:line.
    {
        // Frame 0 is logLine itself, so frame 1 is its caller; the message is prefixed like
        // "Foo.java:42) ".
        StackTraceElement caller = (new Throwable()).getStackTrace()[1];	//  who called this...
        NativeUtility.jniLog( tag, "" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + msg );
    }

    /**
     * Logs msg at info level in pieces of at most 1000 characters. With a divider, each piece ends
     * at the last divider found within 1000 characters of its start, and that divider is skipped
     * before the next piece. With no divider, or none found in range, the cut is exactly 1000
     * characters on. For example, 2500 characters without a divider log as 1000, 1000 and 500.
     */
    static public void i_long_line(String tag, String msg, String sDivider)
    //  break up a long message into logfile-entry-sized pieces.
    {   int csLongString = 1000;    //  cut string at 1000 chars..
        int iStart = 0, iCutHere, iCut;

        // Loops while more than 1000 characters remain, so the last piece, logged after the loop,
        // holds the remaining 1000 or fewer.
        while (iStart < msg.length()-csLongString)
        {
            if (sDivider != null) {
                for (iCutHere= iStart-1;;) {
                    iCut= msg.indexOf(sDivider, iCutHere+1);
                    if (iCut < 0 || iCut > iStart+csLongString)
                        break; // otherwise -- if iCut is legal, loop.
                    iCutHere= iCut;
                }
                if (iCutHere < iStart)
                        iCutHere= iStart + csLongString;    //  failsafe:  none found...
            } else {
                iCutHere = iStart + csLongString;
            }
            i(tag, msg.substring(iStart,iCutHere));
            // The divider is skipped only when the cut landed on one; the other cuts continue
            // right at the cut point.
            iStart = iCutHere+ (sDivider==null || !msg.startsWith(sDivider, iCutHere)? 0 : sDivider.length());
        }
        i(tag, msg.substring(iStart));
    }
    /**
     * Debug-level line for the native logger, prefixed "D "; like v, i, w and e, it calls
     * Auth.initializeLib before every line.
     */
    static public void d( final String tag, final String msg) {
            // Make sure the library is initialized before logging.
            Auth.initializeLib();
            NativeUtility.jniLog( "D "+tag, msg); }

                            //  ******  These set debugging switches with a few easy macros, like DBGL()  *********

                                // e.g. WRAP_DEBUG_COOKIES WRAP_DEBUG_INTERNALS etc.
        static public boolean DBGon( String flag ) { return NativeUtility.getIntAttr( flag) != 0; }
                                // This does the same, but also maintains a default debug level to turn down verboseness.
        static public boolean DBGon( String flag, int level ) { return NativeUtility.getIntAttr( flag) != 0
                                                                      && NativeUtility.getIntAttr("DBG_LEVEL") >= level ; }
        /**
         * DBGon needs the flag to be non-zero in NativeUtility.getIntAttr; DBGL also needs
         * DBG_LEVEL to be at least level, so a level of 2 logs only when DBG_LEVEL is 2 or more.
         */
        static public void DBG( String flag, final String tag, final String msg) {if (DBGon(flag)) d(tag, msg);}
        static public void DBGL( String flag, int level, final String tag, final String msg) {if (DBGon(flag, level)) d(tag, msg);}
        /**
         * Here the tag comes before the flag, the reverse of the other DBG; with maxStackEl 3 and
         * the first two frames skipped, only the frame at index 2 is logged.
         */
        static public void DBG( final String tag, final String flag, final String msg, final Throwable e) 
        { if (DBGon(flag)) {
             d(tag, msg + "    EXCEPTION:" + e.toString() );
             CCAPI.showExceptionStack_(tag, e, 3 /*maxStackEl*/);
          }
        }

    static public void v(final String tag, final String msg) { 
        Auth.initializeLib();
        NativeUtility.jniLog( "V "+tag, msg); }
    static public void i(final String tag, final String msg) { 
        Auth.initializeLib();
        NativeUtility.jniLog( "I "+tag, msg); }
    static public void w(final String tag, final String msg) { 
        Auth.initializeLib();
        NativeUtility.jniLog( "W "+tag, msg); }
    /**
     * Only the exception's toString is appended; unlike e with a throwable, no stack frames are
     * logged.
     */
    static public void w(final String tag, final String msg, final Throwable e) { 
        w(tag, msg + "    EXCEPTION:" + e.toString() );}
    static public void e(final String tag, final String msg) {
        Auth.initializeLib();
        NativeUtility.jniLog( "E "+tag, msg); }
    /**
     * Logs msg with e's toString, then the frames at indexes 2 to 4 of its stack, since maxStackEl
     * is 5 and the first two frames are skipped.
     */
    static public void e(final String tag, final String msg, final Throwable e) { 
        e(tag, msg + "    EXCEPTION:" + e.toString() );
        CCAPI.showExceptionStack_(tag, e, 5 /*maxStackEl*/);
    }
    /**
     * When flag is false, logs msg and the current call stack under "E ASSERT FAILED"; execution
     * always continues.
     */
    static public void assert_(boolean flag, final String msg )
        // assert(false)   ==>  log msg with call stack.
    {   if (!flag)
            CCAPI.callStack("E ASSERT FAILED", msg );
    }

    /**
     * Logs file:line for the frames from index 2 to maxStackEl minus 1. It stops at a frame
     * without a file name, or just after logging a MainActivity.java or Handler.java frame.
     */
    static private void showExceptionStack_(final String logtag, Throwable e, int maxStackEl)
    {
        Auth.initializeLib();
        StackTraceElement[] stack = e.getStackTrace();
        for (int i = 2; i < stack.length && i < maxStackEl; i++)    //  skip the first two frames.
        {
            StackTraceElement caller = stack[i];    //  who called this...
            String fn = caller.getFileName();
            if (fn == null) 
                break;      //  end of stack...
            NativeUtility.jniLog( logtag, "      " + fn + ":" + caller.getLineNumber() );
            if (fn.equals("MainActivity.java")  //  stop at these frames.
             || fn.equals("Handler.java"))
                break;
        }
    }

    /**
     * With a null throwable, logs msg at info level and walks a fresh Exception's stack, so the
     * trace begins inside this method. With one, e() logs msg and a few of its frames, then the
     * full stack is walked here as well. The walk stops before a MainActivity.java frame or one
     * without a file name.
     */
    static public void showExceptionStack(final String logtag, final String msg, Throwable e)
    //  showExceptionStack() -- dump the call stack into the logcat or logfile.
    {
        Auth.initializeLib();
        if (e == null) {
            CCAPI.i(logtag, msg);
            e = new Exception();
        } else
            CCAPI.e(logtag, msg, e);

        StackTraceElement[] stack = e.getStackTrace();
        for (int i = 0; i < stack.length; i++)
        {
            StackTraceElement caller = stack[i];    //  who called this...
            String fn = caller.getFileName();
            if (fn == null || fn.equals("MainActivity.java"))
                break;      //  end of stack, or non-essential stack items.
            NativeUtility.jniLog( logtag, "      " + fn + ":" + caller.getLineNumber() );
        }
    }

    /**
     * The trace begins with frames for showExceptionStack and callStack, followed by the real
     * caller.
     */
    static public void callStack(final String logtag, final String msg) {
        //  just write the present call stack
        CCAPI.showExceptionStack(logtag, msg, null);
    }

    /**
     * Logs every frame of thr, numbered from 1, as file:line followed by the full frame text,
     * under the tag "Java"; nothing stops it early, and a missing file name prints as "null".
     */
    static public void showJavaThreadStack(Thread thr, int iThreadIdx) {
        StackTraceElement[] stack = thr.getStackTrace();
        for (int i=0; i<stack.length; i++)
        {
            StackTraceElement call = stack[i];    //  who called this...
            String fn = call.getFileName();
            NativeUtility.jniLog( "Java", "[Thread " + iThreadIdx + " frame " + (i+1) + "] "
                                                                    + fn + ":" + call.getLineNumber()
                         + " " + call.toString() );
        }
    }

    static public void showJavaStack() {
        //  just write the present call stack
        CCAPI.showExceptionStack("Java", "whole call stack from Java", null);
    }

    public static String getAndroidRelease() { return Build.VERSION.RELEASE; }
}
