/*
 * Holds an unchangeable snapshot of a node view's state and stores it as a record: a version
 * string followed by a property set keyed by fixed names. Arrays are cloned on the way in and on
 * the way out, so neither callers nor readers can alter a bookmark after construction. writeTo and
 * readBookmarkIfAnyFrom must agree on the version string and the property names. A record with any
 * other version reads back as null rather than as a bookmark.
 */
package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.platform.persistence.PersistablePropertySet;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * A persistable bookmark of an MDD node view: the node key, relation names,
 * column dimension, fixed dimension values and selected columns.
 */

public final class MddNodeBookmark 
    {
    /**
     * These keys name the stored properties; readBookmarkIfAnyFrom looks values up by these exact
     * names, so renaming one stops it finding that property in records written earlier.
     */
    private static final String PROP_NAME__NODE_KEY = "nodeKey";
    private static final String PROP_NAME__REL_NAMES = "tableNames";
    private static final String PROP_NAME__COL_DIM_ID_IF_ANY = "colDimIdIfAny";
    private static final String PROP_NAME__FIXED_DIM_IDS = "fixedDimIds";
    private static final String PROP_NAME__FIXED_DIM_VALUE_LABEL_IF_ANYS = "fixedDimValueLabelIfAnys";
    private static final String PROP_NAME__SEL_COL_DIM_ID_IF_ANYS = "selColDimIdIfAnys";
    private static final String PROP_NAME__SEL_COL_LABELS = "selColLabels";
    /**
     * Written ahead of the property set and compared with equals on read; a record whose first
     * string differs is answered with null instead of a bookmark.
     */
    private static final String FORMAT_VERSION_STRING = "2.0";
    
    private final String nodeKey;
    private final String[] relNames;
    private final String colDimIdIfAny;
    private final String[] fixedDimIds;
    private final String[] fixedDimValueLabelIfAnys;
    private final String[] selColDimIdIfAnys;
    private final String[] selColLabels;
    
    public MddNodeBookmark(String nodeKey, String[] relNames, String colDimIdIfAny, String[] fixedDimIds, String[] fixedDimValueLabelIfAnys,
                           String[] selColDimIdIfAnys, String[] selColLabels) 
        {
        // Every argument except colDimIdIfAny must be non-null, so a bookmark can lack a column
        // dimension but not any of its arrays; empty arrays are accepted.
        if (nodeKey == null || relNames == null || fixedDimIds == null || fixedDimValueLabelIfAnys == null || 
            selColDimIdIfAnys == null || selColLabels == null) 
            {
            throw new IllegalArgumentException();
            }
        
        this.nodeKey = nodeKey;
        // Cloning keeps later changes to the caller's arrays out of this bookmark.
        this.relNames = J2meArrayUtils.cloneStrings(relNames);
        this.colDimIdIfAny = colDimIdIfAny;
        
        this.fixedDimIds = J2meArrayUtils.cloneStrings(fixedDimIds);
        this.fixedDimValueLabelIfAnys = J2meArrayUtils.cloneStrings(fixedDimValueLabelIfAnys);
        this.selColDimIdIfAnys = J2meArrayUtils.cloneStrings(selColDimIdIfAnys);
        this.selColLabels = J2meArrayUtils.cloneStrings(selColLabels);
        }
    
    public String getNodeKey() { return this.nodeKey; }
    
    /**
     * Array getters hand out copies for the same reason, while the String getters return the
     * stored references.
     */
    public String[] getRelNames() { return J2meArrayUtils.cloneStrings(this.relNames); }
    
    public String getColDimIdIfAny() { return this.colDimIdIfAny; }
    
    public String[] getFixedDimIds() { return J2meArrayUtils.cloneStrings(this.fixedDimIds); }
    
    public String[] getFixedDimValueLabelIfAnys() { return J2meArrayUtils.cloneStrings(this.fixedDimValueLabelIfAnys); }
    
    public String[] getSelColDimIdIfAnys() { return J2meArrayUtils.cloneStrings(this.selColDimIdIfAnys); }
    
    public String[] getSelColLabels() { return J2meArrayUtils.cloneStrings(this.selColLabels); }
    
    /**
     * Collects every field into one property set and writes the version string before it; the
     * reader depends on this order, reading the string first and the set only if it matches.
     */
    public void writeTo(PersistenceRecordWriter recordWriter) throws Exception
        {
        PersistablePropertySet propSet = new PersistablePropertySet();
        propSet.addString(PROP_NAME__NODE_KEY, this.nodeKey);
        propSet.addStrings(PROP_NAME__REL_NAMES, this.relNames);
        propSet.addString(PROP_NAME__COL_DIM_ID_IF_ANY, this.colDimIdIfAny);
        propSet.addStrings(PROP_NAME__FIXED_DIM_IDS, this.fixedDimIds);
        propSet.addStrings(PROP_NAME__FIXED_DIM_VALUE_LABEL_IF_ANYS, this.fixedDimValueLabelIfAnys);
        propSet.addStrings(PROP_NAME__SEL_COL_DIM_ID_IF_ANYS, this.selColDimIdIfAnys);
        propSet.addStrings(PROP_NAME__SEL_COL_LABELS, this.selColLabels);
        
        recordWriter.writeString(FORMAT_VERSION_STRING);
        propSet.writeTo(recordWriter);
        }
        
    /**
     * Reads a bookmark, or returns null if the record has a different format version.
     */
    public static MddNodeBookmark readBookmarkIfAnyFrom(PersistenceRecordReader reader) throws Exception
        {
        MddNodeBookmark bookmark;
        
        String formatVersion = reader.readString();
        // A null or different version string yields null at once, so the property set of that
        // record is never read.
        if (!FORMAT_VERSION_STRING.equals(formatVersion)) { bookmark = null; }
        else
            {
            PersistablePropertySet propSet = PersistablePropertySet.readFrom(reader);
            String nodeKey = propSet.getStringIfAny(PROP_NAME__NODE_KEY);
            String[] relNames = propSet.getStringsIfAny(PROP_NAME__REL_NAMES);
            String colDimIdIfAny = propSet.getStringIfAny(PROP_NAME__COL_DIM_ID_IF_ANY);
            String[] fixedDimIds = propSet.getStringsIfAny(PROP_NAME__FIXED_DIM_IDS);
            String[] fixedDimValueLabelIfAnys = propSet.getStringsIfAny(PROP_NAME__FIXED_DIM_VALUE_LABEL_IF_ANYS);
            String[] selColDimIdIfAnys = propSet.getStringsIfAny(PROP_NAME__SEL_COL_DIM_ID_IF_ANYS);
            String[] selColLabels = propSet.getStringsIfAny(PROP_NAME__SEL_COL_LABELS);
            
            // If the node key or any array property comes back null from the set, the constructor
            // throws IllegalArgumentException instead of returning a partial bookmark.
            bookmark = new MddNodeBookmark(nodeKey, relNames, colDimIdIfAny, fixedDimIds, fixedDimValueLabelIfAnys,
                                           selColDimIdIfAnys, selColLabels);
            }
        
        return bookmark;
        }
    };
