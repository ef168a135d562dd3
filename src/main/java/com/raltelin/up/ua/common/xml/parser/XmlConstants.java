package com.raltelin.up.ua.common.xml.parser;

/**
 * XmlConstants stores XmlConstants used in the package.
 */
public interface XmlConstants {
	/**
	 * Token codes returned by the lexer and switched on in XmlParser.
	 */
	public static final int START_ELEMENT	     	= 1;
	public static final int END_ELEMENT				= 2;
	public static final int TEXT				    = 3;
	public static final int ATTRIBUTE_NAME			= 4;
	public static final int ATTRIBUTE_VALUE			= 5;
	
	/**
	 * Slot 3 is shared by OFFSET_ATTR_INDEX and OFFSET_TEXT_VALUE_INDEX, because a node is either
	 * an element or a text node.
	 */
	public static final int NUM_INTS_PER_NODE		= 4; 	
												//for each xml node in Document.

	public static final int NULL_NODE_ID			= -1;
	
	//offset of next node id 
	public static final int OFFSET_NEXT		     	= 1;
		
	//offset of parent node id
	public static final int OFFSET_PARENT		= 2;
	
    //offset for attribute values for this node
    public static final int OFFSET_ATTR_INDEX		= 3;
    
    //offset for text values for this node
    public static final int OFFSET_TEXT_VALUE_INDEX		= 3;
}
