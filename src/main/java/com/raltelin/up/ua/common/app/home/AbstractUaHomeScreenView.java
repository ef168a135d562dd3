/*
 * Provides the shared base for a home screen that shows interactions, main-menu tasks and custom
 * actions as selectable item widgets inside a platform frame. The constructor checks its
 * collaborators, reads icon sizes and the theme from the widget toolkit, and only then asks the
 * subclass for its first frame through createFrame. Each item controller builds its widget through
 * the subclass's createItemView and serves as the view's data model, its selection action, or
 * both. Selecting an item goes through an ActionListener such as ItemSelectionListener, which
 * clears every selection before marking the chosen item, and the item's action then runs a short
 * moment later on the platform timer. Back handling, frame changes and global menu actions are all
 * forwarded to the enclosing frame-stack model.
 */
package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.app.ixn.UaInvocSetUserActionApi;
import com.raltelin.up.ua.common.app.kpi.UaKpiComputation;
import com.raltelin.up.ua.common.app.kpi.UaKpiValue;
import com.raltelin.up.ua.common.app.kpi.UaKpiValueAggregationUtils;
import com.raltelin.up.ua.common.frame.FrameStackController;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.UaDateFormat;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaHomeScreenItemView;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.WidgetHighlightProvider;
import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

public abstract class AbstractUaHomeScreenView implements UaHomeScreenView {

    /**
     * Tile label for the list of ongoing activities. Nothing in this class reads it, so it is
     * there for subclasses.
     */
    protected static final String CURRENT_ACTIVITIES_LABEL = "Current Activities";
    /**
     * Fallback home screen title, used by getHomeScreenLabel when no main menu is available.
     */
    protected static final String ROOT_FOLDER_LABEL = "Home";
    
    /**
     * Shared listener that gives the screen single selection. Item controllers are typically
     * handed this one instance as their ActionListener.
     */
    protected final ItemSelectionListener itemSelectionListener = new ItemSelectionListener();

    /**
     * The KPI computation is the only optional argument, and null turns off KPI values for every
     * item. Every other reference is required and is checked before any field is assigned. isTile
     * only picks the three icon sizes read from the theme's image-name set.
     */
    public AbstractUaHomeScreenView(UaUiPlatform.UiFactory frameFactory, MainMenu.Provider mainMenuProvider, UaIxSet ixProvider, UaInvocSetUserActionApi taskIxnApi, boolean isTile,
            UaKpiComputation kpiComputationIfAny, FrameStackController.EnclosingModel enclosingModel, Enclosure enclosure) {
        if (frameFactory == null || mainMenuProvider == null || enclosingModel == null || taskIxnApi == null || ixProvider == null || enclosure == null) {
            throw new IllegalArgumentException();
        }
        uiFactory = frameFactory;
        this.mainMenuProvider = mainMenuProvider;
        this.ixProvider = ixProvider;
        this.taskIxnApi = taskIxnApi;
        this.kpiComputationIfAny = kpiComputationIfAny;
        this.enclosingModel = enclosingModel;
        this.frameUiModelContainer = new FrameUiModelContainer();
        this.enclosure = enclosure;

        // Assumes the toolkit already has a theme set, because the image-name set is read from it
        // without a null check.
        final UaTheme.ImageNameSet images = uiFactory.getWidgetToolkit().getThemeIfSet().getImageNameSet();
        iconSize = images.getHomeScreenIconSize(isTile);
        decoratorIconSize = images.getHomeScreenDecoratorIconSize(isTile);
        kpiIconSize = images.getHomeScreenKpiIconSize(isTile);

        final Toolkit toolkit = frameFactory.getWidgetToolkit();
        toolkitUtils = new Toolkit.Utils(toolkit);
        theme = toolkit.getThemeIfSet();

        // createFrame runs last, so every field of this class is set by the time it runs. The
        // fields of a subclass, however, are not yet initialized at that point, because the
        // subclass's initializers run after this constructor returns.
        this.currentFrame = createFrame();
    }

    public final UaUiPlatformFrame getCurrentFrame() {
        return currentFrame;
    }

    protected final void goBack() {
        this.enclosingModel.handleBack();
    }

