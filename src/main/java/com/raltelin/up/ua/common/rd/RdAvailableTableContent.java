/*
 * Wraps an RdTableContent for the table presentation layer, passing row count, label, tree depth
 * and cell values straight through. The constructor starts one column statistics computation per
 * column of the content, and the column data sources handed out are the typed ones those
 * computations provide. getCellFormattedValue expects data sources of the content's own
 * ColDataSource type.
 */
package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.widget.table.UaAvailableTableContent;
import com.raltelin.up.ua.common.widget.table.UaTableColDataSource;
import com.raltelin.up.ua.common.widget.table.UaTableColStatsComputation;
import com.raltelin.up.uam.data.UaFormattedValue;

/**
 * This class adapts RD table content to the presentation layer's interfaces by
 * providing previous calculated (and typed) information about the content.
 */
public final class RdAvailableTableContent implements UaAvailableTableContent
{
    private final RdTableContent tableContent;
    /**
     * One computation per content column, in the same order as getAllColDataSources, so index i of
     * the typed sources matches column i.
     */
    private final UaTableColStatsComputation[] dataTypeComputation;
    
    /**
     * Starts a column statistics computation for every column of the content.
     * An IllegalArgumentException is thrown if any argument is null.
     */
    public RdAvailableTableContent(RdTableContent tableContent, AbstractUaMediaInfoUtils mediaInfoUtils, UaTimer timer)
    {
        if (tableContent == null || mediaInfoUtils == null || timer == null)
        {
            throw new IllegalArgumentException();
        }
        this.tableContent = tableContent;
        
        RdTableContent.ColDataSource[] allColDataSources = tableContent.getAllColDataSources();
        dataTypeComputation = new UaTableColStatsComputation[allColDataSources.length];
        for (int i = 0; i < allColDataSources.length; i++)
        {
            dataTypeComputation[i] = new UaTableColStatsComputation(tableContent.getNumRows(), allColDataSources[i], mediaInfoUtils, timer);
            // Each computation is started here, so content with 3 columns starts 3 computations
            // when it is wrapped.
            dataTypeComputation[i].start();
        }
    }
    
    public RdTableContent getContent()
    {
        return tableContent;
    }
    
    public String getLabel()
    {
        return tableContent.getLabel();
    }

    public int getNumRows()
    {
        return tableContent.getNumRows();
    }

    public void getCellFormattedValue(UaFormattedValue formattedValue, int row, UaTableColDataSource colDataSource)
    {
        // A source not of this type causes a ClassCastException, so callers must pass sources
        // obtained from this content.
        RdTableContent.ColDataSource rdColDataSource = (RdTableContent.ColDataSource) colDataSource;
        tableContent.getCellFormattedValue(formattedValue, row, rdColDataSource);
    }

    public int getDepthOfTreeNodeAtRow(int row)
    {
        return tableContent.getDepthOfTreeNodeAtRow(row);
    }
    
    public boolean getRowsMeaningfulOnlyWithFirstColDataSource()
    {
        // The first col is the key col for the data.
        return tableContent.getHasKeyColThatMustAppearAsFirstCol();
    }

    public UaTableColDataSource[] getAllAvailableColDataSources()
    {
        return getTypedDataSources();
    }
    
    /**
     * A new array is built on each call from each computation's current typed source, so results
     * can differ between calls.
     */
    public UaTableColDataSource[] getTypedDataSources()
    {
        UaTableColDataSource[] typedDataSources = new UaTableColDataSource[dataTypeComputation.length];
        for (int i = 0; i < typedDataSources.length; i++)
        {
            typedDataSources[i] = dataTypeComputation[i].getTypedDataSource();
        }
        return typedDataSources;
    }

    public String toString()
    {             
        StringBuffer sb = new StringBuffer (); 
        
        // Uses the typed sources, so the dump shows the values as the computations present them.
        UaTableColDataSource []colDataSource = getAllAvailableColDataSources(); 
        int numRows = getNumRows ();
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < colDataSource.length; c++)
            {
                UaFormattedValue fv = new UaFormattedValue ();
                colDataSource[c].getCellFormattedValue(fv,r);
                // Every cell, including the last in a row, is followed by a tab, and each row ends
                // with a newline; 2 rows of 2 columns give "a\tb\t\nc\td\t\n".
                sb.append(fv.getValue() + "\t");
            }
            sb.append ("\n");
        }
        return sb.toString();
    }
}
