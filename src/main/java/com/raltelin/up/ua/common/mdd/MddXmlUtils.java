/*
 * Builds data sets and server bookmarks from an already parsed XML document whose nodes are
 * addressed by integer ids. parseMdsXml chooses between two encodings by the name of the node's
 * first child element: a flat list of tuple elements whose attributes hold comma-separated indices
 * and a value, or a tupleTree element holding Base64-encoded arrays decoded by
 * deserializeTupleSet. parseBookmarkXml resolves relation names, the column dimension and fixed
 * dimension values against an MddDefinition, taking relation names from either of two layouts
 * through extractRelationNames.
 */
package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.up.ua.common.util.CommaSeparatedValues;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.uam.data.ModifiedValue;
import com.raltelin.util.collection.WlCollectionFactory;
import com.raltelin.util.encode.Base64;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Utilities for parsing a {@link MultidimDataSet} or {@link MddServerBookmark}
 * from an XML document.
 */

public final class MddXmlUtils 
    {
    /**
     * A dimension value element with this label leaves its dimension unrestricted, so it is kept
     * out of the fixed dimensions.
     */
    private static final String AT_VALUE__ALL_VALUES = "All__Values";

    /**
     * Parses a multidimensional data set, either from a list of tuple elements
     * or from a serialized tuple tree.
     * @see Tuple.Parser
     * @see RdTupleSet.Factory
     */
    
    public static MultidimDataSet parseMdsXml(MddDefinition mddDef, Document document, int nodeId,
                                              WlCollectionFactory collectionFactory) 
        throws Exception
        {
        if (mddDef == null || document == null || collectionFactory == null) 
            {  throw new IllegalArgumentException();  }

        MultidimDataSet multidimDataSet;

        int firstChildElt = document.getFirstChildElement(nodeId);
        // Any first child element not named tupleTree sends parsing down the flat tuple-list path.
        if (!"tupleTree".equals(document.getNodeName(firstChildElt))) 
            {
            RdTupleSet.Factory tupleSetFactory = 
                new RdTupleSet.Factory(mddDef.getJoinRelDimSet(), collectionFactory);
    
            // One parser is reused for every child: each parse call overwrites its selection map
            // and value, so addTuple has to consume them before the next parse.
            Tuple.Parser tupleParser = new Tuple.Parser(mddDef.getJoinRelDimSet());
            for (int tNode = document.getFirstChild(nodeId); tNode != -1;
                 tNode = document.getNextSibling(tNode)) 
                {
                // Indices arrive as one comma-separated string per tuple, which the parser splits
                // into one selection per join-relation dimension.
                String indicesStr = document.getAttributeValue(tNode, UpsUaXmlNamespace.IA_T_P);
                String dataValue = document.getAttributeValue(tNode, UpsUaXmlNamespace.IA_T_V);
                // Trimming keeps surrounding whitespace out of the stored value; a missing value
                // stays null.
                if (dataValue != null) { dataValue = dataValue.trim(); }
                
                // A format or color attribute wraps the value in a ModifiedValue
                String formatStr = document.getAttributeValue(tNode, UpsUaXmlNamespace.IA_T_M);
                String colorStr = document.getAttributeValue(tNode, UpsUaXmlNamespace.IA_T_C);
                // Without format and color the plain string is stored; if either is present, both
                // go into a ModifiedValue together with the trimmed value.
                tupleParser.parse(indicesStr, (formatStr == null && colorStr == null) ?
                                              dataValue : new ModifiedValue(dataValue, formatStr, colorStr));
                tupleSetFactory.addTuple(tupleParser);
                }
            
            multidimDataSet = MultidimDataSet.createFromTupleSet(mddDef,
                                                                 tupleSetFactory.createTupleSet());
            }
        else 
            {
            RdTupleSet tupleSet = deserializeTupleSet(mddDef.getJoinRelDimSet(),
                                                      document, firstChildElt);
            multidimDataSet = MultidimDataSet.createFromTupleSet(mddDef, tupleSet);
            }

        return multidimDataSet;
        }

    /**
     * Parses a bookmark element from the provided XML document.
     * @return the bookmark description.
     */
                
    public static MddServerBookmark parseBookmarkXml(Document doc, int bookmarkElId, MddDefinition mddDef)
        {
        String name = doc.getAttributeValue(bookmarkElId, UpsUaXmlNamespace.IA_MDS_BOOKMARK_NAME);
        String colDimId = doc.getAttributeValue(bookmarkElId, UpsUaXmlNamespace.IA_MDS_BOOKMARK_COL_DIM_ID);
        String numRelations = doc.getAttributeValue(bookmarkElId, UpsUaXmlNamespace.IA_MDS_BOOKMARK_NUM_RELATIONS);
        RdDimList joinRelDimSet = mddDef.getJoinRelDimSet();
        // An unknown or missing column dimension id leaves the column dimension null rather than
        // failing.
        RdDim colDimIfAny = joinRelDimSet.getDimByIdIfAny(colDimId);
        // The numRelations attribute fixes the size of the relation array; a missing or
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        int numRels = Integer.parseInt(numRelations);
        RdRel[] tables = new RdRel[numRels];
        String[] relNames = extractRelationNames(doc, bookmarkElId, numRels);
        // Each name is looked up in the definition in order, so tables[i] lines up with
        // relNames[i].
        for (int i = 0; i < numRels; i++) {
            tables[i] = mddDef.getRelByName(relNames[i]);
        }
        J2meHashMap dimIdToValueLabelMap = new J2meHashMap();
        Document.Iterator dimValsIter = doc.iterator(bookmarkElId, UpsUaXmlNamespace.NNI_DIM_VALUE);
        WlArrayList fixedDimList = new WlArrayList(10);
        while (dimValsIter.hasNext()) 
            {
            int dimValEl = dimValsIter.next();            
            String dimId = doc.getAttributeValue(dimValEl, UpsUaXmlNamespace.IA_DIM_VALUE_DIM_ID);
            String valueLabel = doc.getAttributeValue(dimValEl, UpsUaXmlNamespace.IA_DIM_VALUE_VALUE);
            // Only labels other than All__Values fix a dimension, and ids the join-relation
            // dimension list does not know are dropped, so the fixed list can be shorter than the
            // number of dimension value elements.
            if (!AT_VALUE__ALL_VALUES.equals(valueLabel)) 
                {
                // Try to locate the dimension represented by the given ID and set it as a "fixed
                // dimension" property.
                RdDim fixedDimIfAny = joinRelDimSet.getDimByIdIfAny(dimId);
                if (fixedDimIfAny != null)
                    {
                    fixedDimList.add(fixedDimIfAny);
                    dimIdToValueLabelMap.put(dimId, valueLabel);
                    }
                }
            }
        
        // The fixed dimensions keep the document order of their dimension value elements.
        RdDim[] fixedDims = (RdDim[]) fixedDimList.toArray(new RdDim[fixedDimList.getSize()]);
        RdDimList fixedDimSet = RdDimList.fromDimArray(fixedDims);
        return new MddServerBookmark(name, RdRelList.fromRelArray(tables), colDimIfAny, fixedDimSet, 
                                    dimIdToValueLabelMap);
        }

    // ---------------------------------------------
    //           Private Helpers
    //  ---------------------------------------------
    
    /**
     * Builds a {@link RdTupleSet} from the Base64-encoded indices, value references and
     * values children of a tuple tree element.
     */

    private static RdTupleSet deserializeTupleSet
        (RdDimList joinRelDimList, Document doc, int nodeIdOfTupleTree) throws Exception 
        {
        // The tuple tree must hold three consecutive children in this order: tree indices, value
        // references, then concatenated values.
        int treeIndicesId = doc.getFirstChild(nodeIdOfTupleTree);
        int treeValRefsId = doc.getNextSibling(treeIndicesId);
        int tupleValsNodeId = doc.getNextSibling(treeValRefsId);

        RdTupleSet set;
        
        int treeIndicesTextNodeId = doc.getFirstChild(treeIndicesId);
        // An indices element without a text child yields an empty tuple set, and the other two
        // children are then not read.
        if (doc.isInValidNodeId(treeIndicesTextNodeId)) 
            {
            set = RdTupleSet.createEmpty();
            }
        else 
            {
            // Indices and value references decode from Base64 to int arrays and the values to a
            // single string; all three are handed to RdTupleSet.createFromInts.
            int[] treeInts = Base64.decodeToInts(doc.getTextValue(treeIndicesTextNodeId));
            
            int treeValueRefsTextNodeId = doc.getFirstChild(treeValRefsId);
            int[] treeValueRefs = Base64.decodeToInts(doc.getTextValue(treeValueRefsTextNodeId));
            
            int tupleValsTextNodeId = doc.getFirstChild(tupleValsNodeId);
            String concatenatedTupleValues = Base64.decodeToString(doc.getTextValue(tupleValsTextNodeId));
            
            set = RdTupleSet.createFromInts
                (joinRelDimList, treeInts, concatenatedTupleValues, treeValueRefs);
            }
            
        return set;
        }
    
    /**
     * Returns relation names in document order from the first relations child element if one
     * exists, otherwise from the comma-separated relation names attribute.
     */
    private static String[] extractRelationNames(Document doc, int bookmarkElId, int expectedNumRelations)
        {
        String commaSeparatedRelationNames;
        String[] relationNames;
        Document.Iterator relationsElFinder;
        
        // Relation names come either as child relation elements...
        relationsElFinder = doc.iterator(bookmarkElId, UpsUaXmlNamespace.NNI_RELATIONS);
        if (relationsElFinder.hasNext()) 
            {
            // The array is sized by the declared count, so more relation elements than that throw
            // ArrayIndexOutOfBoundsException and fewer leave trailing nulls, which then reach
            // getRelByName.
            relationNames = new String[expectedNumRelations];
            int relationsEl = relationsElFinder.next();
            Document.Iterator relationElIter = doc.iterator(relationsEl, UpsUaXmlNamespace.NNI_RELATION);
            int relCounter = 0;
            while (relationElIter.hasNext()) 
                {
                int relEl = relationElIter.next();
                String relName = doc.getAttributeValue(relEl, UpsUaXmlNamespace.IA_RELATION_NAME);
                relationNames[relCounter++] = relName;
                }
            }
        // ...or as a comma-separated attribute of the bookmark element.
        else 
            {
            // The CSV parser receives the declared count, the same number used to size the
            // relation array in parseBookmarkXml.
            CommaSeparatedValues csv = new CommaSeparatedValues(expectedNumRelations);
            commaSeparatedRelationNames = doc.getAttributeValue(bookmarkElId, UpsUaXmlNamespace.IA_MDS_BOOKMARK_RELATION_NAMES);
            relationNames = csv.parse(commaSeparatedRelationNames);
            }

        return relationNames;
        }
    }
