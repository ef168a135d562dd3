/*
 * Base model for frames built only from widgets, delegating theme, nav actions, title icon, menus,
 * alerts and back handling to a required container. The title can change, and each change notifies
 * an optional listener. A back gesture first walks from the focused widget up through its parents,
 * and falls back to the container's back press only if none consumes it. The context menu joins
 * frame-specific actions with the container's global ones. The inner callback and close handler
 * adapt this model to toolkit hooks, and both route to the container's back press.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Provides the UI definition required to visually present a Kiosk UI frame that is purely made up of
 * widgets.
 *
 * There is always a container provided.
 */
public abstract class WidgetUaFrameUiModel implements UaFrameUiModel {

    /**
     * Required; every delegated property and behaviour goes through it.
     */
    private final Container container;
    private String title;
    /**
     * Holds at most one listener; setListener replaces the earlier one, and null detaches it.
     */
    private Listener listenerIfAny;
    /**
     * May be null. It is read only through getFrameSpecificActionsIfAny, which subclasses can
     * override.
     */
    private final UaMenuActionList frameActionListIfAny;

    // construction

    public WidgetUaFrameUiModel(Container container, String title, UaMenuActionList frameActionListIfAny) {
        // The container and title must be non-null; only the frame action list may be null.
        if (title == null || container == null) {
            throw new IllegalArgumentException();
        }
        this.container = container;
        this.title = title;
        this.frameActionListIfAny = frameActionListIfAny;
    }

    public WidgetUaFrameUiModel(Container container, String title) {
        this(container, title, null);
    }

