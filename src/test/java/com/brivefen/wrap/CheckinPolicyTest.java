/*
 * Robolectric tests of check-in handling. Each test starts from GateSupport.reset() and a freshly
 * created Activity. It then drives CCAPI, Auth and Policy directly and checks the lock state, the
 * poison-pill flag, the kept policy, or the screen that GateSupport.awaitStarted reports as
 * started.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Check-in and device commands against the management stand-in, policy updates, clipboard block. */
@RunWith(RobolectricTestRunner.class)
public class CheckinPolicyTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        GateSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void checkinReceivesTheNoCommand() throws Exception {
        assertTrue(CCAPI.login(activity, GateSupport.USER, GateSupport.PASSWORD));
        // Locks first, so the assertFalse below shows that the check-in left the app unlocked.
        Auth.lockCommand();

        assertTrue(CCAPI.ccapiCheckin(activity, "ac"));
        assertFalse(Auth.checkLock());
    }

    @Test
    public void commandWithBadSignatureIsRefused() throws Exception {
        String pkg = activity.getPackageName();
        String wipe = "{\"WIPE-COMMAND\":{}}";
        // A freshly generated key gives a valid RSA signature over the exact message bytes, so
        // only the check of the signing key can reject it.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(other.getPrivate());
        sig.update(wipe.getBytes("UTF-8"));
        // Both messages and signatures.messages are keyed by the package name, and the signature
        // is Base64 without line breaks, as in the verified replies of GateRulesTest.
        JSONObject reply = new JSONObject().put("status", "okay")
                .put("messages", new JSONObject().put(pkg, wipe))
                .put("signatures", new JSONObject().put("messages",
                        new JSONObject().put(pkg, Base64.encodeToString(sig.sign(), Base64.NO_WRAP))));

        assertNull(CCAPI.ccapiProcessObject(activity, reply));
        assertFalse(Auth.tookPoisonPill());
    }

    @Test
    public void policyDroppingAuthRequiredIsNotTaken() throws Exception {
        assertTrue(Policy.AuthRequired());
        // Starts from the policy currently kept and changes only auth_required, so a refusal can
        // come from that field alone.
        JSONObject policy = new JSONObject(Policy.getPolicy()).getJSONObject("policy").put("auth_required", false);
        String appPolicy = new JSONObject().put("policy", policy).toString();
        // app-policy and update-info are JSON held as strings inside JSON, hence the two toString
        // calls.
        JSONObject reply = new JSONObject().put("status", "okay")
                .put("update-info", new JSONObject().put("app-policy", appPolicy).toString());

        // The whole update must be refused, and the user is told through an Announce screen
        // carrying the checkin_fail_policy_cannot_update text.
        assertFalse(Auth.updatePolicyFromReturnObject(activity, reply));
        assertTrue(Policy.AuthRequired());
        assertEquals(Utility.getString("checkin_fail_policy_cannot_update"),
                GateSupport.awaitStarted(Announce.class).getStringExtra("message"));
    }

    @Test
    public void clipboardCopyIsBlockedByPolicy() throws Exception {
        // The test's only check is that a CopyWarning screen is started after the copy.
        new BrivefenClipboardManagerv11().wrap_setPrimaryClip(ClipData.newPlainText("l", "secret"));

        GateSupport.awaitStarted(CopyWarning.class);
    }
}
