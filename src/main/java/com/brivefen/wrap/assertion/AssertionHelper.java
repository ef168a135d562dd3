package com.brivefen.wrap.assertion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Utility;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * The join assertion of an app that joins a workspace through an agent (ADA), and the policy the
 * agent hands back. The assertion is a Base64 PKCS#7 message signed by the workspace CA; it and
 * the CA certificate come from the app's manifest meta-data (ASSERTION_META, CA_CERT_META). Its
 * content is JSON naming the app ("packbund") and whether joining is required ("join_required").
 * The agent's policy is held in brivefen_policy until writePolicyFromADA keeps it in
 * policyFromADA; a kept file makes the app an ACR join from then on.
 */
public class AssertionHelper {
    private static final String LOG_TAG = "AssertionHelper";

    public static final String ASSERTION_META = "com.brivefen.wrap.assertion";
    public static final String CA_CERT_META = "com.brivefen.wrap.ca_cert";
    private static final String PREFS = "BrivefenAssertion";
    private static final String PREF_ECOSYSTEM = "ecosystem";

    /** The app's own assertion as read from its meta-data, null when it has none. */
    public static String assertion = null;
    /** The agent's policy of this run, null until the agent sent one. */
    public static String brivefen_policy = null;
    /** Where the agent's policy is kept. */
    public static String policyFromADA = Auth.getBaseDirectory() + "/BrivefenADAPolicy.dat";

    private static String sCACert = null;
    private static JSONObject sAssertionContent = null;

    public static boolean hasAssertion(Context ctx) {
        if (assertion == null) {
            try {
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                if (meta != null) {
                    assertion = meta.getString(ASSERTION_META);
                    sCACert = meta.getString(CA_CERT_META);
                }
            } catch (Exception e) {
                CCAPI.e(LOG_TAG, "hasAssertion: " + e);
            }
        }
        return assertion != null && assertion.length() > 0;
    }

    public static String getCACert() {
        return sCACert;
    }

    /**
     * True when the assertion verifies against the CA certificate and names this app.
     */
    public static boolean isCorrectAssertion() {
        sAssertionContent = null;
        if (assertion == null || sCACert == null) {
            return false;
        }
        JSONObject content = Utility.jsonSafeGetObject(Utility.decodeByPKCS7(assertion, sCACert), null);
        if (content == null || !Auth.getPackageName().equals(Utility.jsonSafeGetString(content, "packbund", null))) {
            return false;
        }
        sAssertionContent = content;
        return true;
    }

    /**
     * "true" or "false"; joining counts as required unless a verified assertion says "false".
     */
    public static String getJoinRequiredField() {
        if (sAssertionContent == null && assertion != null) {
            isCorrectAssertion();
        }
        return "false".equals(Utility.jsonSafeGetString(sAssertionContent, "join_required", "true")) ? "false" : "true";
    }

    /**
     * True when the agent's certificate (KeyManager.getADACert) was issued by caCert and is valid
     * today.
     */
    public static boolean verifyMetaInfo(String caCert) {
        try {
            X509Certificate ca = parseCert(caCert);
            X509Certificate ada = parseCert(KeyManager.getADACert());
            ca.checkValidity();
            ada.checkValidity();
            ada.verify(ca.getPublicKey());
            return true;
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "verifyMetaInfo: " + e);
            return false;
        }
    }

    /**
     * True when the agent's assertion verifies against caCert and names adaPackage.
     */
    public static boolean parseAssertion(String adaPackage, String adaAssertion, String caCert) {
        if (adaPackage == null || adaAssertion == null || caCert == null) {
            return false;
        }
        JSONObject content = Utility.jsonSafeGetObject(Utility.decodeByPKCS7(adaAssertion, caCert), null);
        return content != null && adaPackage.equals(Utility.jsonSafeGetString(content, "packbund", null));
    }

    public static void setPolicyInMemory(String policy) {
        brivefen_policy = policy;
    }

    /**
     * The agent's policy of this run, else the kept one, else null.
     */
    public static String getPolicyFromADA(Context ctx) {
        if (brivefen_policy != null) {
            return brivefen_policy;
        }
        return KeyManager.readFile(policyFromADA);
    }

    /**
     * Keeps the agent's policy of this run; does nothing when there is none.
     */
    public static void writePolicyFromADA(Context ctx) {
        if (brivefen_policy == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(policyFromADA);
            out.write(brivefen_policy.getBytes("UTF-8"));
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "writePolicyFromADA: " + e);
        } finally {
            Utility.closeStream(out);
        }
    }

    /** The workspace (ecosystem) title last seen, or null. */
    public static String getEcosystem(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_ECOSYSTEM, null);
    }

    public static void setEcosystem(Context ctx, String title) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_ECOSYSTEM, title);
        editor.commit();
    }

    private static X509Certificate parseCert(String pem) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pem.getBytes("UTF-8")));
    }
}
