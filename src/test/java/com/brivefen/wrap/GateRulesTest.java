/*
 * Robolectric tests of the rules that decide whether the app may run. They cover signed lock and
 * wipe commands, sign-in expiry after the policy's auth timeout, a su binary on a root-check path,
 * and a kept policy that blocks a non-compliant device. Each test starts from GateSupport.reset()
 * and, where a second start is needed, resets again before building MainActivity. Results are read
 * from the Announce message or screen that GateSupport.awaitStarted returns and from the Auth
 * state.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.brivefen.wrap.auth.Authenticator;
import com.raltelin.up.ua.android.view.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Rules the gate rests on: device commands, auth timeout, root check, the kept policy and its non-compliance action. */
@RunWith(RobolectricTestRunner.class)
public class GateRulesTest {

    @Before
    public void setUp() throws Exception {
        GateSupport.reset();
    }

    /** A check-in reply carrying the command, signed with the key of the policy's server_cert as the server signs it. */
    private static JSONObject checkinReply(String command) throws Exception {
        String pem = new String(Files.readAllBytes(new File("stubs/standin/mgmt/server-key.pem").toPath()), "UTF-8");
        // Stripping the BEGIN and END lines leaves the Base64 body of a PKCS#8 key; Base64.DEFAULT
        // accepts the line breaks left in it.
        byte[] der = Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        // The signature covers exactly these bytes, so the string put into messages must be the
        // same object that is signed, not a re-serialised JSONObject.
        String messages = "{\"" + command + "\":{}}";
        sig.update(messages.getBytes("UTF-8"));
        String pkg = Auth.getPackageName();
        return new JSONObject().put("status", "okay").put("messages", new JSONObject().put(pkg, messages))
                .put("signatures", new JSONObject().put("messages",
                        new JSONObject().put(pkg, Base64.encodeToString(sig.sign(), Base64.NO_WRAP))));
    }

    @Test
    public void verifiedLockCommandLocksTheApp() throws Exception {
        // ccapiProcessObject returns null here as in the refused case, so the lock is shown by the
        // Announce message and checkLock, not by the return value.
        assertNull(CCAPI.ccapiProcessObject(Robolectric.buildActivity(Activity.class).create().get(), checkinReply("LOCK-COMMAND")));

        assertEquals(Utility.getString("has_been_blocked"), GateSupport.awaitStarted(Announce.class).getStringExtra("message"));
        assertTrue(Auth.checkLock());
    }

    @Test
    public void verifiedWipeCommandWipesAndBlocksLaterStarts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A cache file serves as app data that the wipe must remove.
        File cached = new File(activity.getCacheDir(), "report.tmp");
        assertTrue(cached.createNewFile());

        assertNull(CCAPI.ccapiProcessObject(activity, checkinReply("WIPE-COMMAND")));
        assertEquals(Utility.getString("will_be_wiped"), GateSupport.awaitStarted(Announce.class).getStringExtra("message"));
        assertFalse(cached.exists());

        GateSupport.reset(); // the next start
        Robolectric.buildActivity(MainActivity.class).create();
        // The wipe outlives the reset, so a later MainActivity start is turned away with
        // has_been_wiped.
        assertEquals(Utility.getString("has_been_wiped"), GateSupport.awaitStarted(Announce.class).getStringExtra("message"));
    }

    @Test
    public void expiredSignInAsksForSignInAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the check-in of each start runs in step
        // A real login first, so the later sign-in prompt can come only from the timeout.
        assertTrue(CCAPI.login(Robolectric.buildActivity(Activity.class).create().get(), GateSupport.USER, GateSupport.PASSWORD));
        // The app is left stopped with a sign-in in place.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().stop();
        // The user stays away longer than the policy's auth timeout, comes back, and the screen is re-created.
        new File(Auth.getAuthFile()).setLastModified(System.currentTimeMillis() - (Policy.AuthTimeout() + 1) * 60000L);
        // The auth file's time is now one minute past the timeout; with an AuthTimeout of 15 it is
        // 16 × 60000 = 960000 ms old when the app starts again.
        app.start().recreate();

        GateSupport.awaitStarted(Authenticator.class);
        // Besides opening Authenticator, the expiry must clear the signed-in state.
        assertFalse(Auth.isAuthenticated());
    }

    @Test
    public void suBinaryBlocksTheLaunch() throws Exception {
        // One of the places the root check looks at is relative to the working directory.
        File su = new File("system/xbin/su");
        // If system already exists, only system/xbin is created and becomes top; otherwise system
        // is top. Either way, cleanup removes only what this test made.
        File top = su.getParentFile().getParentFile().exists() ? su.getParentFile() : su.getParentFile().getParentFile();
        // Neither the file nor the top directory may exist yet, or the cleanup below would delete
        // something the test did not create.
        assertFalse(su.exists() || top.exists());
        // deleteOnExit removes entries in reverse order of registration, so su goes first, then
        // xbin, then top, each empty by its turn.
        top.deleteOnExit();
        su.getParentFile().deleteOnExit();
        su.deleteOnExit();
        try {
            assertTrue(su.getParentFile().mkdirs() && su.createNewFile());

            Robolectric.buildActivity(MainActivity.class).create();

            Intent blocked = GateSupport.awaitStarted(Announce.class);
            assertEquals(Utility.getString("rooted_device_wipe"), blocked.getStringExtra("message"));
            assertTrue(Auth.tookPoisonPill());
        } finally {
            // Deleted file first, then the directories, because a directory that is not empty
            // cannot be deleted; when top is xbin, its second delete just returns false.
            su.delete();
            su.getParentFile().delete();
            top.delete();
        }
    }

    @Test
    public void keptPolicyBlocksNoncompliantDeviceOnNextStart() throws Exception {
        // The server's policy turns on_noncompliance to "block"; the device has no agent app, so it is not compliant.
        JSONObject policy = new JSONObject(Policy.getPolicy()).getJSONObject("policy").put("on_noncompliance", "block");
        // The changed policy is sent through update-info the same way a server reply carries it.
        JSONObject reply = new JSONObject().put("status", "okay").put("update-info",
                new JSONObject().put("app-policy", new JSONObject().put("policy", policy).toString()).toString());
        // Unlike the auth_required change in CheckinPolicyTest, this change must be taken.
        assertTrue(Auth.updatePolicyFromReturnObject(Robolectric.buildActivity(Activity.class).create().get(), reply));
        GateSupport.reset(); // the next start reads the policy again

        // The block comes from the kept policy read at this start, not from the earlier reply.
        Robolectric.buildActivity(MainActivity.class).create();

        Intent blocked = GateSupport.awaitStarted(Announce.class);
        assertEquals(Utility.getString("non_compliance_block"), blocked.getStringExtra("message"));
        // The block also sets the lock that checkLock reports.
        assertTrue(Auth.checkLock());
    }
}
