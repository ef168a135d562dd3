/*
 * Android dialog frame contract, adding show and cancel to the shared dialog frame type.
 */
package com.raltelin.up.ua.android.view;

import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;

public interface AndroidUiPlatformDialog extends UaUiPlatformFrame.ForDialog {
	void show();
	void cancel();
}
