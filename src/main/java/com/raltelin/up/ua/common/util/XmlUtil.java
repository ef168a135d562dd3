package com.raltelin.up.ua.common.util;

import com.raltelin.up.ua.common.xml.parser.Document;

import java.util.Vector;

/**
 * Helpers for reading nodes and attributes of a parsed Document.
 * Node ids of -1 mean no node.
 */
public final class XmlUtil {

  /**
   * Returns true if the node id i is -1 (no node).
   */
  public final static boolean isNull(int i) {
    return i == -1;
  }

  /**
   * Returns the first child Element of the given parentId.
   */
  public final static int getFirstChildElement(Document document,
                                               int parentId) {
    // Delegates straight to the Document, with no tag-name check.
    return document.getFirstChildElement(parentId);
  }

  /**
   * Returns the first child of the given parentId whose tag name
   * matches or -1 if no such node exists.
   */
  public static int getFirstChildElement(final Document document, final int parentId, final String tagName) {
	  // Scans direct children only and returns the first match or -1; tagName must not be null,
	  // since equals is called on it.
	  int nodeId = document.getFirstChild(parentId);
	  while (nodeId != -1) {
		  final String nodeName = document.getNodeName(nodeId);
		  if (tagName.equals(nodeName)) {
			  break;
		  }
		  nodeId = document.getNextSibling(nodeId);
	  }

	  return nodeId;
  }

  /**
   * Returns the ids (as Integer) of the children of the given parentId whose
   * tag name matches; the vector is empty if there are none.
   */
  public static Vector getChildElements(final Document document, final int parentId, final String tagName) {
	  // The capacity of 10 only sizes the vector at the start; it grows as needed.
	  final Vector result = new Vector(10);

	  // Starts at the first match to skip the leading non-matching children; later siblings are
	  // checked again, and ids come in document order.
	  int nodeId = getFirstChildElement(document, parentId, tagName);
	  while (nodeId != -1) {
		  if (tagName.equals(document.getNodeName(nodeId))) {
			  result.addElement(new Integer(nodeId));
		  }
		  nodeId = document.getNextSibling(nodeId);
	  }

	  return result;
  }

  /**
   * Returns true if and only if the boolean "true" is given as this element's
   * attribute value, false otherwise.
   */
  public final static boolean getBoolAttribute(Document document, int id,
      int nameIndexId) {
    // Only the exact, case-sensitive "true" gives true; a missing value or "TRUE" gives false.
    return "true".equals(document.getAttributeValue(id, nameIndexId));
  }

  /**
   * Returns the id of the first child node of this element.
   */
  public final static int getChildNodes(Document document, int id) {
	    // Returns only the first child's id, or whatever the Document returns when there is none;
	    // further children are reached through getNextSibling.
	    return document.getFirstChild(id);
  }

  /**
   * Returns the string value of an attribute or null if it could not be
   * read from the given element.  The nameIndexId is what one gets back from the
   * Document as used for node name id's.
   */
  public final static String getAttribute(Document xmlDocument,
                                          int elementId, int nameIndexId) {
                                            String result = null;

                                            try {
                                              // A failed read is logged as a warning and reported
                                              // as null.
                                              result = xmlDocument.getAttributeValue(elementId, nameIndexId);
                                            }
                                            catch (Exception e) {
                                              Log.warn("Could not find attribute " + nameIndexId + " on " + "element " + xmlDocument.getNodeName(elementId) + ".");
                                            }

                                            return result;
  }

  /**
     * Returns the int value of an attribute or defaultValue if it is missing
     * or not an int.  The nameIndexId is what one gets back from the
     * Document as used for node name id's.
     */
    public final static int getIntAttribute(Document xmlDocument,
                                            int elementId, int nameIndexId, int defaultValue) {
                                              int result = defaultValue;

                                              try {
                                                // A missing attribute passes null to parseInt, which
                                                // throws, so missing and malformed values both give
                                                // defaultValue with a warning.
                                                result = Integer.parseInt(getAttribute(xmlDocument,elementId, nameIndexId));
                                              }
                                              catch (Exception e) {
                                                Log.warn("Could not find attribute " + nameIndexId + " on " + "element " + xmlDocument.getNodeName(elementId) + ".");
                                              }

                                              return result;
    }
}
