/*
 * Parses an interaction data update from an XML document and later applies it to the matching
 * interaction. fromXml reads the header attributes and turns each leading <e> element into a field
 * value. It records the node ids of the mds elements that follow but does not parse them, and it
 * collects any UI modifiers into an IxData. dispatch, run later with a DispatchingContext, finds
 * the interaction by id. When mds nodes exist, it first refreshes the frame set's dimension values
 * from the field values, then parses each mds node with its widget's MDD definition into the same
 * field value map. Finally it hands the data to the interaction.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.frame.FrameSet;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.data.DataValueProvider;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.interaction.modifier.ColoringModifier;
import com.raltelin.up.ua.common.interaction.modifier.EmphasisModifier;
import com.raltelin.up.ua.common.interaction.modifier.Modifier;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MddXmlUtils;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.uam.data.ModifiedValue;
import com.raltelin.util.collection.WlCollectionFactory;
import com.raltelin.util.collection.WlIntArrayList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IxDataMessage extends AbstractIncomingMessage {

	// // Private Data Members ///////////////////////////////////////////

	private final String ixId;

	/**
	 * Holds the field value map that dispatch extends with parsed mds data sets before passing the
	 * whole object to the interaction.
	 */
	private final IxData ixData;

	/**
	 * The parsed XML is kept so that mds elements can be parsed during dispatch, when the frame
	 * set and widgets are available; the ids in mdsNodes index into it.
	 */
	private final Document document;

	/**
	 * Node ids of the mds elements, in document order, or null when the message had none; dispatch
	 * treats null as the signal to skip both dimension updates and mds parsing.
	 */
	private final WlIntArrayList mdsNodes;

	// // Constructors ///////////////////////////////////////////

	public IxDataMessage(
			final String ixId,
			final IxData ixData,
			final Document document,
			final WlIntArrayList mdsElemNodes,
			final long connectionSeqNum
	) {
		super(connectionSeqNum);
		this.ixId = ixId;
		this.ixData = ixData;
		this.document = document;
		this.mdsNodes = mdsElemNodes;
	}

	// // From AbstractIncomingMessage ///////////////////////////////////////////

	public final String getTypeString() {
		return "IxData";
	}

	public final String getDebugString() {
		return new StringBuffer("IxData: ix=").append(ixId).append(
				", seq= ").append(ixData.getSeqNum()).toString();
	}

	public final void dispatch(final DispatchingContext context)
			throws Exception {
		final IxManager ixMgr = context.getInteractionManager();
		// An unknown interaction id means nothing is updated at all, not even the plain field
		// values.
		final Interaction ix = ixMgr.getInteractionById(ixId);
		// Without mds nodes, the frame set is not touched, but the plain <e> values still reach
		// the interaction below.
		if (ix != null && mdsNodes != null) {
			final FieldValueMap fvm = ixData.getFieldValueMap();
			final FrameDefinitionManager frameManager = context.getFrameManager();
			final FrameSet frameSet =
					frameManager.getFrameSetFor(ix);

			// Update the dimension values of the interaction's frame set
			final RdDimNamespace dimState = frameSet.getDsDimState();
			// The dimension labels are refreshed from the <e> values before any mds is parsed; fvm
			// and the map passed here come from the same getter on ixData.
			updateDimValues(ixData.getFieldValueMap(), dimState);

			final WlCollectionFactory collFactory = Platform.getInstance()
					.getCollections();
			for (int i = 0; i < mdsNodes.getSize(); i++) {
				final int nodeId = mdsNodes.get(i);
				// Parse (and set) the mds data.
				
				final FieldValueKey fvk = extractKey(document, nodeId);
				// The widget registered for the mds node's field path is cast to
				// MddWidgetController, because its MDD definition drives the parse.
				final MddWidgetController widget =
						((MddWidgetController) frameSet.getWidgetForFieldPath(
								fvk.getFieldPath()));
				if (widget != null) {
					final MddDefinition mddDef = widget.getMddDefinition();
					final MultidimDataSet mds = MddXmlUtils.parseMdsXml(
							mddDef, document, nodeId, collFactory);
					// The parsed data set is stored under the key built from the mds node's own f
					// and p attributes, beside the plain string values.
					fvm.setValue(fvk, mds);
				} else {
					// A node with no widget is logged and skipped, so that field is simply absent
					// from the map the interaction receives.
					Log.warn(new StringBuffer(
							"Could not find widget for field path (").append(
							fvk.getFieldPath()).append(")." ).toString());
				}
			}
		}

		// The update runs after the mds values have been merged, so the interaction receives one
		// complete map.
		if (ix != null) {
			ix.updateData(ixData);
		}
	}

	// // Static Methods ///////////////////////////////////////////

	public static IxDataMessage fromXml(final Document document,
			final int msgNodeId, final long connectionSeqNum) {
		final int updateSequenceNum = document.getIntAttrValue(msgNodeId,
				UpsUaXmlNamespace.IA_IX_DATA_UPDATE_SEQ_NUMBER, 0);
		final long timestamp = document.getLongAttrValue(msgNodeId,
				UpsUaXmlNamespace.IA_IX_DATA_TIMESTAMP, -1);
		final String ixId = document.getAttributeValue(msgNodeId,
				UpsUaXmlNamespace.INDEX_ATTR_IX_DATA_IX_ID);

		Log.trace(new StringBuffer("Starting to de-serialize transaction: ")
				.append(ixId).toString());

		// The map carries the same update sequence number that is given to the IxData below.
		final FieldValueMap fvm = new FieldValueMap(updateSequenceNum);

		// nodeId is declared outside the loop so its final value, the first child that is not an
		// <e> element or -1, becomes the starting point of the mds scan; <e> elements must
		// therefore come first.
		int nodeId;

		// Iterate over the <e> nodes inside of the <ixData> node.
		for (nodeId = XmlUtil.getFirstChildElement(document, msgNodeId); (nodeId != -1)
				&& (UpsUaXmlNamespace.NNI_E == (document.getNodeNameIndex(
						nodeId))); nodeId = document.getNextSibling(nodeId)) {
			final FieldValueKey valueKey = extractKey(document, nodeId);
			final String val = document.getAttributeValue(nodeId,
					UpsUaXmlNamespace.IA_E_V);
			final String format = document.getAttributeValue(nodeId,
					UpsUaXmlNamespace.INDEX_ATTR_E_M);
			// With an m attribute, the value is wrapped in a ModifiedValue together with the
			// format and "0"; without it, the raw v string is stored as is.
			if (format != null) {
				final ModifiedValue formattedVal = new ModifiedValue(val,
						format, "0");
				fvm.setValue(valueKey, formattedVal);
			} else {
				fvm.setValue(valueKey, val);
			}
		}

		// Here, we should have drifted into parsing <mds> elements.

		final Document.Iterator mdsIter = document.iterator(msgNodeId,
				UpsUaXmlNamespace.NNI_MDS, nodeId);

		// Stays null when no mds element follows the <e> run, which is what dispatch checks; the
		// capacity of 5 is only an initial size.
		WlIntArrayList mdsNodes = null;
		if (mdsIter.hasNext()) {
			mdsNodes = new WlIntArrayList(5);
		}
		while (mdsIter.hasNext()) {
			mdsNodes.add(mdsIter.next());
		}

		// Parse UI modifiers (if present)
		Vector modifiers = null;
		// uiModifiers is looked up by name among the message's children, independent of where the
		// <e> and mds scans stopped.
		final int uiModifiersId = XmlUtil.getFirstChildElement(document,
				msgNodeId, "uiModifiers");
		if (uiModifiersId != -1) {
			// modifiers stays null when there is no uiModifiers element, but becomes a possibly
			// empty Vector when the element exists.
			modifiers = parseModifiers(document, uiModifiersId);
		}

		final IxData data = new IxData(updateSequenceNum, timestamp, fvm,
				modifiers);

		final IxDataMessage message = new IxDataMessage(ixId, data, document,
				mdsNodes, connectionSeqNum);
		Log.trace(new StringBuffer("finished de-serialize transaction: ")
				.append(message.getDebugString()).toString());
		return message;
	}

	/**
	 * Builds the lookup key for both <e> and mds elements from the integer f attribute and the
	 * optional p attribute, using NULL_PARAMS when p is absent; a missing or non-numeric f makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static FieldValueKey extractKey(final Document document, final int nodeId) {
		final String fieldPathIdStr = document.getAttributeValue(nodeId,
				UpsUaXmlNamespace.INDEX_ATTR_E_F);
		final int fieldPath = Integer.parseInt(fieldPathIdStr);
		FieldPathParams params = FieldPathParams.NULL_PARAMS;
		final String paramsAttr = XmlUtil.getAttribute(document, nodeId,
				UpsUaXmlNamespace.INDEX_ATTR_E_P);
		if (paramsAttr != null) {
			params = FieldPathParams.fromString(paramsAttr);
		}
		final FieldValueKey valueKey = new FieldValueKey(fieldPath, params);
		return valueKey;
	}

	/**
	 * Starts at the first child named modifier and then walks every later sibling, keeping only
	 * element nodes named modifier; modifiers whose type is not recognised come back null and are
	 * dropped.
	 */
	private static Vector parseModifiers(final Document document, final int uiModifiersId) {
		final Vector modifiers = new Vector(10);

		for (int nodeId = XmlUtil.getFirstChildElement(document, uiModifiersId,
				"modifier"); nodeId != -1; nodeId = document
				.getNextSibling(nodeId)) {
			if (document.isElement(nodeId)
					&& "modifier".equals(document.getNodeName(nodeId))) {

				final Modifier modifier = createModifier(document, nodeId);
				if (modifier != null) {
					modifiers.addElement(modifier);
				}
			}
		}

		return modifiers;
	}

	/**
	 * Builds one modifier from its type attribute, the ids of the uiNode children of its path
	 * child in order, and one FieldPathParams per entry under paramSet. color and emphasis produce
	 * a modifier; any other type is logged and yields null.
	 */
	private static Modifier createModifier(final Document document, final int mId) {
		// Create the modifier object
		Modifier modifier = null;
		final String modifierType = document.getAttributeValue(mId,
				UpsUaXmlNamespace.INDEX_ATTR_MODIFIER_TYPE);

		// Extract and assemble the locator path
		final int pathId = XmlUtil.getFirstChildElement(document, mId, "path");
		final Vector uiNodes = XmlUtil.getChildElements(document, pathId,
				"uiNode");
		final int numNodes = uiNodes.size();
		final String[] uiNodeIds = new String[numNodes];
		{
			for (int i = 0; i < numNodes; i++) {
				final Integer uiNode = (Integer) uiNodes.elementAt(i);
				uiNodeIds[i] = document.getAttributeValue(uiNode,
						UpsUaXmlNamespace.INDEX_ATTR_UI_NODE_ID);
			}
		}

		int paramSetId = XmlUtil.getFirstChildElement(document, mId, "paramSet");
		// Each sibling after the first child of paramSet contributes its params value attribute,
		// whatever the element name.
		int paramNodeId = XmlUtil.getFirstChildElement(document, paramSetId);
		Vector paramsVector = new Vector();
		while (paramNodeId != -1) {
			paramsVector
					.addElement(FieldPathParams.fromString(document.getAttributeValue(paramNodeId,
							UpsUaXmlNamespace.INDEX_ATTR_PARAMS_VALUE)));
			paramNodeId = document.getNextSibling(paramNodeId);
		}
		// The Vector is copied into a typed array because both modifier constructors take
		// FieldPathParams[].
		FieldPathParams[] paramsArr = new FieldPathParams[paramsVector.size()];
		for (int i = 0; i < paramsArr.length; i++) {
			paramsArr[i] = (FieldPathParams) paramsVector
					.elementAt(i);
		}

		if ("color".equals(modifierType)) {
			final String color = document.getAttributeValue(mId,
					UpsUaXmlNamespace.INDEX_ATTR_MODIFIER_VALUE);
			modifier = new ColoringModifier(color, uiNodeIds, paramsArr);
		} else if ("emphasis".equals(modifierType)) {
			modifier = new EmphasisModifier(uiNodeIds, paramsArr);
		} else {
			Log.error(new StringBuffer("Unrecognized modifier type: ").append(
					modifierType).toString());
		}

		return modifier;
	}

	/**
	 * For each dimension, reads the value count from its num-values field path and the value map
	 * from its values field path. It then builds labels for indexes 0 to count-1, with "?" for
	 * each gap. For example, a count of "3" with values only at indexes 0 and 2 gives [a, ?, c].
	 */
	private static void updateDimValues(final DataValueProvider dataProvider,
			final RdDimNamespace dimNamespace) {
		final Enumeration dims = dimNamespace.getDimEnum();
		while (dims.hasMoreElements()) {
			final RdDim dim = (RdDim) dims.nextElement();
			final FieldValueKey numValuesKey = new FieldValueKey(dim
					.getNumValuesFieldPath());
			// The count stays 0 when the field is missing or unparseable, and the exception is
			// logged, so the dimension is updated with an empty array.
			int numValues = 0;
			try {
				final String numValsStr = (String) dataProvider
						.lookup(numValuesKey);
				if (numValsStr != null) {
					numValues = Integer.parseInt(numValsStr);
				}
			} catch (final Exception e) {
				Log.warn("Could not retrieve number of dimension values", e);
			}

			final Hashtable vals = dataProvider.lookup(dim
					.getValuesFieldPath());

			// A single one-index params object is reused as the lookup key; replaceLastIndex sets
			// its index to i on each pass to match that value's key.
			FieldPathParams params = new FieldPathParams(new int[1]);
			final Object[] valueLabelObjs = new Object[numValues];

			for (int i = 0; i < numValues; i++) {
				params.replaceLastIndex(i);
				Object valueLabelObjIfAny = vals.get(params);
				if (valueLabelObjIfAny == null) {
					valueLabelObjIfAny = "?";
				}
				valueLabelObjs[i] = valueLabelObjIfAny;
			}
			dim.updateValues(valueLabelObjs);
		}
	}
}
