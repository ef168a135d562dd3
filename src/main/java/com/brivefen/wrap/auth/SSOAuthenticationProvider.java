package com.brivefen.wrap.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Utility;

import org.json.JSONObject;

/**
 * <code>SSOAuthenticationProvider</code> base class provides
 * a WebView for authentication.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class SSOAuthenticationProvider extends AuthenticationProvider
{
   /**
    * Intent extra key under which the SSO settings arrive as a JSON string. getSSOSettings reads
    * it.
    */
   public static final String PARAM_SETTINGS = "settings";

   /**
    * The SSO settings.
    */
   private JSONObject mSettings = null;

   /**
    * The {@link WebView}.
    */
   protected WebView mWebView = null;

   /**
    * @see AuthenticationProvider#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mWebView = new WebView(this);
      mWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
      WebSettings webSettings = mWebView.getSettings();

      // JavaScript is on because the login pages run inside this WebView. Password saving is off
      // so credentials typed into the page are not stored by the WebView.
      webSettings.setJavaScriptEnabled(true);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setSavePassword(false);
      mWebView.requestFocus(View.FOCUS_DOWN);

      // A touch gives the WebView focus so inputs inside the page can receive typing. Returning
      // false leaves the event to the WebView, so scrolling and taps in the page still work.
      mWebView.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            switch (event.getAction())
            {
               case MotionEvent.ACTION_DOWN:
               case MotionEvent.ACTION_UP:

                  if (!v.hasFocus())
                  {
                     v.requestFocus();
                  }

                  break;
            }

            return false;
         }
      });

      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
      layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

      final Button resetBtn = new Button(this);
      resetBtn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
      resetBtn.setPadding(15, 5, 15, 5);
      resetBtn.setText(Utility.getString("retry"));
      // Retry reloads the start page from the beginning. When the subclass reports no start page,
      // the tap does nothing.
      resetBtn.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View view)
          {
              String url = getStartPage();
              if(!TextUtils.isEmpty(url))
              {
                  mWebView.loadUrl(url);
              }
          }});
      TextView titleView = new TextView(this);
      titleView.setText(Utility.getString("login_weblogin_title"));
      titleView.setTextAppearance(this, android.R.style.TextAppearance_Large);
      titleView.setPadding(15, 5, 15, 5);

      RelativeLayout rLayout = new RelativeLayout(this);
      rLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

      RelativeLayout.LayoutParams layoutParas = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParas.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParas.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      rLayout.addView(resetBtn, layoutParas);

      // The offline button appears only once the offline salt is initialized. It hands over to the
      // "ac" provider with offline set, and forwards the same pending intent so the final result
      // still reaches the original caller.
      if (Auth.isOfflineSaltInitialized())
      {
         final Button offlineBtn = new Button(this);
         offlineBtn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
         offlineBtn.setPadding(15, 5, 15, 5);
         offlineBtn.setText(Utility.getString("offline"));
         offlineBtn.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  String type = "ac";
                  Bundle params = new Bundle();
                  params.putBoolean("offline", true);
                  PendingIntent pending = (PendingIntent) getIntent().getParcelableExtra("pending");
                  Authenticator.gotoProvider(SSOAuthenticationProvider.this, type, params, pending);
               }
            });
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
         rLayout.addView(offlineBtn, layoutParams);
      }

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      rLayout.addView(titleView, layoutParams);

      layout.addView(rLayout);
      layout.addView(mWebView);
      setContentView(layout);
   }

   /**
    * Registers the device and checks in the user after a successful login.
    */
   @Override
   protected void onSuccess(SSOToken token, String loginType)
   {
      // Set the launch-from-provider flag and handoff to the CC API.
      AuthFromProvider.setLaunchFromProvider(true);

      // Registration and check-in run off the UI thread. The login type is passed along so the
      // device is registered for the provider that actually authenticated.
      new RegisterDeviceTask(this, loginType, token).execute();
   }

   /**
    * Get the settings for a SSO authenticator, null if not present.
    *
    * @return the SSO settings
    */
   private JSONObject getSSOSettings()
   {
      // The parsed settings are cached after the first successful parse. A missing extra or an
      // unparsable string leaves the cache null, so later calls try again and keep returning null.
      if (mSettings == null)
      {
         Intent intent = getIntent();
         if (!intent.hasExtra(PARAM_SETTINGS))
         {
            return null;
         }

         String data = intent.getExtras().getString(PARAM_SETTINGS);
         mSettings = (data != null ? Utility.jsonSafeGetObject(data, null) : null);
      }

      return mSettings;
   }

   /**
    * Get the setting from a SSO authenticator, null if not present.
    *
    * @param key
    *           the key to look for
    *
    * @return the setting
    */
   private String getSSOSetting(String key)
   {
      JSONObject sso = getSSOSettings();
      // No settings or no such key yields null, the default passed here, rather than an exception.
      return (sso != null ? Utility.jsonSafeGetString(sso, key, null) : null);
   }

   /**
    * Returns the "done" value.
    *
    * @return the "done" value or null if not configured
    */
   protected String getSSODone()
   {
      return getSSOSetting("done");
   }

   /**
    * Returns the "login" value.
    *
    * @return the "login" value or null if not configured
    */
   protected String getSSOLoginPath()
   {
      return getSSOSetting("login");
   }

   /**
    * Returns the cookie name.
    *
    * @return the cookie name or null if not configured
    */
   protected String getSSOCookieName()
   {
      return getSSOSetting("cookieName");
   }

   /**
    * Returns the cookie domain.
    *
    * @return the cookie domain or null if not configured
    */
   protected String getSSOCookieDomain()
   {
      return getSSOSetting("cookieDomain");
   }

   /**
    * Returns the startPage for a SSO authenticator.
    *
    * @return the "start page" value or null if not configured
    */
   protected abstract String getStartPage();

   /**
    * The task to register the device and check in the user.
    */
   protected class RegisterDeviceTask extends AsyncTask<Void, Void, Void>
   {
      /**
       * The activity is used both for the progress dialog and for reading the caller's pending
       * intent. The token is stored only after registration returns.
       */
      private Activity mActivity;
      private String   mLoginType;
      private SSOToken mToken;
      private ProgressDialog mProgressBar;

      public RegisterDeviceTask(Activity ctx, String loginType, SSOToken token)
      {
         mActivity = ctx;
         mLoginType = loginType;
         mToken = token;
      }

      /**
       * Each task instance builds its dialog at most once. The dialog cannot be cancelled, so the
       * user cannot leave while registration runs.
       */
      @Override
      protected void onPreExecute()
      {
         // progress dialog, if one has not been created yet
         if (mProgressBar == null)
         {
            mProgressBar = new ProgressDialog(mActivity);
            mProgressBar.setMessage(Utility.getString("register"));
            mProgressBar.setIndeterminate(true);
            mProgressBar.setCancelable(false);
            mProgressBar.show();
         }
      }

      @Override
      protected Void doInBackground(Void... params)
      {
          CCAPI.ccapiRegisterDevice(mActivity, mLoginType);
          return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
         if (mProgressBar != null)
         {
            mProgressBar.dismiss();
         }
         // Order matters here. The retry counters go back to -1 so the next failure opens a new
         // lockout round. The session is marked authenticated and the token stored before check-in
         // starts with the caller's pending intent.
         Utility.setPwdFailedTime(-1L);
         Utility.setPwdRetryCount(-1); /* reset the counter if login passes */
         Auth.setAuthenticated(true);
         Authenticator.setToken(mToken);
         PendingIntent pending = (PendingIntent) mActivity.getIntent().getParcelableExtra("pending");
         new CheckinTask(mActivity, mLoginType, pending).execute();
      }
   }
}
