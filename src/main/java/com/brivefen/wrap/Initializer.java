package com.brivefen.wrap;

import android.app.Activity;

import com.raltelin.up.ua.android.ssp.SspMainApplication;

public class Initializer extends SspMainApplication {

	public static boolean authenticate(Activity a) {
		boolean doAssertionCheck = true;
		// An exception from the check reaches the caller, as at the other calls of the check.
		while(true){
			try {
				doAssertionCheck = Auth.doAssertionCheck(a);
				break;
			}catch(Exception e) {
				throw e;
			}
		}
		return doAssertionCheck;
	}

	public static void onStart(Activity a) {
		Auth.onStart();
		// A sign-in that expired while the app was away goes through the gate's check, as at onCreate.
		if (Auth.authentication_expired) {
			Auth.doAssertionCheck(a);
		}
	}

	public static void onStop() {
		Auth.onStop();
	}

	public static void onDestroy() {
		Auth.onDestroy();
	}

	@Override
	public void onCreate() {
		// Auth is set up before the parent application's onCreate runs.
		Auth.me = this;
		Auth.onCreate();
		super.onCreate();
	}

}
