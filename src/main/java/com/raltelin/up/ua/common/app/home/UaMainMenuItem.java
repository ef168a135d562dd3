package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.invocation.UaTaskMap;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.util.j2me.collections.WlArrayList;

public abstract class UaMainMenuItem {

    public static final class CurrentActivities extends UaMainMenuItem {

        public CurrentActivities(final Action action) {
            // The activities entry always has depth 1 and no icon; its action must not be null,
            // since its label is read here.
            super(1, action.getLabel(), null, action);
        }

        @Override
        public void accept(final Visitor v) {
            v.visitCurrentActivities(this);
        }

        @Override
        public boolean similarTo(final UaMainMenuItem object) {
            // Any two activities items count as alike, whatever their label or action.
            return object instanceof CurrentActivities;
        }

        @Override
        public UaMainMenuItem[] getChildren() {
            return NO_CHILDREN;
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForLabel(final String taskLabel) {
            return null;
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForTask(final String taskId) {
            return null;
        }

        @Override
        public UaMainMenuItem.Report getMenuItemForReport(final String reportIxnId) {
            return null;
        }

        @Override
        public UaMainMenuItem filterOut(final UaMainMenuItem itemToRemove) {
            // A leaf has nothing beneath it to filter; removing this item is done by the parent
            // submenu leaving it out.
            return this;
        }

    }

    public static final class CustomAction extends NonFolder {

        /**
         * Constructor
         * 
         * @param depth to use
         * @param action to use
         */
        public CustomAction(final int depth, final Action action) {
            // The action must not be null; its label and icon are read right away.
            super(depth, action.getLabel(), action.getIconNameIfAny(), action);
        }

        /**
         * Constructor
         * 
         * @param action to use
         */
        public CustomAction(final Action action) {
            // Without a depth argument the item is placed at depth 0.
            this(0, action);
        }

        @Override
        public void accept(final Visitor v) {
            v.visitCustomAction(this);
        }

        @Override
        public boolean similarTo(final UaMainMenuItem object) {
            boolean result = false;
            if (object instanceof CustomAction) {
                final Action otherAction = object.getActionIfAny();
                if (otherAction != null) {
                    // don't care about :depth:, just the label of the action
                    result = ObjectUtil.refEquals(getActionIfAny().getLabel(),
                            object.getActionIfAny().getLabel());
                }
            }
            return result;
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForTask(final String taskId) {
            return null;
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForLabel(final String label) {
            return null;
        }

        @Override
        public UaMainMenuItem.Report getMenuItemForReport(final String reportIxnId) {
            return null;
        }

    }

    /**
     * Leaves have no children and filter to themselves; both are final so subclasses cannot turn a
     * leaf into a folder.
     */
    public static abstract class NonFolder extends UaMainMenuItem {

        /**
         * Constructor
         * 
         * @param depth to use
         * @param label to use
         * @param icon to use
         * @param action to use
         */
        public NonFolder(final int depth, final String label, final String icon, final Action action) {
            super(depth, label, icon, action);
        }

        @Override
        public final UaMainMenuItem filterOut(final UaMainMenuItem itemToRemove) {
            return this;
        }

        @Override
        public final UaMainMenuItem[] getChildren() {
            return NO_CHILDREN;
        }
    }

    public static final class Report extends NonFolder {

        private final String reportIxnId;

        /**
         * Constructor
         * 
         * @param depth to use
         * @param label to use
         * @param iconIdIfAny to use
         * @param reportIxnId to use
         * @param actionIfAny to use
         */
        public Report(final int depth, final String label, final String iconIdIfAny,
                final String reportIxnId, final Action actionIfAny) {
            super(depth, label, iconIdIfAny, actionIfAny);
            // Rejecting a null id lets similarTo and getMenuItemForReport call equals on it
            // unguarded; a null query just finds nothing.
            if (reportIxnId == null) {
                throw new IllegalArgumentException();
            }
            this.reportIxnId = reportIxnId;
        }

        /**
         * Get the report id
         * 
         * @return The report id
         */
        public String getReportIxnId() {
            return this.reportIxnId;
        }

        @Override
        public void accept(final Visitor v) {
            v.visitReport(this);
        }

        @Override
        public boolean similarTo(final UaMainMenuItem object) {
            // Id, label and depth must all match.
            return (object instanceof Report)
                    && (this.reportIxnId.equals(((Report)object).reportIxnId))
                    && sameLabelAndDepthAs(object);
        }

        @Override
        public Task getMenuItemForTask(final String taskId) {
            return null;
        }

        @Override
        public Task getMenuItemForLabel(final String taskLabel) {
            return null;
        }

        @Override
        public Report getMenuItemForReport(final String reportIxnId) {
            return (this.reportIxnId.equals(reportIxnId)) ? this : null;
        }

    }

    public static final class Submenu extends UaMainMenuItem {

        private final UaMainMenuItem[] children;

        /**
         * Constructor
         * 
         * @param depth to use
         * @param label to use
         * @param iconIdIfAny to use
         * @param childrenIfAny to use
         */
        public Submenu(final int depth, final String label, final String iconIdIfAny,
                final UaMainMenuItem[] childrenIfAny) {
            // Submenus never carry an action.
            super(depth, label, iconIdIfAny, null);
            // The given array is stored as is, so later writes by the caller show through this
            // menu and every search; null becomes the shared empty array.
            children = (childrenIfAny == null) ? NO_CHILDREN : childrenIfAny;
        }

        /**
         * Get the number of menu items in this submenu
         * 
         * @return The number of menu items
         */
        public int getNumItems() {
            return this.children.length;
        }

        /**
         * Get submenu item at specified index
         * 
         * @param idx index to use
         * @return The sub menu item which was found
         */
        public UaMainMenuItem getChild(final int idx) {
            // An index outside 0 to getNumItems() - 1 throws.
            return this.children[idx];
        }

        @Override
        public UaMainMenuItem[] getChildren() {
            // This is the internal array, not a copy; writing into it changes this menu.
            return this.children;
        }

        /**
         * Return whether the menu is empty
         * 
         * @return Whether the menu is empty
         */
        public boolean isEmpty() {
            return this.children.length == 0;
        }

        @Override
        public void accept(final Visitor v) {
            v.visitSubmenu(this);
        }

        @Override
        public boolean similarTo(final UaMainMenuItem object) {
            return (object instanceof Submenu) && sameLabelAndDepthAs((Submenu)object);
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForTask(final String taskId) {
            // Children are searched in order, depth first, and the first match wins, so with
            // duplicate ids the earliest one in the tree is returned.
            for (int i = 0; i < children.length; ++i) {
                final UaMainMenuItem.Task task = children[i].getMenuItemForTask(taskId);
                if (task != null) {
                    return task;
                }
            }
            return null;
        }

        @Override
        public UaMainMenuItem.Report getMenuItemForReport(final String reportIxnId) {
            for (int i = 0; i < children.length; ++i) {
                final UaMainMenuItem.Report report = children[i].getMenuItemForReport(reportIxnId);
                if (report != null) {
                    return report;
                }
            }
            return null;
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForLabel(final String taskLabel) {
            for (int i = 0; i < children.length; ++i) {
                final UaMainMenuItem.Task result = children[i].getMenuItemForLabel(taskLabel);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Returns a new menu item which appends the menu item entries as children
         * 
         * @param itemsToAppend to append
         * @return The new menu that contains the older menu items as well as the newly added ones.
         */
        public UaMainMenuItem.Submenu append(final UaMainMenuItem[] itemsToAppend) {
            // The result is a new submenu with the same depth, label and icon; this one is
            // unchanged. A null argument throws. Example: 2 existing plus 3 appended gives 5
            // children, old ones first.
            final UaMainMenuItem[] newChildren = new UaMainMenuItem[this.children.length
                    + itemsToAppend.length];
            System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
            System.arraycopy(itemsToAppend, 0, newChildren, this.children.length,
                    itemsToAppend.length);

            return new UaMainMenuItem.Submenu(getDepth(), getLabel(), getIconIdIfAny(), newChildren);
        }

        /**
         * Return new submenu after making house-keeping changes
         * 
         * @param activitiesItemIfAny to use
         * @return The new menu with house keeping changes made
         */
        public UaMainMenuItem.Submenu replaceCurActivitiesItem(
                final UaMainMenuItem.CurrentActivities activitiesItemIfAny) {
            UaMainMenuItem[] newChildren;
            // ---- Resize the new children collection as necessary ----
            int newChildrenSize;
            // Only slot 0 is checked, so the size arithmetic below assumes any activities item
            // sits first; one elsewhere is kept and treated as an ordinary child.
            if (hasActivitiesMenuItem()) {
                if (activitiesItemIfAny != null) {
                    newChildrenSize = this.children.length;
                } else {
                    newChildrenSize = this.children.length - 1;
                }
            } else {
                if (activitiesItemIfAny != null) {
                    newChildrenSize = this.children.length + 1;
                } else {
                    newChildrenSize = this.children.length;
                }
            }
            newChildren = new UaMainMenuItem[newChildrenSize];
            // ---- Copy children to new array ----
            System.arraycopy(this.children, Math.max(0, this.children.length - newChildrenSize),
                    newChildren, Math.max(0, newChildrenSize - this.children.length), Math.min(
                            newChildrenSize, this.children.length));
            // ---- Put in current activities item if necessary ----
            if (activitiesItemIfAny != null) {
                newChildren[0] = activitiesItemIfAny;
            }
            // ---- Return ----
            return new UaMainMenuItem.Submenu(getDepth(), getLabel(), getIconIdIfAny(), newChildren);
        }

        private final boolean hasActivitiesMenuItem() {
            return !isEmpty() && this.children[0] instanceof UaMainMenuItem.CurrentActivities;
        }

        @Override
        public UaMainMenuItem filterOut(final UaMainMenuItem itemToRemove) {
            // A null item returns this same instance rather than a copy.
            if (itemToRemove != null) {
                UaMainMenuItem[] newChildrenArray;
                final int oldSize = getNumItems();
                WlArrayList newChildrenList = new WlArrayList(oldSize);
                for (int i = 0; i < children.length; ++i) {
                    // The test runs as itemToRemove.similarTo(child), so the rule of the removed
                    // item's class decides the match; submenus match on label and depth alone,
                    // whatever they contain.
                    if (!itemToRemove.similarTo(children[i])) {
                        // Kept children are filtered too, so matches are removed at every nesting
                        // level, not just among direct children.
                        newChildrenList.add(children[i].filterOut(itemToRemove));
                    }
                }
                newChildrenArray = new UaMainMenuItem[newChildrenList.getSize()];
                newChildrenList.toArray(newChildrenArray);
                return new UaMainMenuItem.Submenu(getDepth(), getLabel(), getIconIdIfAny(),
                        newChildrenArray);

            } else {
                return this;
            }

        }

    }

    public static final class Task extends NonFolder implements UaTaskMap.Task {

        private final String taskId;

        private final String inputIxnClassIdIfAti;

        /**
         * Constructor
         * 
         * @param depth to use
         * @param label to use
         * @param icon to use
         * @param taskId to use
         * @param ixnClassIdOfIxnIfThisIsAti This parameter should be null for plain Tasks and
         *            should be set to non-null for ATI tasks
         * @param action to use
         */
        public Task(final int depth, final String label, final String icon, final String taskId,
                final String ixnClassIdOfIxnIfThisIsAti, final Action action) {
            super(depth, label, icon, action);
            // As with reports, a non-null id lets the equals calls in lookup and similarity run
            // without a null check.
            if (taskId == null) {
                throw new IllegalArgumentException();
            }
            this.taskId = taskId;
            // Null marks a plain task; getIsAti derives from this, so there is no separate flag to
            // keep in step.
            inputIxnClassIdIfAti = ixnClassIdOfIxnIfThisIsAti;
        }

        /**
         * Get the task id
         * 
         * @return The task id
         */
        public String getTaskId() {
            return taskId;
        }

        @Override
        public void accept(final Visitor v) {
            v.visitTask(this);
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForTask(final String taskId) {
            return (this.taskId.equals(taskId)) ? this : null;
        }

        @Override
        public UaMainMenuItem.Task getMenuItemForLabel(final String taskLabel) {
            // Unlike the id lookup, this match goes through ObjectUtil.refEquals.
            return (ObjectUtil.refEquals(taskLabel, getLabel())) ? this : null;
        }

        @Override
        public UaMainMenuItem.Report getMenuItemForReport(final String reportIxnId) {
            return null;
        }

        @Override
        public boolean similarTo(final UaMainMenuItem object) {
            // Id, label and depth must all match; the same task id at another depth counts as a
            // different item.
            return ((object instanceof Task) && this.taskId
                    .equals(((Task)object).taskId))
                    && sameLabelAndDepthAs((Task)object);
        }

        @Override
        public String getId() {
            return this.taskId;
        }

        @Override
        public boolean getIsAti() {
            return this.inputIxnClassIdIfAti != null;
        }

        @Override
        public String getInputIxnClassIdIfAti() {
            return this.inputIxnClassIdIfAti;
        }

    }

    /**
     * Each item calls back the one method for its own class, so a visitor handles every kind
     * without instanceof checks. Adding an item class means adding a method here.
     */
    public interface Visitor {

        public void visitCurrentActivities(UaMainMenuItem.CurrentActivities item);

        public void visitCustomAction(UaMainMenuItem.CustomAction item);

        public void visitReport(UaMainMenuItem.Report item);

        public void visitSubmenu(UaMainMenuItem.Submenu item);

        public void visitTask(UaMainMenuItem.Task item);

    }

    private final String label;

    private final int depth;

    private final Action actionIfAny;

    private final String iconIdIfAny;

    /**
     * Shared by every item without children; with length 0 it cannot be changed, so sharing it is
     * harmless.
     */
    private static final UaMainMenuItem[] NO_CHILDREN = new UaMainMenuItem[0];

    /**
     * Constructor
     * 
     * @param depth to use
     * @param label to use
     * @param icon to use
     * @param action to use
     */
    public UaMainMenuItem(final int depth, final String label, final String icon,
            final Action action) {
        // A null label becomes "", so sameLabelAndDepthAs and toString never see null. Icon and
        // action may stay null.
        this.label = label == null ? "" : label;
        this.depth = depth;
        this.iconIdIfAny = icon;
        this.actionIfAny = action;
    }

    /**
     * Get the item label
     * 
     * @return The item label
     */
    public final String getLabel() {
        return this.label;
    }

    /**
     * Get the item icon
     * 
     * @return The item icon
     */
    public final String getIconIdIfAny() {
        return this.iconIdIfAny;
    }

    /**
     * Get the menu item depth
     * 
     * @return The menu item depth
     */
    public final int getDepth() {
        return this.depth;
    }

    /**
     * Get the menu item action if any
     * 
     * @return The menu item action if any
     */
    public final Action getActionIfAny() {
        return this.actionIfAny;
    }

    /**
     * Accept Visitor
     * 
     * @param v to use
     */
    public abstract void accept(Visitor v);

    /**
     * Returns a new menu item from this menu containing all of the entries of the current menu
     * except those that match itemToRemove.
     * <p>
     * If all of the items were removed, the new menu item will have an array of length 0
     * </p>
     * 
     * @param itemToRemove The item to filter out of the the current menu
     * @return The new menu item, or this item if itemToRemove == null.
     */
    public abstract UaMainMenuItem filterOut(UaMainMenuItem itemToRemove);

    /**
     * Visit all child leaf items (involving tasks and reports) and attempt to find an Id match
     * 
     * @param taskId to use
     * @return A found match, or <b>null</b> if no such match can be found
     */
    public abstract UaMainMenuItem.Task getMenuItemForTask(final String taskId);

    /**
     * Visit all child leaf items (involving tasks and reports) and attempt to find an Id match
     * 
     * @param reportIxnId to use
     * @return A found match, or <b>null</b> if no such match can be found
     */
    public abstract UaMainMenuItem.Report getMenuItemForReport(final String reportIxnId);

    /**
     * Visit all child leaf items (involving tasks and reports) and attempt to find a label match.
     * 
     * @param taskLabel to use
     * @return A found match, or <b>null</b> if no such match can be found
     */
    public abstract UaMainMenuItem.Task getMenuItemForLabel(final String taskLabel);

    /**
     * Get the children menu items
     * 
     * @return The children menu items
     */
    public abstract UaMainMenuItem[] getChildren();

    /**
     * Return whether this menu item is like the one in question. This is a weaker form of
     * equals().
     * 
     * @param object to search for
     * @return Whether this menu item is like the one in question.
     */
    public abstract boolean similarTo(UaMainMenuItem object);

    public final String toString() {
        return this.label;
    }

    /**
     * Return whether we're the same label and depth as the given item
     * 
     * @param item to use
     * @return Whether we're the same label and depth as the given item
     */
    protected final boolean sameLabelAndDepthAs(final UaMainMenuItem item) {
        // Reads the other item's fields directly; its label is never null because the constructor
        // maps null to "".
        return this.label.equals(item.label) && (this.depth == item.depth);
    }
}
