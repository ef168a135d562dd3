package com.brivefen.wrap.assertion;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This app's key pair and certificate, and the agent's (ADA) certificate, all as PEM text. The
 * pair lives in cert_file_name and key_file_name, where NativeUtility.pkcs12Parse writes it; the
 * agent's certificate is held in memory until saveADACert writes it. Reads go through a memory
 * copy, which clearKeys drops together with the files.
 */
public class KeyManager {
    private static final String LOG_TAG = "KeyManager";

    public static String cert_file_name = Auth.getBaseDirectory() + "/BrivefenAppCert.pem";
    public static String key_file_name = Auth.getBaseDirectory() + "/BrivefenAppKey.pem";
    private static String ada_cert_file_name = Auth.getBaseDirectory() + "/BrivefenAdaCert.pem";

    private static final int KEY_LENGTH = 2048;
    private static final int CERT_LIFETIME_DAYS = 365;

    private static String sCert = null;
    private static String sPrivateKey = null;
    private static String sADACert = null;

    public static synchronized String getCert() {
        if (sCert == null) {
            sCert = readFile(cert_file_name);
        }
        return sCert;
    }

    public static synchronized String getPrivateKey() {
        if (sPrivateKey == null) {
            sPrivateKey = readFile(key_file_name);
        }
        return sPrivateKey;
    }

    public static synchronized String getADACert() {
        if (sADACert == null) {
            sADACert = readFile(ada_cert_file_name);
        }
        return sADACert;
    }

    public static synchronized void setADACertInMemory(String adaCert) {
        sADACert = adaCert;
    }

    public static synchronized void saveADACert() {
        if (sADACert != null) {
            writeFile(ada_cert_file_name, sADACert);
        }
    }

    /**
     * Writes the pair held in memory back to its files, so a pair read or made in this run is
     * there for the next one. Nothing is written for a half that is missing.
     */
    public static synchronized void saveKeyPair() {
        if (getCert() != null && getPrivateKey() != null) {
            writeFile(cert_file_name, sCert);
            writeFile(key_file_name, sPrivateKey);
        }
    }

    public static synchronized void clearKeys() {
        sCert = null;
        sPrivateKey = null;
        sADACert = null;
        new File(cert_file_name).delete();
        new File(key_file_name).delete();
        new File(ada_cert_file_name).delete();
    }

    /**
     * Makes a new self-signed pair for this app, named after its package, unless one is already
     * there. True when a pair is available afterwards.
     */
    public static synchronized boolean generateKeyPair() {
        if (getCert() != null && getPrivateKey() != null) {
            return true;
        }
        // No password, like the pkcs12 the server hands over: pkcs12Parse takes the two file names
        // in its place.
        String pkcs12 = NativeUtility.pkcs12Create("CN=" + Auth.getPackageName(), KEY_LENGTH, "", CERT_LIFETIME_DAYS);
        if (pkcs12 == null) {
            CCAPI.e(LOG_TAG, "generateKeyPair: pkcs12Create failed");
            return false;
        }
        NativeUtility.pkcs12Parse(Utility.formatBase64Str(pkcs12), cert_file_name, key_file_name);
        sCert = null;
        sPrivateKey = null;
        return getCert() != null && getPrivateKey() != null;
    }

    static String readFile(String path) {
        File f = new File(path);
        if (!f.isFile() || f.length() == 0) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(b, 0, n, "UTF-8");
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "cannot read " + path + ": " + e);
            return null;
        } finally {
            Utility.closeStream(in);
        }
    }

    private static void writeFile(String path, String text) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "cannot write " + path + ": " + e);
        } finally {
            Utility.closeStream(out);
        }
    }
}
