/*
 * Builds a tile-grid home screen that shows one folder of items at a time, walking a tree of item
 * controllers built from the main menu, the non-menu report interactions and the current non-menu
 * task interactions. populateFrame rebuilds the whole tree, then reopens the folder equivalent to
 * the one shown before, or the root. setCurrentFolder is the single path for changing folders: it
 * builds or reuses a frame through createFrame, refills the grid through rebuildScreen and
 * restarts the refresh timer when tiles carry KPI values. The "Open folder" action moves down the
 * tree and BackActionHandler moves up it, both through setCurrentFolder. currentRootContainer,
 * currentItemFolder and rootItemController are the shared state these methods read and replace.
 */
package com.raltelin.up.ua.common.app.home;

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
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.layout.GridLayout;
import com.raltelin.up.ua.common.widget.theme.UaHomeScreenItemView;
import com.raltelin.up.ua.common.widget.theme.UaHomeScreenTileItemView;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.WidgetHighlightProvider;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class UaHomeScreenTileView extends AbstractUaHomeScreenView {
    private Toolkit.Container currentRootContainer;
    /**
     * Root of the tree rebuilt by each populateFrame call; the title prefix and the "at top level"
     * checks compare against it by identity.
     */
    private FolderItemController rootItemController;
    /**
     * Folder whose children are shown in the grid; null until the first setCurrentFolder call,
     * which populateFrame makes.
     */
    private FolderItemController currentItemFolder;
    private GridLayout layout;
    private Toolkit.ContainerWidgetSpec containerWidgetSpec;

    /**
     * Visitor that turns one main-menu item into a controller; createItemController stores the
     * visit's result in itemController and returns it, and createMainMenuItems makes a new factory
     * for every item, so one visit never overwrites another's result.
     */
    private final class ItemControllerFactory implements UaMainMenuItem.Visitor {

        final UaHomeScreenTileView tileView = UaHomeScreenTileView.this;
        private ItemController itemController = null;

        public ItemController createItemController(UaMainMenuItem menuItem) {
            menuItem.accept(this);
            return itemController;
        }

        private ItemControllerFactory() {
        }

        /**
         * Builds child controllers first, each through its own factory, and only then wraps them
         * in a folder, so nested submenus become nested FolderItemControllers.
         */
        public void visitSubmenu(UaMainMenuItem.Submenu submenu) {
            int numChildren = submenu.getNumItems();
            ItemController[] childMenuItemControllers = new ItemController[numChildren];
            for (int i = 0; i < numChildren; i++) {
                childMenuItemControllers[i] = createMainMenuItems(submenu
                        .getChild(i));
            }
            itemController = new FolderItemController(submenu,
                    childMenuItemControllers, itemSelectionListener);
        }

        public void visitTask(UaMainMenuItem.Task task) {
            itemController = tileView.new TaskItemController(task,
                    tileView.itemSelectionListener);
        }

        public void visitReport(UaMainMenuItem.Report report) {
            // Resolves the report's interaction id to an interaction before wrapping it with the
            // report's own label and icon.
            UaIxn interaction = tileView.getIxnByIdStr(report
                    .getReportIxnId());
            itemController = tileView.new IxItemControllerWithLabel(interaction,
                    report.getLabel(), report.getIconIdIfAny(), tileView.iconSize,
                    tileView.itemSelectionListener);
        }

        public void visitCurrentActivities(
                UaMainMenuItem.CurrentActivities currentActivities) {
            // Produces no controller; createTaskOrFolderMenuItems skips null results at the top
            // level of the menu.
            itemController = null;
        }

        public void visitCustomAction(UaMainMenuItem.CustomAction customMenuItem) {
            itemController = tileView.new CustomItemController(customMenuItem,
                    tileView.itemSelectionListener, null, true);
        }
    }

    /**
     * Creates a tile-based home screen view.
     */
    public UaHomeScreenTileView(UaUiPlatform.UiFactory frameFactory,
            MainMenu.Provider mainMenuProvider,
            UaIxSet ixSet, UaInvocSetUserActionApi taskActionApi,
            UaKpiComputation kpiComputationIfAny,
            FrameStackController.EnclosingModel appUiModelIfAny, UaHomeScreenView.Enclosure enclosure) {
        super(frameFactory, mainMenuProvider, ixSet,
                taskActionApi, true, kpiComputationIfAny, appUiModelIfAny, enclosure);
    }

    /**
     * Uses transition type 0, so an existing current frame is kept and only its title is updated.
     */
    protected UaUiPlatformFrame createFrame() {
        return createFrame(getHomeScreenLabel(), 0);
    }

    /**
     * Expects currentRootContainer to have been set by an earlier createFrame call, since it is
     * cleared before anything is rebuilt.
     */
    public void populateFrame() {
        currentRootContainer.clear();

        WlArrayList nonMenuReportItemListIfAny = getNonMenuReportListIfAny();

        FolderItemController currActivitiesFolderControllerIfAny = createCurrentActivitiesFolderIfAny();

        ItemController[] taskOrFolderItems = createTaskOrFolderMenuItems();

        getCurrentFrame().getUiModel().setTitle(
                getHomeScreenLabel());

        // With no menu items and no non-menu reports, the Current Activities folder itself becomes
        // the root instead of being a single tile inside one; the root title then reads "Current
        // Activities".
        if ((taskOrFolderItems.length == 0) && (nonMenuReportItemListIfAny == null)
                && (currActivitiesFolderControllerIfAny != null)) {
            rootItemController = currActivitiesFolderControllerIfAny;
        } else {
            // Capacity reserves one slot for the optional Current Activities folder: e.g. 3 menu
            // items and 2 reports give room for 6 entries.
            WlArrayList itemControllerList = new WlArrayList(
                    ((nonMenuReportItemListIfAny == null) ? taskOrFolderItems.length + 1
                            : taskOrFolderItems.length
                                    + nonMenuReportItemListIfAny.getSize() + 1));

            // Tile order in the root: Current Activities first, then non-menu reports, then
            // main-menu items.
            if (currActivitiesFolderControllerIfAny != null) {
                itemControllerList.add(currActivitiesFolderControllerIfAny);
            }

            if (nonMenuReportItemListIfAny != null) {
                itemControllerList.addAll(nonMenuReportItemListIfAny);
            }

            itemControllerList.addAll(taskOrFolderItems);

            ItemController[] itemControllers = (ItemController[]) itemControllerList
                    .toArray(new ItemController[itemControllerList.getSize()]);

            rootItemController = new FolderItemController(getHomeScreenLabel(),
                    itemControllers, itemSelectionListener);
        }

        try {
            // The tree has just been rebuilt, so the old current folder can only be matched
            // through FolderItemController.equals, not by identity; on the first call
            // currentItemFolder is null and nothing matches.
            FolderItemController selectedFolderIfAny = findEquivalentSubFolderIfAny(
                    rootItemController, currentItemFolder);

            // Also covers the case where the old current folder was the root, because the search
            // only compares the root's descendants.
            if (selectedFolderIfAny == null) {
                selectedFolderIfAny = rootItemController;
            }

            // Transition 0 keeps the current frame instead of pushing a new one.
            setCurrentFolder(selectedFolderIfAny, 0);
        } catch (Exception e) {
            if (Log.getIsDebugEnabled()) {
                Log.debug("Selected item was removed from home screen.");
            }
        }

    }

    /**
     * Makes a callback invocation to the refresh method on each item view.
     */
    public void refreshAllItems() {
        // Only the children of the folder on screen are refreshed, not the whole tree.
        int numItems = currentItemFolder.getNumChildItems();
        for (int i = 0; i < numItems; i++) {
            ItemController item = currentItemFolder.getChildItem(i);
            item.refresh();
        }
    }

    public Action.WithImage[] getFrameNavActionsIfAny(
            WidgetUaFrameUiModel.Container frameContainer) {
        // A back navigation action is offered only below the root; at the root the frame gets no
        // nav actions.
        return (currentItemFolder == rootItemController) ? null
                : new Action.WithImage[] { UaWidgetFrameUtils.createTitleNavBack(frameContainer) };
    }

    /**
     * Controller for one folder tile: holds its child controllers, draws itself as a tile with an
     * item-count status and aggregated KPI values, and opens itself as the current folder when
     * activated.
     */
    final class FolderItemController implements ItemController, UaHomeScreenItemView.UiModel,
            NativeActionCallback, Action.Executable {

        final UaHomeScreenTileView tileView = UaHomeScreenTileView.this;
        private final String labelIfAny;
        private final UaLlUiPlatform.Image iconImage;
        private final ItemController[] itemControllers;
        private final ItemController.ActionListener actionListener;
        private final Toolkit.Canvas folderItemWidget;
        private final UaHomeScreenTileItemView view;

        /**
         * Loads the submenu's own icon through loadHomeScreenImage, handing it the generic folder
         * image as well.
         */
        public FolderItemController(UaMainMenuItem.Submenu submenu,
                ItemController[] itemControllers, ItemController.ActionListener actionListener) {
            this(
                    submenu.getLabel(),
                    UaHomeScreenTileView.this.theme.getImageSet().loadHomeScreenImage(
                            submenu.getIconIdIfAny(),
                            UaHomeScreenTileView.this.iconSize,
                           UaHomeScreenTileView.this.theme.getImageSet().loadFolderImage(UaHomeScreenTileView.this.iconSize)),
                            itemControllers, actionListener);
        }

        public FolderItemController(String label,
                ItemController[] itemControllers, ItemController.ActionListener actionListener) {
            this(label, UaHomeScreenTileView.this.theme.getImageSet().loadFolderImage(UaHomeScreenTileView.this.iconSize),
                    itemControllers, actionListener);
        }

        public FolderItemController(String label, UaLlUiPlatform.Image iconImage,
                ItemController[] itemControllers, ItemController.ActionListener actionListener) {

            // Every argument is required, including the label, so labelIfAny is never null after
            // construction.
            if (label == null || iconImage == null || itemControllers == null || actionListener == null) {
                throw new IllegalArgumentException();
            }

            this.labelIfAny = label;
            this.iconImage = iconImage;
            // Copies the children into a new array so later changes to the caller's array do not
            // alter this folder.
            this.itemControllers = new ItemController[itemControllers.length];
            J2meArrayUtils.copyAll(itemControllers, this.itemControllers);
            this.actionListener = actionListener;

            // The tile widget is created once here and reused each time rebuildScreen adds it to a
            // new grid.
            folderItemWidget = tileView.toolkitUtils.createCanvasWidget(
                    this, getTitle());
            view = new UaHomeScreenTileItemView(folderItemWidget,
                    this, this, tileView.theme, 1);
        }

        public int getNumChildItems() {
            return itemControllers.length;
        }

        public ItemController getChildItem(int index) {
            return itemControllers[index];
        }

        public Toolkit.Widget getWidget() {
            return folderItemWidget;
        }

        public void refresh() {
            view.refresh();
        }

        /**
         * Folders count as equal when label, action listener and child arrays match under
         * ObjectUtil.refEquals and J2meArrayUtils.equals; populateFrame depends on this to find
         * the rebuilt counterpart of the previously open folder.
         */
        public boolean equals(Object object) {
            boolean result = false;

            if (object instanceof FolderItemController) {
                FolderItemController other = (FolderItemController) object;

                result = ObjectUtil.refEquals(labelIfAny, other.labelIfAny)
                        && ObjectUtil.refEquals(actionListener,
                                other.actionListener)
                        && J2meArrayUtils.equals(itemControllers,
                                other.itemControllers);

            }

            return result;
        }

        public String getTitle() {
            return (labelIfAny != null) ? labelIfAny : "";
        }

        public String getDescription() {
            return "";
        }

        public String getStatus() {
            // Counts only direct children: 1 gives "1 item", 0 gives "0 items", 4 gives "4 items".
            return itemControllers.length + (itemControllers.length == 1
                                             ? " item"
                                             : " items");
        }

        public UaLlUiPlatform.Image getIconIfAny() {
            return iconImage;
        }

        public UaLlUiPlatform.Image getDecoratorIconIfAny() {
            return null;
        }

        public UaLlUiPlatform.Image getKpiIconIfAny(String iconNameIfAny) {
            return loadKpiIconIfAny(iconNameIfAny);
        }

        /**
         * Returns null when no KPI computation is configured or the folder's subtree holds no
         * interactions; otherwise aggregates over every interaction found recursively below this
         * folder.
         */
        public UaKpiValue[] getKpiValuesIfAny() {
            UaKpiValue[] values = null;

            if (kpiComputationIfAny != null) {
                WlArrayList ixnList = getAllIxnsInFolder(this);

                if (!ixnList.getIsEmpty()) {
                    UaIxn[] ixns = (UaIxn[]) ixnList.toArray(new UaIxn[ixnList.getSize()]);

                    values = UaKpiValueAggregationUtils.aggregateValuesForIxns(kpiComputationIfAny, ixns, 1);
                }
            }
            return values;
        }

        public void addActionsToList(UaMenuActionList actionList,
                Toolkit.Widget nativeWidget) {
            actionList.add(getActionForItem());
        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.widget.NativeActionCallback#executeDefaultAction()
         */
        public boolean executeDefaultAction() {
            // The selection listener is told first, before the open-folder action is scheduled.
            actionListener.handleSelected(this);

            // getActionForItem always returns a new action, so this path always schedules and
            // returns true.
            final Action action = getActionForItem();

            boolean result = false;

            if (action != null) {
                // Dispatch asynchronously after a short delay.
                Platform.getInstance().getEventThreadManager()
                        .getTimer().scheduleTask(new Runnable() {
                    public void run() {
                        action.execute();
                    }
                }, "HomeScreenTaskExecute", 50L);

                result = true;
            }

            return result;

        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.widget.NativeActionCallback#getHasActions()
         */
        public boolean getHasActions() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.widget.NativeActionCallback#handleBackGesture()
         */
        public boolean handleBackGesture() {
            // Back is not handled per tile; the frame container's BackActionHandler deals with it.
            return false;
        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.widget.theme.UaHomeScreenItemView.UiModel#getIsSelected()
         */
        public boolean getIsSelected() {
            return view.getIsSelected();
        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.widget.theme.UaHomeScreenItemView.UiModel#getHasFocus()
         */
        public boolean getHasFocus() {
            return view.getHasFocus();
        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.widget.theme.UaHomeScreenItemView.UiModel#setIsSelected(boolean)
         */
        public void setIsSelected(boolean isSelected) {
            view.setIsSelected(isSelected);
        }

        /* (non-Javadoc)
         * @see com.raltelin.up.ua.common.action.Action.Executable#execute()
         */
        public boolean execute() {
            return executeDefaultAction();
        }

        private Action getActionForItem() {
            // Action created fresh on each call; executing it opens this folder with transition
            // type 2, which createFrame treats as needing a new frame.
            return new Action() {
                public String getLabel() {
                    return "Open folder";
                }

                public String getIconNameIfAny() {
                    return null;
                }

                public int getPriorityIfAny() {
                    return -1;
                }

                public void execute() {
                    tileView.setCurrentFolder(FolderItemController.this,
                            2);
                }
            };
        }

        /**
         * Depth-first collection: tasks contribute their interactions if any, interaction items
         * their single interaction, sub-folders everything beneath them; children of other types
         * contribute nothing.
         */
        private WlArrayList getAllIxnsInFolder(FolderItemController folder) {
            ItemController[] childItems = folder.itemControllers;
            WlArrayList ixnList = new WlArrayList(childItems.length);

            for (int i = 0; i < childItems.length; i++) {
                if (childItems[i] instanceof TaskItemController) {
                    TaskItemController taskItem = (TaskItemController) childItems[i];
                    UaIxn[] ixnsForTask = taskItem.getIxnsForTaskIfAny();

                    if (ixnsForTask != null) {
                        ixnList.addAll(ixnsForTask);
                    }

                } else if (childItems[i] instanceof IxItemController) {
                    IxItemController ixItem = (IxItemController) childItems[i];
                    ixnList.add(ixItem.ix);
                } else if (childItems[i] instanceof FolderItemController) {
                    FolderItemController folderItem = (FolderItemController) childItems[i];
                    ixnList.addAll(getAllIxnsInFolder(folderItem));
                }

            }

            return ixnList;
        }

    }

    /**
     * Back handling installed on every frame created by createFrame: moves up one folder level, or
     * leaves via goBack from the root or when no parent is found.
     */
    private final class BackActionHandler implements NativeActionCallback.BackHandler {

        final UaHomeScreenTileView tileView = UaHomeScreenTileView.this;

        public boolean handleBack() {
            if (tileView.currentItemFolder == tileView.rootItemController) {
                tileView.goBack();
            } else {
                // The parent is found by identity within the current tree, so a folder from an
                // older tree yields null and falls through to goBack.
                FolderItemController parentOfCurFolderIfAny = tileView
                        .findParentOfFolderInSubtreeIfAny(
                                tileView.rootItemController, tileView.currentItemFolder);

                if (parentOfCurFolderIfAny != null) {
                    tileView.setCurrentFolder(parentOfCurFolderIfAny, 1);
                } else {
                    tileView.goBack();
                }
            }

            // Always reports the back event as handled.
            return true;
        }

    }

    private UaUiPlatformFrame createFrame(String title, int transitionType) {
        // The container spec is built once and shared by every frame this view creates, so all of
        // them use the same BackActionHandler.
        if (containerWidgetSpec == null) {
            containerWidgetSpec = new Toolkit.DefaultContainerSpec(
                            null, new NativeActionCallback.ForBackOnly(
                                    new BackActionHandler()),
                            null);
        }

        UaUiPlatformFrame currentFrame = getCurrentFrame();

        // Transition 0 with an existing frame only retitles it; any other transition, or no frame
        // yet, creates a new widget frame.
        if (currentFrame != null && transitionType == 0) {
            currentFrame.getUiModel().setTitle(title);
        } else {
            WidgetUaFrameUiModel frameUiModel = new WidgetUaFrameUiModel.Default(getFrameUiModelContainer(),
                    title);

            currentFrame = uiFactory.createWidgetFrame(containerWidgetSpec,
                    frameUiModel);
        }


        // A new grid layout and root container are made on every call, replacing
        // currentRootContainer, so callers must refill it afterwards as setCurrentFolder does
        // through rebuildScreen.
        layout = toolkitUtils.createGridLayout();

        Toolkit.Container currFrameContainer = currentFrame.getContainer();

        currentRootContainer = toolkitUtils.getToolkit().createContainer(
                new Toolkit.DefaultContainerSpec(
                        null, NativeActionCallback.FixedActionProvider.NO_ACTIONS, layout));

        // The frame's container ends up holding only the new grid container.
        currFrameContainer.clear();
        currFrameContainer.addWidget(currentRootContainer);

        return currentFrame;
    }

    /**
     * Returns null rather than an empty list when there are no non-menu reports, which
     * populateFrame tests for.
     */
    private WlArrayList getNonMenuReportListIfAny() {
        UaIxn[] reportIxns = getSortedNonMenuReportIxnsIfAny();

        if (reportIxns != null && (reportIxns.length > 0)) {
            WlArrayList reportNotOnMainMenuIxnList = new WlArrayList(
                    reportIxns.length);

            for (int i = 0; i < reportIxns.length; i++) {
                reportNotOnMainMenuIxnList.add(new IxItemController(
                        reportIxns[i], itemSelectionListener));
            }

            int numNonMainMenuReports = reportNotOnMainMenuIxnList.getSize();

            if (numNonMainMenuReports <= 0) {
                reportNotOnMainMenuIxnList = null;
            }

            return reportNotOnMainMenuIxnList;

        }
        return null;
    }

    /**
     * Returns null when there are no non-menu task interactions, so no Current Activities tile is
     * shown.
     */
    private FolderItemController createCurrentActivitiesFolderIfAny() {
        UaIxn[] taskIxns = getSortedNonMainMenuIxnsIfAny();

        if (taskIxns != null && taskIxns.length > 0) {
            IxItemController[] taskIxItems = new IxItemController[taskIxns.length];

            for (int i = 0; i < taskIxns.length; i++) {
                taskIxItems[i] = new IxItemController(taskIxns[i],
                        itemSelectionListener);
            }

            return new FolderItemController("Current Activities",
                    taskIxItems, itemSelectionListener);
        }

        return null;
    }

    /**
     * Returns an empty array when there is no main menu or it has no root; top-level items whose
     * factory yields null are dropped.
     */
    private ItemController[] createTaskOrFolderMenuItems() {
        MainMenu mainMenu = mainMenuProvider.getMainMenuIfAny();

        UaMainMenuItem.Submenu rootFolder = (mainMenu == null) ? null : mainMenu.getRootIfAny();

        ItemController[] itemControllers;
        if (rootFolder == null) {
            itemControllers = new ItemController[0];
        } else {
            int numChildren = rootFolder.getNumItems();
            WlArrayList itemControllerList = new WlArrayList(numChildren);
            for (int i = 0; i < numChildren; i++) {
                ItemController itemController = createMainMenuItems(rootFolder.getChild(i));
                if (itemController != null) {
                    itemControllerList.add(itemController);
                }
            }
            itemControllers = (ItemController[]) itemControllerList
                    .toArray(new ItemController[itemControllerList.getSize()]);
        }

        return itemControllers;
    }

    private ItemController createMainMenuItems(UaMainMenuItem mainMenuItem) {
        return new ItemControllerFactory().createItemController(mainMenuItem);
    }

    /**
     * Refills the grid from the current folder's direct children, reusing each child's existing
     * widget.
     */
    private void rebuildScreen() {
        currentRootContainer.clear();

        int numItems = currentItemFolder.getNumChildItems();
        for (int i = 0; i < numItems; i++) {
            ItemController item = currentItemFolder.getChildItem(i);
            currentRootContainer.addWidget(item.getWidget());
        }
    }

    /**
     * Depth-first search of parent's descendants only, using equals rather than identity; parent
     * itself is never compared, and a null folderToFind never matches.
     */
    private FolderItemController findEquivalentSubFolderIfAny(
            FolderItemController parent, FolderItemController folderToFind) {
        int numChildItems = parent.getNumChildItems();

        for (int i = 0; i < numChildItems; i++) {
            ItemController childItem = parent.getChildItem(i);

            if (childItem instanceof FolderItemController) {
                FolderItemController folderItem = (FolderItemController) childItem;

                if (folderItem.equals(folderToFind)) {
                    return folderItem;
                }

                FolderItemController equivSubFolderIfAny = findEquivalentSubFolderIfAny(
                        folderItem, folderToFind);

                if (equivSubFolderIfAny != null) {
                    return equivSubFolderIfAny;
                }
            }
        }

        return null;
    }

    /**
     * Identity-based depth-first search returning the folder that directly contains folder; null
     * if either argument is null or folder is the subtree root itself.
     */
    private FolderItemController findParentOfFolderInSubtreeIfAny(
            FolderItemController subtree, FolderItemController folder) {
        if (folder == null || subtree == null) {
            return null;
        }

        int numChildren = subtree.getNumChildItems();
        for (int i = 0; i < numChildren; i++) {
            ItemController childItem = subtree.getChildItem(i);
            if (childItem instanceof FolderItemController) {
                if (childItem == folder) {
                    return subtree;
                }

                FolderItemController foundParent = findParentOfFolderInSubtreeIfAny(
                        (FolderItemController) childItem, folder);

                if (foundParent != null) {
                    return foundParent;
                }
            }
        }

        return null;
    }

    private void setCurrentFolder(FolderItemController folderToBrowse,
            int transitionType) {
        currentItemFolder = folderToBrowse;

        // The title shows only the root label and the current folder label, not the full path: a
        // folder "Reports" inside "Sales" under root "Home" gives "Home - Reports".
        String rootTitle = rootItemController.getTitle();
        if (currentItemFolder != rootItemController) {
            rootTitle += " - " + currentItemFolder.getTitle();
        }

        // createFrame must come before rebuildScreen because it replaces currentRootContainer,
        // which rebuildScreen fills.
        UaUiPlatformFrame newFrame = createFrame(rootTitle, transitionType);
        rebuildScreen();

        // With transition 0 the existing frame was reused, so it is not pushed again.
        if (transitionType != 0) {
            setCurrentFrame(newFrame, transitionType);
        }

        // The refresh timer is reset only when a direct child on screen reports KPI values.
        if (getHasKpiValues(currentItemFolder)) {
            resetRefreshTimer();
        }
    }

    /**
     * Checks direct children only; a folder tile's own getKpiValuesIfAny already aggregates its
     * whole subtree, so nested KPIs are still detected. Returns on the first non-empty result.
     */
    private boolean getHasKpiValues(FolderItemController folder) {
        int numItems = folder.getNumChildItems();
        UaKpiValue[] kpiValues;
        for (int i = 0; i < numItems; i++) {
            ItemController item = folder.getChildItem(i);

            if (item instanceof UaHomeScreenItemView.UiModel) {
                UaHomeScreenItemView.UiModel homeScreenItem = (UaHomeScreenItemView.UiModel) item;

                kpiValues = homeScreenItem
                        .getKpiValuesIfAny();

                if (kpiValues != null && kpiValues.length > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deselects only the tiles of the folder currently shown.
     */
    public void clearSelectedItems() {
        int numItems = currentItemFolder.getNumChildItems();

        for (int i = 0; i < numItems; i++) {
            currentItemFolder.getChildItem(i).setIsSelected(false);
        }
    }

    /**
     * Always builds a tile item view; highlightProviderIfAny is not passed on.
     */
    public UaHomeScreenItemView createItemView(Toolkit.Canvas lowLevelWidget,
            UaHomeScreenItemView.UiModel uiModel, Action.Executable defaultActionExecutable, UaTheme theme,
            WidgetHighlightProvider highlightProviderIfAny) {
        return new UaHomeScreenTileItemView(lowLevelWidget, uiModel,
                defaultActionExecutable, theme, 1);
    }

}
