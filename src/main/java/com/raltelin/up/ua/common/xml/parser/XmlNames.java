package com.raltelin.up.ua.common.xml.parser;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.Log;

import java.util.Hashtable;

/**
 * XmlNames is an immutable listing of an XML file's allowed elements and attributes, and it
 * contains the XML root node and the tag library of an XML file.
 * NB: attribute indices are relative to the elements to which they apply. For example,
 * the first attribute of two different elements may have the same index, say 3. This won't
 * impose in a problem in real world since they form different name spaces in different elements. 
 */
public final class XmlNames {
	//information of definition of elements, which is the library for root node
	private final XmlElementInfo	elementInfos[];
	//a mapping of all XmlElementInfo, for fast search by element/attribute name
	private final Hashtable nodeNameIndexMap; 

    public XmlNames(XmlElementInfo[] elements) {
    	// Elements must have a distinct name index equal to their array position, so a name index
    	// doubles as the array index.
    	if (elements == null || elements.length == 0) throw new IllegalArgumentException();											
        //elements are sorted by element index
        elementInfos = elements;
        nodeNameIndexMap = new Hashtable(elements.length);
        for (int i = 0; i < elements.length; i++) {
            final XmlElementInfo info = elements[i];
            if (info.getNodeNameIndex() != i)
            	throw new IllegalArgumentException(
                "Node name index of the node for element (" + info.getNodeName() + ") " +
                "with index (" + info.getNodeNameIndex() + ") " +
                "does not match with its index of occurrence in the array (" + i + ").");
            // If two elements share a name, the later one wins the lookup.
            nodeNameIndexMap.put(info.getNodeName(), new Integer(i));
        }
    }

    public int getNodeNameIndex (String name) {
    	final Object index = nodeNameIndexMap.get(name);
      
    	int nameIndex;
    	if (index == null) {
    		Log.warn("Unrecognized element name : " + name);
    		// An unknown element name does not stop the parse; it maps to
    		// UpsUaXmlNamespace.NNI_EL_WL_UNRECOGNIZED_ELEMENT.
    		nameIndex = UpsUaXmlNamespace.NNI_EL_WL_UNRECOGNIZED_ELEMENT;
      } else {
    	  nameIndex = ((Integer)index).intValue();
      }

      return nameIndex;
    }
    
    public String getNodeName (int nodeNameIndex) {
    	if (nodeNameIndex < 0 || nodeNameIndex >= elementInfos.length)
    		throw new IllegalArgumentException();
    	
    	XmlElementInfo info = elementInfos[nodeNameIndex];
    	return info.getNodeName();
    }

    public String getAttributeName (int nodeNameIndex, int attributeIndex) {
      // There is no range check here, so a bad index throws ArrayIndexOutOfBoundsException.
      XmlElementInfo info = elementInfos[nodeNameIndex];
      return info.getAttrName(attributeIndex);
    }

    public int getNumAttributes (int nodeNameIndex) {
    	if (nodeNameIndex < 0 || nodeNameIndex >= elementInfos.length)
    		throw new IllegalArgumentException();
    	
    	XmlElementInfo info = elementInfos[nodeNameIndex];
    	return info.getNumAttr ();
    }
    
    public int getAttributeNameIndex (int nodeNameIndex, String attributeName) {
    	if (nodeNameIndex < 0 || nodeNameIndex >= elementInfos.length)
    		throw new IllegalArgumentException();
    	
    	XmlElementInfo info = elementInfos[nodeNameIndex];
    	return info.getAttributeNameIndex(attributeName);
    }
}
