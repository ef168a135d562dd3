/*
 * Runs the login flow for a wrapped app: an activity fetches device information from the server,
 * and the answer picks either a registered login provider activity or single sign-on through
 * another app's interapp service. Startup goes through doFetchDeviceInfo, which runs
 * FetchSenseInfo in the background. For SSO, prepareData and doBindService find a target app, the
 * service connection sends it the challenge, IncomingHandler takes the reply and
 * AuthenticationTask signs in with it. Static flags shared by these steps stop two runs from
 * overlapping and mark a background run started by a non-activity context, in which no UI is shown
 * and the outcome goes to NukonizerWrapService.
 */
package com.brivefen.wrap.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.NukonizerWrapService;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.provider.ACAuthenticationProvider;
import com.brivefen.wrap.auth.provider.SAMLAuthenticationProvider;
import com.brivefen.wrap.auth.provider.SMAuthenticationProvider;
import com.brivefen.wrap.auth.sso.InterappService;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the waiting screen and, through the static registry, as the lookup of provider
 * activities by type; it also registers itself under "interapp".
 */
public final class Authenticator extends Activity {
    // tracking for providers
    private static SparseArray<Class<?>> mProviders;

    // SSO support
    private Messenger mService = null;
    /**
     * Raw "sso" settings string set by prepareData; empty means no settings, which sends fallbacks
     * to the AC login instead of the web view login.
     */
    private String ssoData = "";
    /**
     * The still-encoded challenge whose target app accepted the bind; this, not the decoded JSON,
     * is what onServiceConnected sends.
     */
    private String ssoChallengeData = "";
    /**
     * Given as replyTo in the challenge message so the target app's answers reach IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Context used to bind and unbind when the flow was started from something other than the
     * current activity.
     */
    private static Context mServiceContext;