    /**
     * Stores the frame before telling the enclosing model. When the model receives the transition
     * code and reads getCurrentFrame, it therefore sees the new frame.
     */
    protected final void setCurrentFrame(UaUiPlatformFrame newCurrentFrame, int transition) {
        currentFrame = newCurrentFrame;
        this.enclosingModel.handleCurFrameChanged(transition);
    }

    /**
     * Reads the main menu again on every call, so the title follows menu changes. A menu that
     * exists wins, and "Home" is used only when there is none.
     */
    protected final String getHomeScreenLabel() {
        final MainMenu menu = mainMenuProvider.getMainMenuIfAny();
        return menu != null ? menu.getRootLabel() : ROOT_FOLDER_LABEL;
    }

    protected final WidgetUaFrameUiModel.Container getFrameUiModelContainer() {
        return frameUiModelContainer;
    }

    /**
     * Delegates the refresh schedule to the enclosure. Calling this again leaves the rescheduling
     * policy to the enclosure.
     */
    protected final void resetRefreshTimer() {
        enclosure.scheduleRefresh();
    }

    /**
     * A null icon name returns null straight away without touching the theme. Any other name is
     * loaded at the KPI icon size fixed in the constructor.
     */
    protected final UaLlUiPlatform.Image loadKpiIconIfAny(String iconNameIfAny) {
        return iconNameIfAny == null ? null : theme.getImageSet().loadHomeScreenKpiIcon(iconNameIfAny, kpiIconSize);
    }

    /**
     * Collects only report interactions and sorts them with IxSorter, which orders them by name
     * here since all are reports. When no report exists the method returns null rather than an
     * empty array, so callers must test for null.
     */
    protected final UaIxn[] getSortedReportIxnsIfAny() {
        final WlArrayList ixns = new WlArrayList(10);
        final UaIxn[] allIxns = ixProvider.getAllIxns();
        for (int i = 0; i < allIxns.length; i++) {
            final UaIxn ixn = allIxns[i];
            if (UaIxn.Util.getIsReportIxn(ixn)) {
                ixns.add(ixn);
            }
        }

        final UaIxn[] result;
        if (ixns.getIsEmpty()) {
            result = null;
        } else {
            result = new UaIxn[ixns.getSize()];
            ixns.toArray(result);
            J2meCollectionUtils.sort(result, new IxSorter());
        }
        return result;
    }

    protected final UaIxn getIxnByIdStr(String ixnIdStr) {
        return ixProvider.getInteractionById(ixnIdStr);
    }

    /**
     * Keeps each interaction that does not already appear on the main menu. A report is matched by
     * its interaction id and any other interaction by its task id. An interaction without a task
     * id is always kept, and with no main menu everything is kept. The result is sorted reports
     * first and then by name, or is null if nothing is left.
     */
    protected final UaIxn[] getSortedNonMainMenuIxnsIfAny() {
        final WlArrayList ixns = new WlArrayList(10);
        final MainMenu mainMenu = mainMenuProvider.getMainMenuIfAny();
        final UaIxn[] allIxns = ixProvider.getAllIxns();
        for (int i = 0; i < allIxns.length; i++) {
            final UaIxn ixn = allIxns[i];
            final boolean onMainMenu;
            final boolean isReportIxn = UaIxn.Util.getIsReportIxn(ixn);
            if (isReportIxn) {
                // Reports are listed on the menu by interaction id, whereas tasks use the task id
                // below.
                onMainMenu = mainMenu != null && mainMenu.containsReport(ixn.getId());
            } else {
                final String taskId = ixn.getTaskIdIfAny();
                onMainMenu = mainMenu != null && taskId != null && mainMenu.containsTask(taskId);
            }
            if (!onMainMenu) {
                ixns.add(ixn);
            }
        }

        final UaIxn[] result;
        if (ixns.getIsEmpty()) {
            result = null;
        } else {
            result = new UaIxn[ixns.getSize()];
            ixns.toArray(result);
            J2meCollectionUtils.sort(result, new IxSorter());
        }
        return result;
    }

