/*
 * Groups the app's JNI entry points: APK setup, trusted certificates, gateways and white lists,
 * data sharing and path filtering, buffer and EK-keyed ciphers, PKCS#7 and PKCS#12 operations,
 * platform attributes and native logging. All methods are static, and no instance state is held on
 * the Java side. decryptAES256CBC is the exception and runs entirely on the standard javax.crypto
 * API.
 */
package com.brivefen.wrap;

import java.util.Map;

/**
 * JNI bindings. Every method but decryptAES256CBC is native, so calling one before its library is
 * loaded throws UnsatisfiedLinkError.
 */
public class NativeUtility {

    // ******** EK types ********** //
    public static final int EK_TYPE_ONLINE = 1;
    /**
     * These constants are the values passed as ekid to ekEncrypt and ekDecrypt.
     */
    public static final int EK_TYPE_CRED = 2;
    public static final int EK_TYPE_GROUP = 3;

  /* ************ APK load and init functions *************** */

    public static native void setApkPath(String path);

    public static native void setApkEncryptedFileOffset(String path, long offset, long size);

    public static native void setApkInitialized();

    public static native void setEKMsgs(String[] msgs, String domain);

    public static native int loadTrustedCertList(String[] certs);

    public static native int loadGateways(Map<String, String> []map, String PAC);
    public static native String loadWhiteList(Map<String, String> []map, String PAC);

    public static native String dataShareSend(String str);
    public static native String dataShareReceive(String str);

    public static native String filteredPath(String path);

    // Buffer ciphers
    public static native byte[] BuffEncrypt(byte[] buffer_ptr);
    /**
     * Unlike ekEncrypt, neither BuffEncrypt nor BuffDecrypt takes a key selector.
     */
    public static native byte[] BuffDecrypt(byte[] buffer_ptr);

    public static native byte[] ekBuffEncrypt(byte[] buffer);
    public static native byte[] ekBuffDecrypt(byte[] buffer);

    // Encrypts/decrypts data with the EK key selected by ekid (see EK_TYPE_XXX)
    public static native byte[] ekEncrypt(int ekid, byte[] buffer_ptr);
    /**
     * Data should be decrypted with the same ekid it was encrypted with.
     */
    public static native byte[] ekDecrypt(int ekid, byte[] buffer_ptr);

    // ************************* Methods *************************//

    public static native void setCredEK(byte[] ek);

    /**
     * AES-256-CBC with PKCS#5 padding, done in Java. Returns null when the key is not 32 bytes, or
     * the IV or the padding does not fit.
     */
    public static byte[] decryptAES256CBC(byte[] data, byte[] key, byte[] iv) {
        // Checked before any Cipher work, so a 16- or 24-byte key gets null instead of AES-128 or
        // AES-192 decryption.
        if (key == null || key.length != 32) {
            return null;
        }
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure, including a wrong key that leaves bad padding, returns null, so a
            // null result cannot tell the causes apart.
            return null;
        }
    }

    public static native void wipeFiles();

    public static native int addGatewayAssertion(String url, int type, String alias);

    public static native int allowUntrustedCert(String url, int type);

    public static native int getCredInjectType(String str, int hostType);

    public static native void delDirectoryAndKeys();

    //********* PKCS#7 *********
    public static native String pkcs7Sign(String userCertPath, String signCertPath, String userKey);
    public static native String pkcs7Verify(String groupCertPath, String pkcs7);
    public static native String pkcs7VerifyNoCert(String pkcs7);
    public static native String pkcs7Encrypt(String groupCertPath, String winContent);

    public static native String pkcs7MsgEncrypt(String recipientAliasCertPEM, String[] allTempCerts);
    public static native String pkcs7MsgDecrypt(String EK, String msg);
    public static native String pkcs7clearMemKey();

    public static native int pkcs7Init();
    public static native String pkcs7GetInitKey(int type);

    //Get access to platform information
    public static native int getIntAttr(String name);
    public static native int getIntAttr(String name, int default_value);
    public static native String getHomeDir();

    //********* PKCS#12 *********
    public static native String pkcs12Create(String subject_name, int key_length, String password, int lifetime_days);
    public static native String pkcs12Parse(String pkcs12, String password, String output_dir);

    // **** JNI Logging and error reporting *********************//
    public static native void jniLog(String dossier, String message);
    public static native boolean jniSendCurrentLogToo(boolean send_current);
    public static native int jniMaybeSendLogs(String space_id, String user_name, String password);
    public static native int jniUpdateLogSettings(Map<String, String> settings);
    public static native void jniMarkLogsForCrash();
}
