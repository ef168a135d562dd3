/*
 * Android frame that follows the view of the current root low-level container. It keeps the frame
 * bounds and the device's maximum content size in step with that view's laid-out size.
 * onScreenStateChanged swaps in the container's view and registers this frame as its layout
 * listener, so layout and content-bounds events then reach handleLayout. Scroll and focus requests
 * act on that view and do nothing while no container is set.
 */
package com.raltelin.up.ua.android.view;

import android.view.View;
import android.widget.ScrollView;

import com.raltelin.up.ua.android.platform.AndroidDevice;
import com.raltelin.up.ua.android.platform.AndroidUaHlWidgetToolkit;
import com.raltelin.up.ua.android.widget.ll.AndroidContainerUaLlWidget;
import com.raltelin.up.ua.common.frame.AbstractUiPlatformFrame;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;

public final class AndroidUiPlatformFrame extends AbstractUiPlatformFrame implements
		AndroidContainerUaLlWidget.LayoutEventListener
{
	/**
	 * Null while no root container is set.
	 */
	private View contentViewIfAny;

	public AndroidUiPlatformFrame(final AndroidUaHlWidgetToolkit widgetToolkit,
			final WidgetUaFrameUiModel uiModel, final Toolkit.ContainerWidgetSpec rootContainerSpec)
	{
		super(widgetToolkit, uiModel, rootContainerSpec);
	}

	public View getContentViewIfAny() { return this.contentViewIfAny; }

	@Override
	public void scrollToTopmostPosition() {
		// The content view, when set, must be a ScrollView, or this cast throws
		// ClassCastException; a null view passes the cast.
		final ScrollView scrollViewIfAny = (ScrollView)this.contentViewIfAny;
		if(scrollViewIfAny != null && scrollViewIfAny.getScrollY() != 0) {
			scrollViewIfAny.scrollTo(0, 0);
		}
	}

	@Override
	public void clearFocus() {
		if(this.contentViewIfAny != null) {
			this.contentViewIfAny.clearFocus();
		}
	}

	@Override
	public UaUiPlatformFrame.ExternalFocusable[] getTopExternalFocusablesIfAny() { return null; }

	@Override
	public void onScreenStateChanged(final ContainerUaLlWidget llContainerIfAny) {
		if(llContainerIfAny != null) {
			final AndroidContainerUaLlWidget llContainer = (AndroidContainerUaLlWidget)llContainerIfAny;
			this.contentViewIfAny = llContainer.getAndroidView();
			// Registering here makes later layout passes of the new container update this frame's
			// bounds.
			llContainer.setLayoutEventListener(this);
		}
		else {
			this.contentViewIfAny = null;
		}
	}

	@Override
	public void handleContentBoundsChange() {
		this.handleLayout();
	}

	@Override
	public void handleLayout() {
		if(this.contentViewIfAny != null) {
			final AndroidDevice device = (AndroidDevice)Platform.getInstance().getDevice();
			// Before the view is laid out these sizes are 0, which gives zero bounds; a 1080×1600
			// view sets both device maxima to those values and the bounds to (0, 0, 1080, 1600).
			final int width = this.contentViewIfAny.getWidth();
			final int height = this.contentViewIfAny.getHeight();
			device.setMaxContentWidth(width);
			device.setMaxContentHeight(height);
			this.setBounds(0, 0, width, height);
		}
	}
}
