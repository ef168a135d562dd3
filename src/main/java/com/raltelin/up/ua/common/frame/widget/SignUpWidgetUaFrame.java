/*
 * Replaces the whole content of a frame with a web view that opens a fixed sign-up page. The
 * static populateFrame runs the constructor only for its side effects and discards the instance.
 * The constructor rejects null arguments, creates the web view with JavaScript off, clears the
 * frame's container and then adds the view as its only widget.
 */
package com.raltelin.up.ua.common.frame.widget;

import com.raltelin.up.ua.common.frame.SignUpUaFrameUiModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.platform.Toolkit;

public final class SignUpWidgetUaFrame {

	//========================================
	//	public interface
	//========================================

	public static void populateFrame (final SignUpUaFrameUiModel signUpUiModel, final Toolkit widgetToolkit, final UaUiPlatformFrame frame) {
		new SignUpWidgetUaFrame (signUpUiModel, widgetToolkit, frame);
	}

	public SignUpWidgetUaFrame (final SignUpUaFrameUiModel uiModel, final Toolkit toolkit, final UaUiPlatformFrame frame) {

		if ((null == uiModel)  ||  (null == toolkit)  ||  (null == frame)) {
			throw new IllegalArgumentException();
		}

		this.toolkitUtils = new Toolkit.Utils (toolkit);
		this.mainContainer = frame.getContainer ();

		this.webViewWidget = this.toolkitUtils.createWebView (SignUpWidgetUaFrame.SIGNUP_URL, false /*enableJavaScriptIfPossible*/, null);
		// Clearing removes any earlier widgets, so the web view ends up as the container's only
		// child.
		this.mainContainer.clear ();
		this.mainContainer.addWidget (this.webViewWidget);
	}

	//========================================
	//	private
	//========================================

	private final Toolkit.Utils toolkitUtils;
	private final Toolkit.Container mainContainer;
	private final Toolkit.Html webViewWidget;

	private static final String SIGNUP_URL = "https://account.service.example/create-account";
}
