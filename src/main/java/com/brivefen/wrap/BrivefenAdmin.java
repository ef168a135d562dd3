/*
 * Reports whether the device-admin receiver in the baked-in package is active, and whether a
 * content provider in that same package says the device password is acceptable. Both checks get
 * the application context from Auth. They return false when the DevicePolicyManager or the
 * provider cursor is unavailable.
 */
package com.brivefen.wrap;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class BrivefenAdmin {
	
    public static String LOG_TAG = "BrivefenAdmin";

	public static boolean isActive() {
		DevicePolicyManager dpm = dpm();
		ComponentName dpc = dpmComponent();
		return (dpm != null && dpc != null) ? dpm.isAdminActive(dpc) : false;
	}
	
	public static boolean isPasswordSufficient() {
		DevicePolicyManager dpm = dpm();
		if ( null == dpm ) return false;
		
		// The provider authority is the baked-in package name plus ".BrivefenProvider". The query
		// passes no projection or selection, and only the first row's "PasswordOK" column is read.
		final String strCONTENT = "content://" + Policy.bakedInAdaPackageName() + ".BrivefenProvider";
		final Uri CONTENT_URI = Uri.parse(strCONTENT);
		
		Context context = Auth.getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null);
		if (cursor==null) return false;

		try{
			cursor.moveToFirst();

			String passwordOK = cursor.getString(cursor.getColumnIndex("PasswordOK"));
			if (passwordOK == null) return false;
			
			// Only the exact string "true" passes, so "TRUE" or "1" gives false. If reading
			// throws, for example on an empty cursor, the exception is logged and control falls
			// through to return false.
			return passwordOK.equals("true");

		} catch(Exception ex){
			CCAPI.d( LOG_TAG, ex.getMessage() );
		}finally{
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception ex){
					CCAPI.d( LOG_TAG, ex.getMessage() );
				}
			}
		}

		return false;
	}
	
	private static ComponentName dpmComponent() {
		String bakedInAppPackageName = Policy.bakedInAdaPackageName();
		ComponentName dpc = new ComponentName(bakedInAppPackageName, "com.brivefen.installer.BrivefenAdminReceiver");
		return dpc;
	}
	private static DevicePolicyManager dpm() {
		Context context = Auth.getApplicationContext();
		if (context==null) return null;
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}
}
