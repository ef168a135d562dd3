package com.brivefen.wrap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivefen.wrap.auth.Authenticator;

import org.robolectric.RuntimeEnvironment;

import standin.mgmt.MgmtServer;

/**
 * Test support for the launch gate: the management stand-in on loopback, the gate's static state
 * set back between tests (it lives for the whole process on a device), and waiting for the
 * gate's background tasks and the activities they start.
 */
public final class GateSupport {
    public static final String USER = "alice";
    public static final String PASSWORD = "wonder-7";

    private GateSupport() {
    }

    public static void reset() throws Exception {
        MgmtServer.startOnce();
        Auth.authenticated = false;
        Auth.authenticating = false;
        Auth.authentication_expired = false;
        Auth.safeIntent = false;
        Policy.clearPolicy();
        Utility.setPwdRetryCount(-1);
        Utility.setPwdFailedTime(-1L);
        Authenticator.setAuthenticating(false);
    }

    /** Runs the main looper until an activity of the given class is started; others are skipped. */
    public static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    return i;
                }
            }
            Thread.sleep(20);
        }
        fail(activity.getSimpleName() + " was not started");
        return null;
    }

    /** Runs the main looper until the condition holds. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
