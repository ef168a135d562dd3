/*
 * Dials a stored phone number through the platform device when this always-enabled action runs,
 * ignoring the widget. Its label is "Call " followed by the number. Any failure is logged and
 * shown as an alert.
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

public final class PhoneCallAction extends IxnFrameUpUaAction.AlwaysEnabledWithoutWidget
{
	/**
	 * The phone number to call.
	 */
	private final String phoneNumber;

	public PhoneCallAction(final String phoneNumber, final Action.Context actionContext)
	{
		// The super call must come first, so the label is built before the null check; a null
		// number throws right after.
		super("Call " + phoneNumber, actionContext);

		// validate params
		if(phoneNumber==null) throw new IllegalArgumentException();

		// set params
		this.phoneNumber = phoneNumber;
	}

	@Override public void executeOnWidgetAdapter(
		final WidgetAdapter widget
	)
	{
		try
		{
			Platform.getInstance().getDevice().callPhoneNumber(phoneNumber);
		}
		catch(final Throwable e)
		{
			// Catching Throwable covers both refused permission and a number the device rejects,
			// matching the alert text.
			Log.error("Could not place call.", e);
			showError("Could not call the number. Either you are not allowed to place calls using this device or the number is invalid.");
		}
	}
}
