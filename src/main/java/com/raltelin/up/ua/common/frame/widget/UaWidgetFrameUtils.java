/*
 * Builds platform frames for widget screens. Each create path takes a title, action callback and
 * close handler from a frame model and wraps them in an anonymous container that supplies menu
 * actions, back handling, theme and navigation actions. It then asks the frame factory to create
 * the frame, and a specialised builder fills the new frame's container. The UiFactory passed to
 * the row-details and about paths also serves as the frame factory. Menu actions are collected by
 * walking from the focused widget up through its parent containers.
 */
package com.raltelin.up.ua.common.frame.widget;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.frame.OptionsUaFrameUiModel;
import com.raltelin.up.ua.common.frame.SignUpUaFrameUiModel;
import com.raltelin.up.ua.common.frame.UaFrameUiModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Utility methods for creating and populating widget frames.
 */
public final class UaWidgetFrameUtils {
	/**
	 * The frame is created before population because the builder fills retval.getContainer(). That
	 * uses the toolkit taken from the same UiFactory that created the frame.
	 */
	public static UaUiPlatformFrame createRowDetails(final WidgetUaFrameUiModel frameUiModel, final RowDetailsUiModel uiModel, final UaUiPlatform.UiFactory uiFactory) {
		final Toolkit widgetToolkit = uiFactory.getWidgetToolkit();
		final UaUiPlatformFrame retval = createFrame(frameUiModel, uiFactory, widgetToolkit);
		RowDetailsWidgetFrameBuilder.populateContainer(uiModel, widgetToolkit, retval.getContainer());
		return retval;
	}
	
	public static UaUiPlatformFrame createOptionsFrame(final OptionsUaFrameUiModel optionsUiModel, final UaUiPlatformFrame.Factory frameFactory, final Toolkit widgetToolkit, final AbstractUpUaAction signUpAction) {
		// Back navigation is shown only outside the logged-out state: a logged-out options model
		// gets an empty navigation action array.
		final UaUiPlatformFrame retval = createFrame(optionsUiModel, frameFactory, widgetToolkit, !optionsUiModel.getIsInLoggedOutState());
		OptionsWidgetUaFrame.populateFrame(optionsUiModel, widgetToolkit, retval, signUpAction);
		return retval;
	}
	
	public static UaUiPlatformFrame createSignUpFrame(final SignUpUaFrameUiModel signUpUiModel, final UaUiPlatformFrame.Factory frameFactory, final Toolkit widgetToolkit) {
		// This goes through the public overload, which always passes hasBackAction as true, so
		// sign-up frames always carry a back action.
		final UaUiPlatformFrame retval = createFrame(signUpUiModel, frameFactory, widgetToolkit);
		SignUpWidgetUaFrame.populateFrame(signUpUiModel, widgetToolkit, retval);
		return retval;
	}
	
	public static UaUiPlatformFrame createAboutFrame(final WidgetUaFrameUiModel uiModel, final UaUiPlatform.UiFactory uiFactory, final boolean hasNavBack) {
		// Unlike the other create paths, the caller decides whether the back navigation action
		// appears.
		final UaUiPlatformFrame doodahFrame = createFrame(uiModel, uiFactory, uiFactory.getWidgetToolkit(), hasNavBack);
		BackdropWidgetFrameBuilder.populateFrame(uiModel, uiFactory.getWidgetToolkit(), doodahFrame);
		return doodahFrame;
	}
	
	/**
	 * The caller's container is used as given, and the spec comes from
	 * Toolkit.DefaultContainerSpec.createDefault(). So the title and any action callback are not
	 * put into the root container spec here.
	 */
	public static UaUiPlatformFrame createFrame(final WidgetUaFrameUiModel.Container frameContainer, final String title, final UaUiPlatformFrame.Factory frameFactory) {
		final WidgetUaFrameUiModel frameUiModel = new WidgetUaFrameUiModel.Default(frameContainer, title);
		return frameFactory.createWidgetFrame(Toolkit.DefaultContainerSpec.createDefault(), frameUiModel);
	}
	
	/**
	 * This public entry fixes hasBackAction to true, so frames built through it always get one
	 * back navigation action.
	 */
	public static UaUiPlatformFrame createFrame(final String title, final NativeActionCallback actionProvider, final Toolkit.FrameCloseHandler frameCloseHandlerIfAny, final UaUiPlatformFrame.Factory frameFactory, final Toolkit widgetToolkit) {
		return createFrame(title, actionProvider, true /* hasBackAction */, frameCloseHandlerIfAny, frameFactory, widgetToolkit);
	}
	
