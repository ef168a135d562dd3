/*
 * Checks the sharing, URL and download wrappers against the policy without going through the
 * sign-in gate. Each test clears the policy and builds a plain Activity; policyWith sends a
 * changed setting through the same update call a server reply uses. Intents are then launched
 * through the wrapper classes, and the test reads what Robolectric recorded as started, the latest
 * dialog or the latest toast.
 */
package com.brivefen.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.brivefen.wrap.hotswap.android.BrivefenActivityv11;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv11;
import com.brivefen.wrap.hotswap.android.DownloadManagerWrapper;
import com.brivefen.wrap.hotswap.android.OpenUrlHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the sharing, URL and download wrappers let out under the policy. */
@RunWith(RobolectricTestRunner.class)
public class SharingPolicyRulesTest {
    /**
     * Host for policy updates, and the source of the package name that marks an intent as aimed at
     * this app.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Policy is static, so a setting changed by an earlier test would otherwise carry over.
        Policy.clearPolicy();
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    /** Takes the app's policy with one setting changed, as a check-in would bring it. */
    private void policyWith(String key, Object value) throws Exception {
        // The current policy is copied, not rebuilt, so every other setting keeps its value and
        // only key is replaced.
        JSONObject policy = new JSONObject(Policy.getPolicy()).getJSONObject("policy").put(key, value);
        // The reply nests JSON as text at two levels, update-info holding app-policy as a string
        // and app-policy holding the policy as a string; the assert fails if the update call does
        // not accept this shape.
        JSONObject reply = new JSONObject().put("status", "okay").put("update-info",
                new JSONObject().put("app-policy", new JSONObject().put("policy", policy).toString()).toString());
        assertTrue(Auth.updatePolicyFromReturnObject(activity, reply));
    }

    private static Intent send(String text) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        // A null text leaves EXTRA_TEXT out, giving a send that carries no content.
        return text == null ? i : i.putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharingBlockStopsOnlyContentLeavingTheApp() {
        // A chooser around a send with text is blocked; a send with no text, a plain view of a web
        // page, and a send aimed at a component in this app's own package are not.
        assertTrue(Utility.isIntentNeedBlocked(Intent.createChooser(send("Order 17"), "Send")));
        assertFalse(Utility.isIntentNeedBlocked(send(null)));
        assertFalse(Utility.isIntentNeedBlocked(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/help"))));
        Intent toSelf = send("Order 17").setComponent(new ComponentName(activity.getPackageName(), "x.Y"));
        assertFalse(Utility.isIntentNeedBlocked(toSelf));
    }

    @Test
    public void contextLaunchOfBlockedShareStartsOnlyTheWarning() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a context that is not an
        // activity.
        new BrivefenContextWrapperv11().startActivity(send("Order 17").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), started.getComponent().getClassName());
        // The second read being null shows the send itself was never started beside the warning.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void workspaceBrowserRoutesLinksToTheWorkspaceList() throws Exception {
        policyWith("browser_preference", "workspace");
        BrivefenActivityv11 app = Robolectric.buildActivity(BrivefenActivityv11.class).setup().get();

        // Under the workspace setting the view is redirected rather than started, so the recorded
        // intent names OpenUrlHelper.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/help")));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenUrlHelper.class.getName(), started.getComponent().getClassName());
        // Without the agent app there is no workspace directory, so no app may open the link.
        Robolectric.buildActivity(OpenUrlHelper.class, started).setup();
        assertEquals(Utility.getString("doc_share_noAppList"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void batchLaunchUnderTheUrlFilterStartsAPlainIntent() throws Exception {
        policyWith("browser_preference", "workspace");
        BrivefenActivityv11 app = Robolectric.buildActivity(BrivefenActivityv11.class).setup().get();

        // A batch launch with a non-web action passes through the URL filter unchanged, keeping
        // ACTION_DIAL.
        app.startActivities(new Intent[] {new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"))});

        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void contextBatchLaunchUnderSharingStartsAPlainIntent() throws Exception {
        // Sharing is allowed here, so the context wrapper's batch launch records the dial intent
        // as it was given.
        policyWith("document_sharing", "allow");

        new BrivefenContextWrapperv11().startActivities(new Intent[] {
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)});

        assertEquals(Intent.ACTION_DIAL,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadsAreRefusedBehindTheAppGateway() throws Exception {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/report.pdf"));
        // The gateway names the same host as the download address; loadGateways runs after the
        // update so the gateway list comes from the new policy.
        policyWith("appvpn_gateway", new JSONArray().put(new JSONObject().put("host", "127.0.0.1").put("port", "3128")));
        Policy.loadGateways();

        // -1 is the refusal result from wrap_enqueue, paired with the downloads_prohibited toast.
        assertEquals(-1L, new DownloadManagerWrapper().wrap_enqueue(request));
        assertEquals(Utility.getString("downloads_prohibited"), ShadowToast.getTextOfLatestToast());
    }
}
