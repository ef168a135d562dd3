/*
 * Shows one task's interactions as rows in a native container, ordered by UaIxn.IxTimeComparator,
 * followed by a row holding Start New and Dismiss All buttons. populate records the task and
 * container and calls rebuild, which clears the container, recreates one IxnItemController per
 * interaction and tries to keep the previously focused row. The listener registered in the
 * constructor calls rebuild again whenever the interaction set changes. Each rebuild and each
 * timer run schedules a refresh after a delay of 60000, replacing any pending one, and a refresh
 * only recomputes the rows' relative time text. dispose cancels the pending refresh and
 * unregisters the listener.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.ixn.UaInvocSetUserActionApi;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.util.UaDateFormat;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.theme.TaskIxnsItemView;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;

import java.util.Enumeration;

/**
 * Controller for the screen used to view a task's interactions.
 */
public final class TaskIxnsScreenController {
    
    private final Toolkit.Utils toolkitUtils;
    private final UaTimer timer;
    private final UaIxSet ixProvider;
    /**
     * Supplies both the action behind Dismiss All and its enabled state, which is read once per
     * rebuild.
     */
    private final Action.Disableable dismissAction;
    private final UaInvocSetUserActionApi taskActionApi;
    private final IxListener ixnListener;
    private final UaTheme theme;
    
    /**
     * One shared runnable is reused for every scheduled refresh.
     */
    private final RefreshRunnable refreshRunnable = new RefreshRunnable();
    /**
     * Row controllers in display order; null until the first rebuild and replaced as a whole on
     * each rebuild.
     */
    private IxnItemController[] items;
    /**
     * Set by populate; rebuild uses it whenever taskIdIfSet is set.
     */
    private Toolkit.Container nativeContainer;
    /**
     * Handle of the pending refresh, kept so a new schedule or dispose can cancel it before it
     * runs.
     */
    private UaTimer.Task refreshTaskIfAny;
    /**
     * Null until populate; while null, rebuild returns at once and Start New does nothing.
     */
    private String taskIdIfSet;
    
    
    /**
     * All six arguments are required, and any null throws IllegalArgumentException. The listener
     * is registered here, so a set change before populate reaches rebuild, which returns early
     * because no task is set yet.
     */
    public TaskIxnsScreenController(Toolkit toolkit, UaTimer timer, 
            UaIxSet ixnProvider, InvocationManager invMgr, 
            UaInvocSetUserActionApi taskActionApi, Action.Disableable dismissAction) {
        
        if (toolkit == null || timer == null || ixnProvider == null || 
                invMgr == null || taskActionApi == null || dismissAction == null) {
            throw new IllegalArgumentException();
        }
        
        // Passed as is to each row view.
        this.theme = toolkit.getThemeIfSet();
        this.timer = timer;
        this.ixProvider = ixnProvider;
        this.taskActionApi = taskActionApi;
        this.toolkitUtils = new Toolkit.Utils(toolkit);
        this.ixnListener = new IxListener();
        this.dismissAction = dismissAction;
        
        ixnProvider.addListener(ixnListener);
    }
    
    
    public String getTaskIdIfSet() {
        return this.taskIdIfSet;
    }
    
    /**
     * True before the first rebuild and when the task has no interactions; the refresh runnable
     * uses this to stop rescheduling.
     */
    public boolean isEmpty() {
        return (this.items == null || this.items.length == 0);
    }
    
    public void populate(Toolkit.Container container, String taskId, String ixnNamePrefix) {
        // Both fields are stored before rebuild because rebuild reads them.
        this.taskIdIfSet = taskId;
        this.nativeContainer = container;
        this.rebuild();
    }
    
    /**
     * The pending refresh is cancelled only if it has not already run; removing the listener stops
     * later set changes from rebuilding into the container.
     */
    public void dispose() {
        if (this.refreshTaskIfAny != null) {
            this.refreshTaskIfAny.cancelIfNotAlreadyRun();
        }
        this.ixProvider.removeListener(this.ixnListener);
    }
    
    
    
