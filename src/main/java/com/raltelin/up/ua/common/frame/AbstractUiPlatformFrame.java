/*
 * Base class for a platform frame that joins a UI model to a root container made by the native
 * toolkit. Title changes from the model pass through an inner listener to an optional
 * TitleChangedListener. Calls to setOnScreen and setOffScreen switch the container and then tell
 * the subclass through onScreenStateChanged; subclasses handle focus, scrolling and content
 * bounds.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

public abstract class AbstractUiPlatformFrame implements UaUiPlatformFrame {

	public static interface TitleChangedListener {
		public void handleTitleChanged();
	}

	private final WidgetUaFrameUiModel uiModel;
	private final Toolkit.RootContainer rootContainer;
	private TitleChangedListener listenerIfAny;
	private Object appData;

	public AbstractUiPlatformFrame(Toolkit nativeToolkit, WidgetUaFrameUiModel uiModel, Toolkit.ContainerWidgetSpec containerSpecIfAny) {
		if (nativeToolkit == null || uiModel == null) {
			throw new IllegalArgumentException();
		}
		this.uiModel = uiModel;
		this.rootContainer = nativeToolkit.createRootContainer(containerSpecIfAny);
		// The inner listener reads listenerIfAny when each event fires, so setListener may be
		// called after construction; if no listener is set, the change is ignored.
		uiModel.setListener(new WidgetUaFrameUiModel.Listener() {

			public void handleTitleChanged() {
				if (listenerIfAny != null) {
					listenerIfAny.handleTitleChanged();
				}
			}
		});
	}

	// /////////////////////////////////////
	// UaUiPlatformFrame methods
	//
	public final Object getAppDataIfAny() {
		return appData;
	}

	public void focusFirstTextField() {
		rootContainer.focusFirstTextField();
	}

	public final String getTitle() {
		return uiModel.getTitle();
	}

	public final void setAppData(Object data) {
		this.appData = data;
	}

	public final Toolkit.RootContainer getContainer() {
		return rootContainer;
	}

	public final WidgetUaFrameUiModel getUiModel() {
		return uiModel;
	}
	
	public abstract void clearFocus();

	public abstract UaUiPlatformFrame.ExternalFocusable[] getTopExternalFocusablesIfAny();

	public final void setOnScreen() {
		rootContainer.setOnScreen(true);
		// The subclass gets the container's low-level widget when the frame goes on screen and
		// null when it goes off, and it must handle both.
		onScreenStateChanged(rootContainer.getLlContainerWidget());
	}

	public final void setOffScreen() {
		rootContainer.setOnScreen(false);
		onScreenStateChanged(null);
	}

	// ///////////////////////
	// Public API
	//
	public final void setListener(TitleChangedListener listener) {
		this.listenerIfAny = listener;
	}

	public final Action[] getFrameActions() {
		// The frame's actions come from the model's context menu, built for this frame with a null
		// second argument.
		return uiModel.getContextMenu(this, null).getActions();
	}

	public final void handleBackPress() {
		uiModel.handleBackGesture(this, null);
	}

	public boolean getHasBackButton() {
		// Finds a back button by comparing the icon name of each nav action with the back icon
		// name in the theme; no nav actions means false.
		Action.WithImage[] navActions = getUiModel().getNavActionsIfAny();
		UaTheme.ImageNameSet imageNameSet = uiModel.getTheme().getImageNameSet();

		if (navActions != null) {
			for (int i = 0; i < navActions.length; i++) {
				if (navActions[i].getIconName().equals(imageNameSet.getActionIconBackName())) {
					return true;
				}
			}
		}

		return false;
	}

	// /////////////////////////////////
	// Protected sub-class methods
	//
	protected abstract void onScreenStateChanged(ContainerUaLlWidget rootShellIfOnScreenOrNull);

	public abstract void handleContentBoundsChange();

	protected final void setBounds(int x, int y, int width, int height) {
		rootContainer.setBounds(x, y, width, height);
	}
	
	public abstract void scrollToTopmostPosition();
}