    /**
     * Filters the already sorted report list, so the output keeps the by-name order. It returns
     * null both when there are no reports at all and when every report is on the main menu. For
     * example, reports A, B and C with only B on the menu give [A, C].
     */
    protected final UaIxn[] getSortedNonMenuReportIxnsIfAny() {
        final UaIxn[] ixns;
        final UaIxn[] reportIxns = getSortedReportIxnsIfAny();
        // getSortedReportIxnsIfAny never returns an empty array, so the length test only acts as a
        // guard.
        if (reportIxns == null || reportIxns.length <= 0) {
            ixns = null;
        } else {
            final WlArrayList reportNotOnMainMenuIxnList = new WlArrayList(reportIxns.length);
            final MainMenu mainMenuIfAny = mainMenuProvider.getMainMenuIfAny();
            for (int i = 0; i < reportIxns.length; i++) {
                final UaIxn reportIxn = reportIxns[i];
                if (mainMenuIfAny == null || !mainMenuIfAny.containsReport(reportIxn.getId())) {
                    reportNotOnMainMenuIxnList.add(reportIxn);
                }
            }
            final int numNonMainMenuReports = reportNotOnMainMenuIxnList.getSize();
            ixns = numNonMainMenuReports <= 0 ? null : (UaIxn[])reportNotOnMainMenuIxnList.toArray(new UaIxn[numNonMainMenuReports]);
        }
        return ixns;
    }

    /**
     * Called by ItemSelectionListener before it marks the newly chosen item, so it must deselect
     * every item the subclass shows.
     */
    public abstract void clearSelectedItems();
    /**
     * Called once from the base constructor, and its result becomes the initial current frame.
     */
    protected abstract UaUiPlatformFrame createFrame();
    /**
     * Builds the visual for one item. The same object may be passed as both the canvas callback
     * and the model, as interaction controllers do.
     */
    protected abstract UaHomeScreenItemView createItemView(Toolkit.Canvas canvas, UaHomeScreenItemView.UiModel model, Action.Executable selectionAction,
            UaTheme theme, WidgetHighlightProvider highlightProviderIfAny);
    /**
     * Supplies the nav actions for the frame container. It is called each time the container is
     * asked for them.
     */
    protected abstract Action.WithImage[] getFrameNavActionsIfAny(WidgetUaFrameUiModel.Container frameUiContainer);

    public abstract void populateFrame();
    public abstract void refreshAllItems();

    /**
     * Shows one interaction as a home screen item and is its own UI model, canvas callback and
     * selection action all at once. Two of these controllers are equal when their interactions
     * share an id, whatever their concrete subclass.
     */
    protected abstract class AbstractIxItemController implements ItemController, UaHomeScreenItemView.UiModel, NativeActionCallback, Action.Executable {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        /**
         * ix and actionListener are assigned before createItemView, so the view can already call
         * back into this model while it is being built. The canvas title is the interaction's
         * name, even for subclasses that override getTitle.
         */
        public AbstractIxItemController(UaIxn interaction, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            if (interaction == null || actionListener == null) {
                throw new IllegalArgumentException();
            }
            this.ix = interaction;
            this.actionListener = actionListener;
            this.view = createItemView(toolkitUtils.createCanvasWidget(this, interaction.getName()), this, this, theme, highlightProviderIfAny);
        }

        /**
         * Compares only by interaction id. For example, an IxItemController and an
         * IxItemControllerWithLabel for the same interaction are equal even though their titles
         * differ.
         */
        public boolean equals(Object object) {
            final boolean result;
            if (!(object instanceof AbstractIxItemController)) {
                result = false;
            } else {
                final AbstractIxItemController other = (AbstractIxItemController)object;
                result = UaIxn.Util.haveSameId(ix, other.ix);
            }
            return result;
        }

        public Toolkit.Widget getWidget() {
            return view.getWidget();
        }

        public String getTitle() {
            return ix.getName();
        }

        public String getDescription() {
            return "";
        }

        /**
         * Shows "New" only while the interaction's current state has not been seen, and an empty
         * string otherwise.
         */
        public String getStatus() {
            return ix.isCurrentStateNotYetSeen() ? "New" : "";
        }

        public abstract UaLlUiPlatform.Image getDecoratorIconIfAny();

        public abstract UaLlUiPlatform.Image getIconIfAny();

        /**
         * Computes the values from the interaction on every call. With no KPI computation
         * configured it returns null.
         */
        public UaKpiValue[] getKpiValuesIfAny() {
            return homeScreen.kpiComputationIfAny != null ? homeScreen.kpiComputationIfAny.computeKpiValues(ix) : null;
        }