    private ServiceConnection mConnection = new ServiceConnection() {
        // Connection with the interapp service of the target app.

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Wraps the binder so messages can be sent; it is cleared again only when the service
            // disconnects.
            mService = new Messenger(service);

            try {
                // Send the SSO challenge to the service
                Message msg = Message.obtain(null, 1);
                // Message code 1 carries the chosen challenge as a one-element string list under
                // "ssoKey" along with an "ssoVer" value; the answer comes back to IncomingHandler
                // as code 2 or 3.
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("ssoKey", new ArrayList<String>(Arrays.asList(ssoChallengeData)));
                bundle.putInt("ssoVer", 0x2b);

                msg.setData(bundle);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                /**
                 * If the service cannot be reached, fall back to the regular login.
                 */

                doUnbindService();
                // Same fallback as the handler: with no SSO settings go to the AC login, otherwise
                // to the web view login, and in a background run only report failure.
                if (!bServiceSSOLogin) {
                    if (ssoData.equals(""))
                        goToACLogin();
                    else
                        goToWebviewLogin(null);
                } else {
                    onBackgroundSSOResult(false);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    /**
     * Token handed out by getToken; AuthenticationTask sets it back to null after an SSO check-in.
     */
    private static SSOToken mToken = null;
    /**
     * True while one run of the flow is underway; read and written under the class lock.
     */
    private static boolean mAuthenticating = false;
    /**
     * Set when an activity is created during a running flow, so that setAuthenticating(false)
     * restarts the fetch for it.
     */
    private static boolean mWaiting = false;

    /**
     * Intent the user is trying to launch; passed on under "pending" to whichever provider is
     * chosen.
     */
    private static PendingIntent mPending = null;
    /**
     * Whether mConnection is currently bound, so doUnbindService unbinds only once.
     */
    private static boolean mIsBound = false;
    /**
     * True for a background run started by a context other than mContext; it suppresses dialogs
     * and alerts and is reset by onBackgroundSSOResult.
     */
    private static boolean bServiceSSOLogin = false;
    private static String TAG = "Authenticator";
    static {
        RegisterAuthProvider(SMAuthenticationProvider.class, "sm");
        RegisterAuthProvider(SAMLAuthenticationProvider.class, "saml");
        RegisterAuthProvider(ACAuthenticationProvider.class, "ac");
        RegisterAuthProvider(com.brivefen.wrap.auth.Authenticator.class, "interapp");
    }

    protected void onCreate(Bundle savedInstanceState) {
        CCAPI.i("sfz", "Authenticator.onCreate()");
        this.setTheme(android.R.style.Theme);
        super.onCreate(savedInstanceState);

        this.setTitle(Utility.getString("authenticating_user"));
        LinearLayout layout = new LinearLayout (this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        CCAPI.i("sfz", "Authenticator.onCreate() new textView");
        mStatusText = new TextView(this);
        mStatusText.setLayoutParams (new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mStatusText.setText(Utility.getString("authenticating_user"));
        mStatusText.setGravity(Gravity.CENTER);
        layout.addView(mStatusText);
        setContentView(layout);

        // get the pending intent, this is what we are trying to get OK to launch
        mPending = (PendingIntent)getIntent().getParcelableExtra("pending");
        CCAPI.i("sfz", "Authenticator.onCreate() execute");
        // Kept static so the tasks, the handler and the fallback paths all act on the newest
        // activity.
        mContext = this;
        // If a run is already underway this activity only waits; mContext already points at it, so
        // the restart in setAuthenticating runs for this activity.
        synchronized(com.brivefen.wrap.auth.Authenticator.class) {
            if (!mAuthenticating) {
                mWaiting = false;
                doFetchDeviceInfo(this);
            }
            else {
                mWaiting = true;
            }
        }
    }

    /*
     * retrieve the device sense information needed by server.
     */

    private class FetchSenseInfo extends AsyncTask <String, Void, JSONObject> {

        /**
         * Comparing against the current activity is what detects a background run: any other
         * context turns on bServiceSSOLogin and becomes the context used for binding.
         */
        public FetchSenseInfo(Context ctx) {

            if (ctx != mContext) {
                bServiceSSOLogin = true;
                mServiceContext = ctx;
            }
        }

        protected void onPreExecute() {
            CCAPI.i("sfz", "Authenticator.onPreExecute()");
            // Only a foreground run shows the dialog; it hides the status text while the request
            // runs and is shared with AuthenticationTask through the static field.
            if (!bServiceSSOLogin) {
                if (mProgress == null)
                    mProgress = new ProgressDialog(mContext);
                mProgress.setMessage(Utility.getString("authenticating_user"));
                mProgress.setIndeterminate(true);
                mProgress.setCancelable(false);
                mContext.mStatusText.setVisibility(View.INVISIBLE);
                mProgress.show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            CCAPI.i("sfz", "Authenticator.doInBackground()");
            // Runs off the main thread; a null result is treated as a network failure in
            // onPostExecute.
            return CCAPI.ccapiDeviceSense(mContext);
        }

        protected void onPostExecute(JSONObject result) {

            CCAPI.i("sfz", "Authenticator.onPostExecute()");
            // Any exception from dismiss is printed and ignored so the flow goes on.
            if (mProgress != null) {
                try {
                    mProgress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                mProgress = null;
            }

            if (result != null) {
                Bundle params = new Bundle();

                // SSO login : first launch login type
                String type = "ac";	// by default returns login page

                // The SSO settings arrive as a JSON string under "sso"; its "type" picks the
                // provider and the whole object is passed on as "settings". A missing or
                // unparsable "sso" keeps the AC default.
                if (Utility.jsonSafeGetBoolean(result, "is_idp_enabled", false) == true)
                {
                    JSONObject sso = Utility.jsonSafeGetObject(Utility.jsonSafeGetString(result, "sso", null), null);
                    if (sso == null)
                        type = "ac";
                    else {
                        type = Utility.jsonSafeGetString(sso, "type", "ac");
                        params.putString("settings", sso.toString());
                    }
                }
                // The login type is stored before the interapp switch below, so it keeps the AC,
                // SM or SAML choice that AuthenticationTask later checks even when type becomes
                // "interapp".
                SSOConstant.setLoginType(type);
                SSOConstant.ssoEnabled = false;

                // Challenges override the provider choice. Example: a response with is_idp_enabled
                // true, sso {"type":"saml"} and two challenges stores login type saml, then sets
                // type to interapp and replaces settings with the whole response so prepareData
                // can read both "sso" and "sso_challenges".
                if (Utility.jsonSafeGetString(result, "sso_challenges", null) != null) {
                    JSONArray ssoChallengeArray = Utility.jsonSafeGetArray(result, "sso_challenges", null);

                    if (null != ssoChallengeArray && ssoChallengeArray.length() > 0) {
                        params.putString("settings", result.toString());
                        type =  "interapp";
                        SSOConstant.ssoEnabled = true; // SSO is enabled when challenges are present
                    }
                }

                // With no usable challenges the flow falls back at once; otherwise binding starts
                // and the rest continues in the service callbacks.
                if (type == "interapp") {
                    String deviceSense = params.getString("settings");
                    JSONArray ssoArr = prepareData(deviceSense);

                    if (ssoArr == null || ssoArr.length() == 0) {
                        if(ssoData.equals("")) {
                            goToACLogin();
                        } else {
                            goToWebviewLogin(null);
                        }
                    } else {
                        doBindService(ssoArr);
                    }
                } else {
                    // A background run has no provider screen to open, so any non-SSO outcome is
                    // reported as failure through onFailure.
                    if (bServiceSSOLogin)
                        onFailure(mContext);
                    else
                        gotoProvider(mContext, type, params, mPending);
                }
            }
            else {
                // No response at all, in either mode, goes to onFailure.
                onFailure(mContext);
            }
        }
    }

    /**
     * Ending a run resumes a waiting one on the newest activity; the restart takes the class lock
     * again, which Java allows for the thread already holding it.
     */
    public static void setAuthenticating(boolean input) {
        synchronized(com.brivefen.wrap.auth.Authenticator.class) {
            mAuthenticating = input;
            if (!mAuthenticating) {
                // resume an authentication that was waiting for the current one
                if (mWaiting) {
                    if (mContext != null) {
                        mWaiting = false;
                        doFetchDeviceInfo(mContext);
                    }
                }
            }
        }
    }

    /**
     * Package-level setter; AuthenticationTask clears the token with it.
     */
    static void setToken(SSOToken token) {
        mToken = token;
    }

    public static SSOToken getToken() {
        return mToken;
    }

    /**
     * Keys are the hash of the uppercased name, so lookups ignore case: "SAML" and "saml" share a
     * key. A second registration with the same key throws IllegalStateException, and a null or
     * empty type throws IllegalArgumentException.
     */
    public static void RegisterAuthProvider(Class<?> provider, String type) {
        if (mProviders == null) {
            mProviders = new SparseArray<Class<?>>();
        }

        if (type == null || type.length() == 0) {
            CCAPI.i("sfz", "Authenticator.RegisterAuthProvider(exception type)");
            throw new IllegalArgumentException ("type is null or empty");
        }

        int key = type.toUpperCase().hashCode();
        if (mProviders.indexOfKey(key) >= 0) {
            CCAPI.i("sfz", "Authenticator.RegisterAuthProvider(exception state) key=" + key);
            throw new IllegalStateException();
        }

        mProviders.put(key,  provider);
        CCAPI.i("sfz", "Authenticator.RegisterAuthProvider returns");
    }

    /**
     * Returns null for a type that was never registered; gotoProvider then only logs the type.
     */
    public static Class<?> GetAuthProviderByType(String type) {
        Class<?> provider = null;

        // Created lazily here too, so a lookup before any registration returns null instead of
        // failing.
        if (mProviders == null) {
            mProviders = new SparseArray<Class<?>>();
        }

        if (type == null || type.length() == 0) {
            CCAPI.i("sfz", "Authenticator.GetAuthProvider(exception type)");
            throw new IllegalArgumentException ("type is null or empty");
        }

            int key = type.toUpperCase().hashCode();
        if(mProviders.indexOfKey(key) >= 0) {
            provider = mProviders.get(key);
        }

        CCAPI.i("sfz", "Authenticator.GetAuthProvider returns");
        return provider;
    }

    // SSO Background sign on.
    private class AuthenticationTask extends AsyncTask <String, Void, Integer>
    {
        /**
         * Result of handleSSOData: a cookie string, the whole decrypted text, or null when
         * decryption gave nothing.
         */
        String ssoCookie = null;
        /**
         * Picks the decrypt key id in handleSSOData; set from the third execute argument, "true"
         * for reply code 2 and "false" for code 3.
         */
        private boolean isGroup = true;

        @Override
        protected Integer doInBackground(String... params) {
            // Arguments are the challenge result, the encoded SSO data and the group flag as text;
            // the SSO data is decoded only when the server accepted the login with 0.
            int result = CCAPI.ccapiSSOLogin(mContext, params[0]);
            if(result == 0) {
                isGroup = Boolean.parseBoolean(params[2]);
                handleSSOData(params[1]);
            }

            return result;
        }

        /**
         * Base64-decodes and decrypts the data, then reads it as JSON: a "cookie" member replaces
         * ssoCookie, and a "upc" member with non-empty username and password sets Utility.upc
         * while ssoCookie keeps the whole decrypted text. Text that is not JSON also stays in
         * ssoCookie, and empty input leaves it null.
         */
        private void handleSSOData(String encodedData) {
            if(!TextUtils.isEmpty(encodedData)) {
                byte[] dataBytes = encodedData.getBytes();
                dataBytes = Base64.decode(dataBytes, android.util.Base64.DEFAULT);
                // group and individual SSO data use different key ids
                if(isGroup) {
                    dataBytes = NativeUtility.ekDecrypt(3, dataBytes);
                } else {
                    dataBytes = NativeUtility.ekDecrypt(2, dataBytes);
                }

                // Null or empty decryption output counts as a failed decode and clears the cookie.
                if (dataBytes != null && dataBytes.length > 0) {
                    ssoCookie = new String(dataBytes);
                    CCAPI.d(TAG, "SSO data decode is finished");
                    JSONObject ssoData = Utility.jsonSafeGetObject(ssoCookie, null);
                    if (ssoData != null) {
                        if (ssoData.has("cookie")) {
                            ssoCookie = Utility.jsonSafeGetString(ssoData, "cookie", null);
                            CCAPI.d(TAG, "SSO cookie received");
                        } else if(ssoData.has("upc")) {
                            JSONObject upc = Utility.jsonSafeGetObject(ssoData, "upc", null);
                            String userName = Utility.jsonSafeGetString(upc, "username", null);
                            String psw = Utility.jsonSafeGetString(upc, "password", null);
                            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(psw)) {
                                Utility.upc = new UsernamePasswordCredentials(userName, psw);
                                CCAPI.d(TAG, "SSO UPC received");
                            } else {
                                CCAPI.w(TAG, "SSO UPC is invalid");
                            }
                        }
                    }
                } else {
                    ssoCookie = null;
                    CCAPI.w(TAG, "SSO data decode is failed");
                }
            }
        }


        @Override
        protected void onPreExecute() {
            if (!bServiceSSOLogin) {
                if (mProgress == null)
                    mProgress = new ProgressDialog(mContext);
                mProgress.setMessage(Utility.getString("authenticating_user"));
                mProgress.setIndeterminate(true);
                mProgress.setCancelable(false);
                mContext.mStatusText.setVisibility(View.INVISIBLE);
                mProgress.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A cancelled task leaves the dialog and the flow as they are.
            if (!isCancelled()) {
                if (mProgress != null) {
                    try {
                        mProgress.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    mProgress = null;
                }

                // Result codes: 0 means the server accepted the SSO login, 1 that it refused it, 2
                // that it sent a command; any other value does nothing here.
                if(result == 0) {
                    CCAPI.v(TAG, "Server authentication is success! ");

                    // Check in directly after a successful SSO login.
                    if(SSOConstant.getLoginType().equals("ac")) {
                        CCAPI.i("TEST", "onSuccess");
                        Utility.setPwdFailedTime(-1);
                        Utility.setPwdRetryCount(-1);
                        Auth.setAuthenticated(true);

                        Authenticator.setToken(null);
                        new AuthenticationProvider.CheckinTask(mContext, "interapp", mPending).execute();

                        onBackgroundSSOResult(true);
                    } else {
                        // For SM or SAML the web view login still has to run, seeded with the
                        // decoded cookie when there is one.
                        if (!bServiceSSOLogin) {
                            goToWebviewLogin(ssoCookie);
                        } else {
                            setAuthenticating(false);
                            onBackgroundSSOResult(false);
                        }
                    }

                } else if (result == 1) {
                    CCAPI.v(TAG, "Server authenticaion is failed! ");

                    if (!bServiceSSOLogin) {

                        // Refusal falls back by the stored login type rather than by ssoData,
                        // unlike the bind and handler fallbacks.
                        if(SSOConstant.getLoginType().equals("ac")) {
                            goToACLogin();
                        } else {
                            goToWebviewLogin(null);
                        }

                    } else {
                        setAuthenticating(false);
                        onBackgroundSSOResult(false);
                    }
                } else if (result == 2) {
                    CCAPI.v(TAG, "Get COMMAND from server!");
                    // A command reply only reports failure to the wrap service; no login screen is
                    // opened here.
                    onBackgroundSSOResult(false);
                }
            }
        }
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Locks on the handler class, so replies handled by different instances are processed
            // one at a time.
            synchronized (IncomingHandler.class) {
                String ssoResult;
                String ssoCookie;
                switch (msg.what) {

                    // Code 2 reply: a string list whose first entry is the challenge result and
                    // second the encoded SSO data, decrypted with the group key id.
                    case 2:
                        List<String> loadData = msg.getData().getStringArrayList("ssoKey");
                        ssoResult = loadData.get(0);
                        ssoCookie = loadData.get(1);

                        CCAPI.v(TAG, "ssoResult is" + (ssoResult != null ? " set" : " null"));
                        CCAPI.v(TAG, "ssoCookie is" + (ssoCookie != null ? " set" : " null"));
                        if(ssoResult == null) {
                            // Fall back to goToACLogin/goToWebviewLogin when SSO fails.
                            if(!bServiceSSOLogin) {
                                if(ssoData.equals("")) {
                                    goToACLogin();
                                } else {
                                    goToWebviewLogin(null);
                                }
                            } else {
                                onBackgroundSSOResult(false);
                            }
                        } else {
                            new AuthenticationTask().execute(ssoResult, ssoCookie, Boolean.toString(true));
                        }
                        // Each reply ends the exchange, so the service is unbound whether SSO goes
                        // on or falls back.
                        doUnbindService();
                        break;

                    // Code 3 reply: a JSON string holding "challenge" and "cookie", decrypted as
                    // individual data. No background check is needed here because goToACLogin and
                    // goToWebviewLogin only report failure in a background run.
                    case 3:
                        String H2Wmsg = msg.getData().getString("ssoKey");
                        JSONObject retJSON = Utility.jsonSafeGetObject(H2Wmsg, null);
                        ssoResult = Utility.jsonSafeGetString(retJSON, "challenge", null);
                        ssoCookie = Utility.jsonSafeGetString(retJSON, "cookie", null);

                        CCAPI.v(TAG, "ssoResult is" + (ssoResult != null ? " set" : " null"));
                        CCAPI.v(TAG, "ssoCookie is" + (ssoCookie != null ? " set" : " null"));
                        if(ssoResult == null) {
                            // Fall back to goToACLogin/goToWebviewLogin when SSO fails.
                            if(ssoData.equals("")) {
                                goToACLogin();
                            } else {
                                goToWebviewLogin(null);
                            }
                        } else {
                            new AuthenticationTask().execute(ssoResult, ssoCookie, Boolean.toString(false));
                        }
                        doUnbindService();
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Status line shown until a progress dialog hides it; the tasks reach it through mContext.
     */
    protected TextView mStatusText;
    /**
     * One dialog shared by both tasks; whichever finishes dismisses it and sets it back to null.
     */
    private static ProgressDialog mProgress;
    /**
     * Newest activity instance; tasks, fallbacks and bindings in foreground runs all go through
     * it.
     */
    private static Authenticator mContext;

    /**
     * In a foreground run shows a blocking alert: retry fetches device info again, offline
     * (offered only when the offline salt is set) opens the AC provider with "offline" true, and
     * exit ends the run and closes ctx. In a background run or with a null ctx it only reports
     * failure.
     */
    public void onFailure(Activity ctx) {
        // Do not show alerts when bServiceSSOLogin is true.
        if (bServiceSSOLogin == false && ctx != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            alert.setTitle(Utility.getString("login_error_title_network_issue"));
            alert.setMessage(Utility.getString("login_error_network_issue"));
            alert.setCancelable(false);
            alert.setIcon(android.R.drawable.ic_dialog_alert);


            alert.setPositiveButton(Utility.getString("retry"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Retry starts the task directly, without doFetchDeviceInfo's guard, since the
                    // run is still marked as authenticating.
                    new FetchSenseInfo(ctx).execute();
                }
            });

            if (Auth.isOfflineSaltInitialized()) {
                alert.setNeutralButton(Utility.getString("offline"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String type = "ac";
                        Bundle params = new Bundle();
                        params.putBoolean("offline", true);
                        gotoProvider(ctx, type, params, mPending);
                    }
                });
            }

            alert.setNegativeButton(Utility.getString("exit"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    setAuthenticating(false);
                    ctx.finish();
                }
            });

            alert.show();
        } else {
            onBackgroundSSOResult(false);
        }
    }

    /**
     * Adds the pending intent to params, starts the provider and finishes ctx, so the calling
     * screen closes. For an unregistered type nothing starts and ctx stays open.
     */
    public static void gotoProvider(Activity ctx, String type, Bundle params, PendingIntent pending) {
        Class<?> provider = GetAuthProviderByType(type);

        if (provider != null) {
            // params must not be null; every caller here builds one.
            params.putParcelable("pending", pending);
            Intent intent = new Intent(ctx, provider);
            intent.putExtras(params);
            ctx.startActivity(intent);
            ctx.finish();
        } else {
            CCAPI.e(TAG, "Unsupported provider: type = " + type);
        }
    }

    /**
     * Starts a run only when none is underway, marking it before the task starts so a second call
     * in the meantime does nothing. The task comes from a new Authenticator instance because
     * FetchSenseInfo is an inner class, so the ssoData, ssoChallengeData and mConnection used
     * later in the flow belong to that instance rather than to the activity on screen.
     */
    public static void doFetchDeviceInfo(Context ctx) {
        CCAPI.i(TAG, "Authenticator.doFetchDeviceInfo()");
        synchronized(Authenticator.class) {
            if (!mAuthenticating) {
                setAuthenticating(true);

                Authenticator mAuthenticator = new Authenticator();
                Authenticator.FetchSenseInfo task = mAuthenticator.new FetchSenseInfo(ctx);
                task.execute();
            }
        }
    }

    /**
     * Parses the device sense JSON, stores its SSO settings and returns the SSO challenges.
     * @param deviceSense
     * @return
     */
    private JSONArray prepareData(String deviceSense)
    {
        JSONArray ssoArr = null;
        JSONObject deviceSenseObj = Utility.jsonSafeGetObject(deviceSense, null);
        CCAPI.v(TAG, "deviceSenseObj is" + deviceSenseObj.toString());
        // An absent "sso" member gives the empty string, which later selects the AC fallback over
        // the web view.
        ssoData = Utility.jsonSafeGetString(deviceSenseObj, "sso", "");
        CCAPI.v(TAG, "ssoData is" + ssoData);
        ssoArr = Utility.jsonSafeGetArray(deviceSenseObj, "sso_challenges", null);

        return ssoArr;
    }


    /**
     * Binds to the interapp service of the first target app that accepts the connection.
     * @param ssoArr
     */
    void doBindService( JSONArray ssoArr) {

        String targetPackage;
        String sso_encode;
        // Tries each challenge in order; one that fails PKCS7 decoding against the built-in server
        // certificate or is not JSON is skipped.
        for (int i = 0; i < ssoArr.length(); i++) {
            JSONObject object;
            try {
                sso_encode =  ssoArr.getString(i);
                String sso_decode = Utility.decodeByPKCS7(sso_encode,Policy.getBakedInServerCertString());
                if (sso_decode == null)
                    continue;
                object = new JSONObject(sso_decode);
            } catch (JSONException e) {
                continue;
            }
            // The decoded JSON names the app that hosts the interapp service to bind.
            targetPackage = Utility.jsonSafeGetString(object, "target_packbund", null);

            boolean bindResult;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(targetPackage, InterappService.class.getName()));

            // Background runs bind with the starting context and foreground ones with the current
            // activity; doUnbindService picks between them by the same flag.
            if(bServiceSSOLogin) {
                bindResult = mServiceContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindResult = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }

            // The first successful bind wins and keeps its encoded challenge for
            // onServiceConnected.
            if (bindResult) {
                ssoChallengeData = sso_encode;
                mIsBound = true;
                break;
            }
        }

        // No bind succeeded, including when every challenge was skipped, so the usual fallback
        // runs.
        if (!mIsBound) {
            if(!bServiceSSOLogin) {
                if(ssoData.equals("")) {
                    goToACLogin();
                } else {
                    goToWebviewLogin(null);
                }
            } else {
                onBackgroundSSOResult(false);
            }
        }


    }

    /**
     * disconnect the service.
     */
    void doUnbindService() {
        // Does nothing unless a bind is recorded; the context is chosen by the background flag, as
        // in doBindService.
        if(mIsBound == true) {
            if (bServiceSSOLogin) {
                mServiceContext.unbindService(mConnection);
            } else {
                if(mContext != null) {
                    mContext.unbindService(mConnection);
                }
            }
            mIsBound = false;
        }

    }

    // Starts the basic AC login.
    public void goToACLogin() {
        // Opens the AC provider only in a foreground run; in both modes it then resets the
        // background flag and reports failure to the wrap service. A null mContext makes it do
        // nothing.
        if (mContext != null) {
            if (!bServiceSSOLogin) {
                Bundle params = new Bundle();
                params.putParcelable("pending", mPending);
                Intent intent = new Intent(mContext, ACAuthenticationProvider.class);
                intent.putExtras(params);
                String type = "ac";

                gotoProvider(mContext, type, params, mPending);
            }
            onBackgroundSSOResult(false);
        }
    }

    // Starts the SM or SAML web view login.
    public void goToWebviewLogin(String ssoCookie) {
        // Passes ssoData as settings and the cookie when there is one; the provider type is read
        // from ssoData.
        if (mContext != null) {
            if (!bServiceSSOLogin) {
                String type;
                Bundle params = new Bundle();
                params.putString("settings", ssoData);
                params.putParcelable("pending", mPending);
                if (!TextUtils.isEmpty(ssoCookie)) {
                    params.putString("cookie", ssoCookie);
                }

                // The provider comes from the "type" in ssoData. A missing type falls back to the
                // SM login.
                type = Utility.jsonSafeGetString(Utility.jsonSafeGetObject(ssoData, null), "type", "sm");

                if (type.equals("saml")) {
                    CCAPI.v(TAG, "Go to SAML Login! ");
                } else {
                    CCAPI.v(TAG, "Go to SM Login! ");
                }

                gotoProvider(mContext, type, params, mPending);
            }
            onBackgroundSSOResult(false);
        }
    }

    /**
     * Ends a background run: clears the flag so the next run is treated as foreground unless its
     * context differs again, and passes the outcome to the wrap service.
     */
    private void onBackgroundSSOResult(boolean result){
        bServiceSSOLogin = false;
        NukonizerWrapService.updateWrapService(result);
    }
}
