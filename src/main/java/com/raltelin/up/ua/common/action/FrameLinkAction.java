/*
 * Opens a target frame when this always-enabled link action runs on a widget. It takes the frame
 * tied to the widget and works out field-path params for the linked item: a table widget supplies
 * its selected row, and any other widget leaves them unchanged. It then passes the target frame
 * type, node id, new-frame flag and those params to the interaction context's showFrame. A failure
 * inside showFrame is logged and shown to the user as an alert.
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

/**
 * An action representation of a frame-link.
 */
public final class FrameLinkAction extends IxnFrameUpUaAction.AlwaysEnabledWithoutWidget
{
	private final FrameLinkCreationParams params;

	private final Action.IxnContext ixnContext;

	public FrameLinkAction(
		final FrameLinkCreationParams params,
		final Action.IxnContext ixnContext
	)
	{
		super(params.getLabel(), ixnContext.getActionContext());
		this.params = params;
		this.ixnContext = ixnContext;
	}

	@Override public void executeOnWidgetAdapter(
		final WidgetAdapter widgetIfAny
	)
	{
		// compute the params for the linked item, if any
		final Frame frame = widgetIfAny.getAssociatedIxFrameIfAny();
		// For a table widget with no selected row this yields NULL_PARAMS; for any other widget it
		// yields NO_CHANGE.
		final FieldPathParams linkedFrameParams = computeLinkParams(widgetIfAny, frame);

		final UaIxn ixnC = frame.getInteraction();
		// FrameDisplaySpec needs the concrete Interaction; this check sits outside the try, so a
		// mismatch propagates to the caller instead of becoming an alert.
		if(!(ixnC instanceof Interaction)) throw new IllegalArgumentException();
		final Interaction ix = (Interaction) ixnC;

		try
		{
			final Action.FrameDisplaySpec targetFrameDisplaySpec = new Action.FrameDisplaySpec(
				params.getTargetFrameTypeId(), params.getTargetNodeId(), ix,
				linkedFrameParams, params.isAlwaysCreateNewFrame(), null
			);
			ixnContext.showFrame(targetFrameDisplaySpec);
		}
		catch(final Throwable e)
		{
			// Catching Throwable also turns Errors raised while showing the frame into this log
			// entry and alert.
			Log.error("Could not show frame.", e);
			showError("Could not display the requested screen. An internal problem was encountered. Please refresh and try again.");
		}
	}

	private FieldPathParams computeLinkParams(
 		final WidgetAdapter widgetIfAny, final Frame associatedFrame
 	)
 	{
 		// Stays NO_CHANGE for any widget that is not a TableWidgetAdapter, null included, since
 		// instanceof is false for null.
 		FieldPathParams result = FieldPathParams.NO_CHANGE;

 		// compute the link params from the widget-adapter if any,
 		//  either:
 		// - a particular item in the item-view-model
 		// - no change...
 		final TableWidgetAdapter adapter = widgetIfAny instanceof TableWidgetAdapter
 			? (TableWidgetAdapter) widgetIfAny : null;
 		if(adapter!=null) result = computeParamsFromTable(associatedFrame, adapter);

 		return result;
 	}
}
