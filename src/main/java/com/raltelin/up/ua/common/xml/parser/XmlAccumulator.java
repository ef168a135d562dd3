package com.raltelin.up.ua.common.xml.parser;

import java.util.Hashtable;

/**
 * XmlAccumulator is an implementation of XmlParserListener. Its purpose is to accumulate a 
 * representation of an XML document into an int encoding, the form of the Document class.
 */
public final class XmlAccumulator implements XmlParserListener {
	
	private static final int INIT_NODE_BUF_SIZE = 1024;
    private static final int AVERAGE_NUM_ATTRIBUTES_PER_ELEMENT = 5;
	
	/**
	 * True once the current node is closed (a text node, or an element whose end tag was seen), so
	 * the next node becomes its sibling rather than its child.
	 */
	private boolean			currentNodeIsEnded;
	private int				nextNodeId		= 0; //current nodeId cursor
	/**
	 * Stays -1 until the first start element; text, attributes and end tags before that are
	 * rejected.
	 */
	private int				currentNodeId	= -1;
	private int 		    nextNodeAttrValueIndex  = 0;
	private int             nextTextValueIndex      = 0;
	private final XmlNames	xmlNames;
	private int     		nodeInts[]; //encode all XmlNodes in an XML document. 
	private int     		prevNodeIds[]; //record previous sibling of each node, or -1 if none.
	private String          attrValues[]; //attribute values of each XML elements in an XML document . 
	private String          textValues[]; //text values of each text node in an XML document . 
	private final Hashtable valuesTable; //any xml text or attribute values are to be interned
	private final Hashtable textValueTable;

	//constructor
	public XmlAccumulator(XmlNames xmlNames) {
		if (xmlNames == null)
			throw new IllegalArgumentException();
		
		this.xmlNames = xmlNames;
		// Initial room for 1024 nodes, i.e. 4096 ints.
		nodeInts = new int [INIT_NODE_BUF_SIZE*XmlConstants.NUM_INTS_PER_NODE];
		prevNodeIds = new int [INIT_NODE_BUF_SIZE];
		attrValues = new String [INIT_NODE_BUF_SIZE*AVERAGE_NUM_ATTRIBUTES_PER_ELEMENT];
		textValues = new String [INIT_NODE_BUF_SIZE];
		valuesTable = new Hashtable();
		textValueTable = new Hashtable();
	}
	
	public void foundStartElement(int elementNameIndex) {
		buildNode (elementNameIndex);
		currentNodeIsEnded = false;
		// -1 means no attribute block yet; the block is reserved on the first attribute. buildNode
		// does not advance nextNodeId, so this writes into the new node.
		nodeInts[nextNodeId + XmlConstants.OFFSET_ATTR_INDEX] = -1;
		currentNodeId = nextNodeId;
		nextNodeId += XmlConstants.NUM_INTS_PER_NODE;
	}

	public void foundText(String value) throws XmlParseException {
		if (value == null)	 throw new IllegalArgumentException();
		
		if (currentNodeId < 0) {
			throw new XmlParseException ( 
				"Text should appear between a start tag and an end tag", 
				null );
		}
		
		// text nodes are marked with -1 as node name index
		buildNode (-1);
		currentNodeIsEnded = true;
		String textValue = getExistingStringReference(value);
		// Text over 4096 chars is not looked up or added to textValueTable, so each such node gets
		// its own slot even when the content repeats.
		final boolean isLongString = textValue.length() > 4096;
		final Object textValueIndex = isLongString ? null : textValueTable.get(textValue);
		if (textValueIndex != null) {
		    nodeInts[nextNodeId + XmlConstants.OFFSET_TEXT_VALUE_INDEX] = ((Integer)textValueIndex).intValue();
		} else {
		    if (nextTextValueIndex >= textValues.length)
		        textValues = accommodateAttributes (nextTextValueIndex + 1, textValues);
		    textValues[nextTextValueIndex] = textValue;
		    nodeInts[nextNodeId + XmlConstants.OFFSET_TEXT_VALUE_INDEX] = nextTextValueIndex;
		    if (!isLongString) textValueTable.put(textValue, new Integer(nextTextValueIndex));
		    nextTextValueIndex++;
		}
		currentNodeId = nextNodeId;
		nextNodeId += XmlConstants.NUM_INTS_PER_NODE;
		
	}

	public void foundEndElement(int elementNameIndex) throws XmlParseException {
		if ( currentNodeId < 0 ) {
			throw new XmlParseException ( 
				"End tag should have a corresponding start tag", 
				null );
		}
		
		// If the current node is already closed, it is the last child of the element being ended,
		// so step up to the parent. Otherwise the current node is that element itself.
		if (currentNodeIsEnded) 
			currentNodeId = getParentNodeId (currentNodeId);
		
		currentNodeIsEnded = true;
	}

