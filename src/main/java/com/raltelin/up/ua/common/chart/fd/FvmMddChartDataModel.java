package com.raltelin.up.ua.common.chart.fd;

import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.UaNumberUtils;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaAvailableTableContent;
import com.raltelin.up.ua.common.widget.table.UaTableColDataSource;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.j2me.collections.J2meIntArrayList;
import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.text.NumberParser;

import java.util.Hashtable;

/**
 * Chart data view over the content of a table, seen as the relation
 * {@link MddChartSpec.FvmToRdscMapSpec#FD_RELATION_ID}. Each column is a dimension (id: the column
 * index) whose values are the distinct cell texts of the column, in row order. The column
 * dimension ({@link MddChartSpec.FvmToRdscMapSpec#COLUMN_DIMENSION_ID}) has the numeric columns as
 * its values (value index: the column index). There is one tuple per row and numeric column with a
 * non-empty cell; its value is that cell. Each query reads the table's current content.
 */
public final class FvmMddChartDataModel implements MddChartDataModel {
    private final NumberParser numberParser;
    private final TableWidgetAdapter tableWidget;
    /** Dim id to preferred dim value index (Integer). */
    private final Hashtable preferredDimValueIndices = new Hashtable();

    public FvmMddChartDataModel(final NumberParser numberParser, final TableWidgetAdapter tableWidget) {
        if (numberParser == null || tableWidget == null) {
            throw new IllegalArgumentException();
        }
        this.numberParser = numberParser;
        this.tableWidget = tableWidget;
    }

    /**
     * True for the column dimension and for the index of an existing column.
     */
    public boolean getIsKnownDimId(final String dimId) {
        return getColumnIndexIfAny(new Table(), dimId) >= 0
            || MddChartSpec.FvmToRdscMapSpec.COLUMN_DIMENSION_ID.equals(dimId);
    }

    //
    // MddChartDataModel...
    //

    public String getDimLabel(final MddChartSpec.FvmToRdscMapSpec mapSpecIfAny, final String dimId) {
        if (MddChartSpec.FvmToRdscMapSpec.COLUMN_DIMENSION_ID.equals(dimId)) {
            return mapSpecIfAny != null ? mapSpecIfAny.getColumnDimensionLabel() : "?";
        }
        final Table table = new Table();
        final int colIndex = getColumnIndexIfAny(table, dimId);
        return colIndex >= 0 ? table.cols[colIndex].getLabel() : "?";
    }

