/*
 * Keeps one main frame on screen whose root holds a horizontal container with a left and a right
 * pane, and displays each nested widget frame by swapping it into the right pane.
 * createWidgetFrame produces ContainerWidgetFrame instances, which are the only type showFrame
 * accepts. On its first accepted call, showFrame shows the main frame through the UI platform.
 * After that, each call moves the previous nested frame off screen, empties the right pane and
 * inserts the new frame's container. The display flag and the current nested frame carry state
 * from one showFrame call to the next.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.AbstractUiPlatformFrame;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.layout.HorizontalLayout;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Navigation controller that keeps a main frame on screen and shows each widget frame
 * in the right pane of that main frame.
 */
public final class SplitScreenUaFrameNavController extends UaAppNavController {
	
	private final UaUiPlatformFrame mainFrame;
	private final Toolkit.Container rightPane;
	
	/**
	 * Set to true in initDisplay and never reset, so the main frame is shown only once.
	 */
	private boolean hasInitializedDisplay = false;
	
	/**
	 * Null until the first accepted showFrame call; afterwards it holds the frame that must be
	 * marked off screen before the next swap.
	 */
	private ContainerWidgetFrame curNestedFrame;

	public SplitScreenUaFrameNavController(
			ModalFrameUaAppUiModel appUiModel,
			UaUiPlatform.UiFactory platformFrameFactory,
			UaMenuActionList.Provider progressFrameActionsProvider) {
		super(appUiModel, progressFrameActionsProvider, platformFrameFactory);
		
		// Create main container
		this.mainFrame = createMainFrame();
		final Toolkit.Container rootContainer = mainFrame.getContainer();
		
		final Toolkit widgetToolkit = platformFrameFactory.getWidgetToolkit();
		// The spec gives this container no label, a HorizontalLayout, no editing and no context
		// actions.
		Toolkit.Container horizontalContainer = widgetToolkit.createContainer(new Toolkit.ContainerWidgetSpec() {
			public String getLabel() {
				return null;
			}
			public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
				return new HorizontalLayout(false);
			}
			public boolean getIsEditable() {
				return false;
			}
			public NativeActionCallback getContextActionProvider() {
				return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
			}
		});
		rootContainer.addWidget(horizontalContainer);
		Toolkit.Container leftPane = new Toolkit.Utils(widgetToolkit).createContainer("leftPane", false);
		horizontalContainer.addWidget(leftPane);
		// Only the right pane is kept in a field, because showFrame swaps frames there and nowhere
		// else.
		this.rightPane = new Toolkit.Utils(widgetToolkit).createContainer("rightPane", false);
		horizontalContainer.addWidget(rightPane);
	}

	public boolean getCanNavigateHome() {
		// Home navigation is not permitted
		return false;
	}

	public UaUiPlatformFrame createWidgetFrame(
			Toolkit.ContainerWidgetSpec rootContainerSpec,
			WidgetUaFrameUiModel uiModel) {
		// Uses the frame factory's toolkit, and yields the one frame type that showFrame will
		// place in the right pane.
		return new ContainerWidgetFrame(getFrameFactory().getWidgetToolkit(), uiModel, rootContainerSpec);
	}

	protected void showFrame(
			UaUiPlatformFrame lastFrameShownIfAny,
			UaUiPlatformFrame newFrame,
			int animationTransitionType) {
		// A frame of any other type is only logged: the pane, the current frame and the display
		// flag stay unchanged.
		if (!(newFrame instanceof ContainerWidgetFrame)) {
			Log.warn("Invalid frame type: " + newFrame);
		} else {
			if (!hasInitializedDisplay) {
				initDisplay();
				
			}
			// The old frame is set off screen before its container is removed. The new frame is
			// set on screen only after its container sits in the pane.
			if (this.curNestedFrame != null) {
				curNestedFrame.setOffScreen();
			}
			// Clearing ensures the right pane holds exactly one nested frame's container at a
			// time.
			rightPane.clear();
			this.curNestedFrame = (ContainerWidgetFrame)newFrame;
			rightPane.addWidget(this.curNestedFrame.getContainer());
			curNestedFrame.setOnScreen();
		}
	}
	
	private void initDisplay() {
		// The main frame is shown with no previous frame and transition type 0.
		this.hasInitializedDisplay = true;
		// Shows the main frame once, before the first nested frame
		getUiPlatformIfSet().showFrame(null, mainFrame, 0);
	}

	private UaUiPlatformFrame createMainFrame() {
		final Toolkit.DefaultContainerSpec rootContainerSpec = new Toolkit.DefaultContainerSpec(null, null, null);
		
		// Minimal container for the main frame: no nav actions, back presses ignored, an empty
		// menu list on each request, and no title icon or action context. The theme is read from
		// the toolkit on every call.
		WidgetUaFrameUiModel.Container frameUiModelContainer = new WidgetUaFrameUiModel.Container() {
			public Action.WithImage[] getNavActionsIfAny() {
				return null;
			}
			public UaTheme getTheme() {
				return getFrameFactory().getWidgetToolkit().getThemeIfSet();
			}
			public void handleBackPressed() {
			}
			public UaMenuActionList getMenuActionListIfAny(
					UaUiPlatformFrame widgetFrame,
					Toolkit.Widget focusWidgetIfAny) {
				return new UaMenuActionList();
			}
			public String getTitleIconNameIfAny() {
				return null;
			}
			public Action.IxnContext getActionContext() {
				return null;
			}
		};
		
		UaUiPlatform.UiFactory uiFactory = getFrameFactory();
		
		// Built through the platform factory's own createWidgetFrame rather than this class's, and
		// titled with the branding app name.
		return uiFactory.createWidgetFrame(rootContainerSpec, new WidgetUaFrameUiModel.Default(
				frameUiModelContainer, 
				Platform.getInstance().getBranding().getAppName()));
	}

	/**
	 * Frame shown in the right pane of the main frame.
	 */
	private final class ContainerWidgetFrame extends AbstractUiPlatformFrame {

		public ContainerWidgetFrame(
				Toolkit widgetToolkit,
				WidgetUaFrameUiModel uiModel,
				Toolkit.ContainerWidgetSpec rootContainerSpec) {
			super(widgetToolkit, uiModel, rootContainerSpec);
		}
		
		/**
		 * Bounds, screen-state, scroll and focus hooks do nothing here. A nested frame is shown or
		 * hidden only by the setOnScreen and setOffScreen calls in showFrame.
		 */
		public void handleContentBoundsChange() {
			//This is a no-op
		}
		
		protected void onScreenStateChanged(
				ContainerUaLlWidget llContainerIfAny) {
			//This is a no-op
		}
		
		public void scrollToTopmostPosition() {
			//This is a no-op
		}
		
		public void clearFocus() {
			//This is a no-op
		}

		public UaUiPlatformFrame.ExternalFocusable[] getTopExternalFocusablesIfAny() {
			return null;
		}
	}	
}
