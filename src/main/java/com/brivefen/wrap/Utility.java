/*
 * Gathers the static helpers of a wrapping layer that controls how the host app shares data with
 * other apps. Outgoing intents are checked against the document-sharing policy and can be blocked.
 * handleIntent rewrites share intents so attached files and text are encrypted going out or
 * decrypted coming in, using native calls. Clipboard bytes are encrypted and stored as rows of a
 * content provider, keyed by a type id. Localized strings load once from XML assets into a shared
 * cache, password state lives in static fields, and setApkPath passes the APK path and encrypted
 * entry offsets to native code, marking it initialized at the end.
 */
package com.brivefen.wrap;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utility methods.
 */ 
public class Utility
{
	static final String LOG_TAG = "Utility";
	/**
	 * Web schemes used by isOpenURLFilter and otherExclusionFromDocShare; filled once by the
	 * static block below.
	 */
	private static final Set<String> SCHEME_FILTER = new HashSet<String>();
    /**
     * Values for the type argument of the secure clipboard methods, which place it in the provider
     * selection as id=<type>, so copy and paste must use the same value.
     */
    public static final int CLIPBOARD_TYPE_SYSTEM = 1;
    public static final int CLIPBOARD_TYPE_SAMSUNG = 2;

	/**
	 * Boolean intent extras that handleIntent sets when encrypting and reads when decrypting;
	 * without the data flag a received intent is returned untouched.
	 */
	public static final String EXTRA_SECURE_DATA_SHARING = "com.brivefen.wrap.extra.SECURE_DATA_SHARING";
    public  static final String EXTRA_SECURE_TEXT_SHARING = "com.brivefen.wrap.extra.SECURE_TEXT_SHARING";
    static 
    {
    	SCHEME_FILTER.add("http");
	    SCHEME_FILTER.add("https");
	}
    
	/**
	 * Shared SHA-1 instance used only by digest(byte[]); it stays null if the algorithm is
	 * unavailable, and the failure is reported through CCAPI.e.
	 */
	private static MessageDigest DEFAULT_MSG_DIGEST; 
	static 
	{
        try {
        	DEFAULT_MSG_DIGEST = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            CCAPI.e(LOG_TAG, "failed to inintialize default message digest", e);
        }
	}
    
    /**
     * Alphabet for getFixedLengthRandomStr: 10 digits plus 52 letters, 62 symbols in all.
     */
    public static final String letterChar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String allChar = "0123456789" + letterChar;

	/**
	 * Time constants, assigned in the static block below; SECONDS_PER_DAY ends up as 86400.
	 */
	public static long MILLISECS_PER_SECOND;
	public static int SECONDS_PER_MINUTE;
	public static int SECONDS_PER_HOUR;
	public static int SECONDS_PER_DAY;
    
    /**
     * Status codes stored by setPwdExpireStatus and returned by getPwdExpireStatus; the status
     * starts as PASSWORD_NORMAL.
     */
    public static final int PASSWORD_NORMAL = 1;
    public static final int PASSWORD_TIMED_OUT = 2;
    public static final int PASSWORD_CHANGE_REQUIRED = 3;
    
    private static int  mPwdStatus = PASSWORD_NORMAL;
    /**
     * Retry count and failure time start at -1 and change only through their setters.
     */
    private static int  mPwdRetryCount = -1;
    private static long mPwdFailedTime = -1L;

    /** password expire time in days */
    protected static int  mPwdExpireTime = 0;
    /**
     * Read and written only through isPwdExpiring and setPwdExpiring.
     */
    protected static boolean mPwdExpiring = false;

	static
	{
		MILLISECS_PER_SECOND = 1000L;
		SECONDS_PER_MINUTE = 60;
		SECONDS_PER_HOUR = SECONDS_PER_MINUTE * 60;
		SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
	}
	
	/**
	 * ZIP local file header layout used by readApkContents to find where each entry's data starts.
	 */
	static final int LOCHDR = 30; // LOC header size
	static final int EXTHDR = 16; // EXT header size
	static final int LOCDDBIT = 3; // data descriptor bit
	static final int LOCFLG = 6; // offset of bit-flag
	
	/**
	 * Streams the whole array through a DigestInputStream over the shared SHA-1, then returns the
	 * 20-byte result as 40 lowercase hex characters; null or empty input returns null without
	 * hashing.
	 */
	public static String digest(byte[] data) {
		String digest = null;

		if (data != null && data.length != 0) {
			ByteArrayInputStream bais = null;
			DigestInputStream dis = null;
			try {
				bais = new ByteArrayInputStream(data);
				dis = new DigestInputStream(bais, DEFAULT_MSG_DIGEST);
				// The bytes read are discarded; reading to the end is only what feeds them into
				// the digest.
				while (dis.read() != -1) {
				}
				// digest() also resets the shared instance, so the next call starts from a clean
				// state.
				byte[] digestByte = dis.getMessageDigest().digest();
				digest = toHexString(digestByte);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeStream(bais, dis);
			}
		}

		return digest;
	}
	
	/**
	 * True only when upc has been set and both its user name and password are non-empty.
	 */
	public static boolean isCredentialAvailable() {
		if (upc == null
				|| TextUtils.isEmpty(upc.getUserName())
				|| TextUtils.isEmpty(upc.getPassword()))
			return false;
		return true;
	}
	
	/**
     * Returns a random string of the given length.
     *
     * @param nfixedLength
     *            length of the string
     * @return random string
     */
    public static String getFixedLengthRandomStr(int nfixedLength)
    {
        // Each character is picked independently from allChar with SecureRandom; a length of zero
        // or less gives an empty string.
        StringBuffer sb = new StringBuffer();
        SecureRandom sr = new SecureRandom();
        for (int i = 0; i < nfixedLength; i++) {
            sb.append(allChar.charAt(sr.nextInt(allChar.length())));
        }
        return sb.toString();
    }
    