        public UaLlUiPlatform.Image getKpiIconIfAny(String iconNameIfAny) {
            return homeScreen.loadKpiIconIfAny(iconNameIfAny);
        }

        public void refresh() {
            view.refresh();
        }

        /**
         * "Display" is always offered. "Dismiss" is added only for interactions that report
         * themselves as dismissible, and it goes straight to the task API.
         */
        public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget uaHlWidget) {
            actionList.add(new AbstractUpUaAction("Display") {
                public void execute() {
                    displayIxn();
                }
            });
            if (ix.getIsDismissible()) {
                actionList.add(new AbstractUpUaAction("Dismiss") {
                    public void execute() {
                        taskIxnApi.dismissIxn(ix);
                    }
                });
            }
        }

        /**
         * Marks this item as selected right away through the listener, then schedules displayIxn
         * on the event-thread timer with a 50 ms delay. The selection change therefore finishes
         * before the interaction is shown. It always reports the event as handled.
         */
        public boolean executeDefaultAction() {
            actionListener.handleSelected(this);
            Platform.getInstance().getEventThreadManager().getTimer().scheduleTask(new Runnable() {
                public void run() {
                    displayIxn();
                }
            }, "HomeScreenDisplayIxn", 50L);
            return true;
        }

        /**
         * The item offers actions only when its interaction is selectable, even though
         * addActionsToList always adds at least "Display".
         */
        public boolean getHasActions() {
            return ix.getIsSelectable();
        }

        public boolean handleBackGesture() {
            return false;
        }

        public boolean getIsSelected() {
            return view.getIsSelected();
        }

        public boolean getHasFocus() {
            return view.getHasFocus();
        }

        /**
         * Reaches the view only when the state actually changes, so repeating the same value does
         * nothing.
         */
        public void setIsSelected(boolean isSelected) {
            if (isSelected != view.getIsSelected()) {
                view.setIsSelected(isSelected);
            }
        }

        /**
         * The selection action given to the view does the same as a default-action press.
         */
        public boolean execute() {
            return executeDefaultAction();
        }

        public void displayIxn() {
            taskIxnApi.selectInteraction(ix);
        }

