/*
 * Runs a check-in screen that waits for a background CCAPI check-in behind a non-cancelable
 * progress dialog, started again on each resume. When the task completes, whatever its result, the
 * K0 keys are reset and Auth.authenticated is set unless a lock blocks the app. The screen then
 * either shows an upgrade dialog or finishes and sends the PendingIntent from its "pendingIntent"
 * extra. Pausing dismisses the dialog and cancels the task, so the next resume runs the check-in
 * from scratch.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SecureCheckIn extends Activity {
    private static final String LOG_TAG = "SecureSignOnActivity";
    private ProgressDialog progressDialog = null;
    private CheckinTask checkinTask = null;

    String packageName;
    String className;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CCAPI.e(LOG_TAG, "onCreate");

        Auth.initializeMe(this);

        //Set the title to the application name.
        int stringId = getApplicationInfo().labelRes;
        // labelRes is 0 when the application label is not a string resource; the default title is
        // kept in that case.
        if (stringId != 0) {
            setTitle(stringId);
        }

        generateUI();
    }

    /**
     * Back does nothing on this screen; it leaves through onSuccess.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is made on each resume, because an AsyncTask instance can be executed only
        // once.
        checkinTask = new CheckinTask();
        checkinTask.execute();
    }

    private class CheckinTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = progressDialog(SecureCheckIn.this, "updating");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return CCAPI.ccapiCheckin(SecureCheckIn.this, null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The Boolean result is not inspected; onSuccess follows every completed check-in.
            progressDialog = dismissProgressDialog(progressDialog);
            onSuccess();
        }
    }

    private static ProgressDialog dismissProgressDialog(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Returns null so that callers can clear their field in the same assignment.
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        progressDialog = dismissProgressDialog(progressDialog);
        if (checkinTask != null) {
            // After cancel(false), a running doInBackground still finishes, but onPostExecute is
            // not called, so onSuccess is skipped for a check-in that was paused.
            checkinTask.cancel(false);
            checkinTask = null;
        }
    }

    private ProgressDialog progressDialog(Context context, String bundleKey) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(Utility.getString(bundleKey));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    private void onSuccess() {
        Auth.removeOnlineK0();
        Auth.removeOfflineK0();
        Auth.createEphemeralK0();

        if (Auth.checkLock()) {
            Auth.administrativeBlock(this, Utility.getString("has_been_blocked"));
        } else {
            // NukonizerWrapService reads this flag to treat wrapping as done.
            Auth.authenticated = true;
        }

        PendingIntent p = (PendingIntent) getIntent().getParcelableExtra("pendingIntent");

        // When an upgrade is recommended, the PendingIntent goes to the upgrade dialog instead of
        // being sent, and this activity is not finished here.
        if (CCAPI.isUpgradeRecommended()) {
            Auth.showUpgradeDialog(this, p);
        } else {
            finish();

            try {
                p.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private void generateUI() {
        //This ScrollView wraps the main layout view, so that the screen scrolls.
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //fillViewport=true ensures that the content occupies the full height if possible.
        sv.setFillViewport(true);

        LinearLayout lv = new LinearLayout(this);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lv.setOrientation(LinearLayout.VERTICAL);

        sv.addView(lv);
        setContentView(sv);
    }
}
