package com.brivefen.wrap.auth.sso;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The service another wrapped app's Authenticator binds to for single sign-on. It answers message
 * 1 (an "ssoKey" list holding one server challenge, "ssoVer") with message 2 (an "ssoKey" list:
 * challenge result, SSO cookie under the group key) or message 3 (an "ssoKey" JSON string:
 * "challenge" and "cookie", the sign-in data under the ek-cred key).
 *
 * Only a signed-in app answers. The challenge must verify against the server certificate and name
 * this package as "target_packbund"; its "encr_ekcred" must decrypt (AES-256-CBC, "iv") under
 * this app's online kek. The challenge result is the challenge's "nonce" encrypted the same way
 * under that ek-cred, Base64: it proves to the server that the answer came from the signed-in
 * target. Any failure answers message 2 with no result, and the requester falls back to its own
 * login.
 */
public class InterappService extends Service {
    private static final String TAG = "InterappService";

    static final int MSG_SSO_REQUEST = 1;
    static final int MSG_SSO_GROUP_REPLY = 2;
    static final int MSG_SSO_INDIVIDUAL_REPLY = 3;

    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_SSO_REQUEST) {
                super.handleMessage(msg);
                return;
            }
            Bundle data = msg.getData();
            ArrayList<String> keys = data.getStringArrayList("ssoKey");
            String challenge = (keys != null && !keys.isEmpty()) ? keys.get(0) : null;
            Message reply = answer(challenge, data.getInt("ssoVer", SSOConstant.SSO_VERSION_DEFAULT));
            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    CCAPI.e(TAG, "the requester is gone: " + e);
                }
            }
        }
    }

    Message answer(String challenge, int version) {
        JSONObject c = null;
        if (version == SSOConstant.SSO_VERSION && challenge != null && Auth.isAuthenticated()) {
            c = Utility.jsonSafeGetObject(Utility.decodeByPKCS7(challenge, Policy.getBakedInServerCertString()), null);
        }
        if (c == null || !getPackageName().equals(Utility.jsonSafeGetString(c, SSOConstant.SSO_CHALLENGES_TARGET_PACKPUND, null))) {
            CCAPI.i(TAG, "SSO challenge refused");
            return groupReply(null, null);
        }

        String ivText = Utility.jsonSafeGetString(c, SSOConstant.SSO_CHALLENGES_EK_CRED_IV, null);
        String encrEkCred = Utility.jsonSafeGetString(c, SSOConstant.SSO_CHALLENGES_ENCR_EK_CRED, null);
        String nonce = Utility.jsonSafeGetString(c, SSOConstant.SSO_CHALLENGES_NONCE, null);
        if (TextUtils.isEmpty(ivText) || TextUtils.isEmpty(encrEkCred) || TextUtils.isEmpty(nonce)
                || TextUtils.isEmpty(SSOConstant.kekOnline)) {
            CCAPI.i(TAG, "SSO challenge incomplete");
            return groupReply(null, null);
        }
        byte[] iv = Base64.decode(ivText, Base64.DEFAULT);
        byte[] ekCred = NativeUtility.decryptAES256CBC(Base64.decode(encrEkCred, Base64.DEFAULT),
                Base64.decode(SSOConstant.kekOnline, Base64.DEFAULT), iv);
        String result = encrypt(nonce, ekCred, iv);
        if (result == null) {
            CCAPI.i(TAG, "SSO ek-cred does not decrypt");
            return groupReply(null, null);
        }
        NativeUtility.setCredEK(ekCred);

        String groupCookie = SSOConstant.getEncodedSSOCookieByEkGroup();
        if (groupCookie != null) {
            return groupReply(result, groupCookie);
        }

        JSONObject retJSON = new JSONObject();
        try {
            retJSON.put("challenge", result);
            if (Utility.isCredentialAvailable()) {
                JSONObject upc = new JSONObject()
                        .put(SSOConstant.SSO_UPC_NAME, Utility.upc.getUserName())
                        .put(SSOConstant.SSO_UPC_PSW, Utility.upc.getPassword());
                byte[] ssoData = new JSONObject().put(SSOConstant.SSO_UPC, upc).toString().getBytes("UTF-8");
                byte[] encrypted = NativeUtility.ekEncrypt(NativeUtility.EK_TYPE_CRED, ssoData);
                if (encrypted != null && encrypted.length > 0) {
                    retJSON.put(SSOConstant.SSO_COOKIE, Base64.encodeToString(encrypted, Base64.DEFAULT));
                }
            }
        } catch (Exception e) {
            CCAPI.e(TAG, "SSO data: " + e);
        }
        Message reply = Message.obtain(null, MSG_SSO_INDIVIDUAL_REPLY);
        Bundle b = new Bundle();
        b.putString("ssoKey", retJSON.toString());
        reply.setData(b);
        return reply;
    }

    private static Message groupReply(String result, String cookie) {
        Message reply = Message.obtain(null, MSG_SSO_GROUP_REPLY);
        Bundle b = new Bundle();
        ArrayList<String> list = new ArrayList<String>();
        list.add(result);
        list.add(cookie);
        b.putStringArrayList("ssoKey", list);
        reply.setData(b);
        return reply;
    }

    /**
     * Base64 of AES-256-CBC(text) under key, or null when there is no 32-byte key.
     */
    private static String encrypt(String text, byte[] key, byte[] iv) {
        if (key == null || key.length != 32) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
