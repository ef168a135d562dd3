package com.raltelin.up.ua.common.action;

import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * A class to build an array of menu items.  Often some array of actions are
 * the definitive source for menuAction but nulls are inserted to signify menu
 * item separators.  This class makes that easy.  Alternatively, actions can
 * be inserted one at a time in a type safe way (instead of constructing an array)
 * or appended to an existing list.  This class also supports sorting of items.
 * Priorities of items are maintained, and equal priority items preserve order,
 * but separators are inferred.
 */
public final class UaMenuActionList
{
	private final WlArrayList actionsList;

	/**
	 * Set once any non-null action is added and reset only by clear. The getters use it to return
	 * an empty array when the list holds only separators.
	 */
	private boolean hasNonNullElement = false;

	public UaMenuActionList()
	{
		actionsList = new WlArrayList(10);
	}

	public UaMenuActionList(final Action action)
	{
		this();
		if(action==null) throw new IllegalArgumentException();

		add(action);
	}

	public UaMenuActionList(final Action[] actions)
	{
		this();
		if(actions==null) throw new IllegalArgumentException();

		// Nulls in the array are kept as separators.
		actionsList.addAll(actions);
		for(int i=0; i<actions.length; i++)
		{
			if(actions[i]!=null)
			{
				this.hasNonNullElement = true;
				break;
			}
		}
	}

	/**
     * Creates a copy of the given action list; copies share the same Action instances.
     * @param otherActionsList
     */
    public UaMenuActionList(final UaMenuActionList otherActionsList)
    {
    	this();
     	if(otherActionsList==null) throw new IllegalArgumentException();
    	// Copies into a new backing list but shares the Action instances.
    	append(otherActionsList);
    }

    public boolean getIsEmpty()
    {
    	return actionsList.getIsEmpty();
    }

    /**
     * Adds the given action.  Note, null represents a menu separator.
     * @param action The Action to add, can be null to indicate a separator.
     */
    public UaMenuActionList add(final Action action)
    {
    	actionsList.add(action);
    	if(action!=null) hasNonNullElement = true;
    	return this;
    }

    /**
     * Add a separator specifically.
     * @return This list.
     */
    public UaMenuActionList addSeparator()
    {
    	this.add(null);
    	return this;
    }

    /**
     * Appends the given action list to this one, maintaining the ordering from each.
     * This method uses actionsList treatment for nulls, but does nothing to remove
     * contiguous nulls or nulls at the onset or beginning.
     * @param otherActionsList A non-null action list to append.  Note, if this is
     * the same as <code>this</code> the result is undefined.
     */
    public UaMenuActionList append(final UaMenuActionList otherActionsList)
    {
    	if(otherActionsList==null) throw new IllegalArgumentException();

    	actionsList.addAll(otherActionsList.actionsList);
    	// The result holds an action if either list did.
    	hasNonNullElement |= otherActionsList.hasNonNullElement;
    	return this;
    }

    public void clear()
    {
    	actionsList.clear();
    	this.hasNonNullElement = false;
    }

    public int getNumActions()
    {
    	return actionsList.getSize();
    }

    /**
     * Determines whether this actions list contains at least one non-null
     * action (as opposed to just separators).
     * @return <code>true</code> if at least one non-null action was added.
     */
    public boolean getContainsAtLeastOneAction()
    {
    	return hasNonNullElement;
    }

    public Action[] getActions()
    {
    	// Duplicate labels are removed. Use getSortedActions to keep every entry.
    	return getSortedActionsWithDistinctLabels();
    }

    /**
     * Creates a sorted menu list.  Sorts the nulls to make separators.
     */
    public Action[] getSortedActions()
    {
    	// toSortedArray reads element 0 unconditionally, so it must never get an empty list. The
    	// flag guarantees at least one element.
    	return !hasNonNullElement ?
			new Action[0] :
			toSortedArray(actionsList);
    }

    public Action[] getSortedUniqueActions()
    {
    	if(hasNonNullElement)
    	{
	    	//  get unique actionsList
	    	final int numUnfilteredActions = actionsList.getSize();
	    	final J2meHashSet usedActionSet = new J2meHashSet();
	    	final WlArrayList filteredActionList = new WlArrayList(numUnfilteredActions);
	    	for(int i=0; i<numUnfilteredActions; i++)
	    	{
	    		final Action action = (Action) actionsList.get(i);
	    		// An action is kept only when add reports it as newly added. Separators are always
	    		// kept, repeats included.
	    		if(action == null || usedActionSet.add(action))
	    		{
        			filteredActionList.add(action);
        		}
	    	}

	    	return toSortedArray(filteredActionList);
    	}
    	else
    	{
    		return new Action[0];
    	}
    }

