/*
 * Gate activity started when something asks for access while the app still needs a login. It
 * starts authentication, finishes, or steps aside when a login has already happened, and it sends
 * the user to the app's launch activity once a login succeeds. The static launchFromProviderFlag
 * is shared with AuthenticationProvider and decides whether this activity may start
 * authentication. isContentProviderAuth is the entry point: it returns true to allow access, or
 * starts this activity and returns false.
 */
package com.brivefen.wrap.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Auth;
import com.brivefen.wrap.Policy;

/**
 * Thin activity to kick start authentication.
 */
public class AuthFromProvider extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There are three outcomes. If already authenticated, the whole task goes to the
        // background. If the flag is cleared, an authentication screen is already open, so this
        // copy just closes. Otherwise authentication starts from here.
        if (Auth.isAuthenticated()) {
            moveTaskToBack(true);
        } else if (!canLaunchProvider()) {
            finish();
        } else {
            Auth.initializeMe(AuthFromProvider.this);
            ACRTypeChecker.isACRLaunch(AuthFromProvider.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This runs on every destroy, whichever branch onCreate took.
        Auth.finishAuthenticate();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs each time the activity returns to the front, for example after the login
        // screen closes. It starts the package's own launch intent and finishes, so the user lands
        // on the app's normal entry screen.
        if (Auth.isAuthenticated()) {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Starts true. AuthenticationProvider clears it while its own screen is open and sets it again
     * when that closes or succeeds.
     */
    private static boolean launchFromProviderFlag = true;

    public static void setLaunchFromProvider(boolean flag) {
        launchFromProviderFlag = flag;
    }

    public static boolean canLaunchProvider() {
        return launchFromProviderFlag;
    }

    public static boolean isContentProviderAuth(Context context) {
        Auth.setApplicationContext(context);
        // Access is refused only when no login has happened and policy demands one. NEW_TASK is
        // needed because the context may not be an activity, and SINGLE_TOP reuses this activity
        // if it is already on top.
        if (!Auth.isAuthenticated() && Policy.AuthRequired()) {
            Intent intent = new Intent(context, AuthFromProvider.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);

            return false;
        }

        return true;
        }

}
