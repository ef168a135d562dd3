/*
 * Drives the launch gate end to end under Robolectric. Each test resets the gate's process-wide
 * static state, launches MainActivity, then follows the chain of started activities, Authenticator
 * and then the ACAuthenticationProvider sign-in screen, by taking intents off the application's
 * started-activity queue and building each activity from them. Sign-in fills the form's text
 * fields and clicks the view with id 1. The tests cover a right password, the retry count climbing
 * to the policy's lockout tolerance, launching again after Exit on the network-error dialog, and a
 * time-bomb file older than its lifetime.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivefen.wrap.auth.Authenticator;
import com.brivefen.wrap.auth.provider.ACAuthenticationProvider;
import com.raltelin.up.ua.android.view.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.mgmt.MgmtServer;

/** The launch gate: sign-in against the management stand-in, lockout count, time bomb. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    @Before
    public void setUp() throws Exception {
        // Gate flags, policy and retry counters are static and outlive a test in one process, so
        // without this reset a test would inherit an earlier test's sign-in or failures.
        GateSupport.reset();
    }

    /** Launches the app and follows the gate to its sign-in screen. */
    private static ACAuthenticationProvider openSignIn() throws Exception {
        // The order matters: MainActivity starts Authenticator, which starts the provider, and
        // awaitStarted throws away any other started intents it passes on the way.
        Robolectric.buildActivity(MainActivity.class).create();
        Intent auth = GateSupport.awaitStarted(Authenticator.class);
        Robolectric.buildActivity(Authenticator.class, auth).create();
        Intent provider = GateSupport.awaitStarted(ACAuthenticationProvider.class);
        // setup() runs the provider through resume, so its form is laid out before signIn searches
        // it.
        return Robolectric.buildActivity(ACAuthenticationProvider.class, provider).setup().get();
    }

    private static void signIn(ACAuthenticationProvider screen, String user, String password) {
        // The form is found by position, as the first child of the content view's first child; a
        // change in the provider's layout nesting would break these casts.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        form = (ViewGroup) form.getChildAt(0);
        int fields = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            // The first EditText met gets the user name and each later one the password.
            if (v instanceof EditText) ((EditText) v).setText(fields++ == 0 ? user : password);
        }
        // Relies on the sign-in button carrying the id 1.
        screen.findViewById(1).performClick();
    }

    @Test
    public void rightPasswordOpensTheApp() throws Exception {
        signIn(openSignIn(), GateSupport.USER, GateSupport.PASSWORD);

        GateSupport.awaitStarted(MainActivity.class);
        assertTrue(Auth.isAuthenticated());
    }

    @Test
    public void wrongPasswordIsRefusedAndCountsTowardLockout() throws Exception {
        // An earlier sign-in brought the lockout policy; the sign-in has since lapsed.
        assertTrue(CCAPI.login(Robolectric.buildActivity(Activity.class).create().get(), GateSupport.USER, GateSupport.PASSWORD));
        // Clearing only this flag keeps the policy that login stored, so the sign-in screen below
        // runs under its lockout tolerance.
        Auth.authenticated = false;
        ACAuthenticationProvider screen = openSignIn();

        signIn(screen, GateSupport.USER, "not-" + GateSupport.PASSWORD);
        String refused = Utility.getString("authentication_failed");
        // Waiting on the retry count, not on the dialog, lets the background sign-in finish before
        // the dialog's message is read.
        GateSupport.await(() -> Utility.getPwdRetryCount() == 1);
        assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Auth.isAuthenticated());

        // Starts at 2 because the first failure was counted above; with a tolerance of 3 the loop
        // makes failures 2 and 3, after which the lockout announcement is expected.
        for (int n = 2; n <= Policy.getLockoutTolerance(); n++) {
            signIn(screen, GateSupport.USER, "not-" + GateSupport.PASSWORD);
            final int count = n;
            GateSupport.await(() -> Utility.getPwdRetryCount() == count);
        }
        assertEquals(Utility.getString("password_retry_lockout"),
                GateSupport.awaitStarted(Announce.class).getStringExtra("message"));
        assertFalse(Auth.isAuthenticated());
    }

    @Test
    public void exitOnTheNetworkErrorLetsTheNextLaunchSignIn() throws Exception {
        // The management server is down at the first launch; the user taps Exit, then launches again.
        MgmtServer.startOnce().stop();
        // Destroying MainActivity right after create plays the user leaving the first launch; the
        // Authenticator it started is still on the queue.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        Robolectric.buildActivity(Authenticator.class, GateSupport.awaitStarted(Authenticator.class)).create();
        String networkIssue = Utility.getString("login_error_network_issue");
        GateSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && networkIssue.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The negative button is Exit on the network-error dialog; the server comes back only
        // afterwards so that the next launch can reach it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MgmtServer.startOnce();

        // Passes only if the gate reaches the sign-in screen again, since openSignIn fails when
        // either activity is not started in time.
        openSignIn();
    }

    @Test
    public void expiredTimeBombBlocksTheLaunch() throws Exception {
        File bomb = new File(Auth.getBaseDirectory(), "BrivefenBomb.dat");
        assertTrue(bomb.createNewFile());
        // The lifetime is scaled by 60000 ms, so it counts minutes here; for a lifetime of 10 the
        // file is dated 11 minutes back, one minute past expiry.
        bomb.setLastModified(System.currentTimeMillis() - (Policy.TimebombLifetime() + 1) * 60000L);

        Robolectric.buildActivity(MainActivity.class).create();

        Intent blocked = GateSupport.awaitStarted(Announce.class);
        assertEquals(Utility.getString("will_be_wiped"), blocked.getStringExtra("message"));
        assertTrue(Auth.tookPoisonPill());
        assertFalse(Auth.isAuthenticated());
    }
}