    /**
     * Keeps at most one refresh pending: the previous one is cancelled first, then a new run is
     * scheduled with a delay of 60000.
     */
    private void scheduleRefreshTask() {
        if (this.refreshTaskIfAny != null) {
            this.refreshTaskIfAny.cancelIfNotAlreadyRun();
        }
        this.refreshTaskIfAny = this.timer.scheduleTask(
                this.refreshRunnable,
                "Refresh Task Interactions",
                60000);
    }
    
    /**
     * Called from populate and from the set listener.
     */
    private void rebuild() {
        if (this.taskIdIfSet == null) {
            return;
        }
        
        // Get the last selection, if any.
        // This must run before items is reassigned below, or the previous selection is lost.
        final UaIxn selectedIxIfAny = this.getSelectedIxnIfAny();
        // Removes the old rows and button container so the new content is not appended below them.
        this.nativeContainer.clear();
        
        // Repopulate from the set.
        final UaIxn[] ixns = this.ixProvider.getIxnsForTaskIfAny(this.taskIdIfSet);
        // Sorted in place before rows are created, so the order of items and of widgets in the
        // container both follow the comparator.
        J2meCollectionUtils.sort(ixns, new UaIxn.IxTimeComparator());
        // The old array is replaced only after the previous selection was read above.
        this.items = new IxnItemController[ixns.length];
        for (int i = 0; i < ixns.length; ++i) {
            this.items[i] = new IxnItemController(ixns[i]);
            this.nativeContainer.addWidget(this.items[i].getWidget());
        }
        
        // Add buttons to start a new task and to dismiss all.
        final Toolkit.DefaultContainerSpec buttonHostSpec = new Toolkit.DefaultContainerSpec(
                null, 
                null,
                this.toolkitUtils.createHorizontalLayout(true));
        final Toolkit.Container buttonContainer = this.toolkitUtils.getToolkit().createContainer(buttonHostSpec);
        // A new InvokeTaskAction is made per rebuild; it reads the task id when pressed, not when
        // created.
        final Toolkit.Button invokeTaskButton = this.toolkitUtils.createButton(
                "Start New",
                new InvokeTaskAction());
        
        final Toolkit.Button dismissAllButton = this.toolkitUtils.createButton(
                "Dismiss All",
                this.dismissAction.getAction());
        // Enablement is copied at rebuild time, so later changes to the dismiss action's state
        // show only after the next rebuild.
        dismissAllButton.setEnablement(this.dismissAction.getEnablement().getIsActionEnabled());
        
        buttonContainer.addWidget(invokeTaskButton);
        buttonContainer.addWidget(dismissAllButton);
        
        this.nativeContainer.addWidget(buttonContainer);
        
        // Select the same row as had been selected, if any. Otherwise select most recent.
        this.selectIxnIfExistsOrSelectMostRecentlyViewed(selectedIxIfAny);
        
        // Schedule the next automatic refresh run.
        this.scheduleRefreshTask();
    }
    
