/*
 * Abstract base activity for a login screen; a subclass supplies the SSO token and calls onSuccess
 * when the user is accepted. onCreate shows a blocking progress dialog and clears
 * AuthFromProvider's flag, so no second login is started while this screen is open; onDestroy sets
 * the flag again. onSuccess records the login, stores the token and starts CheckinTask. That task
 * shows an "updating" dialog, checks in on a background thread, and then either shows the upgrade
 * dialog or finishes and fires the caller's pending intent.
 */
package com.brivefen.wrap.auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NukonizerWrapService;
import com.brivefen.wrap.Utility;

/**
 * Base activity for launching authentication
 *
 */
public abstract class AuthenticationProvider extends Activity {

    /**
     * This dialog is created once in onCreate and cannot be cancelled by the user.
     */
    protected ProgressDialog mProgress;

    /**
     * These are keys for intent extras; onSuccess reads PARAM_PENDING_INTENT from the intent that
     * started this activity.
     */
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_OFFLINE_ENABLE = "offline";
    public static final String PARAM_PENDING_INTENT = "pending";
    public static final int REQUEST_AUTH = 0;

    /**
     * Supplies the SSO token of this provider.
     * @return SSOToken
     */
    protected abstract SSOToken getToken();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window is built.
        setTheme(android.R.style.Theme);
        setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        super.onCreate(savedInstanceState);

        if (mProgress == null) {
            mProgress = new ProgressDialog(AuthenticationProvider.this);
            mProgress.setMessage(Utility.getString("authenticating_user"));
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            mProgress.show();
            }
        AuthFromProvider.setLaunchFromProvider(false);
    }

    @Override
    protected void onDestroy() {
        // The flag is restored whether or not the login succeeded.
        AuthFromProvider.setLaunchFromProvider(true);
        super.onDestroy();
    }

    protected void onSuccess(SSOToken token, String loginType) {
        CCAPI.i("TEST", "onSuccess");
        // The -1 values reset the stored password-failure time and retry count after a good login.
        Utility.setPwdFailedTime(-1L);
        Utility.setPwdRetryCount(-1);
        Auth.setAuthenticated(true);
        AuthFromProvider.setLaunchFromProvider(true);
        Authenticator.setToken(token);

        // If the extra is absent, this is null and no pending intent is sent later.
        PendingIntent pendingIntent = (PendingIntent) getIntent().getParcelableExtra(
                AuthenticationProvider.PARAM_PENDING_INTENT);

        new CheckinTask(AuthenticationProvider.this, loginType, pendingIntent)
                .execute();
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread, with doInBackground between them on a
     * worker thread.
     */
    protected static class CheckinTask extends AsyncTask<Void, Void, Void> {

        private Activity mActivity;
        private String mLoginType;
        private PendingIntent mActivityForFinish;
        private ProgressDialog mProgressBar;

        public CheckinTask(Activity activity, String loginType,
                           PendingIntent activityForFinish) {
            mActivity = activity;
            mLoginType = loginType;
            mActivityForFinish = activityForFinish;
        }

        @Override
        protected void onPreExecute() {
            // With a null activity no dialog is made, so mProgressBar stays null and the dismiss
            // in onPostExecute is skipped.
            if (mActivity != null) {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mActivity);
                    mProgressBar.setMessage(Utility.getString("updating"));
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setCancelable(false);
                    mProgressBar.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            CCAPI.checkin(mActivity, mLoginType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mProgressBar != null) {
                mProgressBar.dismiss();
            }

            // When an upgrade is recommended, the activity and pending intent are handed to
            // Auth.showUpgradeDialog, and the finish, send and service update below are not done
            // here.
            if (CCAPI.isUpgradeRecommended()) {
                Auth.showUpgradeDialog(mActivity, mActivityForFinish);
            } else {
                if (mActivity != null) {
                    mActivity.finish();
                }
                if (mActivityForFinish != null) {
                    // send throws CanceledException if the pending intent's owner has cancelled
                    // it; it is caught so the authenticating state is still cleared.
                    try {
                        mActivityForFinish.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
                Authenticator.setAuthenticating(false);
                NukonizerWrapService.updateWrapService(true);

            }
        }
    }

}
