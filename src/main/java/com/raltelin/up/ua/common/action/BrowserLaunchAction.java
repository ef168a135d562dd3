package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

/**
 * Action to launch a browser with a specified URL.
 */
public final class BrowserLaunchAction extends IxnFrameUpUaAction.AlwaysEnabledWithoutWidget {
	private final String url;

	/**
	 * @param url Address of URL to launch.
	 * @param actionExecutionContext The action execution context in which
	 * this action is to execute.
	 */
	public BrowserLaunchAction(String url,
			Action.Context actionExecutionContext) {
		// The label is built before url is checked because the superclass call must come first; a
		// null url still ends in IllegalArgumentException.
		super(new StringBuffer("Goto ")
				.append(url)
				.toString(),
				actionExecutionContext);
		if (url == null) {
			throw new IllegalArgumentException();
		}
		this.url = url;
	}

	public final void executeOnWidgetAdapter(WidgetAdapter widget) {
		// Any failure in the lookup chain or the load is caught, logged and shown to the user
		// instead of propagating.
		try {
			Platform.getInstance()
					.getManagedDeviceContext()
					.getBrowserIfPermitted()
					.loadUrl(this.url);
		} catch (Throwable t) {
			Log.error("Could not load URL.", t);
			showError("Could not navigate to the Internet address.");
		}
	}
}
