package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.parser.param.ContainerWidgetCreationParams;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * An adapter for a container widget which manages an underlying container,
 * as well as the data for a collection of contained widgets.
 */
public final class ContainerWidgetAdapter extends WidgetAdapter {
    
    private final ContainerWidgetCreationParams containerSpec;
	private final Toolkit.Container delegate;
	private final WlArrayList widgets;
    private final boolean isRootContainer;
	
	/**
	 * Creates a container widget adapter.
	 * @param delegate the underlying container this adapter manages.
	 * @param spec the spec for the container being adapted.
	 * @param enclosingFrame the enclosing frame for this container.
     * @param isRootContainer whether this container is the root container of the enclosing frame.
	 */
	public ContainerWidgetAdapter(final Toolkit.Container delegate,
            final ContainerWidgetCreationParams spec,
            final FrameWidgetAdapter enclosingFrame,
            final boolean isRootContainer) {
		super(delegate, spec, enclosingFrame);
        this.containerSpec = spec;
		this.delegate = delegate;
		widgets = new WlArrayList(10);
        this.isRootContainer = isRootContainer;
	}
	
	/**
	 * Associate a child widget with this container and add it to the container.
	 * @param widgetToAdd a WidgetAdapter to add to the container.
	 * @throws IllegalArgumentException if the widget is null.
	 */
	public void addWidget(final WidgetAdapter widgetToAdd) {
		if (widgetToAdd == null) throw new IllegalArgumentException();
        // The child learns its container first, so if addToContainer throws, neither the child
        // list nor the native container has changed.
        widgetToAdd.addToContainer(this);
		widgets.add(widgetToAdd);
		delegate.addWidget(widgetToAdd.getNativeWidget());
	}
    
	protected final void populateDataForSubtype(final IxData ixData,
            final FieldPathParams params,
            final boolean isDynamicUpdate) {
        // The same ixData and params are stored here and then pushed to every child, in the order
        // the children were added.
        this.ixData = ixData;
        this.fieldPathParams = params;

        for (int numWidgets = widgets.getSize(), i = 0; i < numWidgets; i++) {
            final WidgetAdapter wdgt = (WidgetAdapter) widgets.get(i);
            wdgt.populateDataForSubtype(ixData, params, isDynamicUpdate);
        }
    }

    public int getNumChildren() {
        return widgets.getSize();
    }

    public WidgetAdapter getWidget(final int i) {
        return (WidgetAdapter) widgets.get(i);
    }

    /**
     * @see WidgetAdapter#accept(WidgetAdapterVisitor)
     */
    public void accept(final WidgetAdapterVisitor visitor) {
        visitor.visitContainer(this);
    }
    
	/**
	 * This builds the full action list just to test it, so it costs as much as
	 * addDynamicActionsToList.
	 */
	public boolean getHasDynamicActions() {
		return getDynamicActionListIfAny() != null;
    }

    public void addDynamicActionsToList(final UaMenuActionList actionList, final Toolkit.Widget widgetWithFocus) {
        final UaMenuActionList dynamicActionListIfAny = getDynamicActionListIfAny();
        if (dynamicActionListIfAny != null) {
            actionList.append(dynamicActionListIfAny);
        }
    }

    public boolean handleBackGesture() {
        // Only the root container passes the back gesture on to its frame. Nested containers
        // always report it as not handled.
        return isRootContainer ? getEnclosingFrame().handleBackGesture() : false;
    }

    /**
	 * For a container, this is a noop.
	 */
	public void resetModifiers() {
		// NOOP
	}

    public final String toDebugString(final int indent) {
        final StringBuffer b = new StringBuffer();
        b.append(toDebugStringDefault(indent));

        for (int i = 0; i < widgets.getSize(); i++) {
            b.append(getWidget(i).toDebugString(indent + 1));
        }
        return b.toString();
    }
	
	/**
	 * Rebuilt on every call and never cached. It collects the trimmed text of TextWidgetAdapter
	 * children whose data is non-null, then asks ActionFactory for actions on those texts. It
	 * returns null if there are no such children or no action was added.
	 */
	private UaMenuActionList getDynamicActionListIfAny() {
		UaMenuActionList actionList = null;

        final String[] readOnlyTextValues;
        // create the list of actions for this container from its text children.
        {
            WlArrayList readOnlyTextValuesList 
                    = new WlArrayList(getNumChildren());

            for (int i = 0; i < getNumChildren(); i++) {
                final WidgetAdapter widget = getWidget(i);
                if (widget instanceof TextWidgetAdapter) {
                    final TextWidgetAdapter textWidget = (TextWidgetAdapter) widget;
                    if (textWidget.getData() != null) {
                        final String textValue = textWidget.getData().trim();
                        readOnlyTextValuesList.add(textValue);
                    }
                }
            }

            if (readOnlyTextValuesList.getSize() != 0) {
                actionList = new UaMenuActionList();
                // The array is sized exactly, so toArray fills it with all collected texts.
                readOnlyTextValues = new String[readOnlyTextValuesList.getSize()];

                ActionFactory.addSpecialActions(
                        (String[]) readOnlyTextValuesList.toArray(readOnlyTextValues),
                        this,
                        containerSpec.getActionContext(),
                        actionList);
                // An empty list is turned into null so that callers only need to test for null.
                if (!actionList.getContainsAtLeastOneAction()) actionList = null;
            }
        }
		return actionList;
	}
}