    public static Uri getCopyPasteProviderUrl() {
    	// The copy and paste methods both call this, so they address the same provider; it
    	// combines the package name from Policy with this app's own package name.
    	return Uri.parse("content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider" + "/" + Auth.getApplicationContext().getPackageName() + ";queryCB");
    }
    
    public static boolean isFileExist(String path) {
    	File file = new File(path);
    	return file.exists();
    }
    
    public static String getSignature(String str, String type) {
    	String sig;
		try {
			// Hashes the string's bytes in the platform default charset with the named algorithm;
			// for example "SHA-256" gives 64 hex characters, and an unknown name returns null.
			MessageDigest md = MessageDigest.getInstance(type);
			md.update(str.getBytes());
			sig = toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			sig = null;
		}
		return sig;
	}
	
	/**
	 * Writes the high nibble and then the low nibble of each byte as one hex digit each, so
	 * leading zeros are kept; byte 0x0A becomes "0a", not the "a" that Integer.toHexString(10)
	 * alone would give.
	 */
	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toHexString((b[i] & 0xf0) >>> 4));
			sb.append(Integer.toHexString(b[i] & 0xf));
		}
		return sb.toString();
	}
	
	public static String getClearDirectory() {
		return Policy.getClearDirectory();
	}
	
	public static String getAppName(String packageName)
	{
	    String appname = ""; 
		// A null package name means this app's own package.
		if (packageName == null) 
		{
			packageName = Auth.getApplicationContext().getPackageName();
		}

		try {
			PackageInfo packageInfo = Auth.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
			appname = packageInfo.applicationInfo.loadLabel(Auth.getApplicationContext().getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Both a missing package and an empty label fall back to the localized default name looked
		// up through getString.
		if (TextUtils.isEmpty(appname)) {
			appname = getString("assertion_join_default_app_name");
		}
		
		return appname;
	}
	
	/**
	 * True only for explicit intents whose component is in this app's package; implicit intents,
	 * with no component, return false.
	 */
	public static boolean isSendToMySelf(Intent intent) {
		boolean result = false;
		
		ComponentName component = intent.getComponent();
		if(component != null) {
			String packageName = intent.getComponent().getPackageName();
			if(packageName != null && packageName.equals(Auth.getApplicationContext().getPackageName())) {
				result = true;
			}
		}
		return result;
	}
	
	private static final String ACTION_USER_DICTIONARY_INSERT = "com.android.settings.USER_DICTIONARY_INSERT";
	public static boolean isIntentNeedBlocked(Intent intent) {
		boolean result = false;
		
		if(intent != null && isSendToMySelf(intent)) {
			result = false;
			return result;
		}	
		if(Policy.SharingDocAllowed()) {
			return result;
		}
		
		if(intent == null) {
			return result;
		}
		String action = intent.getAction();
		if(action == null) {
			return result;
		}
		// A chooser carries the real intent in EXTRA_INTENT; from here on, that target's action
		// and extras decide the result.
		if(action.equalsIgnoreCase("android.intent.action.CHOOSER")) {
			Bundle bundle = intent.getExtras();
			if(bundle == null) {
				return result;
			}
			intent = (Intent) bundle.get("android.intent.extra.INTENT");
			if(intent == null) {
				return result;
			}
			action = intent.getAction();
			if(action == null) {
				return result;
			}
		}

		if(otherExclusionFromDocShare(intent)) {
			return result;
		}
		
		if (action.equalsIgnoreCase("android.intent.action.EDIT")
				|| action.equalsIgnoreCase("android.intent.action.VIEW")
				|| action.equalsIgnoreCase("android.intent.action.SEND")
				|| action.equalsIgnoreCase("android.intent.action.SENDTO")
				|| action.equalsIgnoreCase("android.intent.action.SEND_MULTIPLE")
				|| action.equalsIgnoreCase(ACTION_USER_DICTIONARY_INSERT)) {
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true, meaning exempt from blocking, unless the intent is a user dictionary insert or
	 * carries a file or text share. A null action counts as exempt. For example, SEND with only a
	 * subject extra has no file or text, so it stays exempt. SEND with a non-empty EXTRA_TEXT
	 * returns false.
	 */
	public static boolean otherExclusionFromDocShare(Intent intent) {
		boolean result = true;
		
		String action = intent.getAction();
		if(action == null) {
			return result;
		}
		if(action.equalsIgnoreCase("android.intent.action.CHOOSER")) {
			Bundle bundle = intent.getExtras();
			if(bundle == null) {
				return result;
			}
			intent = (Intent) bundle.get("android.intent.extra.INTENT");
			if(intent == null) {
				return result;
			}
			action = intent.getAction();
			if(action == null) {
				return result;
			}
		}
		
		// viewing http/https links is excluded
		if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && SCHEME_FILTER.contains(intent.getScheme()))
			return result;
		
		// The dictionary-insert action is never exempt, whatever it carries.
		if(action.equalsIgnoreCase(ACTION_USER_DICTIONARY_INSERT)) {
			result = false;
		} else if (isFileInIntentShare(intent) || isTextInIntentShare(intent)) { 
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns false when sharing is allowed or the array is null; otherwise it stops at the first
	 * element that isIntentNeedBlocked flags and returns true.
	 */
	public static boolean isIntentNeedBlocked(Intent[] intentList) {
		boolean ret = false;
		if(!Policy.SharingDocAllowed() && intentList != null) {
			ret = false;
			
			int idx = 0;
			while(!ret && idx < intentList.length) {
				ret = isIntentNeedBlocked(intentList[idx]);
				idx ++;
			}
		}
		
		return ret;
	}
	
	/**
	 * Begin of Safe Get methods from JSONObject
	 */
	
	public static boolean jsonSafeGetBoolean(JSONObject jsonData, String key, boolean defaultVal)
	{
		// A missing key or a value org.json cannot coerce to boolean throws JSONException, which
		// is swallowed so the caller's default comes back; a null object goes straight to the
		// default.
		if (jsonData != null)
		{
			try
			{
				return jsonData.getBoolean(key);
			}
			catch (JSONException ex)
			{
			}
		}
		
		return defaultVal;
	}
	
	public static int jsonSafeGetInteger(JSONObject jsonData, String key, int defaultVal)
	{
		// org.json coerces numeric values and numeric strings to int; anything else, a missing key
		// or a null object gives the default.
		if (jsonData != null)
		{
			try
			{
				return jsonData.getInt(key);
			}
			catch (JSONException ex)
			{
			}
		}
		
		return defaultVal;
	}

	public static String jsonSafeGetString(JSONObject jsonData, String key, String defaultVal)
	{
		if (jsonData != null)
		{
			try
			{
				return jsonData.getString(key);
			}
			catch (JSONException ex)
			{
			}
		}
		
		return defaultVal;
	}
	
	public static String jsonSafeGetUTF8String(JSONObject jsonData, String key, String defaultVal)
	{
		if (jsonData != null)
		{
			// Round-trips the value through its UTF-8 bytes; any exception, including one from a
			// null result of toUTF8, falls back to the default.
			try
			{
					String val = jsonData.getString(key);
					return new String(toUTF8(val), "UTF-8");
			}
			catch (Exception ex)
			{
			}
		}
		
		return defaultVal;
	}
	
	public static JSONObject jsonSafeGetObject(JSONObject jsonData, String key, JSONObject defaultVal)
	{
		if (jsonData != null)
		{
			try
			{
				return jsonData.getJSONObject(key);
			}
			catch (JSONException ex)
			{
			}
		}
		
		return defaultVal;
	}
	
	public static JSONObject jsonSafeGetObject(String jsonData, JSONObject defaultVal)
	{
		// Parses a complete JSON text; null or malformed text returns the default.
		if (jsonData != null)
		{
			try
			{
				return new JSONObject(jsonData);
			}
			catch (JSONException ex)
			{
			}
		}
		
		return defaultVal;
	}
	
	public static Object jsonSafeGetObject(JSONArray jsonData, int i, Object defaultVal)
	{
		// The index is checked against 0 and length-1 before get, so out-of-range indexes return
		// the default without an exception.
		if (i >= 0 && i <= jsonData.length() - 1)
		{
			try
			{
				return jsonData.get(i);
			}
			catch (Exception ex)
			{
				
			}
		}
		return defaultVal;
	}
	
	public static JSONArray jsonSafeGetArray(JSONObject jsonData, String key, JSONArray defaultVal)
	{
		try
		{
			// A missing key or a non-array value returns the default.
			return jsonData.getJSONArray(key);
		}
		catch (JSONException ex)
		{
			
		}
				
		return defaultVal;
	}

	public static Date jsonSafeGetDate(JSONObject jsonData, String key, Date defaultVal)
	{
		// The value must match the pattern year-month-day-hour-minute-second joined by dashes,
		// parsed in US locale and the device time zone. A parse failure is reported and the
		// default is returned, and so is a missing key.
		String date = jsonSafeGetString(jsonData, key, null);
		if (date != null)
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
			Date newDate = defaultVal;
			try
			{
				newDate = formatter.parse(date);
			}
			catch (ParseException ex)
			{
				CCAPI.e(LOG_TAG, "jsonSafeGetDate exception: '" + date + "'");
			}
			
			return newDate;
		}
		
		return defaultVal;
	}
	
	/**
	 * decode by pkcs7
	 * 
	 * @param data
	 *            Base64 encoded PKCS7 message
	 * @param cert
	 *            certificate used for the verification
	 * @return decoded string
	 */
	public static String decodeByPKCS7(String data, String cert) {
		// The Base64 text is first reflowed into 76-character lines by formatBase64Str; empty
		// input returns null before the native verification is reached.
		String str = formatBase64Str(data);
		if (str == null)
			return null;

		return NativeUtility.pkcs7Verify(str, cert);
	}
	
	private static final int MAX_LINE_LEN = 76;
	/**
	 * Splits the given Base64 string into lines of at most 76 characters.
	 * 
	 * @param str
	 *            Base64 string
	 * @return formatted string, or null if the input is empty
	 */
	public static String formatBase64Str(String str) {
		if (TextUtils.isEmpty(str))
			return null;

		// append new line
		StringBuilder sb = new StringBuilder((int) (str.length() * 1.5));
		int len = str.length();
		// Example with 160 characters: i=0 and i=76 each append 76 characters plus '\n', and i=152
		// appends the last 8. With exactly 152 characters, the second chunk takes the else branch,
		// so there is never a trailing newline.
		for (int i = 0; i < len; i += MAX_LINE_LEN)
			if (i + MAX_LINE_LEN < len) {
				sb.append(str.substring(i, i + MAX_LINE_LEN));
				sb.append('\n');
			} else {
				sb.append(str.substring(i));
			}

		return sb.toString();
	}
	
	/**
	 * Cache shared by every getString overload and filled by whichever runs first; later calls
	 * ignore locale changes and a different context.
	 */
	private static Properties stringMap = null;
	public static String getString(String name, Context context) {
		// Falls back to the name itself when no entry exists.
		return getString(name, name, context);
	}
	/**
	 * Same search and parse as the application-context overload, but through the given context. It
	 * also catches NullPointerException on each lookup, so a null context leaves the map without
	 * entries and lookups return the default.
	 */
	public static String getString(String name, String defval, Context context) {
		if(stringMap == null) {
			stringMap = new Properties();

			InputStream is = null;
			Locale l = Locale.getDefault();
			if(l != null) {
				try {
					// First search for "brivefen-xx-yy.xml"
					String filename = "brivefen-" + l.getLanguage() + "-" + l.getCountry().toLowerCase() + ".xml";
					is = context.getAssets().open(filename);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				} catch (NullPointerException err) {
					CCAPI.e(LOG_TAG, err.toString());
				}
			}
			
			if(is == null) {
				// Now search for "brivefen-xx.xml"
				String filename = "brivefen-" + l.getLanguage() + ".xml";
				try {
					is = context.getAssets().open(filename);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				} catch (NullPointerException err) {
					CCAPI.e(LOG_TAG, err.toString());
				}
			}
			
			if(is == null) {
				// Finally search for "brivefen.xml"
				try {
					is = context.getAssets().open("brivefen.xml");
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				} catch (NullPointerException err) {
					CCAPI.e(LOG_TAG, err.toString());
				}
			}

			// A start tag with attributes stores its first attribute value as the pending key, and
			// the next TEXT event is saved under that key. For example, <string
			// name="ok">OK</string> maps "ok" to "OK". An attributed element with no text of its
			// own takes the next text event in the document instead.
			try {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance(); 
				parserFactory.setNamespaceAware(true); 
				XmlPullParser xpp = parserFactory.newPullParser(); 
				xpp.setInput( is , null);
				String localName = null;
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if(xpp.getAttributeCount() > 0) {
							localName = xpp.getAttributeValue(0);
						}
					} else if(eventType == XmlPullParser.TEXT) {
						if(localName != null) {
							stringMap.put(localName, xpp.getText());
							localName = null;
						}
					}
					eventType = xpp.next();
				}
				
			} catch (Exception e) {
				CCAPI.e(LOG_TAG, e.toString());
			} finally {
                closeStream(is);
			}
		}
		
		// Properties returns defval when the name was never loaded.
		String value = stringMap.getProperty(name, defval);

		return value;
	}
	
	/**
	 * Get string for the given name in locale string file (brivefen-xx-yy.xml).
	 * This returns the name itself if it cannot be found in locale string file.
	 * Search order: brivefen-xx-yy.xml, brivefen-xx.xml, brivefen.xml.
	 *
	 * @param name
	 *            resource name in brivefen.xml file
	 * @return the string value
	 */
	public static String getString(String name) {
		return getString(name, name);
	}

	/**
	 * Get string for the given name in locale string file (brivefen-xx-yy.xml).
	 * This returns the specified default value  if it cannot be found in locale string file.
	 * Search order: brivefen-xx-yy.xml, brivefen-xx.xml, brivefen.xml.
	 * 
	 * @param name
	 *            resource name in brivefen.xml file, will be used to get value
	 * @param defval
	 *            specified default value
	 * @return the string value
	 */
	public static String getString(String name, String defval) {
		// Lazily fills the shared cache from the application context's assets, trying the most
		// specific locale file first, then parses it as described for the Context overload.
		if(stringMap == null) {
			stringMap = new Properties();

			InputStream is = null;
			Locale l = Locale.getDefault();
			if(l != null) {
				try {
					// First search for "brivefen-xx-yy.xml"
					String filename = "brivefen-" + l.getLanguage() + "-" + l.getCountry().toLowerCase() + ".xml";
					is = Auth.getApplicationContext().getAssets().open(filename);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			
			if(is == null) {
				// Now search for "brivefen-xx.xml"
				String filename = "brivefen-" + l.getLanguage() + ".xml";
				try {
					is = Auth.getApplicationContext().getAssets().open(filename);
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				}
			}
			
			if(is == null) {
				// Finally search for "brivefen.xml"
				try {
					is = Auth.getApplicationContext().getAssets().open("brivefen.xml");
				} catch (IOException e) {
					CCAPI.e(LOG_TAG, e.toString());
				}
			}

			try {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance(); 
				parserFactory.setNamespaceAware(true); 
				XmlPullParser xpp = parserFactory.newPullParser(); 
				xpp.setInput( is , null);
				String localName = null;
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if(xpp.getAttributeCount() > 0) {
							localName = xpp.getAttributeValue(0);
						}
					} else if(eventType == XmlPullParser.TEXT) {
						if(localName != null) {
							stringMap.put(localName, xpp.getText());
							localName = null;
						}
					}
					eventType = xpp.next();
				}
				
			} catch (Exception e) {
				CCAPI.e(LOG_TAG, e.toString());
			} finally {
                closeStream(is);
			}
		}
		
		String value = stringMap.getProperty(name, defval);

		return value;
	}
	
	public static void setPwdExpireStatus(int status) {
		// Password state is process-wide static state with no synchronization; each setter simply
		// overwrites the value.
		mPwdStatus = status;
	}
	
	public static int getPwdExpireStatus() {
		return mPwdStatus;
	}

	public static int getPwdRetryCount() {
		return mPwdRetryCount;
	}

	public static void setPwdRetryCount(int pwdRetryCount) {
		mPwdRetryCount = pwdRetryCount;
	}

	public static long getPwdFailedTime() {
		return mPwdFailedTime;
	}

	public static void setPwdFailedTime(long pwdFailedTime) {
		mPwdFailedTime = pwdFailedTime;
	}

	public static boolean isPwdExpiring() {
		return mPwdExpiring;
	}

	public static void setPwdExpiring(boolean pwdExpiring) {
		Utility.mPwdExpiring = pwdExpiring;
	}
	
	public static int getPwdExpireTime() {
		return mPwdExpireTime;
	}

	public static void setPwdExpireTime(int pwdExpireTime) {
		// Takes seconds and stores whole days by integer division: 259200 becomes 3, 100000
		// becomes 1, and anything under 86400 becomes 0.
		Utility.mPwdExpireTime = pwdExpireTime/SECONDS_PER_DAY;
	}
	
	/**
	 * Public and mutable; isCredentialAvailable reads it.
	 */
	public static UsernamePasswordCredentials upc = null;
	
	/**
	 * Java-serializes the object and hands the bytes to copyToSecureClipboard. A non-serializable
	 * object raises an IOException, which is caught, so nothing is copied.
	 */
	public static void copyObjectToSecureClipboard(Object clipData, int type) {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
        
        try {
        	baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
        	
        	oos.writeObject(clipData);
            byte[] data =baos.toByteArray();
        		
        	copyToSecureClipboard(data, type);
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            closeStream(baos, oos);
        }
	}
	
	public static void copyParcelableToSecureClipboard(Parcelable clipData, int type) {
		Parcel dest = null;
		try {
			dest = Parcel.obtain();
			// The marshalled Parcel bytes are what pasteParcelableFromSecureClipboard later
			// unmarshalls.
			clipData.writeToParcel(dest, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        	byte[] data = dest.marshall();
        	
        	copyToSecureClipboard(data, type);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			dest.recycle();
		}
	}
	
	/**
	 * Runs in this order: a context check, an empty-input check, native encryption, then a
	 * provider update of the rows matching id=<type> with the ciphertext in the "content" column.
	 * Null or empty ciphertext means nothing is written.
	 */
	public static void copyToSecureClipboard(byte[] clipData, int type) {
		if (Auth.getApplicationContext() == null) {
            CCAPI.d(LOG_TAG, "copyToSecureClipboard : cannot find a valid context");
            return;
        }

        if (clipData == null || clipData.length <= 0) {
            return;
        }
        
        CCAPI.d(LOG_TAG, "copyToSecureClipboard : encrypting");
        byte[] data = NativeUtility.ekBuffEncrypt(clipData);
        if (data != null && data.length > 0) {	
            ContentResolver cr = Auth.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("content", data);
            CCAPI.d(LOG_TAG, "copyToSecureClipboard : save to secure clipboard");
            cr.update(getCopyPasteProviderUrl(), values, "id="+type, null);
        }
	}
	
	/**
	 * Reverses copyObjectToSecureClipboard by fetching and decrypting the bytes, then
	 * deserializing them. Returns null when nothing is stored or reading fails.
	 */
	public static Object pasteObjectFromSecureClipboard(int type) {
		Object result = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        
        try {
        	byte[] data = pasteFromSecureClipboard(type);
            if (data != null) {
            	bais = new ByteArrayInputStream(data);
                ois = new ObjectInputStream(bais);
                result = ois.readObject();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        } finally {
            closeStream(bais, ois, baos, oos);
        }
        
        return result;
	}
	
	/**
	 * Unmarshalls the decrypted bytes into a pooled Parcel rewound to position 0, ready for
	 * reading. The caller receives that Parcel and is left to recycle it; null means nothing was
	 * stored.
	 */
	public static Parcel pasteParcelableFromSecureClipboard(int type) {
		Parcel result = null;
		byte[] data = pasteFromSecureClipboard(type);
		if(data != null) {
			result = Parcel.obtain();
			result.unmarshall(data, 0, data.length);
			result.setDataPosition(0);
		}
		return result;
	}
	
	/**
	 * Reads the "content" blob of the first row matching id=<type> and decrypts it natively.
	 * Returns null for a missing context, no row, an empty blob or any exception; the cursor is
	 * always closed.
	 */
	public static byte[] pasteFromSecureClipboard(int type) {
		byte[] result = null;

        if (Auth.getApplicationContext() == null) {
            CCAPI.d(LOG_TAG, "pasteFromSecureClipboard : cannot find a valid context");
            return result;
        }

        ContentResolver cr = Auth.getApplicationContext().getContentResolver();
        Cursor cur = null;

        try {
            CCAPI.d(LOG_TAG, "pasteFromSecureClipboard : query secure clipboard");
            cur = cr.query(getCopyPasteProviderUrl(), null, "id="+type, null, null);
            if (cur != null && cur.moveToFirst()) {
                int cidx = cur.getColumnIndex("content");
                byte[] data = cur.getBlob(cidx);
                if (data != null && data.length > 0) {
                    CCAPI.d(LOG_TAG, "pasteFromSecureClipboard : decrypting");
                    result = NativeUtility.ekBuffDecrypt(data);
                }
            } else {
                CCAPI.e(LOG_TAG, "pasteFromSecureClipboard : secure clipboard is not prepared");
            }
        } catch (Exception ex) {
            CCAPI.e(LOG_TAG, "pasteFromSecureClipboard : " + ex.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
	}
	
	/**
	 * With encrypt true, it prepares an outgoing share: file URIs are swapped for native encrypted
	 * copies, and text is encrypted and Base64-encoded unless policy allows all sharing. With
	 * encrypt false, it returns the intent untouched unless EXTRA_SECURE_DATA_SHARING is set, and
	 * then it decrypts. A chooser's inner intent is modified in place and returned instead of the
	 * chooser, and exceptions are swallowed, so partial changes may remain.
	 */
	public static Intent handleIntent(Intent intent, boolean encrypt) {
		Intent subIntent = intent;
		try {
			if ("android.intent.action.CHOOSER".equalsIgnoreCase(intent.getAction())) {
				Bundle options = intent.getExtras();
				if(options != null) {
					subIntent = (Intent) options.get("android.intent.extra.INTENT");
				}
			}
			
			// A chooser without EXTRA_INTENT falls back to the chooser itself.
			if(subIntent == null) {
				subIntent = intent;
			}
			
			boolean isSecureSharing = false;
			
			if (!encrypt) {
				isSecureSharing = subIntent.getBooleanExtra(EXTRA_SECURE_DATA_SHARING, false);

				if(!isSecureSharing) {
					return subIntent;
				}
			}

			if (isFileInIntentShare(subIntent)) {
				if ("file".equalsIgnoreCase(subIntent.getScheme())) {
					File encryptedFile = copySharedFile(subIntent.getData(), encrypt);

					if (encryptedFile != null) {
						isSecureSharing = true;
						Uri encryptedUri = Uri.fromFile(encryptedFile);
						String type = subIntent.getType();
						// setData clears any type set earlier, so setDataAndType is used when
						// there is a type to keep.
						if (TextUtils.isEmpty(type)) {
							subIntent.setData(encryptedUri);
						} else {
							subIntent.setDataAndType(encryptedUri, type);
						}
					}
				} else if (Intent.ACTION_SEND.equals(subIntent.getAction())
						|| Intent.ACTION_SENDTO.equals(subIntent.getAction())) {
					Parcelable uri = subIntent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null && uri instanceof Uri
							&& "file".equals(((Uri) uri).getScheme())) {
						File encryptedFile = copySharedFile((Uri) uri, encrypt);

						if (encryptedFile != null) {
                            isSecureSharing = true;
                            subIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(encryptedFile));
                        }
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(subIntent.getAction())) {
                    ArrayList<Parcelable> multiUris = subIntent
                            .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    for (int i = 0; i < multiUris.size(); ++i) {
                        Parcelable uriParcelable = multiUris.get(i);
                        if (uriParcelable instanceof Uri
                                && "file".equals(((Uri) uriParcelable).getScheme())) {
                            File encryptedFile = copySharedFile((Uri) uriParcelable, encrypt);
                            if (encryptedFile != null) {
                                isSecureSharing = true;
                                multiUris.set(i, Uri.fromFile(encryptedFile));
                            }
                        }
                    }
                    subIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, multiUris);
                }
				// The flag is true only when at least one file copy succeeded. A text-only SEND,
				// which isFileInIntentShare also accepts, gets false here, and the text branch
				// below may then set it to true.
				if(encrypt) {
					subIntent.putExtra(EXTRA_SECURE_DATA_SHARING, isSecureSharing);
				}
			}
			
			if (isTextInIntentShare(subIntent)) {
				CharSequence content = subIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
				if(!TextUtils.isEmpty(content)) {
					byte[] orig = content.toString().getBytes();
					byte[] data = null;
					if(encrypt) {
						// When policy allows all sharing, the text goes out as plain text and
						// neither secure flag is set.
						if(!Policy.SharingDocAllowAll()) {
							CCAPI.d(LOG_TAG, "encrypt text : encrypting");
							data = NativeUtility.ekBuffEncrypt(orig);
							
							// Base64 turns the cipher bytes into a String, so they can travel in
							// EXTRA_TEXT.
							data = Base64.encode(data, Base64.DEFAULT);
							String encryptedText = new String(data);
							if(!TextUtils.isEmpty(encryptedText)) {
								CCAPI.d(LOG_TAG, "encrypt text : encrypted");
								subIntent.putExtra(Intent.EXTRA_TEXT, encryptedText);
								subIntent.putExtra(EXTRA_SECURE_DATA_SHARING, true);
								subIntent.putExtra(EXTRA_SECURE_TEXT_SHARING, true);
							} else {
								CCAPI.d(LOG_TAG, "encrypt text : encrypt fail");
								subIntent.putExtra(EXTRA_SECURE_TEXT_SHARING, false);
							}
						} else {
							// unlimited text share is allowed no encryption needed
							CCAPI.d(LOG_TAG, "encrypt text : no need to encrypt");
						}
					} else {
						// Text is decrypted only when the sender marked it secure, in the reverse
						// order: Base64 decode first, then native decrypt.
						boolean isSecureTextSharing = subIntent.getBooleanExtra(EXTRA_SECURE_TEXT_SHARING, false);
						if(isSecureTextSharing) {
							CCAPI.d(LOG_TAG, "decrypt text : decrypting");
							data = Base64.decode(orig, Base64.DEFAULT);
							data = NativeUtility.ekBuffDecrypt(data);
							String decryptedText = new String(data);
							if(!TextUtils.isEmpty(decryptedText)) {
								CCAPI.d(LOG_TAG, "decrypt text : decrypted");
								subIntent.putExtra(Intent.EXTRA_TEXT, decryptedText);
							} else {
								CCAPI.d(LOG_TAG, "decrypt text : decrypt fail");
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return subIntent;
	}
	
	public static boolean isFileInIntentShare(Intent intent) {
		boolean ret = false;
		if ("file".equalsIgnoreCase(intent.getScheme())) {
			ret = true;
		} else if (Intent.ACTION_SEND.equals(intent.getAction())
				|| Intent.ACTION_SENDTO.equals(intent.getAction())) {
			Parcelable uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null && uri instanceof Uri
					&& "file".equals(((Uri) uri).getScheme())) {
				ret = true;
			}
			String content = intent.getStringExtra(Intent.EXTRA_TEXT);
            if(!TextUtils.isEmpty(content))
            {
                ret = true;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> multiUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (int i = 0; multiUris != null && i < multiUris.size(); ++i) {
                Parcelable uriParcelable = multiUris.get(i);
                if (uriParcelable instanceof Uri && "file".equals(((Uri) uriParcelable).getScheme())) {
                    ret = true;
                }
            }
        }
		
		return ret;
	}
	
	public static boolean isTextInIntentShare(Intent intent) {
		boolean ret = false;
		// Only ACTION_SEND with non-empty EXTRA_TEXT counts; SENDTO text does not.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			CharSequence content = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			if(!TextUtils.isEmpty(content))
			{
				ret = true;
			}
		}

		return ret;
	}
	
	private static File copySharedFile(Uri fileUri, boolean encrypt) {
		File newFile = null;
		// Chooses the native encrypting copy for outgoing shares and the decrypting copy for
		// incoming ones.
		if(encrypt) 
			newFile = encryptSharedFile(fileUri);
		else
			newFile = decryptSharedFile(fileUri);
		
		return newFile;
	}
	
	/**
	 * Asks native code for a copy of the file and returns it only if the returned path exists;
	 * otherwise, or for a non-file URI, it returns null.
	 */
	private static File encryptSharedFile(Uri fileUri) {
		CCAPI.d(LOG_TAG, "encryptSharedFile ENTER : " + fileUri.getPath());
		File newFile = null;
		
		if (!"file".equalsIgnoreCase(fileUri.getScheme())) {
			return null;
		}
		String filePath = fileUri.getPath();
		if (filePath != null) {
			String ret = NativeUtility.dataShareSend(new File(filePath)
					.getAbsolutePath());
			CCAPI.d(LOG_TAG, "encryptSharedFile COPY FINISH : " + ret);
			if (ret != null) {
				newFile = new File(ret);
				CCAPI.d(LOG_TAG, "encryptSharedFile COPY FINISH : " + newFile.exists());
				if (newFile.exists()) {
					// Make the folder and file accessible to other apps.
					File parentFolder = newFile.getParentFile();
					if (parentFolder != null)
						parentFolder.setExecutable(true, false);
					newFile.setReadable(true, false);
				} else {
					newFile = null;
				}
			}
		}

		return newFile;
	}
	
	/**
	 * Mirrors encryptSharedFile through dataShareReceive but changes no permissions, because the
	 * copy stays with this app.
	 */
	private static File decryptSharedFile(Uri fileUri) {
		CCAPI.d(LOG_TAG, "decryptSharedFile ENTER : " + fileUri.getPath());
		File newFile = null;
		
		if (!"file".equalsIgnoreCase(fileUri.getScheme())) {
			return null;
		}
		String filePath = fileUri.getPath();
		if (filePath != null) {
			String ret = NativeUtility.dataShareReceive(new File(filePath)
					.getAbsolutePath());
			CCAPI.d(LOG_TAG, "decryptSharedFile COPY FINISH : " + ret);
			if (ret != null) {
				newFile = new File(ret);
				CCAPI.d(LOG_TAG, "decryptSharedFile COPY FINISH : " + newFile.exists());
				if (!newFile.exists()) {
					newFile = null;
				}
			}
		}

		return newFile;
	}
	
	public static boolean compareMap(Map<String, String> map1, Map<String, String> map2) {
		boolean ret = false;
		// Returns false for null or empty maps, including two empty maps, and for maps of
		// different sizes. Otherwise it is true only when every key of map1 is in map2 with an
		// equal value, where a null value matches only null.
		if(map1 == null || map2 == null || map1.isEmpty() || map2.isEmpty()) {
			return ret;
		}
		
		if(map1.size() != map2.size()) {
			return ret;
		}
		
		ret = false;
		Iterator<String> it = map1.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			
			if(!map2.containsKey(key)) {
				ret = false;
				break;
			}
			
			ret = true;
			
			String tmp1 = map1.get(key);
			String tmp2 = map2.get(key);
			if(!(tmp1 == null || tmp1 == null)) {
				if(!tmp1.equals(tmp2)) {
					ret = false;
					break;
				}
			} else if(!(tmp1 == null && tmp2 == null)) {
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	public static String getApkPath(String packageName) {
		String ret = null;
		
		PackageManager pm = Auth.getApplicationContext().getPackageManager();

		ApplicationInfo ai;
		try {
			// Returns the package's sourceDir, also looking at uninstalled packages whose data is
			// kept; an unknown package returns null.
			ai = pm.getApplicationInfo( packageName, PackageManager.GET_UNINSTALLED_PACKAGES );
			if(ai != null) {
				ret = ai.sourceDir;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static void setApkPath(String packageName) {
		// Native code receives the path before readApkContents runs. That method marks native code
		// initialized at the end even if the walk fails, including for a null path.
		String apkPath = getApkPath(packageName);
		
		NativeUtility.setApkPath(apkPath);

		readApkContents(apkPath);
	}

    /**
     * Walks the archive and SHA-1 hashes each file entry whose bare name matches the suffix
     * pattern, keyed by that name. The same name in two directories keeps only the last hash. A
     * missing file is reported and gives an empty map.
     */
    public static Map<String, String> hashCalculator(String unzipfile) {
		Map<String, String> itemArray = new HashMap <String, String>();
		ZipInputStream zin = null;
		ZipEntry entry;
        try {
            File unzipFile1 = new File(unzipfile);
            if (!unzipFile1.exists())
                CCAPI.e(LOG_TAG, "FILE !EXIST");
            zin = new ZipInputStream(new FileInputStream(unzipFile1));
            String digest = "";
            while ((entry = zin.getNextEntry()) != null) {

                if (!entry.isDirectory()) {

                    String tmpEntryName = entry.getName();
                    String resultName = tmpEntryName.substring(tmpEntryName.lastIndexOf("/") + 1, tmpEntryName.length());
                    // The match is on the name's suffix, so "CERT.RSA" and "MANIFEST.MF" match, as
                    // does any name ending in those letters.
                    Pattern pattern = Pattern.compile(".*(MF|mf|SF|sf|RSA|DSA|rsa)$");
                    Matcher matcher = pattern.matcher(resultName);
                    if (matcher.matches()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int num = -1;
                        // Reads only the current entry's bytes; read returns -1 at the entry's
                        // end.
                        while ((num = zin.read(buf)) > 0) {
                            baos.write(buf, 0, num);
                        }
                        try {
                            MessageDigest md = MessageDigest.getInstance("SHA-1");
                            md.update(baos.toByteArray());
                            digest =  toHexString(md.digest());

                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        itemArray.put(resultName, digest);
                    }
                }
            }
            zin.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(zin);
        }
        return  itemArray;
    }

	/**
	 * Strips the directory and the last extension. For example, "a/b.txt" gives "b", "b.tar.gz"
	 * gives "b.tar", "a.b/c" gives "c" (a dot before the separator is ignored), and ".bashrc"
	 * gives an empty string.
	 */
	public static String fileBaseName(String filename) {
	    int priorS = filename.lastIndexOf(File.separatorChar);
	    int priorD = filename.lastIndexOf('.');

	    String result = filename;
	    if (priorS == -1) {
	        if (priorD != -1) {
	            result = filename.substring(0, priorD);
	        }
	    } else {
	        if (priorD < priorS) {
	            result = filename.substring(priorS + 1);
	        }
	        else {
	            result = filename.substring(priorS + 1, priorD);
	        }
	    }
	    return result;
	}
	
	public static byte[] toUTF8(String utf16) {
	    // Returns null instead of throwing, and a null input also ends up here as null through the
	    // catch.
	    byte[] utf8 = null;

	    try
	    {
    		utf8 = utf16.getBytes("UTF-8");
    	}
    	catch (Exception e)
    	{
    		utf8 = null;
        	CCAPI.e("sendDataRequest", "no UTF-8 encoder??", e);
    	}

    	return utf8;
	}

	/**
	 * Active only when Policy.isOpenURLFilter is on; then it is true for an http or https intent,
	 * looking inside a chooser. A chooser without extras keeps its own null scheme and gives
	 * false.
	 */
	public static boolean isOpenURLFilter(Intent intent) {
		boolean result = false;
		
		if(!Policy.isOpenURLFilter()) {
			return result;
		}
		
		String action = intent.getAction();
		if (Intent.ACTION_CHOOSER.equals(action)) {
			Bundle opts = intent.getExtras();
			if (opts != null) {
				intent = (Intent) opts.get(Intent.EXTRA_INTENT);
			}
		}
		
		if (intent != null) {
			String scheme = intent.getScheme();
			if(!TextUtils.isEmpty(scheme) &&SCHEME_FILTER.contains(intent.getScheme())) {
				result = true;
			}
		}
		
		return result;
	}
	
	public static List<ResolveInfo> getInstalledADA(Context context) {
        // Lists activities that accept VIEW for this specific MIME type, limited to
        // default-category matches.
        Intent adaIntent = new Intent(Intent.ACTION_VIEW);
        adaIntent.setType("symantec/ada");
        List<ResolveInfo> rList = null;
        
        rList = context.getPackageManager().queryIntentActivities(adaIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return rList;
}
	/**
	 * Synchronized on the class, so calls run one at a time. Above API 10 it invokes
	 * InetAddress.clearDnsCache through reflection. Older versions reach the private addressCache,
	 * then its map field, and call clear on that. Any reflection failure returns false.
	 */
	public synchronized static boolean clearVmDnsCache() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Method methodClearDnsCache = InetAddress.class.getMethod("clearDnsCache");
                methodClearDnsCache.invoke(null);
                Log.v(LOG_TAG, "VM DNS cache has been cleared");
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "failed to clear VM DNS cache", e);
                return false;
            }
		} else {
			Field fieldAddrCache = null;
			Field fieldMap = null;
			try {
				fieldAddrCache = InetAddress.class.getDeclaredField("addressCache");
				fieldAddrCache.setAccessible(true);
				Object objAddrCache = fieldAddrCache.get(null);
				
				fieldMap = fieldAddrCache.getType().getDeclaredField("map");
				fieldMap.setAccessible(true);
				Object objMap = fieldMap.get(objAddrCache);
				
				Method methodClear = fieldMap.getType().getMethod("clear");
				methodClear.invoke(objMap);
				
				Log.v(LOG_TAG, "VM DNS cache has been cleared");
				return true;
			} catch(Exception e) {
				Log.e(LOG_TAG, "failed to clear VM DNS cache", e);
				return false;
			} finally {
				// Accessibility is turned back off for whichever fields were found, whether
				// clearing succeeded or not.
				if (fieldAddrCache != null)
					fieldAddrCache.setAccessible(false);
				if (fieldMap != null)
					fieldMap.setAccessible(false);
			}
		}
	}
    
    /**
     * Closes each non-null argument in order. A failing close is printed and the loop continues,
     * so later streams are still closed.
     */
    public static void closeStream(Closeable... clo) {
        for (Closeable c : clo) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false for entries treated as plain: the manifest, META-INF, res except res/raw, lib,
     * classes.dex, resources.arsc and the listed assets. Everything else is true. For example,
     * "res/raw/a.bin" and "assets/data.bin" are true, while "res/layout/x.xml" is false.
     */
    static boolean isEncrypted(String name) {

        if(name.equalsIgnoreCase("AndroidManifest.xml") ||
           name.startsWith("META-INF/") ||
           (name.startsWith("res") && !name.startsWith("res/raw")) ||
           name.startsWith("assets/brivefen") ||
           name.equalsIgnoreCase("assets/typeShiftEM.json") ||
           name.equalsIgnoreCase("assets/typeShiftME.json") ||
           name.equalsIgnoreCase("assets/policy.json") ||
           name.equalsIgnoreCase("assets/ebundle.db") ||
           name.equalsIgnoreCase("assets/bundle_key_id.txt") ||
           name.startsWith("lib") ||
           name.equalsIgnoreCase("classes.dex") ||
           name.equalsIgnoreCase("resources.arsc"))

            return false;
        else
            return true;
    }

    /**
     * Treats local headers as back to back from byte 0, in entries() order. Each entry's data
     * starts at the header start plus 30, the name length and the extra length, and the next
     * header follows after the compressed data and an optional 16-byte descriptor. For example,
     * "assets/x" with no extra and 100 compressed bytes has data at 38, and the next header is at
     * 138.
     */
    public static void readApkContents(String apkPath) {
        ZipFile zf = null;
        RandomAccessFile in = null;

        try {
            zf = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            Enumeration <?> zEnum = zf.entries();
            in = new RandomAccessFile(new File(apkPath), "r");
            long offset = 0;
            while (zEnum.hasMoreElements()) {
                ZipEntry apkEntry = (ZipEntry) zEnum.nextElement();
                long size = 0;
                if(!apkEntry.isDirectory())
                    size = apkEntry.getCompressedSize();
                CCAPI.DBG("WRAP_DEBUG_INIT", "apkContents-ZipEntry", String.format("name=%s, method=%s size=%d offset=%d",
                          apkEntry.getName(), (apkEntry.getMethod() == ZipEntry.DEFLATED) ? "Deflate" : "Stored", size, offset));

                // ZIP fields are little-endian, so this byte holds bit 3 of the general-purpose
                // flag, which marks a trailing data descriptor.
                in.seek(offset + LOCFLG);
                int flg = in.readByte();
                boolean hasdata_descriptor = ((flg & (1 << LOCDDBIT)) != 0) ? true : false;
                long extralen = (apkEntry.getExtra() == null) ? 0 : apkEntry.getExtra().length;
                offset += LOCHDR + apkEntry.getName().length() + extralen;
                // Zero-size entries, including directories, are never reported to native code.
                if (size > 0 && isEncrypted(apkEntry.getName())) {
                    NativeUtility.setApkEncryptedFileOffset(apkEntry.getName(), offset, size);
                }
                offset += size;
                if (hasdata_descriptor)
                    offset += EXTHDR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (zf != null)
                    zf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Native code is marked initialized even if opening or walking the archive failed.
            NativeUtility.setApkInitialized();
        }
    }
}
