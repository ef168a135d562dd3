/*
 * Shows a login form built in code and authenticates either online, by sending the username and
 * password to CCAPI.login on a background LoginTask, or offline, by checking a PIN locally with
 * Auth.decodeOfflineK0. onCreate builds the views and keeps them in fields, and one TextWatcher
 * calls validateFields after each edit so that the login button is enabled only when the required
 * fields have text. The activity is the click listener for the checkbox, the login button and the
 * warning dialog's OK button. A failed login goes to onFailure when the password-expire status is
 * still 1, and to onWarning otherwise. onFailure counts retries through the first-failure time and
 * retry count kept by Utility, then warns, denies, locks or wipes according to Policy.
 */
package com.brivefen.wrap.auth.provider;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.AuthenticationProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.text.MessageFormat;

/** <code>ACAuthenticationProvider</code> is used to authenticate a user 
 *  using only username/password via CC API. 
 */
public class ACAuthenticationProvider extends AuthenticationProvider implements View.OnClickListener,
        android.content.DialogInterface.OnClickListener
{
    /* (non-Javadoc)
     * @see com.brivefen.wrap.auth.AuthenticationProvider#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the scroll window
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Fill-viewport stretches the inner layout to the scroll view's full height even when the
        // form is shorter than the screen.
        scrollView.setFillViewport(true);

        // Create the linear layout
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);
        
        // Create the rest
        TextView usernameTextView = new TextView(this);
        usernameTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        usernameTextView.setText(Utility.getString("username"));
        layout.addView(usernameTextView);

        EditText usernameEditText = new EditText(this);
        usernameEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        usernameEditText.setSingleLine(true);
        // The web-email variation asks the soft keyboard for a layout suited to typing an address.
        usernameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        layout.addView(usernameEditText);

        TextView passwordTextView = new TextView(this);
        passwordTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        passwordTextView.setText(Utility.getString("password"));
        layout.addView(passwordTextView);

        EditText passwordEditText = new EditText(this);
        passwordEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        passwordEditText.setSingleLine(true);
        // The password variation masks the typed characters, which matters because the same field
        // also takes the offline PIN.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordEditText);
        
        CheckBox offlineCheckBox = new CheckBox(this);
        offlineCheckBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        offlineCheckBox.setText(Utility.getString("offline_authentication"));
        // onClick(View) switches on this id to send checkbox taps to onOnline; it must stay
        // distinct from ID_LOGIN_BUTTON.
        offlineCheckBox.setId(ID_ONLINE_BUTTON);
        layout.addView(offlineCheckBox);

        // Converts 100 dp to pixels for the current screen density; for example a density of 2.0
        // gives 200 px, which becomes the login button's minimum width.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        
        Button loginButton = new Button(this);
        loginButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        loginButton.setMinimumWidth((int)width);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setText(Utility.getString("login"));
        loginButton.setId(ID_LOGIN_BUTTON);
        layout.addView(loginButton);

        // Kept in fields because validateFields, onOnline, onLogin, checkPIN and LoginTask all
        // read or change these views after onCreate returns.
        mUsernameEditText = usernameEditText;
        mPasswordEditText = passwordEditText;
        mUsernameTextView = usernameTextView;
        mPasswordTextView = passwordTextView;
        mOfflineCheckBox = offlineCheckBox;
        mLoginButton = loginButton;

        // A single watcher serves both edit fields, so any change to either one re-runs
        // validateFields; only afterTextChanged does any work.
        TextWatcher tw = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // No op
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // No op
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateFields();
            }
        };

        mUsernameEditText.addTextChangedListener(tw);
        mPasswordEditText.addTextChangedListener(tw);
        // Both views share this activity as their listener; onClick(View) tells them apart by the
        // ids set above.
        mOfflineCheckBox.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);

        // The offline option is offered only when Auth reports that the offline salt is
        // initialized; in every other branch the checkbox is hidden and unchecked.
        if (Auth.isOfflineSaltInitialized())
        {
            // Offline mode is limited to API levels above FROYO (8); older systems take the else
            // branch and get online login only.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                // If offline, show that.

                boolean offline = getIntent().getExtras().getBoolean("offline");

                // The "offline" extra is the flag that SSOAuthenticationProvider's offline button
                // puts in its Bundle, so arriving from that button starts the form in PIN mode.
                if (offline)
                {
                    mOfflineCheckBox.setChecked(true);
                }
                else
                {
                    mOfflineCheckBox.setChecked(false);
                }
           
                // An empty login type, "saml" or "sm" hides the checkbox and "ac" shows it, while
                // any other type keeps its default visibility. Hiding the checkbox does not
                // uncheck it, so a box already checked from the extra still makes onLogin use the
                // PIN.
                if (TextUtils.isEmpty(SSOConstant.getLoginType()) || "saml".equals(SSOConstant.getLoginType()) 
                		|| "sm".equals(SSOConstant.getLoginType()))
                {
                    // for SAML and SM authenticator, or when no login type is known yet,
                    // hide the Offline option
                    mOfflineCheckBox.setVisibility(View.GONE);
                }
                else if("ac".equals(SSOConstant.getLoginType()))
                {
                	mOfflineCheckBox.setVisibility(View.VISIBLE);
                }
                
                // Applies the checkbox state set above to the form, hiding the username row and
                // relabelling the password field when offline.
                onOnline();
            }
            else
            {
                // Offline authentication is not offered on this OS version.
                mOfflineCheckBox.setVisibility(View.GONE);
                // Unchecking matters as well as hiding, because validateFields and onLogin decide
                // their path from isChecked, not from visibility.
                mOfflineCheckBox.setChecked(false);
            }
        }
        else
        {
            // If offline authentication is not configured, then the offline option
            // is not available.
            mOfflineCheckBox.setVisibility(View.GONE);
            mOfflineCheckBox.setChecked(false);
        }

        // Runs once before the user types so that the login button starts disabled while the
        // fields are empty.
        validateFields();

        setContentView(scrollView);
        
        // Closes a progress dialog that is still open when this screen is built and clears
        // mProgress, so that LoginTask will later create a new one.
        if( mProgress.isShowing() ){
           mProgress.dismiss();
           mProgress = null;
        }
    }

    /* (non-Javadoc)
     * @see com.brivefen.wrap.auth.AuthenticationProvider#getToken()
     */
    @Override
    protected SSOToken getToken()
    {
        // This provider keeps no token of its own; the SSOToken is built in
        // LoginTask.onPostExecute after a successful online login.
        return null;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
       // Hides the soft keyboard for any click before acting on it, so that dialogs and the
       // progress indicator are not covered by it.
       InputMethodManager im = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
       im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
 
        switch (v.getId())
        {
            case ID_LOGIN_BUTTON:
                onLogin();
                break;

            case ID_ONLINE_BUTTON:
                onOnline();
                break;
        }
    }

    private void onLogin()
    {
        // If in offline mode, check the PIN locally and give success.
        // If in online mode, perform the authentication via the CCAPI.
        if (mOfflineCheckBox.isChecked())
        {
            // checkPIN clears the field before it checks, so a wrong PIN also leaves the box
            // empty. A correct PIN succeeds with a null token and login type "ac".
            if (checkPIN())
            {
                // If authentication was successful, continue as normal.
                onSuccess(null, "ac");
            }
            else
            {
                // Report failure.
                onFailure();
            }
        }
        else
        {
            // Perform the login via the CCAPI on another thread.
            new LoginTask().execute();
        }
    }

    /**
     * The password text is cleared on every mode switch because the same field holds a password
     * online and a PIN offline, and a value typed for one mode must not carry over to the other.
     */
    private void onOnline()
    {
        // Clear the password.
        mPasswordEditText.setText("");

        // If in offline mode, switch to only collecting PIN, else collect
        // username and password.
        if (mOfflineCheckBox.isChecked())
        {
            mUsernameEditText.setVisibility(View.GONE);
            mUsernameTextView.setVisibility(View.GONE);

            mPasswordTextView.setText(Utility.getString("pin"));
            mPasswordEditText.requestFocus();
        }
        else
        {
            mUsernameEditText.setVisibility(View.VISIBLE);
            mUsernameTextView.setVisibility(View.VISIBLE);

            mPasswordTextView.setText(Utility.getString("password"));
        }
    }

    /**
     * Failures are counted in rounds. A round restarts when no failure is recorded (time below
     * zero, such as the -1 stored after a successful SSO registration) or when the first failure
     * is older than the lockout error time. For example, an error time of 5 means a window of 5
     * minutes in milliseconds. Math.abs also starts a new round if the clock has moved backwards
     * by more than the window.
     */
    private void onFailure()
    {
        long firstFailedTime = Utility.getPwdFailedTime();
        int retryCount = Utility.getPwdRetryCount();

        // reset the counter when it's a new round
        if ((firstFailedTime < 0) || (Math.abs(System.currentTimeMillis() - firstFailedTime) > Policy.getLockoutErrorTime() * Utility.SECONDS_PER_MINUTE * Utility.MILLISECS_PER_SECOND))
        {
            firstFailedTime = System.currentTimeMillis();
            retryCount = 1;
            Utility.setPwdFailedTime(firstFailedTime);
            Utility.setPwdRetryCount(retryCount);
        }
        else
        {
            retryCount++;
            Utility.setPwdRetryCount(retryCount);
        }

        // A tolerance of zero or less turns off lockout entirely, and every failure then shows
        // only the plain alert at the end of this method.
        int permissibleCount = Policy.getLockoutTolerance();

        if (permissibleCount > 0)
        {
            boolean wipe = Policy.isWipeAfterAuthFailed();

            // check if out of permissible count, if so wipe the device or lock
            // the application.
            if (retryCount >= permissibleCount)
            {
                // Only the offline path acts on the device itself, through wipeCommand plus
                // takePoisonPill or through lockCommand. The online path shows the same two
                // messages without calling either command.
                if (mOfflineCheckBox.isChecked())
                {
                    if (wipe)
                    {
                        // The wipe and the poison pill run before deny, so that the data is gone
                        // before the denial message is shown.
                        Auth.wipeCommand();
                        // Fire the poison pill.
                        Auth.takePoisonPill();
                        Auth.deny(this, Utility.getString("login_error_title"),
                                Utility.getString("password_retry_wipe"));
                    }
                    else
                    {
                        // Lockout device here
                        Auth.lockCommand();
                        // Locked out
                        Auth.deny(this, Utility.getString("login_error_title"),
                                Utility.getString("password_retry_lockout"));
                    }
                }
                else
                {
                    if (wipe)
                    {
                        Auth.deny(this, Utility.getString("login_error_title"),
                                Utility.getString("password_retry_wipe"));
                    }
                    else
                    {
                        // Locked out
                        Auth.deny(this, Utility.getString("login_error_title"),
                                Utility.getString("password_retry_lockout"));
                    }
                }
            }
            else
            {
                // Set the warning threshold to roughly 60% of the permissible
                // count.
                int warnCount = (int) Math.ceil(permissibleCount * 0.6);
                // Keeps at least one warning before lockout. With a tolerance of 5, ceil(3.0) = 3,
                // so failures 3 and 4 warn and failure 5 locks. With a tolerance of 2, ceil(1.2) =
                // 2 is clamped to 1, so the first failure warns.
                if (warnCount >= permissibleCount)
                {
                    warnCount = permissibleCount - 1;
                }

                // The warning dialog requires the user to type CONTINUE_TEXT. The message is built
                // with MessageFormat from the stored retry count, the tolerance and that text,
                // passed in that order.
                if (retryCount >= warnCount)
                {
                    AlertDialog.Builder warnAlert = new AlertDialog.Builder(this);
                    warnAlert.setTitle(Utility.getString("login_error_title"));
                    String warning = Utility.getString("password_retry_warning_lockout");
                    MessageFormat mf = new MessageFormat(warning);
                    Object[] argumentArray =
                    { Utility.getPwdRetryCount(), Policy.getLockoutTolerance(),
                            CONTINUE_TEXT };
                    warning = mf.format(argumentArray);
                    warnAlert.setMessage(warning);

                    // A new EditText replaces mContinue each time, so the dialog's onClick reads
                    // the box of the dialog just shown. Ten characters are enough for "continue",
                    // which has eight.
                    mContinue = new EditText(this);
                    int maxLen = 10;
                    mContinue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });

                    warnAlert.setView(mContinue);

                    warnAlert.setCancelable(false);
                    // The activity itself handles the OK button, which routes to
                    // onClick(DialogInterface, int) to check the typed confirmation.
                    warnAlert.setPositiveButton(Utility.getString("ok"), this);
                    warnAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    warnAlert.show();
                }
                else
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(Utility.getString("login_error_title"));

                    // The PIN-specific message is shown only when the checkbox is both visible and
                    // checked; a box that is checked but hidden gets the generic text.
                    if ((mOfflineCheckBox.getVisibility() == View.VISIBLE) && mOfflineCheckBox.isChecked())
                        alert.setMessage(Utility.getString("pin_authentication_failed"));
                    else
                        alert.setMessage(Utility.getString("authentication_failed"));
                    alert.setCancelable(false);
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setNeutralButton(Utility.getString("ok"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
            }
        }
        else
        {
            // No lockout policy applies here, so the user sees only a failure alert and can try
            // again at once.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(Utility.getString("login_error_title"));

            if ((mOfflineCheckBox.getVisibility() == View.VISIBLE) && mOfflineCheckBox.isChecked())
                alert.setMessage(Utility.getString("pin_authentication_failed"));
            else
                alert.setMessage(Utility.getString("authentication_failed"));
            alert.setCancelable(false);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setNeutralButton(Utility.getString("ok"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    /**
     * Handle the login through warning check.
     */
    private void onWarning()
    {
        // Status 2 means the password has expired and leads to a wipe or a denial, depending on
        // the policy. Status 3 asks the user to change the password. Any other value shows
        // nothing, and the user stays on the form.
        if (2 == Utility.getPwdExpireStatus())
        {
            boolean wipe = Policy.isWipeAfterAuthFailed();
            // password expired
            if (wipe)
            {
                Auth.wipeCommand();
                Auth.takePoisonPill();
                // wipe
                Auth.deny(this, Utility.getString("login_error_title"),
                        Utility.getString("password_timed_out_wipe"));
            }
            else
            {
                // timed out
                Auth.deny(this, Utility.getString("login_error_title"),
                        Utility.getString("password_timed_out_nowipe"));
            }

        }
        else if (3 == Utility.getPwdExpireStatus())
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(Utility.getString("login_error_title"));
            alert.setMessage(Utility.getString("password_change_required"));
            alert.setCancelable(false);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setPositiveButton(Utility.getString("ok"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Starts the password change with the application context, since the dialog's
                    // button runs after the dialog is dismissed.
                    Auth.initiateSetPassword(Auth.getApplicationContext());
                }
            });

            alert.show();
        }
    }

    /**
     * The PIN is encoded with the platform's default charset, and the field is cleared before
     * Auth.decodeOfflineK0 runs, whatever its result.
     */
    private boolean checkPIN()
    {
        byte[] pin = mPasswordEditText.getText().toString().getBytes();

        mPasswordEditText.setText("");

        return Auth.decodeOfflineK0(pin);
    }

    /**
     * Only null or empty text fails, so a field that holds only spaces counts as filled in.
     */
    private static boolean requiredFieldValid(TextView tv)
    {
        return (tv.getText() != null && tv.getText().length() > 0);
    }

    private void validateFields()
    {
        boolean valid = false;

        // If in online mode, check if the username and password text boxes
        // are filled in.  If in offline mode, just check if the PIN box is
        // filled in.
        if (mOfflineCheckBox.isChecked())
        {
            valid = requiredFieldValid(mPasswordEditText);
        }
        else
        {
            valid = (requiredFieldValid(mUsernameEditText) && requiredFieldValid(mPasswordEditText));
        }

        // This is the only place that enables the login button, so every change to the fields or
        // to the mode must be followed by a call here.
        mLoginButton.setEnabled(valid);
    }

    /**
     * Creates the box only if no warning dialog has set one yet, so onClick(DialogInterface, int)
     * never reads a null field.
     */
    private EditText getETContinue()
    {
        if (mContinue == null)
        {
            mContinue = new EditText(this);
            int maxLen = 10;
            mContinue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
        }

        return mContinue;
    }

    /**
     * The task to login via the CCAPI.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean>
    {
        String mUsername;
        String mPassword;

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute()
        {
            // Reuses a dialog that is already there; the field is set back to null after dismissal
            // in onPostExecute and in onCreate.
            if ( mProgress == null )
               mProgress = new ProgressDialog( ACAuthenticationProvider.this );

            mProgress.setMessage( Utility.getString( "authenticating_user" ) );
            mProgress.setIndeterminate( true );
            mProgress.setCancelable( false );
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            mUsername = mUsernameEditText.getText().toString();
            mPassword = mPasswordEditText.getText().toString();

            // Status 1 is stored before the call so that onPostExecute can tell a plain failure
            // (still 1) from one where CCAPI.login set an expiry status.
            Utility.setPwdExpireStatus(1);
            return CCAPI.login(ACAuthenticationProvider.this, mUsername, mPassword);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Cleared whatever the result, so the password does not stay on screen after the
            // attempt.
            mPasswordEditText.setText("");

            if ( mProgress != null )
            {
               mProgress.dismiss();
               mProgress = null;
            }
            
            // A cancelled task reports nothing, so neither success nor failure handling runs.
            if (isCancelled() == false)
            {
                if (result)
                {
                    // The token carries the username and password captured in doInBackground, with
                    // login type "ac" to match the offline path.
                    onSuccess(new SSOToken(SSOToken.Type.USERNAME, mUsername, mPassword), "ac");
                }
                else
                {
                    // status unchanged by the login means a plain failure
                    if (1 == Utility.getPwdExpireStatus())
                    {
                        onFailure();
                    }
                    else
                    {
                        // show WARN dialog and continue
                        onWarning();
                    }
                }
            }
        }

    }

    /**
     * An EditText component to be filled by user in case Warning dialog appears.
     * Content of the EditText must match with a particular string, so that the implementation can ensure
     * that the user can't continue the login process incidentally.
     * User has to provide specific confirmation to go ahead.
     */
    private EditText mContinue;

    /**
     * The offline checkbox.
     */
    private CheckBox mOfflineCheckBox;

    /**
     * The login button.
     */
    private Button mLoginButton;

    /**
     * The username edit text.
     */
    private EditText mUsernameEditText;

    /**
     * The password edit text.
     */
    private EditText mPasswordEditText;

    /**
     * The username label text view.
     */
    private TextView mUsernameTextView;

    /**
     * The password label text view.
     */
    private TextView mPasswordTextView;

    /**
     * Arbitrary view id for the login button; it only has to match the switch in onClick(View) and
     * differ from ID_ONLINE_BUTTON.
     */
    private static final int ID_LOGIN_BUTTON = 1;

    private static final int ID_ONLINE_BUTTON = 2;
    
    /**
     * The user must type this word to go on past the lockout warning; it is compared exactly after
     * trimming, so the case must match.
     */
    private static final String CONTINUE_TEXT = "continue";

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Compare what is in the Continue box with the string value
        // of what is needed to continue.  Note that it must match
        // exactly.
        String text = getETContinue().getText().toString().trim();
        // A match does nothing more: the dialog closes and the user stays on the login form. A
        // mismatch shows the same warning again with a fresh box, and this repeats until the text
        // matches.
        if (CONTINUE_TEXT.equals(text))
        {
            // OK, continue
        }
        else
        {
            // Warn about incorrect input.
            AlertDialog.Builder warnAlert = new AlertDialog.Builder(this);
            warnAlert.setTitle(Utility.getString("login_error_title"));
            String warning = Utility.getString("password_retry_warning_lockout");
            MessageFormat mf = new MessageFormat(warning);
            Object argumentArray[] = { Utility.getPwdRetryCount(), Policy.getLockoutTolerance(), CONTINUE_TEXT };
            warning = mf.format(argumentArray);
            warnAlert.setMessage(warning);

            mContinue = new EditText(this);
            mContinue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

            warnAlert.setView(mContinue);

            warnAlert.setCancelable(false);
            warnAlert.setPositiveButton(Utility.getString("ok"), this);
            warnAlert.setIcon(android.R.drawable.ic_dialog_alert);
            warnAlert.show();
        }
    }
}
