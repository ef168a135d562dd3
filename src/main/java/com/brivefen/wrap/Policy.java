/*
 * Keeps the app's policy as static JSON and loads it lazily the first time any getter runs. A
 * cached copy from the policy file is preferred over the policy baked into the bundle, or over the
 * text from AssertionHelper for ACR joins, unless the bundle's date_baked is newer. Getters read
 * single keys with fixed fallbacks. updatePolicyObject, loadWhitelist, loadGateways and
 * updateLogSettings apply changes only when a digest of their section has changed. The baked text
 * also supplies endpoint URLs, metadata and a server certificate that validateMessage uses to
 * check signatures. Separate helpers collect device CA certificates as Base64 strings and hand
 * them to native code.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.brivefen.wrap.assertion.AssertionHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client model of policy returned from server
 */
@SuppressWarnings("unused")
public class Policy {
  /**
   * Values of the document_sharing, clipboard_sharing and browser_preference keys that the sharing
   * getters compare against; block is the fallback when a sharing key is absent.
   */
  public final static String SHARE_ALLOW = "allow";
  public final static String SHARE_BLOCK = "block";
  public final static String SHARE_WORKSPACE = "workspace";

  private static final String LOG_TAG = "Policy";

  /**
   * JSON policy object
   */
  private static JSONObject policyObject = null;
  /**
   * JSON client metadata baked in to bundle
   */
  private static JSONObject bakedInMetadata = null;
  /**
   * JSON client hardcoded URLs of endpoints baked in to bundle
   */
  private static JSONObject bakedInURLs = null;

  /**
   * Lockout settings are kept apart from policyObject and saved in their own file. The field is
   * null when that file is missing or unparsable, so the lockout getters fall back to -1.
   */
  private static JSONObject mLockoutPolicyObject = null;

  /**
   * Key of the bundle's build stamp. savePolicyObject copies it into the cached policy so that
   * initializePolicy can later tell whether the cached copy predates the current bundle.
   */
  private static String DATE_BAKED = "date_baked";
  /**
   * Three-state cache of the asset text. Empty means not read yet, null means the read failed and
   * is not retried, and anything else is the file's lines joined without newlines.
   */
  private static String policyJson = "";
  /**
   * Digests of the last applied policy, whitelist, gateway and log-settings sections. Null means
   * nothing has been applied yet, so the next call always applies.
   */
  private static String DIGEST_POLICY = null;
  private static String DIGEST_NAC = null;
  private static String DIGEST_GATEWAYS = null;
  private static String DIGEST_ELOG = null;
  private static final String JSON_KEY_NET_ACCESS_CONTROL = "net_access_control";
  private static final String JSON_KEY_ENCRYPTED_LOG_SETTINGS = "encrypted_log_settings";
  /**
   * Set by loadGateways: true after a non-empty gateway list was handed to native code, false
   * after an empty one, and untouched when the gateway key is missing.
   */
  private static boolean IS_APP_PROXY_ENABLED = false;
  /**
   * Memo of the baked server_cert text; it is read from metadata again while it is null or empty.
   */
  private static String serverCertStr = null;

  public static boolean isAppSecureProxyEnabled() {
    return IS_APP_PROXY_ENABLED;
  }

  /**
   * Get hardcoded policy from bundle
   * @return String contents of default policy
   */
  static public String getPolicy() {
    // Null here means an earlier read failed. Returning at once keeps the asset from being
    // reopened on every call.
    if (policyJson == null)
      return null;
    if (!policyJson.equals(""))
      return policyJson;

    BufferedReader reader = null;
    InputStream is = null;
    try {
      is = Auth.getApplicationContext().getAssets().open("policy.json");
      reader = new BufferedReader(new InputStreamReader(is));

      StringBuilder sb = new StringBuilder();
      String line;
      // Lines are joined without their terminators. JSON parsing tolerates this, since line breaks
      // between tokens are only whitespace.
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
      policyJson = sb.toString();
    } catch(Exception e) {
      CCAPI.e(LOG_TAG, "policy does not exist!", e);
      // Recording null makes later calls return null at once, and lets initializePolicy skip
      // loading outside ACR joins.
      policyJson = null;
    } finally {
      Utility.closeStream(is, reader);
    }
    return policyJson;
  }

