/*
 * Application class that starts the Android platform with its connection, persistence and
 * device-context services, and supplies this app's resource wrapper to the shared code.
 */
package com.raltelin.up.ua.android.ssp;

import android.os.Handler;
import android.util.Log;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.persistence.AndroidPersistor;
import com.raltelin.up.ua.android.platform.AndroidPlatform;
import com.raltelin.up.ua.android.platform.RWrapper;
import com.raltelin.up.ua.common.platform.DefaultManagedDeviceContext;
import com.raltelin.up.ua.j2se.net.J2seConnectionFactory;

public class SspMainApplication extends AbstractMainApplication {

	@Override
	protected void onCreateReplacement() {
		try {
			// A no-argument Handler binds to the looper of the thread running this method.
			AndroidPlatform.create(this, new Handler(), new J2seConnectionFactory(), new AndroidPersistor(this), new DefaultManagedDeviceContext());
		}
		catch(final Throwable e) {
			// Any failure, including errors, is only logged and the application keeps running
			// without a platform.
			Log.e("ua", "Failed to initialize application.", e);
		}
	}

	@Override
	protected RWrapper getRWrapper() { return SspRWrapper.getInstance(); }
}