    public int getDimValueIndex(final String dimId, final String label) {
        final String[] labels = new Table().getDimValueLabels(dimId);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null && labels[i].equals(label)) {
                return i;
            }
        }
        return -1;
    }

    public String getDimValueLabel(final String dimId, final int valueIndex) {
        final String[] labels = new Table().getDimValueLabels(dimId);
        return valueIndex >= 0 && valueIndex < labels.length && labels[valueIndex] != null ? labels[valueIndex] : "?";
    }

    /**
     * The preferred value counts only if the chart's inclusion rule for the dimension keeps it.
     */
    public int getPreferredDimValueIndexIfAny(final MddChartSpec.RdscChartSpec chart, final String dimId) {
        final Integer prefIfAny = (Integer) preferredDimValueIndices.get(dimId);
        if (prefIfAny == null) {
            return -1;
        }
        final int prefIndex = prefIfAny.intValue();
        final String prefLabel = getDimValueLabel(dimId, prefIndex);
        final SelectableDimValueSet filtered =
            new SelectableDimValueSet(dimId, new int[] { prefIndex }, new String[] { prefLabel }).filterForChart(chart);
        return filtered.getNumDimValues() > 0 ? prefIndex : -1;
    }

    public void setPreferredDimValueIndex(final String dimId, final int dimValueIndex) {
        preferredDimValueIndices.put(dimId, new Integer(dimValueIndex));
    }

    /**
     * Sums the matching tuples as DefaultMddChartDataModel does: no match gives ("-", 0.0), one
     * tuple its own text, several their sum, and an unparsable value among several ("?", 0.0).
     */
    public TupleSumValue computeTupleSumValue(final String relationId, final String[] dimIds, final int[] dimValueIndices) {
        if (dimIds.length != dimValueIndices.length) {
            throw new IllegalArgumentException();
        }
        final String[] values = getTupleValues(relationId, dimIds, dimValueIndices);
        if (values.length == 0) {
            return new TupleSumValue("-", 0.0);
        }
        if (values.length == 1) {
            final double parsed = numberParser.parseDouble(values[0]);
            return new TupleSumValue(values[0], Double.isNaN(parsed) ? 0.0 : parsed);
        }
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) {
            final double parsed = numberParser.parseDouble(values[i]);
            if (Double.isNaN(parsed)) {
                return new TupleSumValue("?", 0.0);
            }
            sum += parsed;
        }
        return new TupleSumValue(UaNumberUtils.doubleToString(sum), sum);
    }

    /**
     * The values of the matching tuples, row by row and within a row by column.
     */
    public String[] getTupleValues(final String relationId, final String[] dimIds, final int[] dimValueIndices) {
        if (!MddChartSpec.FvmToRdscMapSpec.FD_RELATION_ID.equals(relationId)) {
            Log.warn("Could not find relation (" + relationId + ").");
            return new String[0];
        }
        final Table table = new Table();
        final WlArrayList valueList = new WlArrayList(10);
        for (int row = 0; row < table.numRows; row++) {
            for (int col = 0; col < table.cols.length; col++) {
                if (table.getIsTuple(row, col) && table.getTupleMatches(row, col, dimIds, dimValueIndices)) {
                    valueList.add(table.getCell(row, col));
                }
            }
        }
        return (String[]) valueList.toArray(new String[valueList.getSize()]);
    }

    /**
     * Values of dimId found in the tuples that match the other dimensions, in value index order,
     * then narrowed by the chart's inclusion rule.
     */
    public SelectableDimValueSet computeSelectableDimValueSet(final String dimId, final MddChartSpec.RdscChartSpec chart,
                                                              final String[] otherDimIds, final int[] otherDimValueIndices) {
        final Table table = new Table();
        final String[] labels = table.getDimValueLabels(dimId);
        final boolean[] found = new boolean[labels.length];
        for (int row = 0; row < table.numRows; row++) {
            for (int col = 0; col < table.cols.length; col++) {
                if (table.getIsTuple(row, col) && table.getTupleMatches(row, col, otherDimIds, otherDimValueIndices)) {
                    final int valueIndex = table.getTupleDimValueIndex(row, col, dimId);
                    if (valueIndex >= 0) {
                        found[valueIndex] = true;
                    }
                }
            }
        }
        final J2meIntArrayList indexList = new J2meIntArrayList(labels.length + 1);
        for (int i = 0; i < found.length; i++) {
            if (found[i]) {
                indexList.add(i);
            }
        }
        final int[] indices = indexList.toArray();
        final String[] foundLabels = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            foundLabels[i] = labels[indices[i]];
        }
        return new SelectableDimValueSet(dimId, indices, foundLabels).filterForChart(chart);
    }

    public DimValueList computeDimValues(final String dimId, final MddChartSpec.RdscChartSpec chart,
                                         final String[] otherDimIds, final int[] otherDimValueIndices) {
        return computeSelectableDimValueSet(dimId, chart, otherDimIds, otherDimValueIndices);
    }

    //
    // Helpers...
    //

    /**
     * The column index for a column dimension id, or -1.
     */
    private static int getColumnIndexIfAny(final Table table, final String dimId) {
        final int colIndex = MddChartSpec.FvmToRdscMapSpec.getColumnFromDimensionId(dimId);
        return colIndex >= 0 && colIndex < table.cols.length ? colIndex : -1;
    }

    static boolean getIsNumericColumn(final UaTableColDataSource col) {
        final int typeId = col.getTypeId();
        return typeId == UaTableColDataSource.TYPE_ID__NUMERIC || typeId == UaTableColDataSource.TYPE_ID__PERCENT;
    }

    /**
     * A snapshot of the table's content for one query.
     */
    private final class Table {
        private final UaAvailableTableContent content = tableWidget.getTableContent();
        private final UaTableColDataSource[] cols = content.getAllAvailableColDataSources();
        private final int numRows = content.getNumRows();
        private final UaFormattedValue cellValue = new UaFormattedValue();
        /** Column index to its distinct cell texts (WlArrayList), built on first use. */
        private final Hashtable colDimValues = new Hashtable();

        private String getCell(final int row, final int col) {
            content.getCellFormattedValue(cellValue, row, cols[col]);
            final String value = cellValue.getValue();
            return value != null ? value : "";
        }

        private WlArrayList getColDimValues(final int col) {
            final Integer key = new Integer(col);
            WlArrayList values = (WlArrayList) colDimValues.get(key);
            if (values == null) {
                values = new WlArrayList(numRows + 1);
                for (int row = 0; row < numRows; row++) {
                    final String cell = getCell(row, col);
                    if (!values.containsNonNullObject(cell)) {
                        values.add(cell);
                    }
                }
                colDimValues.put(key, values);
            }
            return values;
        }

        private String[] getDimValueLabels(final String dimId) {
            if (MddChartSpec.FvmToRdscMapSpec.COLUMN_DIMENSION_ID.equals(dimId)) {
                final String[] labels = new String[cols.length];
                for (int col = 0; col < cols.length; col++) {
                    labels[col] = getIsNumericColumn(cols[col]) ? cols[col].getLabel() : null;
                }
                return labels;
            }
            final int colIndex = getColumnIndexIfAny(this, dimId);
            if (colIndex < 0) {
                return new String[0];
            }
            final WlArrayList values = getColDimValues(colIndex);
            return (String[]) values.toArray(new String[values.getSize()]);
        }

        private boolean getIsTuple(final int row, final int col) {
            return getIsNumericColumn(cols[col]) && getCell(row, col).length() > 0;
        }

        /**
         * The value index of the tuple at (row, col) for the dimension, or -1 for an unknown one.
         */
        private int getTupleDimValueIndex(final int row, final int col, final String dimId) {
            if (MddChartSpec.FvmToRdscMapSpec.COLUMN_DIMENSION_ID.equals(dimId)) {
                return col;
            }
            final int dimCol = getColumnIndexIfAny(this, dimId);
            return dimCol >= 0 ? getColDimValues(dimCol).find(getCell(row, dimCol)) : -1;
        }

        /**
         * A negative value index leaves that dimension unfixed; unknown dimensions are logged and
         * skipped.
         */
        private boolean getTupleMatches(final int row, final int col, final String[] dimIds, final int[] dimValueIndices) {
            for (int i = 0; i < dimIds.length; i++) {
                if (dimValueIndices[i] >= 0) {
                    final int valueIndex = getTupleDimValueIndex(row, col, dimIds[i]);
                    if (valueIndex < 0) {
                        Log.warn("Unable to resolve dimension (" + dimIds[i] + ").");
                    } else if (valueIndex != dimValueIndices[i]) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