	/**
     * Records the attribute value for the current element. Unrecognized attributes are ignored.
     */
	public void foundAttribute(int nodeAttrNameIndex, String value) throws XmlParseException {
	    // Unrecognized attributes are dropped here; XmlElementInfo already logged a warning.
	    if (nodeAttrNameIndex != XmlElementInfo.INDEX_ATTR__UNRECOGNIZED_ATTRIBUTE) {
		if (nodeAttrNameIndex < 0 || value == null) {
		    throw new IllegalArgumentException();
		}

		if (currentNodeId < 0 || currentNodeIsEnded) {
		    throw new XmlParseException (
			"Attributes should appear immediately after a start tag",
			currentNodeId < 0 ? null : xmlNames.getNodeName (nodeInts[currentNodeId]) );
		}
                // The first attribute reserves one slot per declared attribute. With 3 declared
                // and the next free index 7, the base is 7, slots 7..9 are used and the next free
                // index becomes 10.
                if ( nodeInts[currentNodeId + XmlConstants.OFFSET_ATTR_INDEX] == -1 ) {
                    nodeInts[currentNodeId + XmlConstants.OFFSET_ATTR_INDEX] = nextNodeAttrValueIndex;
                    nextNodeAttrValueIndex += xmlNames.getNumAttributes(nodeInts[currentNodeId]);
                    if ( nextNodeAttrValueIndex > attrValues.length ) 
                        attrValues = accommodateAttributes (nextNodeAttrValueIndex, attrValues);
                }
                
                int  nextAttrValueIndex = nodeInts[currentNodeId + XmlConstants.OFFSET_ATTR_INDEX] + nodeAttrNameIndex;
                
                // An index past this element's block is rejected instead of writing into the next
                // element's block.
                if ( nextAttrValueIndex < nextNodeAttrValueIndex )
                    attrValues[ nextAttrValueIndex ] = getExistingStringReference (value);
                else {
                    throw new XmlParseException (
                    "Number of attributes in the xml exceeded the allowed number of attributes for this element",
                    xmlNames.getNodeName (nodeInts[currentNodeId]) );
                }
	    }
	}

	
	//methods other than XmlParserListener implementation
    /**
     * This method assumes that an array of Strings is established with the correct indexes coordinated with this
     * set of ints.
     */
    public int[] getNodes () { return nodeInts; }

    /**
     * These are the live buffers, returned with their spare capacity beyond the last node.
     */
    public String[] getAttributeValues () { return attrValues; }
    
    public String[] getTextValues () { return textValues; }

	private int getParentNodeId (int nodeId) {
		return nodeInts[nodeId + XmlConstants.OFFSET_PARENT];
	}

    /**
     * Equal strings are mapped to one shared instance for the whole document.
     */
    private String getExistingStringReference ( String newValue ) {
        String  existingValue = (String)valuesTable.get (newValue);
        if (existingValue == null) {
            existingValue = newValue;
            valuesTable.put (existingValue, existingValue);
        }
        return existingValue;
    }

    private void buildNode (int nodeNameIndex) {
		accommodateOneMoreNode();
		
		nodeInts[ nextNodeId ] = nodeNameIndex;
		nodeInts[ nextNodeId + XmlConstants.OFFSET_NEXT ] = XmlConstants.NULL_NODE_ID;
		// After a closed node, the new node becomes its sibling: it shares the parent and is
		// linked from the previous node's next slot. Otherwise it is the first child of the
		// current node.
		if (currentNodeIsEnded) {
		    nodeInts[ nextNodeId + XmlConstants.OFFSET_PARENT ] = getParentNodeId (currentNodeId);
		    //record sibling
		    prevNodeIds[ nextNodeId / XmlConstants.NUM_INTS_PER_NODE ] = currentNodeId;
		    //update next value of previous sibling
		    nodeInts[ currentNodeId + XmlConstants.OFFSET_NEXT ] = nextNodeId;
		} else {
		    nodeInts[ nextNodeId + XmlConstants.OFFSET_PARENT ] = currentNodeId;
		    //record sibling
		    prevNodeIds[ nextNodeId / XmlConstants.NUM_INTS_PER_NODE ] = XmlConstants.NULL_NODE_ID;
		}
    }

	private void accommodateOneMoreNode() {
		//increase lengths of int arrays
		final int newNumNodeIntsLen = nextNodeId + XmlConstants.NUM_INTS_PER_NODE;
		
		if (newNumNodeIntsLen > nodeInts.length)
			nodeInts = accommodateBlocksOfInts (newNumNodeIntsLen, XmlConstants.NUM_INTS_PER_NODE, nodeInts);

		// prevNodeIds is indexed by node ordinal (id / 4), not by id.
		final int newPrevNodeIdArrLen = nextNodeId / XmlConstants.NUM_INTS_PER_NODE + 1;
		
		if (newPrevNodeIdArrLen > prevNodeIds.length) { 
			prevNodeIds = accommodateBlocksOfInts (newPrevNodeIdArrLen, 1, prevNodeIds);
		}
	}

    /**
     * Return increased array as follows:
     * newLen = curLen + increaseFactor * curLen = (1 + 1/5) curLen, and then truncated at a boundary.
     */
    private static int[] accommodateBlocksOfInts (
        final int    minNumInts,
        final int    numIntsPerBlock,
        final int[]  ints )
    {
	 	if (minNumInts > ints.length) {
            final int oldNumBlocks = ints.length / numIntsPerBlock;
            // This grows by about a fifth of the blocks: 1024 blocks of 4 ints give 1024 + 204 =
            // 1228 blocks, i.e. 4912 ints. It never grows to less than minNumInts, and with fewer
            // than 5 blocks only minNumInts applies.
            final int newNumInts =
                Math.max ( (oldNumBlocks / AVERAGE_NUM_ATTRIBUTES_PER_ELEMENT + oldNumBlocks) * numIntsPerBlock, minNumInts );
            int[]    newInts = new int [newNumInts];
            System.arraycopy (ints, 0, newInts, 0, ints.length);
            return newInts;
	 	} else return ints;
    }

    private static String[] accommodateAttributes ( final int  minNumAttrValues, final String[] attrValues ) {
        // About one fifth more, e.g. 5120 becomes 6144, and never less than minNumAttrValues.
        final int      newNumAttrValues = Math.max (attrValues.length + attrValues.length / AVERAGE_NUM_ATTRIBUTES_PER_ELEMENT, minNumAttrValues);
        final String[] newAttrValues = new String [newNumAttrValues];
        System.arraycopy (attrValues, 0, newAttrValues, 0, attrValues.length);
        return newAttrValues;
    }
}