        protected final UaIxn ix;
        private final ItemController.ActionListener actionListener;
        private final UaHomeScreenItemView view;
    }

    /**
     * Base for items that are not backed by one interaction, such as main-menu tasks and custom
     * actions. The UI model is a separate object, and the subclass supplies the Action to run and
     * its own equality rule.
     */
    protected abstract class AbstractItemController implements ItemController, NativeActionCallback, Action.Executable {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        /**
         * The canvas title is titleIfAny, which may be null, and the canvas is kept so that
         * getWidget returns it directly rather than going through the view.
         */
        public AbstractItemController(UaHomeScreenItemView.UiModel uiModel, WidgetHighlightProvider highlightProviderIfAny, final ItemController.ActionListener actionListener,
                String titleIfAny) {
            if (uiModel == null || actionListener == null) {
                throw new IllegalArgumentException();
            }
            this.uiModel = uiModel;
            this.actionListener = actionListener;
            this.itemWidget = toolkitUtils.createCanvasWidget(this, titleIfAny);
            this.view = createItemView(itemWidget, uiModel, this, theme, highlightProviderIfAny);
        }

        protected UaHomeScreenItemView.UiModel getUiModel() {
            return uiModel;
        }

        protected ItemController.ActionListener getActionListener() {
            return actionListener;
        }

        protected abstract Action getAction();

        public Toolkit.Widget getWidget() {
            return itemWidget;
        }

        public UaLlUiPlatform.Image getKpiIconIfAny(String iconNameIfAny) {
            return homeScreen.loadKpiIconIfAny(iconNameIfAny);
        }

        public abstract boolean equals(Object object);

        public String toString() {
            return new StringBuffer("ItemController (title = ").append(uiModel.getTitle()).append(")").toString();
        }

        /**
         * Adds whatever getAction returns. For a custom item that can be null, and what the list
         * does with null is up to the list.
         */
        public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget uaHlWidget) {
            actionList.add(getAction());
        }

        /**
         * The listener is told about the selection even when there is no action. The action is
         * read once at call time, and that same object runs 50 ms later on the event-thread timer.
         * The method returns false only when getAction gives null.
         */
        public boolean executeDefaultAction() {
            getActionListener().handleSelected(this);
            final Action action = getAction();
            final boolean handled;
            if (action != null) {
                Platform.getInstance().getEventThreadManager().getTimer().scheduleTask(new Runnable(){
                    public void run() {
                        action.execute();
                    }
                }, "HomeScreenTaskExecute", 50L);
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }

        public boolean getHasActions() {
            return true;
        }

        public boolean handleBackGesture() {
            return false;
        }

        public boolean getIsSelected() {
            return view.getIsSelected();
        }

        public boolean getHasFocus() {
            return view.getHasFocus();
        }

        /**
         * Unlike the interaction controller, this always forwards to the view, even when the value
         * is unchanged.
         */
        public void setIsSelected(boolean isSelected) {
            view.setIsSelected(isSelected);
        }

        public void refresh() {
            view.refresh();
        }

        public boolean execute() {
            return executeDefaultAction();
        }

        private final UaHomeScreenItemView.UiModel uiModel;
        private final ItemController.ActionListener actionListener;
        private final Toolkit.Canvas itemWidget;
        private final UaHomeScreenItemView view;
    }

    /**
     * Interaction item with an icon chosen at construction time. The public constructors all use
     * the screen's default icon size, and the icon id can be overridden.
     */
    protected class IxItemController extends AbstractIxItemController {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        public IxItemController(UaIxn interaction, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            this(interaction, null, highlightProviderIfAny, actionListener);
        }

        public IxItemController(UaIxn interaction, ItemController.ActionListener actionListener) {
            this(interaction, null, null, actionListener);
        }

        public IxItemController(UaIxn interaction, String nonDefaultIconIdIfAny, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            this(interaction, nonDefaultIconIdIfAny, AbstractUaHomeScreenView.this.iconSize, highlightProviderIfAny, actionListener);
        }

        /**
         * An override icon id replaces the interaction's own icon id. If the theme cannot resolve
         * the id, the fallback is the report image for report interactions and the task image for
         * everything else, both at the requested size.
         */
        private IxItemController(UaIxn interaction, String nonDefaultIconIdIfAny, int iconSize, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            super(interaction, highlightProviderIfAny, actionListener);
            final String iconIdIfAny = nonDefaultIconIdIfAny == null ? ix.getIconIdIfAny() : nonDefaultIconIdIfAny;
            iconImage = theme.getImageSet().loadHomeScreenImage(iconIdIfAny, iconSize,
                    UaIxn.Util.getIsReportIxn(ix) ? theme.getImageSet().loadReportImage(iconSize) : theme.getImageSet().loadTaskImage(iconSize));
        }

        public UaLlUiPlatform.Image getIconIfAny() {
            return iconImage;
        }

        /**
         * The "new data" decorator is loaded on every call while the interaction is unseen, and
         * null means no decorator.
         */
        public UaLlUiPlatform.Image getDecoratorIconIfAny() {
            return ix.isCurrentStateNotYetSeen() ? homeScreen.theme.getImageSet().loadHomeScreenNewDataDecoratorIcon(homeScreen.decoratorIconSize) : null;
        }

        private final UaLlUiPlatform.Image iconImage;
    }

    /**
     * Interaction item whose displayed title is a fixed label rather than the interaction's name,
     * while equality still follows the interaction id.
     */
    protected final class IxItemControllerWithLabel extends IxItemController {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        /**
         * This overload lets the caller choose the icon size and has no highlight provider.
         */
        public IxItemControllerWithLabel(UaIxn interaction, String label, String iconIdIfAny, int iconSize, ItemController.ActionListener actionListener) {
            this(interaction, label, iconIdIfAny, iconSize, null, actionListener);
        }

        public IxItemControllerWithLabel(UaIxn interaction, String label, String iconIdIfAny, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            this(interaction, label, iconIdIfAny, AbstractUaHomeScreenView.this.iconSize, highlightProviderIfAny, actionListener);
        }

        /**
         * The label check runs only after the parent constructor has already built the view, so a
         * null label still throws but only after that work is done.
         */
        private IxItemControllerWithLabel(UaIxn interaction, String label, String iconIdIfAny, int iconSize, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            super(interaction, iconIdIfAny, iconSize, highlightProviderIfAny, actionListener);
            if (label == null) {
                throw new IllegalArgumentException();
            }
            this.label = label;
        }

        public String getTitle() {
            return label;
        }

        private final String label;
    }

    /**
     * Main-menu task entry whose selection asks the task API to select the task. Status, badge and
     * KPIs come from the task's interactions through TaskItemUiModel.
     */
    protected final class TaskItemController extends AbstractItemController {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        public TaskItemController(UaMainMenuItem.Task taskMenuItem, ItemController.ActionListener actionListener) {
            this(taskMenuItem, null, actionListener);
        }

        public TaskItemController(UaMainMenuItem.Task taskMenuItem, WidgetHighlightProvider highlightProviderIfAny, ItemController.ActionListener actionListener) {
            super(new TaskItemUiModel(taskMenuItem), highlightProviderIfAny, actionListener, taskMenuItem.getLabel());
            this.taskMenuItem = taskMenuItem;
        }

        public UaKpiValue[] getKpiValuesIfAny() {
            return getUiModel().getKpiValuesIfAny();
        }

        /**
         * Two task items match when their menu items have the same label and depth, so equal
         * labels at different depths stay distinct.
         */
        public boolean equals(Object object) {
            final boolean result;
            if (!(object instanceof TaskItemController)) {
                result = false;
            } else {
                final TaskItemController other = (TaskItemController)object;
                result = taskMenuItem.sameLabelAndDepthAs(other.taskMenuItem);
            }
            return result;
        }

        /**
         * Returns a new action on each call. The label comes from the menu item and the task id is
         * read when the action runs.
         */
        protected final Action getAction() {
            return new AbstractUpUaAction(taskMenuItem.getLabel()) {
                public void execute() {
                    taskIxnApi.selectTask(taskMenuItem.getTaskId());
                }
            };
        }

        protected UaIxn[] getIxnsForTaskIfAny() {
            return ixProvider.getIxnsForTaskIfAny(taskMenuItem.getTaskId());
        }

        private final UaMainMenuItem.Task taskMenuItem;
    }

    /**
     * Main-menu entry that runs a custom action supplied by the menu item.
     */
    protected final class CustomItemController extends AbstractItemController {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        /**
         * The constructor dereferences getActionIfAny to get the canvas title, so the menu item
         * must carry a non-null action here. useTileStyle is accepted but is not stored.
         */
        public CustomItemController(UaMainMenuItem.CustomAction customMenuItem, final ItemController.ActionListener actionListener, WidgetHighlightProvider highlightProviderIfAny, boolean useTileStyle) {
            super(new CustomItemUiModel(customMenuItem), highlightProviderIfAny, actionListener, customMenuItem.getActionIfAny().getLabel());
            this.customMenuItem = customMenuItem;
        }

        /**
         * Equality is delegated to the custom menu items themselves.
         */
        public boolean equals(Object object) {
            return !(object instanceof CustomItemController) ? false : ((CustomItemController)object).customMenuItem.equals(customMenuItem);
        }

        protected Action getAction() {
            return customMenuItem.getActionIfAny();
        }

        private final UaMainMenuItem.CustomAction customMenuItem;
    }

    /**
     * Fixed UI model for custom items, with the menu item's label and icon, an empty description
     * and status, no decorator and no KPIs.
     */
    private final class CustomItemUiModel implements UaHomeScreenItemView.UiModel {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        public CustomItemUiModel(UaMainMenuItem.CustomAction customMenuItem) {
            if (customMenuItem == null) {
                throw new IllegalArgumentException();
            }
            this.customMenuItem = customMenuItem;
            // Falls back to the theme's document image when the menu item's icon id cannot be
            // resolved.
            iconImage = theme.getImageSet().loadHomeScreenImage(customMenuItem.getIconIdIfAny(), iconSize, theme.getImageSet().loadDocumentImage(iconSize));
        }

        public String getTitle() {
            return customMenuItem.getLabel();
        }

        public String getDescription() {
            return "";
        }

        public String getStatus() {
            return "";
        }

        public UaLlUiPlatform.Image getIconIfAny() {
            return iconImage;
        }

        public UaLlUiPlatform.Image getDecoratorIconIfAny() {
            return null;
        }

        public UaKpiValue[] getKpiValuesIfAny() {
            return null;
        }

        public UaLlUiPlatform.Image getKpiIconIfAny(String iconNameIfAny) {
            return homeScreen.loadKpiIconIfAny(iconNameIfAny);
        }

        private final UaLlUiPlatform.Image iconImage;
        private final UaMainMenuItem.CustomAction customMenuItem;
    }

    /**
     * Connects home screen frames to the enclosing frame-stack model. Back presses and the menu
     * both go to that model, and the nav actions come from the subclass.
     */
    private final class FrameUiModelContainer implements WidgetUaFrameUiModel.Container {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;
        
        public UaTheme getTheme() {
            return homeScreen.theme;
        }

        /**
         * The home screen has no interaction context for actions, so the result is null.
         */
        public Action.IxnContext getActionContext() {
            return null;
        }

        public void handleBackPressed() {
            enclosingModel.handleBack();
        }

        /**
         * Returns the same global action list whatever the frame or focused widget.
         */
        public UaMenuActionList getMenuActionListIfAny(UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {
            return enclosingModel.getGlobalActions();
        }

        public Action.WithImage[] getNavActionsIfAny() {
            return getFrameNavActionsIfAny(this);
        }

        public String getTitleIconNameIfAny() {
            return homeScreen.theme.getImageNameSet().getTitleIconName();
        }
    }

    /** Orders reports before other interactions, then by name. */
    private final class IxSorter implements J2meComparator {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        /**
         * Elements that are not both interactions compare as equal. Names use String.compareTo,
         * which orders by character code and is case-sensitive. For example, task "Beta" sorts
         * before task "alpha" because 'B' is 66 and 'a' is 97, while report "Zeta" still comes
         * before both.
         */
        public int compare(Object obj1, Object obj2) {
            final int order;
            if (obj1 instanceof UaIxn && obj2 instanceof UaIxn) {
                final UaIxn ix1 = (UaIxn)obj1;
                final UaIxn ix2 = (UaIxn)obj2;
                if (UaIxn.Util.getIsReportIxn(ix1) && !UaIxn.Util.getIsReportIxn(ix2)) {
                    order = -1;
                } else if (!UaIxn.Util.getIsReportIxn(ix1) && UaIxn.Util.getIsReportIxn(ix2)) {
                    order = 1;
                } else {
                    order = ix1.getName().compareTo(ix2.getName());
                }
            } else {
                order = 0;
            }
            return order;
        }
    }

    /**
     * Live UI model for a task menu item. Status, badge and KPIs ask the interaction set again on
     * every call, so they follow new and removed task interactions without rebuilding the item.
     */
    private final class TaskItemUiModel implements UaHomeScreenItemView.UiModel {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;
        
        public TaskItemUiModel(UaMainMenuItem.Task taskMenuItem) {
            if (taskMenuItem == null) {
                throw new IllegalArgumentException();
            }
            this.taskMenuItem = taskMenuItem;
            this.taskId = taskMenuItem.getTaskId();
            this.iconImage = theme.getImageSet().loadHomeScreenImage(taskMenuItem.getIconIdIfAny(), iconSize, theme.getImageSet().loadTaskImage(iconSize));
        }

        public String getTitle() {
            return taskMenuItem.getLabel();
        }

        public String getDescription() {
            return "";
        }

        /**
         * Finds the newest timestamp among the task's interactions, counting an interaction with
         * no data as 0. For example, timestamps 1000, 5000 and 3000 give 5000, which is formatted
         * as the time elapsed until now. If there are no interactions, or every timestamp is 0,
         * the status is empty.
         */
        public String getStatus() {
            final String status;
            if (ixProvider.getNumIxnsForTask(taskId) < 1) {
                status = "";
            } else {
                final StringBuffer statusStr = new StringBuffer();
                final UaIxn[] ixns = ixProvider.getIxnsForTaskIfAny(taskId);
                if (ixns != null && ixns.length > 0) {
                    long lastUpdateTime;
                    {
                      final IxData ixDataIfAny = ixns[0].getIxData();
                      lastUpdateTime = ixDataIfAny == null ? 0 : ixDataIfAny.getTimestamp();
                    }
                    // Starts at index 1 because the first element's timestamp seeded
                    // lastUpdateTime above.
                    for (int i = 1; i < ixns.length; i++) {
                        final IxData ixDataIfAny = ixns[i].getIxData();
                        final long time = ixDataIfAny == null ? 0 : ixDataIfAny.getTimestamp();
                        if (time > lastUpdateTime) {
                            lastUpdateTime = time;
                        }
                    }
                    if (lastUpdateTime > 0) {
                        statusStr.append("Updated ");
                        statusStr.append(UaDateFormat.formatHrDuration(lastUpdateTime, System.currentTimeMillis()));
                        statusStr.append(" ago");
                    }
                }
                status = statusStr.toString();
            }
            return status;
        }

        public UaLlUiPlatform.Image getIconIfAny() {
            return iconImage;
        }

        /**
         * The badge is built from the number of interactions for the task at the decorator size. A
         * count of 0 or less shows no decorator.
         */
        public UaLlUiPlatform.Image getDecoratorIconIfAny() {
            final int numTaskInvocations = ixProvider.getNumIxnsForTask(taskId);
            return numTaskInvocations <= 0 ? null : theme.getImageSet().loadHomeScreenDecoratorIcon(numTaskInvocations, decoratorIconSize);
        }

        /**
         * A single interaction gives its own KPI values, and several are combined through the
         * aggregation helper. Values are null when there is no task id, no interaction or no KPI
         * computation.
         */
        public UaKpiValue[] getKpiValuesIfAny() {
            UaKpiValue[] values = null;
            if (taskId != null) {
                final UaIxn[] ixns = ixProvider.getIxnsForTaskIfAny(taskId);
                if (ixns != null && ixns.length > 0 && kpiComputationIfAny != null) {
                    values = ixns.length == 1 ? kpiComputationIfAny.computeKpiValues(ixns[0]) :
                        UaKpiValueAggregationUtils.aggregateValuesForIxns(kpiComputationIfAny, ixns, 1);
                }
            }
            return values;
        }

        public UaLlUiPlatform.Image getKpiIconIfAny(String iconNameIfAny) {
            return homeScreen.loadKpiIconIfAny(iconNameIfAny);
        }

        private final UaMainMenuItem.Task taskMenuItem;
        private final String taskId;
        private final UaLlUiPlatform.Image iconImage;
    }

    /**
     * Contract the subclasses use to keep items and drive selection and refresh, separate from the
     * view-facing UI model.
     */
    public interface ItemController {

        interface ActionListener {
            public void handleSelected(ItemController selectedItem);
        }

        boolean getIsSelected();
        boolean getHasFocus();
        void setIsSelected(boolean isSelected);
        Toolkit.Widget getWidget();
        void refresh();
    }

    /**
     * The three icon sizes are fixed once in the constructor from the tile flag and the theme's
     * image-name set.
     */
    protected final int iconSize;
    protected final int decoratorIconSize;
    protected final int kpiIconSize;
    protected final Toolkit.Utils toolkitUtils;
    protected final UaUiPlatform.UiFactory uiFactory;
    protected final MainMenu.Provider mainMenuProvider;
    /**
     * Null when KPIs are turned off, and every KPI getter checks it before use.
     */
    protected final UaKpiComputation kpiComputationIfAny;
    protected final UaTheme theme;

    private final UaIxSet ixProvider;
    private final UaInvocSetUserActionApi taskIxnApi;
    private final FrameStackController.EnclosingModel enclosingModel;
    private final WidgetUaFrameUiModel.Container frameUiModelContainer;
    private final Enclosure enclosure;

    /**
     * The only mutable field. It changes only through setCurrentFrame, which also notifies the
     * enclosing model.
     */
    private UaUiPlatformFrame currentFrame;

    /**
     * Enforces single selection by clearing every item through the subclass before it marks the
     * chosen one.
     */
    protected final class ItemSelectionListener implements ItemController.ActionListener {

        final AbstractUaHomeScreenView homeScreen = AbstractUaHomeScreenView.this;

        public void handleSelected(ItemController selectedItem) {
            // Clearing first means the chosen item is reselected last, so it ends up selected even
            // if it was selected before.
            clearSelectedItems();
            selectedItem.setIsSelected(true);
        }
    }
}
