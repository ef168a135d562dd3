package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.hl.layout.HorizontalLayout;
import com.raltelin.up.ua.common.widget.hl.layout.VerticalLayout;
import com.raltelin.up.ua.common.xml.parser.Document;

/**
 * This concrete class represents a creation context for a container in the
 * UbiquityPlayer UI model.
 */
public class ContainerWidgetCreationParams extends CreationContext implements
		Toolkit.ContainerWidgetSpec {

	/**
	 * Both constructors assign a layout, so this is never null.
	 */
	private final Toolkit.Container.LayoutAlgorithm layout;
	private final boolean isForGroupingOnly;

	public ContainerWidgetCreationParams(Document doc, int xml_ID, boolean isForGroupingOnly,
			Action.IxnContext actionContext, Toolkit.Container parentContainer) {
		super(doc, xml_ID, actionContext, parentContainer);
		// Only "horizontal" selects HorizontalLayout; any other value, or no attribute, gives a
		// vertical layout. A border is added only for a nested container with a non-empty label.
		// A null label from getLabel() is treated as empty.
		String layoutAlog = doc.getAttributeValue(xml_ID,
				UpsUaXmlNamespace.INDEX_ATTR_GROUP_BOX_LAYOUT);
		this.isForGroupingOnly = isForGroupingOnly;
        
        // add border if parent is not null and non-empty label
        boolean addBorder = parentContainer != null && getLabel() != null && (getLabel().length() > 0);

        // build appropriate layout alogrithm
        layout = HORIZONTAL.equals(layoutAlog) ?
                // horizontal layout
                (Toolkit.Container.LayoutAlgorithm) new HorizontalLayout(true) :
                // default to vertical layout
                (Toolkit.Container.LayoutAlgorithm)  new VerticalLayout(false, true, addBorder);
	}


	/** Simplified constructor with an empty label */
	public ContainerWidgetCreationParams(Toolkit.Container parentContainer,
			                         Action.IxnContext actionContext, 
			                         boolean isForGroupingOnly)
	{
		// This path ignores any layout attribute and never adds a border. It always uses a
		// vertical layout.
		super("", actionContext, parentContainer); // empty label
		// Use shrinkX style, not fillX style
		layout = new VerticalLayout(false, true /*padEdges*/, false /*border*/);
		this.isForGroupingOnly = isForGroupingOnly;
	}


	public boolean getIsForGroupingOnly() {
		return isForGroupingOnly;
	}

	public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
		return layout;
	}

	/** Identifies the default layout manager */
	public static final String VERTICAL = "vertical";
	/** Identifies a particular layout manager */
	public static final String HORIZONTAL = "horizontal";
}