  /**
   * Loads the cached policy, falling back to the policy baked into the bundle,
   * and the cached lockout policy
   */
  static private void initializePolicy() {
    // Loading happens once. Every getter calls this method, so after the first success each call
    // is a single null check. clearPolicy resets the field so that the next getter reloads.
    if (policyObject != null)
      return;

    // Without bundled policy text there is nothing to fall back on, so loading stops unless an ACR
    // join may still get the text through AssertionHelper. policyObject then stays null and the
    // getters return their fallbacks.
    if (getPolicy() == null && !ACRTypeChecker.isACRJoin())
      return;

    JSONObject cachedPolicyObject = null;

    File policyFile = null;
    FileInputStream policyIin = null;
    InputStreamReader policyIr = null;
    BufferedReader policyBr = null;
    try {
      policyFile = new File(Auth.getPolicyFile());
      policyIin = new FileInputStream(policyFile);
      policyIr = new InputStreamReader(policyIin);
      policyBr = new BufferedReader(policyIr);

      StringBuilder policyContent = new StringBuilder();
      String line;
      while ((line = policyBr.readLine()) != null) {
        policyContent.append(line);
      }
      String policyStr = policyContent.toString();

      JSONObject temp = new JSONObject(policyStr);
      if (temp != null)
        cachedPolicyObject = temp;
    }
    catch (Exception e) {
      // A missing or unparsable cache file only leaves cachedPolicyObject null, so the baked
      // policy is chosen below.
      CCAPI.e(LOG_TAG, "cachedPolicyObject: " + e.toString());
    }
    finally {
      Utility.closeStream(policyIin, policyBr, policyIr);
    }

    JSONObject bakedInPolicyObject = null;
    try {
      String text = null;
      // For ACR joins the text from AssertionHelper comes first, and the bundled asset is used
      // only when that returns null.
      if (ACRTypeChecker.isACRJoin()) {
        text = AssertionHelper.getPolicyFromADA(Auth.getApplicationContext());
        if (text == null)
          text = getPolicy();
      } else {
        text = getPolicy();
      }

      JSONObject json = new JSONObject(text);
      // The three sections are read in this order, so text without a policy section also leaves
      // metadata and URLs unset. Any failure here is only logged.
      bakedInPolicyObject = json.getJSONObject("policy");
      bakedInMetadata = json.getJSONObject("metadata");
      bakedInURLs = json.getJSONObject("urls");
    }
    catch (Exception ex) {
      CCAPI.e(LOG_TAG, ex.toString());
      ex.printStackTrace();
    }

    // The cached copy takes precedence whenever it parsed; the baked one is used only when there
    // is no cached copy.
    if (cachedPolicyObject == null) {
      CCAPI.i(LOG_TAG, "using baked policy");
      policyObject = bakedInPolicyObject;
    } else {
      CCAPI.i(LOG_TAG, "using cached policy");
      policyObject = cachedPolicyObject;
    }

    // The cached date_baked is the bundle stamp that savePolicyObject wrote at save time. If the
    // cached stamp is earlier than the bundle's stamp, the baked policy replaces the cached one.
    // Equal stamps keep the cached copy because before is strict. A missing stamp on either side
    // skips the comparison.
    Date dateBaked = Utility.jsonSafeGetDate(bakedInMetadata, DATE_BAKED, null);
    Date dateCached = Utility.jsonSafeGetDate(cachedPolicyObject, DATE_BAKED, null);
    if (dateBaked != null && dateCached != null) {
      if (dateCached.before(dateBaked)) {
        CCAPI.i(LOG_TAG, "using baked policy because it is newer.   datebaked: " + dateBaked.toString() + "     dateCached: " + dateCached.toString());
        policyObject = bakedInPolicyObject;
      } else {
        CCAPI.i(LOG_TAG, "ignoring baked policy (too old).   datebaked: " + dateBaked.toString() + "     dateCached: " + dateCached.toString());
      }
    }

    File pf = null;
    FileInputStream fin = null;
    InputStreamReader ir = null;
    BufferedReader br = null;
    try {
      // Lockout settings have their own file and no baked fallback, so a read or parse failure
      // leaves them null.
      pf = new File(Auth.getLockoutPolicyFile());
      fin = new FileInputStream(pf);
      ir = new InputStreamReader(fin);
      br = new BufferedReader(ir);

      StringBuilder cachedPolicy = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        cachedPolicy.append(line);
      }
      String s = cachedPolicy.toString();
      mLockoutPolicyObject = new JSONObject(s);
    }
    catch (Exception e) {
      CCAPI.e(LOG_TAG, "cachedPolicyObject: " + e.toString());
      mLockoutPolicyObject = null;
    } finally {
      Utility.closeStream(fin, ir, br);
    }
    // Order matters here. policyObject is set before loadWhitelist, so the initializePolicy call
    // inside loadWhitelist returns at once instead of re-entering this load. The null ctx means
    // the whitelist is not exported to preferences from here.
    if(policyObject != null)
      loadWhitelist(null);
    // Saving re-stamps the cache with the current bundle's date_baked, so the date comparison
    // above keeps this choice on the next load.
    savePolicyObject();
    saveLockoutPolicyObject();
    // The class is handed to native code only once a policy exists.
    if(policyObject != null)
      setPolicy(Policy.class);
    if(policyObject != null)
      updateLogSettings();
    CCAPI.e(LOG_TAG,"initializePolicy returning");
  }

  /**
   * Only the policy is dropped. Baked metadata, URLs, lockout settings and digests stay, so the
   * next getter reloads from the files while digest checks still compare against earlier values.
   */
  public static void clearPolicy() {
    policyObject = null;
  }

  /**
   * Accepts a new policy unless it relaxes encryption_required or auth_required, and a missing key
   * counts as true on both sides. For example, old encryption true and new false gives false,
   * while old false and new true gives true. With no current policy any non-null policy is
   * accepted, and null never is.
   */
  public static boolean canPolicyUpdate(JSONObject newPolicy) {
    boolean updateable = false;

    if (newPolicy != null) {
      if (policyObject == null) {
        updateable = true;
      } else {

        boolean encReqOld = Utility.jsonSafeGetBoolean(policyObject, "encryption_required", true);
        boolean encReqNew = Utility.jsonSafeGetBoolean(newPolicy, "encryption_required", true);
        if (! encReqOld || encReqNew) {
          boolean authReqOld = Utility.jsonSafeGetBoolean(policyObject, "auth_required", true);
          boolean authReqNew = Utility.jsonSafeGetBoolean(newPolicy, "auth_required", true);
          if (! authReqOld || authReqNew) {
            updateable = true;
          }
        }

      }
    }

    return updateable;
  }

  /**
   * Replaces and saves the stored policy when its digest has changed
   * @param newPolicy the policy to store
   */
  synchronized static public void updatePolicyObject(JSONObject newPolicy) {
    if (newPolicy != null) {
      // An unchanged policy returns early, which skips the log, the heartbeat and storage checks,
      // and the file write.
      String digest = Utility.digest(newPolicy.toString().getBytes());

      CCAPI.d(LOG_TAG, String.format("Policy old: %s", DIGEST_POLICY));
      CCAPI.d(LOG_TAG, String.format("Policy new: %s", digest));
      if (DIGEST_POLICY != null && digest.equals(DIGEST_POLICY)) {
        return;
      }

      try {
        CCAPI.i(LOG_TAG, "updatePolicyObject:") ;
        CCAPI.i(LOG_TAG, newPolicy.toString(2));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Both getters read the current policy, so the old values must be read before policyObject
      // is replaced. Comparing afterwards reconfigures the heartbeat or external storage only when
      // those settings changed.
      int oldCheckinPollingFrequency = Policy.CheckinPollingFrequency();
      boolean oldAllowSDStorage = Policy.AllowSDCardStorage();

      policyObject = newPolicy;
      // Stripping works on the same object that was just stored, so the saved file and later
      // getters see the stripped version.
      disableSealedAppAPPVPNProxy(policyObject);

      if(Policy.CheckinPollingFrequency() != oldCheckinPollingFrequency) {
        Auth.configurePolicyHeartbeat();
      }
      if(Policy.AllowSDCardStorage() != oldAllowSDStorage) {
        ExternalStorageManager.updateExternalStorageState();
      }

      savePolicyObject();
      // The digest is taken after stripping and after savePolicyObject has stamped date_baked. It
      // therefore reflects the object as stored rather than the raw argument.
      DIGEST_POLICY = Utility.digest(policyObject.toString().getBytes());
    }
  }

  public static void disableSealedAppAPPVPNProxy(JSONObject newPolicy)
  {
    try
    {
        // Enterprise apps keep their gateway configuration untouched. For other apps the top-level
        // appvpn_gateway key is dropped, and so is every net_access_control entry that carries
        // that key.
        if(!Auth.isEnterpriseApp())
        {
            //remove for appgateway
            newPolicy.remove("appvpn_gateway");

            //remove for whitelist
            JSONArray policyArray = Utility.jsonSafeGetArray(newPolicy, JSON_KEY_NET_ACCESS_CONTROL, null);
            if(policyArray != null)
            {
                JSONArray newPolicyArray = new JSONArray();
                // j compacts the kept entries. Example: for entries A, B and C where only B has
                // appvpn_gateway, the new array is A and C at indices 0 and 1, in their original
                // order.
                int j = 0;
                for(int i = 0; i < policyArray.length();i++)
                {
                    // A non-object element throws JSONException here. That ends the filter with
                    // the top-level key already removed and the old array left in place.
                    JSONObject obj = policyArray.getJSONObject(i);
                    if(!obj.has("appvpn_gateway"))
                        newPolicyArray.put(j++, obj);
                }

                //set the new policy array
                newPolicy.remove(JSON_KEY_NET_ACCESS_CONTROL);
                newPolicy.put(JSON_KEY_NET_ACCESS_CONTROL, newPolicyArray);
            }
        }
    }
    catch(JSONException ex)
    {
        ex.printStackTrace();
    }
  }

  /**
   * Unlike updatePolicyObject, there is no digest check and no relaxation check. Any non-null
   * object replaces the lockout settings and is written at once.
   */
  static void updateLockoutPolicyObject(JSONObject newLockoutPolicy) {
    if (newLockoutPolicy != null) {
      try {
        CCAPI.i(LOG_TAG, "updateLockoutPolicyObject:") ;
        CCAPI.i(LOG_TAG, newLockoutPolicy.toString(2));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mLockoutPolicyObject = newLockoutPolicy;
      saveLockoutPolicyObject();
    }
  }

  /**
   * serializes policyObj into the app dir
   */
  static private void savePolicyObject() {
    // Without a baked date_baked nothing is written, so a bundle lacking that stamp never writes
    // or refreshes the cache file.
    String strBaked = bakedInDateBaked();
    if (strBaked == null) {
      return;
    }
    try {
      // Stamping changes policyObject itself, so the in-memory policy also carries date_baked.
      policyObject.put(DATE_BAKED, strBaked);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(Auth.getPolicyFile());
      // Overwrites the whole file with the JSON text, encoded in the platform default charset.
      fos.write(policyObject.toString().getBytes());
      fos.close();

      CCAPI.i(LOG_TAG, "savePolicyObject:");
      CCAPI.i_long_line(LOG_TAG, policyObject.toString(2), "\n");
    } catch (Exception e) {
      CCAPI.e(LOG_TAG, e.toString());
      e.printStackTrace();
    } finally {
      Utility.closeStream(fos);
    }
  }

  /**
   * Writes the lockout settings only when they exist; a null object leaves any old file as it is.
   */
  static private void saveLockoutPolicyObject() {
    if (mLockoutPolicyObject != null) {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(Auth.getLockoutPolicyFile());
        fos.write(mLockoutPolicyObject.toString().getBytes());
        fos.close();

        CCAPI.i(LOG_TAG, "saveLockoutPolicyObject:");
        CCAPI.i(LOG_TAG, mLockoutPolicyObject.toString(2));
      } catch (Exception e) {
        CCAPI.e(LOG_TAG, e.toString());
        e.printStackTrace();
      } finally {
        Utility.closeStream(fos);
      }
    }
  }

  /**
   * Implemented in native code. initializePolicy calls it only once policyObject is non-null.
   */
  static private native void setPolicy(Class<Policy> c);

  /**
   * Will copy paste be blocked at an API level
   * @return boolean
   */
  static protected boolean CopyBlocked() {
    // Each getter starts with initializePolicy, so the first read from anywhere triggers the lazy
    // load. The argument after the key is the fallback handed to Utility.
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "api_copy_paste_blocked", false);
  }
  static protected String getCopySharing() {
    initializePolicy();
    return Utility.jsonSafeGetString(policyObject, "clipboard_sharing", SHARE_BLOCK);
  }
  static public String getDocSharing() {
    initializePolicy();
    return Utility.jsonSafeGetString(policyObject, "document_sharing", SHARE_BLOCK);
  }
  static public String getClearDirectory() {
    initializePolicy();
    // Null is the fallback, so callers must handle a policy without clear_directory.
    return Utility.jsonSafeGetString(policyObject, "clear_directory",null);
  }
  static public boolean SharingDocAllowed() {
    initializePolicy();
    String docShare = Utility.jsonSafeGetString(policyObject, "document_sharing", SHARE_BLOCK);
    // Any value other than block allows sharing, including workspace or an unknown string.
    // Example: allow gives true, workspace gives true, and a missing key yields block and so
    // false.
    if (SHARE_BLOCK.equals(docShare)) {
      return false;
    }
    return true;
  }

  static public boolean SharingDocAllowAll() {
    initializePolicy();
    String docShare = Utility.jsonSafeGetString(policyObject, "document_sharing", SHARE_BLOCK);
    // This is stricter than SharingDocAllowed: only the exact value allow gives true, so workspace
    // gives false.
    return (SHARE_ALLOW.equals(docShare));
  }

  static public boolean isOpenURLFilter() {
    initializePolicy();
    boolean filter = false;
    final String browserType = Utility.jsonSafeGetString(policyObject, "browser_preference", null);
    // Only the exact value workspace turns filtering on; null, empty or other values give false.
    if(TextUtils.isEmpty(browserType) == false && SHARE_WORKSPACE.equals(browserType))
      filter = true;
    return filter;
  }

    static protected boolean OfflineAuthAllowed() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "offline_auth_allowed", false);
  }

  /**
   * Is authentication required
   * @return boolean
   */
  static public boolean AuthRequired() {
    initializePolicy();
    // The fallback is true, so a policy lacking auth_required is treated as requiring
    // authentication.
    return Utility.jsonSafeGetBoolean(policyObject, "auth_required", true);
  }

  /**
   * Is encryption required
   * @return boolean
   */
  static protected boolean EncryptionRequired() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "encryption_required", true);
  }

  /**
   * Is timebomb enabled
   * @return boolean
   */
  static protected boolean TimebombEnabled() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "timebomb_enabled", false);
  }

  static protected boolean ClearDataOnClose() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "clear_data_on_close", false);
  }
  static protected boolean IsBundleEncrypted() {
    initializePolicy();
    return false;
  }

  /**
   * Is storage allowed
   * @return boolean
   */
  static protected boolean StorageAllowed() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "storage_allowed", false);
  }

  static protected boolean AllowSDCardStorage() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "allow_sdcard_storage", false);
  }

  /**
   * If timebomb is enabled, what is the lifetime
   * @return int lifetime
   */
  static protected int TimebombLifetime() {
    initializePolicy();
    // 0 is returned when timebomb_lifetime is absent.
    return Utility.jsonSafeGetInteger(policyObject, "timebomb_lifetime", 0);
  }



  /**
   * Is authentication timeout enabled
   * @return boolean
   */
  static protected boolean AuthTimeoutEnabled() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "auth_timeout_enabled", true);
  }

  /**
   * When authentication times out, what is its duration
   * @return int duration
   */
  static protected int AuthTimeout() {
    initializePolicy();
    return Utility.jsonSafeGetInteger(policyObject, "auth_timeout", 0);
  }

  static protected boolean requireMDM() {
    initializePolicy();
    // Like auth and encryption, the MDM requirement and jailbreak blocking fall back to true when
    // the key is absent. Toggles such as storage_allowed fall back to false instead.
    return Utility.jsonSafeGetBoolean(policyObject, "mdm_is_required", true);
  }

  static protected String onNoncompliance() {
    initializePolicy();
    // revoke is the fallback action when on_noncompliance is absent.
    return Utility.jsonSafeGetString(policyObject, "on_noncompliance", "revoke");
  }

  static protected boolean jailbrokenBlocked() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "api_jailbroken_blocked", true);
  }

  static protected int CheckinPollingFrequency() {
    initializePolicy();
    // updatePolicyObject compares this value before and after replacing the policy to decide
    // whether to reconfigure the heartbeat; 0 is the fallback.
    return Utility.jsonSafeGetInteger(policyObject, "checkin_polling_frequency", 0);
  }

  static public String bakedInPrefixURL() {
    initializePolicy();
    // URL getters read bakedInURLs, which comes only from the bundle text, so updates to
    // policyObject do not change them. initializePolicy is still needed because that is where
    // bakedInURLs is parsed.
    return Utility.jsonSafeGetString(bakedInURLs, "prefix", null);
  }

  static protected String bakedInLoginPath() {
    initializePolicy();
    // The nested paths object is fetched with a null fallback and passed straight on. A bundle
    // without paths, or without the login entry, therefore yields null.
    return Utility.jsonSafeGetString(Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "login", null);
  }

  static protected String bakedInRegisterDevicePath() {
    initializePolicy();
    return Utility.jsonSafeGetString(Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "register_device", null);
  }

  static protected String bakedInCheckinUnauthenticatedPath() {
    initializePolicy();
    return Utility.jsonSafeGetString(Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "checkin_unauthenticated", null);
  }

  static protected String bakedInCheckinPath() {
    initializePolicy();
    return Utility.jsonSafeGetString(Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "checkin", null);
  }

  static protected String bakedInChallengeResponsePath() {
    initializePolicy();
    return Utility.jsonSafeGetString(Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "challenge_response", null);
  }

  static protected String bakedInDeviceSensePath() {
    initializePolicy();
    return Utility.jsonSafeGetString(Utility.jsonSafeGetObject(bakedInURLs, "paths", null), "device_sense", null);
  }

  static public String bakedInAdaPackageName() {
    initializePolicy();
    return Utility.jsonSafeGetString(bakedInMetadata, "ada_packbund", null);
  }

  static protected String bakedInDateBaked() {
    // Does not call initializePolicy. savePolicyObject calls this method from inside
    // initializePolicy, and a lazy-load call here could re-enter the load while policyObject is
    // still null. Returns null before the bundle has been parsed.
    if (bakedInMetadata == null)
      return null;

    return Utility.jsonSafeGetString(bakedInMetadata, DATE_BAKED, null);
  }


  public static boolean isWipeAfterAuthFailed() {
    initializePolicy();
    return Utility.jsonSafeGetBoolean(policyObject, "failed_auth_wipe_enabled", false);
  }

  static public int getLockoutTolerance() {
    initializePolicy();
    // The lockout getters read mLockoutPolicyObject, not policyObject, and fall back to -1.
    return Utility.jsonSafeGetInteger(mLockoutPolicyObject, "lockout_error_tolerance", -1);
  }

  static public int getLockoutErrorTime() {
    initializePolicy();
    return Utility.jsonSafeGetInteger(mLockoutPolicyObject, "lockout_error_time", -1);
  }

  static protected int getLockoutTime() {
    initializePolicy();
    return Utility.jsonSafeGetInteger(mLockoutPolicyObject, "lockout_time", -1);
  }
  
  
  public static String getBakedInServerCertString() {
    // Empty counts as unset, so an empty server_cert is looked up again on every call.
    if(TextUtils.isEmpty(serverCertStr)) {
        initializePolicy();
        serverCertStr = Utility.jsonSafeGetString(bakedInMetadata, "server_cert", null);
    }
    return serverCertStr;
  }

  static private X509Certificate serverCert;

  static protected X509Certificate bakedInServerCert() {
    // The parsed certificate is cached. A parse failure leaves it null, so the next call parses
    // again.
    if (serverCert == null) {
      String serverCertString = getBakedInServerCertString();
      
      if (serverCertString == null)
        return null;
      // substring with one argument logs the text after the first 30 characters. A string of 30
      // characters or fewer logs nothing after the label.
      CCAPI.i(LOG_TAG, "serverCert starts " + serverCertString.substring(Math.min(30, serverCertString.length())));
      ByteArrayInputStream bis = null;
      try {
        // The text is turned into bytes with the platform default charset. An X.509
        // CertificateFactory accepts either PEM text or DER bytes from the stream.
        bis = new ByteArrayInputStream(serverCertString.getBytes());
    
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        serverCert = (X509Certificate)cf.generateCertificate(bis);
      }
      catch (CertificateException ex) {
        serverCert = null;
        ex.printStackTrace();
      }
      finally {
        Utility.closeStream(bis);
      }
    }

    return serverCert;
  }

  static protected boolean validateMessage(String message, String signed) {
    // Returns true only when the baked certificate exists, is within its validity period and
    // verifies the Base64 signature over the message. Every exception, including an expired
    // certificate reported by checkValidity, yields false.
    boolean ans = false;
    try {
      X509Certificate serverCert = bakedInServerCert();
      if (serverCert != null) {
        serverCert.checkValidity();
        byte[] bytes = Base64.decode(signed, Base64.DEFAULT);
    
        Signature sig = Signature.getInstance("SHA256WITHRSA");
        sig.initVerify(serverCert.getPublicKey());
        // The message is verified as its default-charset bytes, so the signer must have signed
        // that same byte encoding.
        sig.update(message.getBytes());
        boolean okay = sig.verify(bytes);
    
        if (okay) {
          ans = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return ans;
  }
  
  synchronized public static int loadTrustedCerts()
  {
      // Directory certificates take priority; the BKS keystore is read only when no .0 file
      // produced a certificate. The count comes from the native loader, and is 0 without calling
      // it when nothing was found.
      int count = 0;
      String[] certs = loadCertFromDir();
      CCAPI.i(LOG_TAG,String.format("non-BKS certificates found: %d",certs.length));
      if(certs.length == 0)
      {
          certs = loadCertsFromBKS();
          CCAPI.i(LOG_TAG,String.format("BKS certificates found: %d",certs.length));
      }
      
      if(certs.length > 0)
          count = NativeUtility.loadTrustedCertList(certs);
      
      return count;
  }
  
  static protected String[] loadCertsFromBKS() {
      // Reads the keystore at this fixed path with a fixed password and type BKS. A missing file
      // or any load error gives an empty array.
      final String kKeyStoreDefaultPath = "/etc/security/cacerts.bks";
      final String kKeyStoreDefaultPassword = "changeit";
      final String kKeyStoreDefaultAlgorithm = "BKS";
      
      List<String> certs = new ArrayList<String>();
      FileInputStream fis = null;
      
      try
      {
          File keyStoreFile = new File(kKeyStoreDefaultPath);
          if(keyStoreFile.exists())
          {
              char[] psd = null;
              if(kKeyStoreDefaultPassword != null)
                  psd = kKeyStoreDefaultPassword.toCharArray();
              
              // Load KeyStore
              fis = new FileInputStream(kKeyStoreDefaultPath);
              KeyStore keyStore = KeyStore.getInstance(kKeyStoreDefaultAlgorithm);
              keyStore.load(fis,psd);
              
              Enumeration<String> aliasEnum = keyStore.aliases();
              while(aliasEnum.hasMoreElements())
              {
                  String alias = aliasEnum.nextElement();
                  Certificate cert = keyStore.getCertificate(alias);
                  // Keystore entries that are not X.509 certificates are skipped.
                  if(cert instanceof X509Certificate)
                  {
                      X509Certificate x509Certificate = (X509Certificate)cert;
                      // Flag 0 is Base64.DEFAULT, so the DER bytes are encoded with line breaks.
                      // loadCertFromDir encodes the same way, so native code gets one format from
                      // both sources.
                      certs.add(Base64.encodeToString(x509Certificate.getEncoded(), 0));
                  }
              }
          }
      }
      catch(Exception ex)
      {
          ex.printStackTrace();
      }
      finally
      {
          Utility.closeStream(fis);
      }
      
      return certs.toArray(new String[0]);
  }
  
  static protected String[] loadCertFromDir() {
      List<File> certFiles = new ArrayList<File>();
            
      // System Certificates
      final FileFilter certFileFilter = new FileFilter () {
          @Override
          public boolean accept(File file) {
              // Only regular files whose names end in .0 are taken; other entries in the
              // directories are ignored.
              return file.isFile() && file.getName().endsWith(".0");
          }
      };
      
      // System certificates are listed before user-added ones, and the returned array keeps that
      // order. listFiles can return null, hence the checks.
      File sysCertDir = new File("/etc/security/cacerts/");
      if(sysCertDir.exists())
      {
          File[] files = sysCertDir.listFiles(certFileFilter);
          if(files != null)
          {
              for(File file : files)
                  certFiles.add(file);
          }
      }
      
      // User Certificates
      File usrCertDir = new File("/data/misc/keychain/cacerts-added/");
      if(usrCertDir.exists())
      {
          File[] files = usrCertDir.listFiles(certFileFilter);
          if(files != null)
          {
              for(File file : files)
                  certFiles.add(file);
          }
      }
      
      if(certFiles.isEmpty())
          return new String[0];
      else
      {
          List<String> certs = new ArrayList<String>();
          try
          {
              // If the factory cannot be created the result is empty. A failure on one file only
              // skips that file, because the inner catch handles it.
              CertificateFactory certFactory = CertificateFactory.getInstance("X.509");              
              for(File certFile : certFiles)
              {
                  FileInputStream fin = null;
                  InputStream certin = null;
                  try
                  {
                      fin = new FileInputStream (certFile.getPath());
                      byte buffer[] = new byte[fin.available()];
                      fin.read(buffer);
                      certin = new ByteArrayInputStream(buffer);
                      X509Certificate x509Cert = (X509Certificate)certFactory.generateCertificate(certin);
                      
                      certs.add(Base64.encodeToString(x509Cert.getEncoded(), 0));
                  }
                  catch(Exception ex)
                  {
                      ex.printStackTrace();
                  }
                  finally
                  {
                      Utility.closeStream(fin, certin);
                  }
              }
          }
          catch(CertificateException ex)
          {
              ex.printStackTrace();
          }
          
          return certs.toArray(new String[0]);
      }
  }

  static protected void export(Activity ctx, String name, String value) {
    // A null activity only logs an error. This is the case when initializePolicy calls
    // loadWhitelist(null).
    if (ctx == null) { //activity might be null
      CCAPI.e(LOG_TAG, "No context for exporting " + name);
    } else {
      // Mode 0 is MODE_PRIVATE, and commit writes synchronously before returning.
      SharedPreferences settings = ctx.getSharedPreferences("AppCenterPolicy", 0);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(name, value);
      editor.commit();
    }
  }

  static protected String getExportedPolicy() {
    // Copies only these three keys into a new object; keys absent from the policy are left out
    // rather than set to null. Does not call initializePolicy, so it relies on a policy already
    // loaded.
    final String[] requiredJSONFields = new String[] { "auth_required", "encryption_required", "checkin_polling_frequency" };
    String partialPolicyStr = null;
    try {
      JSONObject jsonObject = new JSONObject(policyObject, requiredJSONFields);
      partialPolicyStr = jsonObject.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return partialPolicyStr;
  }

  /**
   * load the whitelist from net access control part from policy object
   * and initialize native part NAC array
   */
  synchronized static public void loadWhitelist(Activity ctx) {
    initializePolicy();
    try {
      JSONArray whitelist0 = policyObject.getJSONArray(JSON_KEY_NET_ACCESS_CONTROL);

      //update whitelist only if the old digest is different from new
      String digestNAC = Utility.digest((whitelist0.toString() + Auth.authenticated).getBytes());

      CCAPI.d(LOG_TAG, String.format("NAC settings old: %s", DIGEST_NAC));
      CCAPI.d(LOG_TAG, String.format("NAC settings new: %s", digestNAC));
      if (DIGEST_NAC != null && digestNAC.equals(DIGEST_NAC)) {
        CCAPI.d(LOG_TAG, "skip update NAC settings");
        return;
      }

      Map<String,String> whitelist_map[] = new Map[whitelist0.length()];
      for (int i = 0; i < whitelist0.length(); i++ ) {
        // Re-parsing the element's text gives a copy, so forcing proxy_type to 0 below does not
        // alter the entry inside policyObject.
        JSONObject json_whitelist_obj = new JSONObject(whitelist0.get(i).toString());

        // no proxying until authenticated
        if (!Auth.authenticated)
          json_whitelist_obj.put("proxy_type", 0);

        whitelist_map[i] = new HashMap<String, String>();
        Iterator<String> where = json_whitelist_obj.keys();
        while (where.hasNext()) {
          String key = where.next();
          // Values are flattened to strings with getString, which is the form native code
          // receives.
          whitelist_map[i].put(key, json_whitelist_obj.getString(key));
        }
      }

      // An empty list skips native loading and export. It still clears the DNS cache and records
      // the digest, so the same empty list is not retried.
      if(whitelist_map.length > 0) {
        String str_whitelist = NativeUtility.loadWhiteList(whitelist_map, bakedInPrefixURL());
        export(ctx, "AppCenterPolicy_Whitelist", str_whitelist);
      }
      
      //re-set vm dns cache
      Utility.clearVmDnsCache();
      
      // The digest is stored only after success. An exception, such as a policy without
      // net_access_control, keeps the old digest, so the next call tries again.
      DIGEST_NAC = digestNAC;
      CCAPI.d(LOG_TAG, "NAC settings has been updated");
      
    } catch (Exception e) {
      CCAPI.e(LOG_TAG, "failed to update NAC settings", e);
    }
  }

  synchronized static public void loadGateways() {
    initializePolicy();
    try {
      // A missing appvpn_gateway key throws here and leaves IS_APP_PROXY_ENABLED as it was.
      // updatePolicyObject removes that key for non-enterprise apps.
      JSONArray gateways = policyObject.getJSONArray("appvpn_gateway");

      //update only if the old digest is different from new
      String digestGateway = Utility.digest(gateways.toString().getBytes());

      CCAPI.d(LOG_TAG, String.format("AppVPN gateway old: %s", DIGEST_GATEWAYS));
      CCAPI.d(LOG_TAG, String.format("AppVPN gateway new: %s", digestGateway));
      if (DIGEST_GATEWAYS != null && digestGateway.equals(DIGEST_GATEWAYS)) {
        CCAPI.d(LOG_TAG, "skip update AppVPN gateways");
        return;
      }

      Map<String, String> gateways_map[] = new Map[gateways.length()];

      for (int i = 0; i < gateways.length(); i++) {
        JSONObject gateway = (JSONObject) gateways.get(i);
        gateways_map[i] = new HashMap<String, String>();
        Iterator<String> where = gateway.keys();
        while (where.hasNext()) {
          String key = where.next();
          gateways_map[i].put(key, gateway.getString(key));
        }
      }

      // The proxy flag follows the size of the list: true only after native code received at least
      // one gateway.
      if(gateways_map.length > 0) {
        NativeUtility.loadGateways(gateways_map, bakedInPrefixURL());
        IS_APP_PROXY_ENABLED = true;
      } else {
        IS_APP_PROXY_ENABLED = false;
      }

      DIGEST_GATEWAYS = digestGateway;
      CCAPI.d(LOG_TAG, "AppVPN gateways has been updated");
    } catch (JSONException e) {
      CCAPI.e(LOG_TAG, String.format("failed to update AppVPN gateways", e));
    }
  }

  synchronized static public void updateLogSettings() {
    initializePolicy();
    try {
      // A policy without encrypted_log_settings throws here and is only logged; the native log
      // settings stay as they were.
      JSONObject logSettings = policyObject.getJSONObject(JSON_KEY_ENCRYPTED_LOG_SETTINGS);

      //update only if the old digest is different from new
      String digestLog = Utility.digest(logSettings.toString().getBytes());
      CCAPI.d(LOG_TAG, String.format("log settings old: %s", DIGEST_ELOG));
      CCAPI.d(LOG_TAG, String.format("log settings new: %s", digestLog));
      if (DIGEST_ELOG != null && digestLog.equals(DIGEST_ELOG)) {
        CCAPI.d(LOG_TAG, "skip update log settings");
        return;
      }

      HashMap<String, String> logSettingsMap = new HashMap<String, String>();
      Iterator<String> keys = logSettings.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        logSettingsMap.put(key, logSettings.getString(key));
      }

      // Native code receives the settings as a flat string map. The digest is recorded only after
      // this call returns.
      NativeUtility.jniUpdateLogSettings(logSettingsMap);

      DIGEST_ELOG = digestLog;
      CCAPI.d(LOG_TAG, "log settings has been updated");
    } catch (JSONException e) {
      CCAPI.e(LOG_TAG, String.format("failed to update log settings", e));
    }
  }
}