    /**
     * Creates a sorted menu list.  Sorts the nulls to make separators.
     * UaMenuActionList uses the Action label as the unique value in the list.
     * This method removes actions whose label was already used.
     */
    public Action[] getSortedActionsWithDistinctLabels()
    {
    	if(hasNonNullElement)
    	{
	    	//  get unique actionsList
	    	final int numUnfilteredActions = actionsList.getSize();
	    	final J2meHashSet usedLabelSet = new J2meHashSet();
	    	final WlArrayList filteredActionList =
				new WlArrayList(numUnfilteredActions);
	    	for(int i=0; i<numUnfilteredActions; i++)
	    	{
	    		final Action action = (Action) actionsList.get(i);
	    		// The first action with a given label wins. For example, [A "Save", null, B
	    		// "Save"] becomes [A, null].
	    		if(action == null || !usedLabelSet.contains(action.getLabel()))
	    		{
        			filteredActionList.add(action);
        			if(action!=null) usedLabelSet.add(action.getLabel());
        		}
	    	}

	    	return toSortedArray(filteredActionList);
    	}
    	else
    	{
    		return new Action[0];
    	}
    }

    // local ////////////////////////////////////////////////////////////////
    private static Action[] toSortedArray(final WlArrayList list)
    {
    	// toArray copies the separators into result too. The sort then overwrites only the
    	// non-null runs, so the nulls stay at their original positions.
    	final Action[] result =
			(Action[]) list.toArray(new Action[list.getSize()]);
		toSortedArray(list, result, new J2meComparator()
			{
				public int compare(final Object firstObj,
					final Object secondObj)
				{
					final Action first = (Action) firstObj;
					final Action second = (Action) secondObj;
					// Sorts by ascending priority, so -1 comes before 0.
					return first.getPriorityIfAny() - second.getPriorityIfAny();
				}
			});
    	return result;
    }

    /**
     * Utility method for sorting.  This method breaks the list into
     * nulls-are-separated sections, sorts each section using the provided
     * comparator and stores it in the destination array.
     * @param list The list to sort and store into the dest array.
     * @param dest The array to receive the contents of the sorted list. It must
     * have length >= list.getSize().
     */
    private static void toSortedArray(final WlArrayList list, final Object[] dest,
    	final J2meComparator comp)
    {
    	final int size = list.getSize();

    	int currentStartIndex = 0;
    	// Each run of actions between separators is sorted on its own. For example, priorities [2,
    	// 1, null, 0] become [1, 2, null, 0].
    	while(true)
    	{
    		final Object elementZero = list.get(currentStartIndex);
    		if(elementZero!=null)
    		{
	    		int currentEndIndex = currentStartIndex;
	    		while(true)
	    		{
	    			if(list.get(currentEndIndex) == null)
	    			{
	    				stableSortToArray(currentStartIndex, currentEndIndex, list,
	    					dest, comp);
	    				// Points at the separator; the increment below moves past it.
	    				currentStartIndex = currentEndIndex;
	    				break;
	    			}
	    			else if(++currentEndIndex == size)
	    			{
	    				stableSortToArray(currentStartIndex, size, list,
	    					dest, comp);
	    				return;
	    			}
	    		}
    		}

    		// Stops once the walk passes the last element, whether it was a separator or not.
    		if(++currentStartIndex == size) break;
    	}
    }

	/**
	 * Places each element at the count of elements that must precede it within [startIndex,
	 * endIndex). Those are earlier ones it ties or beats, and later ones it strictly beats. Ties
	 * therefore keep their input order. For example, priorities [2a, 1, 2b] go to positions 1, 0
	 * and 2. Reads only from src, so dest may be overwritten freely.
	 */
	private static void stableSortToArray(final int startIndex, final int endIndex,
		final WlArrayList src, final Object[] dest,
		final J2meComparator comp)
	{
		for (int i = startIndex; i < endIndex; i++)
		{
			final Action iAction = (Action) src.get(i);
		    int destIndex = startIndex;
		    for (int j = startIndex; j < i; j++)
		    {
		    	final Action jAction = (Action) src.get(j);
		        if (comp.compare(iAction, jAction) >= 0)
		            destIndex++;
		    }
		    for (int j = i + 1; j < endIndex; j++)
		    {
		    	final Action jAction = (Action) src.get(j);
		        if (comp.compare(iAction, jAction) > 0)
		            destIndex++;
		    }
		    dest[destIndex] = iAction;
		}
	}

	/**
	 * Provides an action-list.
	 */
	public static interface Provider
	{
		/**
		 * @return The {@link UaMenuActionList}, or <code>null</code> if none was
		 * provided.
		 */
		public UaMenuActionList getActionListIfAny();

		/**
		 * A trivial {@link Provider} implementation that just stores its (possible
		 * null) action list.
		 */
		public static final class Fixed implements Provider
		{
			private final UaMenuActionList actionListIfAny;

			public Fixed(final UaMenuActionList actionList)
			{ actionListIfAny = actionList; }
			public UaMenuActionList getActionListIfAny()
			{ return actionListIfAny; }
		}
	}
}