    /**
     * Returns the interaction of the first row whose view has focus, or null when there are no
     * rows yet or none has focus.
     */
    private UaIxn getSelectedIxnIfAny() {
        UaIxn result = null;
        if (this.items == null) {
            return result;
        }
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i].getIsSelected()) {
                result = this.items[i].getIxn();
                break;
            }
        }
        return result;
    }
    
    /**
     * Matches by id through UaIxn.Util.haveSameId rather than by reference, since the rows are new
     * objects after a rebuild. When ix is null or no row has its id, it falls back to the most
     * recently viewed row.
     */
    private void selectIxnIfExistsOrSelectMostRecentlyViewed(UaIxn ix) {
        if (this.items == null) {
            return;
        }
        if (ix == null) {
            this.selectMostRecentlyViewedIx();
            return;
        }
        for (int i = 0; i < this.items.length; ++i) {
            if (UaIxn.Util.haveSameId(this.items[i].getIxn(), ix)) {
                this.items[i].select();
                return;
            }
        }
        // Didn't find it.
        this.selectMostRecentlyViewedIx();
    }
    
    /**
     * Picks the row with the largest last-view time. Starting from -1 means a row is chosen as
     * long as some time is 0 or more; if every time is below 0, nothing is selected.
     */
    private void selectMostRecentlyViewedIx() {
        if (this.items == null) {
            return;
        }
        long mostRecentlyViewedTime = -1;
        IxnItemController itemToSelect = null;
        for (int i = 0; i < this.items.length; ++i) {
            final long itemLastViewTime = this.items[i].getIxn().getLastViewTime();
            // Strict comparison keeps the earliest row on ties: with times 5, 9, 9 the row at
            // index 1 is chosen, not the one at index 2.
            if (itemLastViewTime > mostRecentlyViewedTime) { // Note: Yes, >, not >=.
                mostRecentlyViewedTime = itemLastViewTime;
                itemToSelect = this.items[i];
            }
        }
        if (itemToSelect != null) {
            itemToSelect.select();
        }
    }
    
    
    
    
    
    
    /**
     * Rebuilds the screen whenever the interaction set changes.
     */
    private final class IxListener implements UaIxSet.Listener {
        /**
         * Rebuilds the whole list instead of patching rows, so added, removed and reordered
         * interactions are handled alike.
         */
        public void ixnsChanged() {
            rebuild();
        }
    }
    
    
    /**
     * Periodically refreshes the rows and reschedules itself.
     */
    private final class RefreshRunnable implements Runnable {
        public void run() {
            // With no rows it returns without rescheduling, so refreshes stop until the next
            // rebuild schedules one.
            if (isEmpty()) {
                return;
            }
            // For now, just update all of the rows.
            for (int i = 0; i < items.length; ++i) {
                // Only the time text is recomputed; the data summary and the set of rows stay as
                // built.
                items[i].refresh();
            }
            // Rescheduling after the update gives one refresh per interval for as long as rows
            // exist.
            scheduleRefreshTask();
        }
    }
    
    
    
    /**
     * Starts a new run of the current task.
     */
    private final class InvokeTaskAction extends AbstractUpUaAction {
        public InvokeTaskAction() {
            super("Start New");
        }
        public void execute() {
            // The id is read at press time; with no task set, the press does nothing.
            final String taskId = getTaskIdIfSet();
            if (taskId != null) {
                taskActionApi.invokeTask(taskId);
            }
        }
    }
    
    
    
    
    /**
     * Controller for a single interaction row.
     */
    final class IxnItemController implements NativeActionCallback, TaskIxnsItemView.UiModel {
        
        private final UaIxn ix;
        private final Toolkit.Canvas ixItemWidget;
        private final TaskIxnsItemView view;
        /**
         * Recomputed by refresh because the text is relative to the current clock.
         */
        private String ixTimeStr;
        /**
         * Computed once at construction and not touched by refresh.
         */
        private final String ixDataSummary;
        
        public IxnItemController(UaIxn interaction) {
            
            this.ix = interaction;
            // The row itself is the canvas's action callback, and the interaction name is passed
            // with it.
            this.ixItemWidget = toolkitUtils.createCanvasWidget(this, ix.getName());
            this.view = new TaskIxnsItemView(this.ixItemWidget, this, theme);
            
            this.ixTimeStr = this.computeIxTimeStr();
            this.ixDataSummary = this.computeIxnDataSummary();
        }
        
        public UaIxn getIxn() {
            return this.ix;
        }
        
        public void refresh() {
            this.ixTimeStr = this.computeIxTimeStr();
            this.view.refresh();
        }
        
        public void select() {
            // Not yet implemented.
        }
        
        /**
         * Selection is read from the view's focus state.
         */
        public boolean getIsSelected() {
            return this.view.getHasFocus();
        }
        
        
        public Toolkit.Widget getWidget() {
            return this.view.getWidget();
        }
        
        /**
         * Display is always offered; Dismiss is added only when the interaction reports itself
         * dismissible. Both anonymous actions act on this row's interaction.
         */
        public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget widgetWithFocus) {
            actionList.add(new AbstractUpUaAction("Display") {
                public void execute() {
                    displayIxn();
                }
            });
            if (this.ix.getIsDismissible()) {
                actionList.add(new AbstractUpUaAction("Dismiss") {
                    public void execute() {
                        taskActionApi.dismissIxn(ix);
                    }
                });
            }
        }
        
        public boolean executeDefaultAction() {
            return displayIxn();
        }
        
        public boolean getHasActions() {
            // Always true because Display is always added to the list.
            return true;
        }
        
        public boolean handleBackGesture() {
            // Does not consume back gestures.
            return false;
        }
        
        public void handleSelection() {
            // Selecting a row does the same as its default action, displaying the interaction.
            executeDefaultAction();
        }
        
        
        /**
         * Returns whatever selectInteraction reports, and executeDefaultAction passes that on.
         */
        private boolean displayIxn() {
            return taskActionApi.selectInteraction(this.ix);
        }
        
        
        /**
         * Input interactions read "Started", others "Received", followed by the duration from the
         * start time to now and " ago". The text depends on the clock when computed, which is why
         * refresh calls this again.
         */
        private String computeIxTimeStr() {
            final StringBuffer result = new StringBuffer(128);
            result.append(UaIxn.Util.isInput(this.ix) ? "Started " : "Received ");
            result.append(UaDateFormat.formatHrDuration(this.ix.getStartTime(), System.currentTimeMillis()));
            result.append(" ago");
            return result.toString();
        }
        
        /**
         * @see {@link TaskIxnsItemView.UiModel#getIxnDataSummary()}
         */
        public String getIxnDataSummary() {
            return this.ixDataSummary;
        }
        
        /**
         * @see {@link TaskIxnsItemView.UiModel#getIxnDesc()}
         */
        public String getIxnDesc() {
            return this.ix.getNature().getHrDesc();
        }
        
        /**
         * @see {@link TaskIxnsItemView.UiModel#getIxnState()}
         */
        public String getIxnState() {
            return this.ix.getHrState();
        }
        
        /**
         * @see {@link TaskIxnsItemView.UiModel#getTime()}
         */
        public String getTime() {
            return this.ixTimeStr;
        }
        
        
        /**
         * Only Interaction instances with a root frame adapter get a summary; others yield the
         * empty string. For each labelled field path whose value is set, it appends "label:
         * value", separated by ", ", and leaves out the label part when the label is null or
         * empty. Example: labels Name and Age with only Age set to 42 give "Age: 42". The order
         * follows the map's key enumeration.
         */
        private String computeIxnDataSummary() {
            String result = "";
            if (this.ix instanceof Interaction) {
                final Interaction ixn = (Interaction) this.ix;
                final FrameWidgetAdapter frameAdapter = ixn.getRootFrameAdapterIfAny();
                if (frameAdapter == null) {
                    return result;
                }
                // Build a summary of the labelled field values that are set.
                final StringBuffer summary = new StringBuffer();
                final J2meHashMap pathIdsToLabels = frameAdapter.getFieldPathIdsToLabelsMap();
                for (Enumeration pathIds = pathIdsToLabels.getKeysEnumeration(); pathIds.hasMoreElements();) {
                    final Integer pathId = (Integer) pathIds.nextElement();
                    final String label = (String) pathIdsToLabels.get(pathId);
                    // Fetched for each field; when it is null, no field contributes, so the
                    // summary is empty.
                    final IxData ixDataIfAny = ixn.getIxData();
                    final Object o;
                    if (ixDataIfAny != null) {
                        o = ixDataIfAny.getFieldValueMap().lookupWithNoParams(pathId);
                    } else {
                        o = null;
                    }
                    if (o != null) {
                        // The separator goes before every entry except the first.
                        if (summary.length() != 0) {
                            summary.append(", ");
                        }
                        if (label != null && label.length() > 0) {
                            summary.append(label);
                            summary.append(": ");
                        }
                        summary.append(o.toString());
                    }
                }
                result = summary.toString();
            }
            return result;
        }
    }
    
}
