/*
 * Builds a multidimensional definition from a fixed sequence of child elements, located by
 * position rather than by name. The first child lists the dimension ids of the join relation. The
 * next sibling holds the relation elements, and an optional sibling after that holds the default
 * bookmark. Each relation's dimensions are resolved against the join relation through the supplied
 * factory, and the relations are gathered into an RdRelList for the MddDefinition. That definition
 * then either parses the default bookmark or creates one labelled with the widget label.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MddServerBookmark;
import com.raltelin.up.ua.common.mdd.MddXmlUtils;
import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.rd.RdTableConfigSpec;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.util.CommaSeparatedValues;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class MddCreationParams extends TabularWidgetCreationParams {

	private final MddDefinition mddDef;
	private final MddServerBookmark defaultBookmark;
	
	public MddCreationParams(Document d, int elm, Action.IxnContext actionContext, RdDimNamespace.WithJoinRelFactory dsDimStateWithJoinRelFactory, 
			Toolkit.Container parentContainer) {
		super(d, elm, actionContext, parentContainer);
		
		// The first child must be the dimension-id list; its next sibling must be the relations
		// container.
		final int dimIdList = d.getFirstChild(elm);
		final String[] joinRelDimIds = parseDimIdsList(d, dimIdList);
		final RdDimList joinRelDimList = dsDimStateWithJoinRelFactory.createListOfDimsInJoinRel(joinRelDimIds);
		final int relationsNode = d.getNextSibling(dimIdList);
		final Document.Iterator rel = d.iterator(relationsNode, UpsUaXmlNamespace.NNI_RELATION);
		// The array is sized from this attribute and filled by position, so it must equal the
		// number of relation elements; any unfilled trailing slots stay null.
		final int numRelations = d.getIntAttrValue(elm, UpsUaXmlNamespace.IA_MDD_NUM_RELATIONS, 0);
		final RdRel[] rels = new RdRel[numRelations];
		int relCount = 0;
		while (rel.hasNext()) {
			final int relNode = rel.next();
			String relName = d.getAttributeValue(relNode, UpsUaXmlNamespace.IA_RELATION_NAME);
			// A relation without a name is labelled "?".
			if (relName == null)
				relName = "?";
			final String relId = d.getAttributeValue(relNode, UpsUaXmlNamespace.IA_RELATION_ID);
			final int relDimIdList = d.getFirstChild(relNode);
			final String[] relDimIds = parseDimIdsList(d, relDimIdList);
			// Each relation's dimension ids are resolved within the join relation's dimension list
			// built above.
			final RdDimList relDimList = dsDimStateWithJoinRelFactory.createListOfDimsInRel(joinRelDimList, relDimIds);
			rels[relCount] = dsDimStateWithJoinRelFactory.getOrCreateRel(relId, relName, relDimList);
			relCount++;
		}
		
		boolean hasHiddenDim = d.getBooleanAttrValue(elm, UpsUaXmlNamespace.IA_MDD_HAS_HIDDEN_ROW_INDEX_DIM, false);
		this.mddDef = new MddDefinition(
				joinRelDimList, 
				RdRelList.fromRelArray(rels), 
				dsDimStateWithJoinRelFactory, 
				hasHiddenDim);
		// -1 when no sibling follows the relations container; a bookmark for any value is then
		// created from the label and the definition.
		final int defaultBookmarkEl = d.getNextSibling(relationsNode);
		this.defaultBookmark = defaultBookmarkEl != -1 
				? MddXmlUtils.parseBookmarkXml(d, defaultBookmarkEl, this.mddDef) 
				: MddServerBookmark.createAny(getLabel(), this.mddDef);
	}
	
	public MddDefinition getMddDefinition() {
		return mddDef;
	}
	
	public RdDimNamespace getDimState() {
		return getMddDefinition().getDimState();
	}
	
	public int getNumChangingColumns() {
		// Inherited column maximum minus one; for example, 5 displayed columns give 4.
		return getMaxNumDisplayedColumns() - 1;
	}
	
	public RdTableConfigSpec createDefaultTableConfigSpec() {
		// A new spec is built from the stored default bookmark on each call.
		return RdTableConfigSpec.createFromBookmark(getLabel(), this.defaultBookmark);
	}

	
	
	// ===============================================================
	
	private String[] parseDimIdsList(Document d, int dimListNode) {
		// The declared count, 0 when absent, is handed to the parser along with the
		// comma-separated id string.
		final int numDims = d.getIntAttrValue(dimListNode, UpsUaXmlNamespace.IA_DIM_ID_LIST_NUM_DIMENSIONS, 0);
		final CommaSeparatedValues parser = new CommaSeparatedValues(numDims);		
		return parser.parse(d.getAttributeValue(dimListNode, UpsUaXmlNamespace.IA_DIM_ID_LIST_DIM_IDS));
	}


}
