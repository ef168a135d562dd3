/*
 * Tests single sign-on between apps with a challenge that carries no server signature. setUp
 * builds a Base64 JSON challenge naming this app's package with a nonce, and signs in once so the
 * app has a session. One test sends the challenge to InterappService through a Messenger and reads
 * the reply on the main looper; the other has a fresh Authenticator bind with the challenge and
 * expects the sign-in screen to be started again.
 */
package com.brivefen.wrap.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.GateSupport;
import com.brivefen.wrap.auth.provider.ACAuthenticationProvider;
import com.brivefen.wrap.auth.sso.InterappService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Inter-app single sign-on: challenges the server did not sign are refused, and sign-in falls back. */
@RunWith(RobolectricTestRunner.class)
public class SsoRefusalTest {
    /**
     * Base64 text, without line breaks, of a JSON object holding this app's package and a nonce.
     */
    private String challenge;

    @Before
    public void setUp() throws Exception {
        GateSupport.reset();
        // A challenge naming this app, but not signed by the server's certificate.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        challenge = Base64.encodeToString(new JSONObject().put("target_packbund", activity.getPackageName())
                .put("nonce", "n-1").toString().getBytes("UTF-8"), Base64.NO_WRAP);
        // Signing in first means the refusal below comes from the challenge, not from a missing
        // session.
        assertTrue(CCAPI.login(activity, GateSupport.USER, GateSupport.PASSWORD));
    }

    @Test
    public void signedInAppRefusesAnUnsignedChallenge() throws Exception {
        InterappService service = Robolectric.buildService(InterappService.class).create().get();
        final Message[] reply = new Message[1];
        Message request = Message.obtain(null, 1);
        Bundle data = new Bundle();
        // The challenges travel as a list under ssoKey, and the reply answers under the same key.
        data.putStringArrayList("ssoKey", new ArrayList<String>(Arrays.asList(challenge)));
        data.putInt("ssoVer", 43);
        request.setData(data);
        // The handler runs on the main looper, so it only fires once that looper is idled below;
        // Message.obtain copies the message because Android recycles the original after
        // handleMessage returns.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        });

        new Messenger(service.onBind(new Intent())).send(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, reply[0].what);
        // One null per challenge sent: the unsigned challenge gets nothing back.
        assertEquals(Arrays.asList(null, null), reply[0].getData().getStringArrayList("ssoKey"));
    }

    @Test
    public void unverifiedChallengesFallBackToTheSignInScreen() throws Exception {
        Authenticator requester = Robolectric.buildActivity(Authenticator.class).create().get();
        // This first start comes from the Authenticator's own create; it is drained here so the
        // wait after binding can only see a new start.
        GateSupport.awaitStarted(ACAuthenticationProvider.class);

        requester.doBindService(new JSONArray().put(challenge));

        GateSupport.awaitStarted(ACAuthenticationProvider.class);
    }
}
