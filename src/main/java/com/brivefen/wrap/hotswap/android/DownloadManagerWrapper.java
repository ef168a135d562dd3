/*
 * Refuses DownloadManager.enqueue while the app secure proxy policy is on, showing the
 * download-prohibited notice and returning -1 in place of a download ID; otherwise it passes the
 * request to orig_enqueue, which the annotation names as the original method.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.DownloadManager;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass = "android.app.DownloadManager")
public class DownloadManagerWrapper {
	private static String LOG_TAG = "DownloadManagerWrapper";
	@JStyletWrapMethod(originalMethod = "orig_enqueue", wrappedMethod = "enqueue")
	public long wrap_enqueue(DownloadManager.Request request) {
			if(Policy.isAppSecureProxyEnabled()){
			CCAPI.v(LOG_TAG, "HTTP donwload has been blocked");
			Auth.showDownloadProhibited();
			return -1;
		} else {
			return orig_enqueue(request);
		}
	}
	private final long orig_enqueue(DownloadManager.Request request){throw new UnsupportedOperationException();}

}
