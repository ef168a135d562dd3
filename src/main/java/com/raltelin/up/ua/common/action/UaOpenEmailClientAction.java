/*
 * Opens the platform email client with the stored recipient and subject and an empty body,
 * ignoring the widget. This always-enabled action is labelled "Email " followed by the address. An
 * Exception while opening the client is logged as a warning and shown as an alert.
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

public final class UaOpenEmailClientAction extends IxnFrameUpUaAction.AlwaysEnabledWithoutWidget
{
	private final String to;

	private final String subject;

	public UaOpenEmailClientAction(final String to, final String subjectIfAny,
			final Action.Context actionContext)
	{
		// The label is built before the null check because the super call must come first.
		super("Email " + to, actionContext);

		// validate params
		if(to == null) throw new IllegalArgumentException();

		this.to = to;
		// A null subject becomes "", so sendEmail never gets a null subject.
		subject = subjectIfAny == null ? "" : subjectIfAny;
	}

	@Override public void executeOnWidgetAdapter(final WidgetAdapter widget)
	{
		try
		{
			Platform.getInstance()
				.getManagedDeviceContext()
				.getEmailClientIfPermitted()
				.sendEmail(to, subject, "");
		}
		catch (final Exception ex)
		{
			Log.warn("Could not open email client", ex);
			showError("Could not open email client.");
		}
	}
}
