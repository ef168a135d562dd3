/*
 * Builds and returns a new frame that shows an error message and one button running the given
 * action. All four arguments are required. The frame comes from UaWidgetFrameUtils. Its container
 * receives two children in order: a labelled inner container holding the message text, and then a
 * horizontal strip holding the button.
 */
package com.raltelin.up.ua.common.frame.widget;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;

public final class UaErrorIxnFrameBuilder {

	public static UaUiPlatformFrame createErrorIxnFrame (final WidgetUaFrameUiModel frameUiModel,
			                                             final UaUiPlatform.UiFactory uiFactory,
			                                             final String errorMessage,
			                                             final Action buttonAction) {

		if ((null == frameUiModel)  ||
			(null == uiFactory)  ||
		    (null == errorMessage)  ||
		    (null == buttonAction)) {
			throw new IllegalArgumentException ();
		}

		final Toolkit widgetToolkit = uiFactory.getWidgetToolkit();
		final UaUiPlatformFrame frame = UaWidgetFrameUtils.createFrame (frameUiModel, uiFactory, widgetToolkit);

		final Toolkit.Container parentContainerWidget = frame.getContainer ();

		final Toolkit.Utils toolkitUtils = new Toolkit.Utils (widgetToolkit);
		final Toolkit.Container containerWidget = toolkitUtils.createContainer (UaErrorIxnFrameBuilder.INNER_CONTAINER__LABEL, false);
		parentContainerWidget.addWidget (containerWidget);

		// The last argument is the message's own length, so an empty message passes 0.
		final Toolkit.Text message = toolkitUtils.createString (null,
				false,
				false,
				errorMessage,
				false,
				false,
				errorMessage.length ());
		containerWidget.addWidget (message);

		final Toolkit.DefaultContainerSpec buttonContainerSpec = new Toolkit.DefaultContainerSpec (null, null,
				toolkitUtils.createHorizontalLayout (true /* fitvert */));
		final Toolkit.Container buttonContainer = widgetToolkit.createContainer (buttonContainerSpec);
		final Toolkit.Button button = toolkitUtils.createButton (buttonAction.getLabel(), buttonAction);
		buttonContainer.addWidget (button);
		// The button strip goes into the frame's container, not the inner one, so it sits below
		// the message container.
		parentContainerWidget.addWidget (buttonContainer);

	    return frame;
	}

    private static final String INNER_CONTAINER__LABEL = "Error Message";
}