    // properties

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if (title == null) {
            throw new IllegalArgumentException();
        }
        this.title = title;
        // The listener fires after the field is updated, so it sees the new title. It fires even
        // when the title is unchanged.
        if (listenerIfAny != null) {
            listenerIfAny.handleTitleChanged();
        }
    }

    public UaTheme getTheme() {
        return container.getTheme();
    }

    public Action.WithImage[] getNavActionsIfAny() {
        return container.getNavActionsIfAny();
    }

    public String getTitleIconNameIfAny() {
        return container.getTitleIconNameIfAny();
    }

    public void setListener(Listener listenerIfAny) {
        this.listenerIfAny = listenerIfAny;
    }

    // behavior

    public void handleBackGesture(UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {
        // The focused widget and its ancestors get the first chance to consume the gesture; otherwise the
        // container handles it as a back press.
        if (!bubbleUpBackGesture(widgetFrame, focusWidgetIfAny)) {
            container.handleBackPressed();
        }
    }

    /**
     * @param focusWidgetIfAny is the widget that has focus, if any. this will get passed to the menu provider
     * of the container.
     */
    public final UaMenuActionList getContextMenu(UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {
        // Passes the frame and focused widget through as given, unlike getContextMenuIfAny, which
        // asks the container with both set to null.
        return container.getMenuActionListIfAny(widgetFrame, focusWidgetIfAny);
    }

    public final UaMenuActionList getContextMenuIfAny() {
        UaMenuActionList frameActions = getFrameSpecificActionsIfAny();
        UaMenuActionList globalActions = container.getMenuActionListIfAny(null, null);
        if (globalActions != null) {
            // With both lists present, a new list built from the frame actions gets a separator
            // and then the global actions. With only one list present, that list is returned as
            // is; with neither, the result is null.
            frameActions = frameActions != null ? new UaMenuActionList(frameActions).addSeparator().append(globalActions)
                    : globalActions;
        }
        return frameActions;
    }

    /**
     * Skips widget bubbling and goes straight to the container. The close handler, the action
     * callback and closeFrame all use this path.
     */
    public void handleBackGesture() {
        container.handleBackPressed();
    }

    public final void showAlert(String message, int type) {
        // The alert goes through the context nested inside the container's action context.
        container.getActionContext().getActionContext().showAlert(message, type);
    }

    // toolkit support

    public NativeActionCallback createActionCallback() {
        // Each call returns a new callback bound to this model, and that callback rebuilds the
        // menu on every query.
        return new FrameActionProvider();
    }

    public Toolkit.FrameCloseHandler createCloseHandler() {
        return new CloseHandler();
    }

    // inner types

    public interface Container extends UaFrameUiModel.Container, MenuProvider {

        Action.IxnContext getActionContext();

        Action.WithImage[] getNavActionsIfAny();

        String getTitleIconNameIfAny();

        /**
         * Stores the required action context and theme. Nav actions and the title icon default to
         * null, and subclasses must supply menu lookup and back handling.
         */
        abstract class Abstract implements Container {

            private final Action.IxnContext actionContext;
            private final UaTheme theme;

            public Abstract(Action.IxnContext actionContext, UaTheme theme) {
                if (actionContext == null || theme == null) {
                    throw new IllegalArgumentException();
                }
                this.actionContext = actionContext;
                this.theme = theme;
            }

            public final UaTheme getTheme() {
                return theme;
            }

            public final Action.IxnContext getActionContext() {
                return actionContext;
            }

            public Action.WithImage[] getNavActionsIfAny() {
                return null;
            }

            public String getTitleIconNameIfAny() {
                return null;
            }

            public abstract UaMenuActionList getMenuActionListIfAny(UaUiPlatformFrame widgetFrame,
                    Toolkit.Widget focusWidgetIfAny);

            public abstract void handleBackPressed();
        }
    }

    public interface Listener {

        void handleTitleChanged();
    }

    private final class CloseHandler implements Toolkit.FrameCloseHandler {

        public void closeFrame() {
            handleBackGesture();
        }
    }

    private final class FrameActionProvider implements NativeActionCallback {

        public boolean executeDefaultAction() {
            return false;
        }

        public boolean getHasActions() {
            // Rebuilds the combined menu on each call. A null or empty list both count as having
            // no actions.
            UaMenuActionList contextMenu = getContextMenuIfAny();
            return contextMenu != null && !contextMenu.getIsEmpty();
        }

        public void addActionsToList(UaMenuActionList list, Toolkit.Widget descendantWithFocus) {
            // The focused descendant is ignored; only the frame-plus-global menu is appended.
            UaMenuActionList contextMenu = getContextMenuIfAny();
            if (contextMenu != null) {
                list.append(contextMenu);
            }
        }

        public boolean handleBackGesture() {
            WidgetUaFrameUiModel.this.handleBackGesture();
            // Always reports the gesture as consumed, because the container has already received
            // the back press.
            return true;
        }
    }

    /**
     * The owning container provides its displayable menu items through this consistently named interface.
     */
    public interface MenuProvider {

        UaMenuActionList getMenuActionListIfAny(UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny);
    }

    protected UaMenuActionList getFrameSpecificActionsIfAny() {
        return frameActionListIfAny;
    }

    /**
     * Bubble up. Returns true if handled, false otherwise.
     */
    private boolean bubbleUpBackGesture(UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {
        boolean bubbledUpBackGesture = false;
        if (widgetFrame != null) {
            // The walk starts at the focused widget, or at the frame's root container when nothing
            // has focus. It climbs parent containers until one returns true or the chain ends at
            // null.
            Toolkit.Widget current =
                    focusWidgetIfAny == null ? widgetFrame.getContainer() : focusWidgetIfAny;
            while (current != null) {
                bubbledUpBackGesture = current.handleBackGesture();
                if (bubbledUpBackGesture) {
                    break;
                }
                current = current.getParentContainerIfAny();
            }
        } else {
            // Without a platform frame there is no widget chain, so false is returned and the
            // caller falls back to the container.
            Log.error(new StringBuffer("Native frame not set on frame (")
                .append(getTitle()).append(").").toString());
        }
        return bubbledUpBackGesture;
    }

    protected final Container getContainer() {
        return container;
    }

    protected final void closeFrame() {
        // Closing is expressed as a container back press, so no widget can intercept it.
        handleBackGesture();
    }

    /**
     * Concrete subclass that adds nothing, for frames that need only the base behaviour.
     */
    public static final class Default extends WidgetUaFrameUiModel {

        public Default(Container container, String title, UaMenuActionList frameActionListIfAny) {
            super(container, title, frameActionListIfAny);
        }

        public Default(Container container, String title) {
            this(container, title, null);
        }
    }
}
