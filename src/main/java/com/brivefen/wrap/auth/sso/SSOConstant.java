/*
 * Holds SSO state that is shared across the wrapper: the SSO cookie string, the online
 * key-encryption key and the login type. It also has helpers that build, parse, apply and protect
 * that cookie. keepSAMLCookie reads WebView cookies for a list of URLs and packs them into
 * ssoCookie as host:name=value;...,host:.... parseSAMLCookie turns that format into Apache
 * cookies, and setCookie writes it back into CookieManager. encryptSSOCookie replaces ssoCookie
 * with Base64 cipher text, and the decrypt and re-encode methods expect that encrypted form. Other
 * classes read ssoCookie and the login type directly, so changes here change what outgoing
 * requests carry.
 */
package com.brivefen.wrap.auth.sso;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.brivefen.wrap.NativeUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class SSOConstant {
	 /**
	  * DefaultHttpClientWrapper compares the login type with these values. "ac" selects the
	  * credentials-provider path, and "saml" or "sm" selects the Cookie-header path.
	  */
	 public static final String LOGIN_TYPE_SM = "sm";
	 public static final String LOGIN_TYPE_SAML = "saml";
	 public static final String LOGIN_TYPE_AC = "ac";
	 public static final String LOGIN_TYPE_INTERAPP = "interapp";
	 
	 public static final String SSO = "sso";
	 public static final String SSO_LOGIN = "login";
	 public static final String SSO_CHALLENGES = "sso_challenges";
	 public static final String SSO_CHALLENGES_ENCR_EK_CRED = "encr_ekcred";
	 public static final String SSO_CHALLENGES_EK_CRED_IV = "iv";
	 public static final String SSO_CHALLENGES_PACKBUND = "packbund";
	 public static final String SSO_CHALLENGES_TARGET_PACKPUND = "target_packbund";
	 public static final String SSO_CHALLENGES_REQUESTOR_PACKAGE = "requestor_packbund";
	 public static final String SSO_CHALLENGES_Time = "time";
	 public static final String SSO_CHALLENGES_NONCE = "nonce";
	 public static final String SSO_CHALLENGES_SIG = "sig";
	 public static final String SSO_CHALLENGES_URL = "url";
	 public static final String SSO_CHALLENGES_REQUEST_URL= "requestor_url";
	 public static final String SSO_CHALLENGES_DATA = "sso_challenges_data";

	 public static final String SSO_COOKIE = "cookie";
	 public static final String SSO_DONE = "done";
	 public static final String SSO_TYPE = "type";
	 public static final String SSO_UPC = "upc";
	 public static final String SSO_UPC_NAME = "username";
	 public static final String SSO_UPC_PSW = "password";
	 

	 public static final int SSO_VERSION_DEFAULT = -1;
		
	 public static final int SSO_VERSION = 43;
	
	 /**
	  * Holds the packed host:cookies form after keepSAMLCookie, or Base64 cipher text after
	  * encryptSSOCookie. DefaultHttpClientWrapper adds whatever it holds to the Cookie header as
	  * it stands.
	  */
	 public static String ssoCookie = "";
	 
	 /**
	  * Base64 key that prepareEkCred decodes. encryptSSOCookie does nothing while this is empty.
	  */
	 public static String kekOnline = "";
	 
	 private static final String SPACE_COMMA = ",";
	 private static final String SPACE_COLON = ":";
	 private static final String SPACE_SEMICOLON = ";";
	 
	 public static boolean ssoEnabled = false;
	 
	 /**
	  * Starts empty, so it matches no LOGIN_TYPE value until setLoginType is called.
	  */
	 public static String mLoginType = "";
	 
	 /**
	  * Turns array entries that hold JSON text into nested objects. For example,
	  * {"a":["{\"b\":1}"]} loses the quote after "[" and before "]" and then every backslash,
	  * giving {"a":[{"b":1}]}. Backslashes inside real values are removed as well.
	  */
	 public static String getClearSSOInfo(JSONObject jsonData)
	 {
		 return jsonData.toString().replace("[\"", "[").replace("\"]","]").replace("}\",\"{", "},{").replace("\\", "");
	 }
	 
	 public static void keepSAMLCookie(ArrayList<String> list)
	 {
		 // Keyed by host, so when two URLs share a host, the cookies of the later URL replace
		 // those of the earlier one.
		 HashMap<String, String> map = new HashMap<String, String>();
		 
		 for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			String tempUrl = iterator.next();
			String tempfetchResult = getCookies(tempUrl);
			if(tempfetchResult != null)
			{
				String tempKey = getHost(tempUrl);
				map.put(tempKey, tempfetchResult);
			}
		}
		 StringBuffer result = new StringBuffer();
		 for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
			 String host = iterator.next();
			 // Each host becomes one entry, e.g. "a.com:sid=1;x=2,". The last comma is trimmed
			 // below.
			 String temp = host + SPACE_COLON + map.get(host) + SPACE_COMMA;
			 result.append(temp);
		}
		 
		 // When no URL had cookies, ssoCookie keeps its previous value rather than being cleared.
		 if(result.length() > 0)
		 {
		 ssoCookie = result.substring(0, result.length() - 1);
		 }
	 }
	 
	 private static String getCookies(String url)
	  {
	    String result = null;
	    // Returns null when CookieManager has no cookies for the URL, and keepSAMLCookie then
	    // skips that URL.
	    String temp = CookieManager.getInstance().getCookie(url);
	    if (!TextUtils.isEmpty(temp))
	    {
	      HashMap map = new HashMap();
	      // Removes every space, including any inside cookie values, so that "a=1; b=2" splits
	      // cleanly on ";".
	      temp = temp.replace(" ", "");
	      String[] pairs = temp.split(";");
	      int pairCount = pairs.length;
	      for (int j = 0; j < pairCount; j++)
	      {
	        // The limit of 2 keeps any '=' inside a value. Pairs with no '=' are dropped, and a
	        // repeated name keeps its last value.
	        String[] pieces = pairs[j].split("=", 2);
	        if (pieces.length == 2) {
	          map.put(pieces[0], pieces[1]);
	        }
	      }
	      StringBuilder cookieBuilder = new StringBuilder();
	      // HashMap order decides the order of the output, so it can differ from the order
	      // CookieManager returned.
	      Iterator nameIterator = map.keySet().iterator();
	      while (nameIterator.hasNext())
	      {
	        String name = (String)nameIterator.next();
	        // Plain %s keeps each name and value exactly as read, with no padding.
	        temp = String.format("%s=%s", new Object[] { name, map.get(name) });
	        cookieBuilder.append(temp);
	        cookieBuilder.append(";");
	      }
	      if (cookieBuilder.length() > 0) {
	        // Drops the trailing ';', so the pairs a=1 and b=2 come out as "a=1;b=2".
	        result = cookieBuilder.substring(0, -1 + cookieBuilder.length());
	      }
	    }
	    return result;
	  }
	 
	 public static Cookie[] parseSAMLCookie(String cookieStr)
	  {
	    Object ret;
	    // Null gives an empty array. Any non-null entry must contain ':', or hostAndCookies[1]
	    // throws ArrayIndexOutOfBoundsException.
	    if (cookieStr == null) {
	      ret = new Cookie[0];
	    } else {
	    	List ls = new ArrayList();
	      String[] hosts = cookieStr.split(",");
	      for (String host : hosts) {
	        String[] hostAndCookies = host.split(":");
	        String[] cookieItems = hostAndCookies[1].split(";");
	        int j = cookieItems.length;
	        for (int k = 0; k < j; k++)
	        {
	          String[] data = cookieItems[k].split("=");
	          // Items that have no '=' are skipped.
	          if (data.length >= 2)
	          {
	            BasicClientCookie cookieItem = new BasicClientCookie(data[0], data[1]);
	            // Every cookie gets path "/" and the text before the first ':' of its entry as its
	            // domain.
	            cookieItem.setPath("/");
	            cookieItem.setDomain(hostAndCookies[0]);
	            ls.add(cookieItem);
	          }
	        }
	      }
	      ret = ls.toArray(new Cookie[0]);
	    }
	    return (Cookie[])ret;
	  }

	 
	 public static void setCookie(String cookies)
	  {
	    // Reads the same host:cookies,host:cookies format that keepSAMLCookie writes.
	    String[] cookieArr = cookies.split(",");
	    for (int i = 0; i < cookieArr.length; i++)
	    {
	      String entry = cookieArr[i];
	      int eq = entry.indexOf('=');
	      // Finds the last ':' before the first '=', so a host with a port survives.
	      // "a.com:8443:sid=1;x=2" gives host "a.com:8443" and cookies "sid=1;x=2". An entry with
	      // no ':' makes sep -1, and substring throws.
	      int sep = entry.lastIndexOf(':', eq < 0 ? entry.length() : eq);
	      String[] cookie = new String[] { entry.substring(0, sep), entry.substring(sep + 1) };
	      String[] cookieVals = cookie[1].split(";");
	      for (int j = 0; j < cookieVals.length; j++) {
	        // Each name=value item is set for the host on its own.
	        CookieManager.getInstance().setCookie(cookie[0], cookieVals[j]);
	      }
	    }
	  }
	 
	  public static String getHost(String url)
	  {
	    String ret;
	    if ((url == null) || (url.length() == 0)) {
	      ret = "";
	    } else {
	      int i = url.indexOf("//");
	      if (i == -1) {
	        i = 0;
	      } else {
	        i += 2;
	      }
	      int j = url.indexOf('/', i);
	      if (j < 0) {
	        j = url.length();
	      }
	      ret = url.substring(i, j);
	    }
	    return ret;
	  }
	  
	  public static String getUrlPrefix(String url)
	  {
	    String ret;
	    if ((url == null) || (url.length() == 0)) {
	      ret = "";
	    } else {
	      int i = url.indexOf("//");
	      if (i == -1) {
	        i = 0;
	      } else {
	        i += 2;
	      }
	      int j = url.indexOf('?', i);
	      if (j < 0) {
	        j = url.length();
	      }
	      ret = url.substring(0, j);
	    }
	    return ret;
	  }
	  
	  public static void setLoginType(String type)
	  {
		  mLoginType = type;
	  }
	  
	  public static String getLoginType(){
		  return mLoginType;
	  }
	  
	  public static void encryptSSOCookie() {
		  synchronized(ssoCookie)
		  {
			  // Needs both the cookie and kekOnline. A second call encrypts text that is already
			  // encrypted, and one decrypt only undoes one layer.
			  if(TextUtils.isEmpty(ssoCookie) || TextUtils.isEmpty(kekOnline)) {
				  return;
			  }
			  byte[] encrypted = ssoCookie.getBytes();
	    	  encrypted = NativeUtility.ekEncrypt(1, encrypted);
	    	  encrypted = Base64.encode(encrypted, Base64.DEFAULT);
	    	  ssoCookie = new String(encrypted); 
		  }
	  }
	  
	  /**
	   * Returns the plaintext without changing ssoCookie, or null when ssoCookie is empty or
	   * decryption returns nothing.
	   */
	  public static String decryptSSOCookie() {
		  synchronized(ssoCookie)
		  {
			  if(TextUtils.isEmpty(ssoCookie)) {
		    	  return null;
		      }
	    	  // Expects ssoCookie in the Base64 form that encryptSSOCookie leaves.
	    	  byte[] decoded = Base64.decode(ssoCookie.getBytes(), Base64.DEFAULT);
	    	  decoded = NativeUtility.ekDecrypt(1, decoded);
	    	  if(decoded == null) {
	    		  return null;
	    	  }
		      return new String(decoded);
		  }
	      
	  }
	  
	  public static String getEncodedSSOCookieByEkGroup() {
		  synchronized(ssoCookie)
		  {
			  if(TextUtils.isEmpty(ssoCookie)) {
		    	  return null;
			  }
			  
			  // Decrypts with 1 and encrypts again with 3, leaving ssoCookie unchanged. A null or
			  // empty result at either step returns null.
			  byte[] decoded = Base64.decode(ssoCookie.getBytes(), Base64.DEFAULT);
			  decoded = NativeUtility.ekDecrypt(1, decoded);
			  if(decoded == null || decoded.length <= 0) {
				  return null;
			  }
			  
			  decoded = NativeUtility.ekEncrypt(3, decoded);
			  if(decoded == null || decoded.length <= 0) {
				  return null;
			  }
			
			  decoded = Base64.encode(decoded, Base64.DEFAULT);
		      return new String(decoded);
		  }
	      
	  }
	  
		/**
		 * Decrypts the ek credential with the online kek and hands it to
		 * native code.
		 */
		public static boolean prepareEkCred(String ekcred, String iv) {
			
			// A false result means no decoding and no native call took place.
			if(TextUtils.isEmpty(ekcred) || TextUtils.isEmpty(kekOnline)||
					TextUtils.isEmpty(iv))
			{
				return false;
			}
			boolean bReuslt = false;
			byte[] ekcredBytes = Base64.decode(ekcred, Base64.DEFAULT);
			byte[] kekBytes = Base64.decode(kekOnline, Base64.DEFAULT);
			byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
			
			// True only when decryption returns non-null bytes, which are then passed to
			// setCredEK.
			byte[] clear_ek_cred = NativeUtility.decryptAES256CBC(ekcredBytes, kekBytes, ivBytes);
			if(clear_ek_cred != null)
			{
				bReuslt = true;
				NativeUtility.setCredEK(clear_ek_cred);
			}
			
			return bReuslt;

		}
}