	/**
	 * Every createFrame path except the container overload ends here. The anonymous container
	 * below holds the close handler, toolkit and back flag as captured final values.
	 */
	private static UaUiPlatformFrame createFrame(final String frameTitle, final NativeActionCallback actionProvider, final boolean hasBackAction, final Toolkit.FrameCloseHandler frameCloseHandlerIfAny, final UaUiPlatformFrame.Factory frameFactory, final Toolkit widgetToolkit) {
		final WidgetUaFrameUiModel.Container frameContainer = new WidgetUaFrameUiModel.Container() {
			// With a focused widget, actions come from that widget and each of its ancestors.
			// Without one, only the frame's root container adds actions, with a null focus.
			public UaMenuActionList getMenuActionListIfAny(final UaUiPlatformFrame widgetFrame, final Toolkit.Widget focusWidgetIfAny) {
				final UaMenuActionList menuActions = new UaMenuActionList();
				if (focusWidgetIfAny != null) {
					addWidgetActionsRecursive(menuActions, focusWidgetIfAny);
				} else {
					widgetFrame.getContainer().addActionsToList(menuActions, null /* focusWidgetIfAny */);
				}
				return menuActions;
			}
			// A back press closes the frame only when a close handler was supplied; with none, the
			// press does nothing.
			public void handleBackPressed() {
				if (frameCloseHandlerIfAny != null) frameCloseHandlerIfAny.closeFrame();
			}
			public UaTheme getTheme() {
				return widgetToolkit.getThemeIfSet();
			}
			// Returns either one back action or an empty array, never null. The back action calls
			// this same container's handleBackPressed.
			public Action.WithImage[] getNavActionsIfAny() {
				return hasBackAction ? new Action.WithImage[] { createTitleNavBack(this) } : new Action.WithImage[0];
			}
			// The title icon name is read from the toolkit's current theme on each call, not
			// cached.
			public String getTitleIconNameIfAny() {
				return getTheme().getImageNameSet().getTitleIconName();
			}
			public Action.IxnContext getActionContext() {
				return null;
			}
		};
		final WidgetUaFrameUiModel frameUiModel = new WidgetUaFrameUiModel.Default(frameContainer, frameTitle);
		// The root container spec carries the frame title and the model's action callback; its
		// third argument is null.
		final Toolkit.ContainerWidgetSpec rootContainerSpec = new Toolkit.DefaultContainerSpec(frameTitle, actionProvider, null);
		return frameFactory.createWidgetFrame(rootContainerSpec, frameUiModel);
	}
	
	public static UaUiPlatformFrame createFrame(final WidgetUaFrameUiModel uiModel, final UaUiPlatformFrame.Factory frameFactory, final Toolkit widgetToolkit) {
		return createFrame(uiModel.getTitle(), uiModel.createActionCallback(), uiModel.createCloseHandler(), frameFactory, widgetToolkit);
	}
	
	private static UaUiPlatformFrame createFrame(final WidgetUaFrameUiModel uiModel, final UaUiPlatformFrame.Factory frameFactory, final Toolkit widgetToolkit, final boolean hasBackAction) {
		return createFrame(uiModel.getTitle(), uiModel.createActionCallback(), hasBackAction, uiModel.createCloseHandler(), frameFactory, widgetToolkit);
	}
	
	/**
	 * Climbs from the focused widget until getParentContainerIfAny returns null. Each level
	 * receives the original focus widget, not itself. A null focus adds nothing to the list.
	 */
	public static void addWidgetActionsRecursive(final UaMenuActionList actionList, final Toolkit.Widget focusWidgetIfAny) {
		Toolkit.Widget ancestor = focusWidgetIfAny;
		while (ancestor != null) {
			ancestor.addActionsToList(actionList, focusWidgetIfAny);
			ancestor = ancestor.getParentContainerIfAny();
		}
	}
	
	/**
	 * The back action delegates to the container's handleBackPressed and always reports true from
	 * execute. Its icons come from the container's theme.
	 */
	public static Action.WithImage createTitleNavBack(final UaFrameUiModel.Container frameContainer) {
		final Action.Executable action = new Action.Executable() {
			public boolean execute() {
				frameContainer.handleBackPressed();
				return true;
			}
		};
		return createTitleNavBack(frameContainer.getTheme(), action);
	}
	/**
	 * Pairs the executable with the theme's back icon name and its highlighted variant.
	 */
	public static Action.WithImage createTitleNavBack(final UaTheme uiTheme, final Action.Executable executable) {
		final UaTheme.ImageNameSet imageNameSet = uiTheme.getImageNameSet();
		final Action.WithImage retval = new Action.WithImage(executable, imageNameSet.getActionIconBackName(), imageNameSet.getActionIconBackHighlightName());
		return retval;
	}
}
