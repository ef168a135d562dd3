/*
 * Maps one element's attribute names to their positions and back, and these positions are the slot
 * offsets XmlAccumulator uses within that element's block of attribute values. The constructor
 * builds a name-to-position table and rejects duplicate names. getAttributeNameIndex resolves a
 * name, and an unknown name yields a reserved index that foundAttribute ignores. getAttrName turns
 * that reserved index back into a placeholder name.
 */
package com.raltelin.up.ua.common.xml.parser;

import com.raltelin.up.ua.common.util.Log;

import java.util.Hashtable;

/**
 * XmlElementInfo holds information of an XML Element, such as its element name, index, attribute names, 
 * indexes. This is a helper class to XmlNames. An XmlNode is encoded by an integer, which is an index in XmlNames.
 */
 public final class XmlElementInfo {
    /**
     * Reserved index in case there is an unrecognized attribute in a definition.
     */
    public static final int INDEX_ATTR__UNRECOGNIZED_ATTRIBUTE    = -1000;

    /**
     * Shared by every instance built with a null name array, so any lookup misses and getNumAttr
     * returns 0.
     */
    private static final Hashtable EMPTY_ATTR_MAP = new Hashtable();
    private static final String    ATTR_NAME__UNRECOGNIZED = "unrecognizedAtttr";

    private final String    					nodeName;
    private final int       					nodeNameIndex;

    private final String[]						attrNames;
    private final Hashtable						attrNameToIndexMap;


    public XmlElementInfo(String nodeName,
                          int nodeNameIndex,
                          String attrNamesPrefix[],
                          String attrNamesSuffix[])
    {
        // Prefix names take the first positions and suffix names follow: prefix {a, b} and suffix
        // {c} put c at 2. Both arrays must be non-null, since concatNames reads their lengths.
        this(nodeName, nodeNameIndex, concatNames(attrNamesPrefix, attrNamesSuffix));
    }

    public XmlElementInfo(String nodeName,
                          int nodeNameIndex,
                          String attrNames[])
    {
        this.nodeName = nodeName;
        this.nodeNameIndex = nodeNameIndex;
        this.attrNames = (attrNames != null && attrNames.length > 0) ? attrNames : null;
        if (attrNames != null) {
            attrNameToIndexMap = new Hashtable(attrNames.length);
            for (int i = 0; i < attrNames.length; i++) {
                String attrName = attrNames[i];
                // Hashtable.put returns the previous value, so a non-null result means the name
                // was already present.
                final Object  existingKey = attrNameToIndexMap.put(attrName, new Integer(i));
                if (existingKey != null)
		    throw new IllegalArgumentException("Attribute name in an element must be unique");
            }
        } else {
            attrNameToIndexMap = EMPTY_ATTR_MAP;
        }
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getNodeNameIndex() {
        return nodeNameIndex;
    }

    public String getAttrName(int attrIndex) {
        return (attrIndex == XmlElementInfo.INDEX_ATTR__UNRECOGNIZED_ATTRIBUTE) ?
            ATTR_NAME__UNRECOGNIZED : attrNames[attrIndex];
    }

    public int getAttributeNameIndex(String attrName) 
    {
      int nameIndex;
      Object index = attrNameToIndexMap.get(attrName);
      if (index == null) {
	  Log.warn("Unrecognized attribute name (" + attrName + ") for element (" + nodeName + ")");
	  // -1000 cannot clash with a real position, since positions run from 0.
	  nameIndex = XmlElementInfo.INDEX_ATTR__UNRECOGNIZED_ATTRIBUTE;
      } else {
	  nameIndex = ((Integer)index).intValue();
      }

      return nameIndex;
    }

    public int getNumAttr () {
        // Equals the number of names, because duplicates were rejected during construction.
        return (attrNameToIndexMap != null) ? attrNameToIndexMap.size() : 0;
    }

    private static String[] concatNames(String[] attrNamesPrefix,
                                        String[] attrNamesSuffix)
    {
	String attrNames[] = new String [attrNamesPrefix.length + attrNamesSuffix.length];
        System.arraycopy(attrNamesPrefix, 0, attrNames, 0, attrNamesPrefix.length);
        System.arraycopy(attrNamesSuffix, 0, attrNames, attrNamesPrefix.length, attrNamesSuffix.length);
        return attrNames;
    }
 }
