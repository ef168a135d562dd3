/*
 * Builds the content of a table whose rows and columns come from the tuples of joined relation
 * data, and answers the table widget's queries on it. The static factory runs one tuple pass in
 * Computation. Each tuple goes to a RowBuilder, which groups the tuples' row-dimension selections
 * into prefix trees and flattens them into per-row arrays. Each tuple also goes to a
 * NonKeyColBuilder, which collects one column per seen column relation and one per distinct
 * column-dimension value. After the pass, the row and column layout is fixed. Non-key cell values
 * are looked up lazily by combining the fixed, row and column selections in a scratch map, and the
 * resulting tuple value id is cached per cell.
 */
package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSetMap;
import com.raltelin.up.ua.common.util.collection.BoundedSortedIntSet;
import com.raltelin.up.ua.common.widget.table.UaAvailableTableContent;
import com.raltelin.up.ua.common.widget.table.UaTableColDataSource;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.collection.WlIntArrayList;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meComparable;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.NoSuchElementException;

/**
 * Widget column indexes put the key column at 0 when haveKeyCol is set, and every non-key column
 * moves up by one. Without a key column the two indexes are the same. For example, with a key
 * column and 3 non-key columns, getNumColumns is 4 and widget column 2 reads non-key column 1.
 */
public final class RdTableContent implements UaAvailableTableContent {
    /**
     * Shown in the key column for a row whose header dimension has a negative selection, meaning
     * no selected value.
     */
    private static final String VALUE_STRING__NO_DIM_VALUE = "--";
    
    /**
     * Cell value specs: a non-negative spec is a tuple value id that joinRelData formats. These
     * two negative values mark an empty cell and a cell whose lookup has not run yet.
     */
    private static final int VALUE_SPEC__EMPTY = -1;
    private static final int VALUE_SPEC__NOT_YET_COMPUTED = -2;
    
    /**
     * Spec and display string for a cell that cannot be shown. Any negative spec other than the
     * empty and not-yet-computed markers is also displayed with this string.
     */
    private static final int VALUE_SPEC__ERROR = -3;
    private static final String VALUE_STRING__ERROR = "?";

    private final RdTableConfig tableConfig;
    private final RdJoinRelData joinRelData;
    
    private final int numRows;
    private final int numNonKeyCols;
    
    private final boolean haveKeyCol;
    private final boolean haveKeyColThatBehavesLikeNonKeyCol;
    private final boolean haveRowsDistinguishedOnlyByTod;
    private final String keyColLabelOrEmpty;
    
    /**
     * Row dimensions in the order that indexes the first dimension of dimValueSelsByRowsByRowDim.
     * Both this field and RowBuilder read tableConfig.getRowDimSet(), so the two orders match.
     */
    private final RdDimList rowDimList;
    /**
     * Tree depth per row. It is null when no row has a non-zero depth, and getDepthOfTreeNodeAtRow
     * then answers 0.
     */
    private final int[] rowDepthsIfNotAllZero;
    /**
     * Parallel per-row header data: a header dimension with its selected value. When the dimension
     * entry is null, the row uses a literal header string instead, which is either a relation name
     * or empty.
     */
    private final RdDim[] rowHeaderDimIfAnysByRow;
    private final int[] rowHeaderDimValueSelsByRow;
    private final String[] rowHeaderIfNotDimValueSelsByRow;
    
    /**
     * Relation constraint per row. The whole array is null when no row tree has a relation
     * constraint, so readers check it before indexing.
     */
    private final RdRel[] relConstraintIfAnysByRowIfAny;

    // First dimension is row-dim #.  Second dimension is row.
    private final int[][] dimValueSelsByRowsByRowDim;
    
    /**
     * Parallel per-non-key-column arrays. A column either carries a relation, with a null
     * dimension and a -1 selection, or a column dimension with one selected value and a null
     * relation.
     */
    private final RdRel[] relConstraintIfAnysByNonKeyCol;
    private final RdDim[] dimIfAnysByNonKeyCol;
    private final int[] dimValueSelByNonKeyCol;

    /**
     * Scratch map reused by every cell computation, so cell lookups on one instance must not
     * interleave. Its domain is the join data's lookup domain.
     */
    private final RdDimValueSelMap tmpDimValueSelMap;

    /**
     * Per-non-key-column cache of cell value specs, indexed by row. A column's array stays null
     * until one of its cells is first requested.
     */
    private final int[][] cellValueSpecsIfAnysByNonKeyCol;
    private RdTableContent(
            RdTableConfig tableConfig,
            RdJoinRelData joinRelData,
            int numRows,
            int numNonKeyCols,
            boolean haveKeyCol,
            boolean haveKeyColThatBehavesLikeNonKeyCol,
            boolean haveRowsDistinguishedOnlyByTod,
            String keyColLabelOrEmpty,
            int[] rowDepthsIfNotAllZero,
            RdDim[] rowHeaderDimIfAnysByRow,
            int[] rowHeaderDimValueSelsByRow,
            String[] rowHeaderIfNotDimValueSelsByRow,
            RdRel[] relConstraintIfAnysByRowIfAny,
            int[][] dimValueSelsByRowsByRowDim,
            RdRel[] relConstraintIfAnysByNonKeyCol,
            RdDim[] dimIfAnysByNonKeyCol,
            int[] dimValueSelByNonKeyCol) {
        
        // Only the depth array and the per-row relation array may be null, since both use null to
        // mean all rows at depth zero and no relation constraints.
        if (
                tableConfig == null ||
                joinRelData == null ||
                keyColLabelOrEmpty == null ||
                rowHeaderDimIfAnysByRow == null ||
                rowHeaderDimValueSelsByRow == null ||
                rowHeaderIfNotDimValueSelsByRow == null ||
                dimValueSelsByRowsByRowDim == null ||
                relConstraintIfAnysByNonKeyCol == null ||
                dimIfAnysByNonKeyCol == null ||
                dimValueSelByNonKeyCol == null) {
            throw new IllegalArgumentException();
        }
        
        this.tableConfig = tableConfig;
        this.joinRelData = joinRelData; 

        this.numRows = numRows;
        this.numNonKeyCols = numNonKeyCols;
        
        this.haveKeyCol = haveKeyCol;
        this.haveKeyColThatBehavesLikeNonKeyCol = haveKeyColThatBehavesLikeNonKeyCol;
        this.haveRowsDistinguishedOnlyByTod = haveRowsDistinguishedOnlyByTod;
        this.keyColLabelOrEmpty = keyColLabelOrEmpty;
        
        this.rowDimList = tableConfig.getRowDimSet();
        this.rowDepthsIfNotAllZero = rowDepthsIfNotAllZero;
        this.rowHeaderDimIfAnysByRow = rowHeaderDimIfAnysByRow;
        this.rowHeaderDimValueSelsByRow = rowHeaderDimValueSelsByRow;
        this.rowHeaderIfNotDimValueSelsByRow = rowHeaderIfNotDimValueSelsByRow;

        this.relConstraintIfAnysByRowIfAny = relConstraintIfAnysByRowIfAny;

        this.dimValueSelsByRowsByRowDim = dimValueSelsByRowsByRowDim;
        
        this.relConstraintIfAnysByNonKeyCol = relConstraintIfAnysByNonKeyCol;
        this.dimIfAnysByNonKeyCol = dimIfAnysByNonKeyCol;
        this.dimValueSelByNonKeyCol = dimValueSelByNonKeyCol;
        
        // Only the outer cache array is allocated here. Each column's row array is created on
        // demand in getNonKeyCellFormattedValue.
        this.cellValueSpecsIfAnysByNonKeyCol = new int[numNonKeyCols][];
        this.tmpDimValueSelMap = new RdDimValueSelMap(joinRelData.getDimValueSelMapDomainForTupleLookup());
    }

    /**
     * Runs the whole tuple pass eagerly, so the returned content already has its rows and columns
     * laid out. Only cell values and the relation-to-rows map are computed later, on request.
     */
    public static RdTableContent create(RdTableConfig tableConfig, RdJoinRelData joinRelData) {
        Computation computation = new Computation(tableConfig, joinRelData);
        return computation.getTableContent();
    }

    public RdTableConfig getTableConfig() {
        return this.tableConfig;
    }
    
    public RdJoinRelData getJoinRelData() {
        return this.joinRelData;
    }

    public String getLabel() {
        return this.tableConfig.getLabel();
    }

    public int getNumRows() {
        return this.numRows;
    }

    /**
     * True unless the key column can be sorted and moved like any other column. It is also true
     * when there is no key column at all.
     */
    public boolean getRowsMeaningfulOnlyWithFirstColDataSource() {
        return !this.haveKeyColThatBehavesLikeNonKeyCol;
    }

    public UaTableColDataSource[] getAllAvailableColDataSources() {
        return getAllColDataSources();
    }

    /**
     * Dispatches on the widget column index. The key column formats the row header. Any other
     * column is turned into a non-key index and goes through the cached cell lookup. The data
     * source must be a ColDataSource, or the cast fails.
     */
    public void getCellFormattedValue(UaFormattedValue formattedValue, int row, UaTableColDataSource colDataSource) {
        int col = ((ColDataSource) colDataSource).getColIndex();
        
        boolean isKeyCol;
        if (this.haveKeyCol && col == 0) {
            isKeyCol = true;
        }
        else {
            isKeyCol = false;
        }

        if (isKeyCol) {
            getRowHeaderFormattedValue(formattedValue, row);
        }
        else {
            getNonKeyCellFormattedValue(
                    formattedValue,
                    row,
                    this.haveKeyCol ? col - 1 : col);
        }
    }

    public int getDepthOfTreeNodeAtRow(int row) {
        return this.rowDepthsIfNotAllZero != null ? this.rowDepthsIfNotAllZero[row] : 0;
    }

    public int getNumColumns() {
        return this.haveKeyCol ? numNonKeyCols + 1 : numNonKeyCols;
    }

    /**
     * Same condition as getRowsMeaningfulOnlyWithFirstColDataSource. Only a key column that
     * behaves like a non-key column may be moved; every other case reports that it must stay
     * first.
     */
    public boolean getHasKeyColThatMustAppearAsFirstCol() {
        return !this.haveKeyColThatBehavesLikeNonKeyCol;
    }

    public boolean getHaveRowsDistinguishedOnlyByTod() {
        return this.haveRowsDistinguishedOnlyByTod;
    }
    
    /**
     * Creates new data sources on every call, each holding its widget column index. Sources from
     * two calls are distinct objects that still match through getIsSameAs.
     */
    public ColDataSource[] getAllColDataSources() {
        int numColumns = getNumColumns();
        ColDataSource[] allColDataSources = new ColDataSource[numColumns];

        for (int col = 0; col < numColumns; col++) {
            boolean isKeyCol;
            if (col == 0 && this.haveKeyCol) {
                isKeyCol = true;
            }
            else {
                isKeyCol = false;
            }

            String label;
            boolean canSortBy;
            
            if (isKeyCol) {
                label = this.keyColLabelOrEmpty;
                // The key column is sortable only when it behaves like a non-key column, while
                // every non-key column is sortable.
                canSortBy = this.haveKeyColThatBehavesLikeNonKeyCol;
            }
            else {
                int nonKeyCol = this.haveKeyCol ? col - 1 : col;
                
                // A relation column is labelled with the relation name. A dimension column is
                // labelled with the label of its single selected value.
                RdRel relConstraintIfAny = this.relConstraintIfAnysByNonKeyCol[nonKeyCol];
                if (relConstraintIfAny != null) {
                    label = relConstraintIfAny.getName();
                }
                else {
                    label = this.dimIfAnysByNonKeyCol[nonKeyCol].getValueLabelString(
                            this.dimValueSelByNonKeyCol[nonKeyCol]);
                }
                
                canSortBy = true;
            }
            
            allColDataSources[col] = new ColDataSource(label, canSortBy, col, this);
        }
        
        return allColDataSources;
    }
    
    /**
     * Answers null for the key column, for an index outside 0..getNumColumns()-1, and for data
     * sources not created by this class. Relation columns also answer null because their dimension
     * entry is null.
     */
    public RdDim getColDimIfAny(UaTableColDataSource colDataSource) {
        RdDim dim = null;
        
        if (colDataSource instanceof ColDataSource) {
            int col = ((ColDataSource) colDataSource).getColIndex();
            if (col >= 0 && col < getNumColumns()) {
                if (this.haveKeyCol) {
                    if (col > 0) {
                        dim = this.dimIfAnysByNonKeyCol[col - 1];
                    }
                }
                else {
                    dim = this.dimIfAnysByNonKeyCol[col];
                }
            }
        }
        
        return dim;
    }
    
    /**
     * Foreign data sources and every index other than 0 answer false. Index 0 answers true only
     * when a key column exists.
     */
    public boolean getIsKeyCol(UaTableColDataSource colDataSource) {
        boolean isKeyCol = false;
        
        if (colDataSource instanceof ColDataSource) {
            int col = ((ColDataSource) colDataSource).getColIndex();
            if (this.haveKeyCol && col == 0) {
                isKeyCol = true;
            }
        }
        
        return isKeyCol;
    }
    
    /**
     * Linear scan of the per-row header dimensions. Rows with a literal header never match. The
     * argument must be non-null because equals is called on it.
     */
    public int[] getRowsForRowDim(RdDim rowDim) {
        WlIntArrayList rows = new WlIntArrayList(100);
        
        for (int i = 0; i < this.rowHeaderDimIfAnysByRow.length; i++) {
            if (rowDim.equals(this.rowHeaderDimIfAnysByRow[i])) {
                rows.add(i);
            }
        }
        
        return rows.toArray();
    }
    
    /**
     * Map from relation id to row array. It is built by the first getRowsForRelation call and kept
     * from then on.
     */
    private J2meHashMap relIdToRowsMapIfAny;
    /**
     * A relation missing from the table's relation list, or one that matched no row, yields a new
     * empty array.
     */
    public int[] getRowsForRelation(RdRel relation) {
        if (this.relIdToRowsMapIfAny == null) {
            this.relIdToRowsMapIfAny = computeRelationIdToRowsMap();
        }
        
        int[] relRows = (int[]) this.relIdToRowsMapIfAny.get(relation.getId());
        if (relRows == null) {
            relRows = new int[0];
        }
        
        return relRows;
    }
    
    /**
     * Lists the row dimensions whose selection for this row is non-negative, in row-dimension
     * order. A row outside 0..numRows-1 yields an empty list.
     */
    public RdDimList computeRowDimsWithValuesForRow(int row) {
        int numRowDims = this.rowDimList.getNumDims(); 
        WlArrayList dimList = new WlArrayList(numRowDims);
        
        if (row >= 0 && row < this.numRows) {
            for (int i = 0; i < numRowDims; i++) {
                int[] dimValueSelsByRow = this.dimValueSelsByRowsByRowDim[i];
                if (dimValueSelsByRow[row] >= 0) {
                    RdDim dim = this.rowDimList.getDim(i);
                    dimList.add(dim);
                }
            }
        }
        
        return RdDimList.fromDimList(dimList);
    }
 
    /**
     * Returns -1 for a row out of range or a dimension that is not a row dimension. Otherwise it
     * returns the stored selection, which is -1 when the row leaves that dimension without a
     * value.
     */
    public int getDimValueSelForRow(int row, RdDim dim) {
        int dimIndexIfAny = this.rowDimList.getIndexInList(dim);
        return row >= 0 && row < this.numRows && dimIndexIfAny >= 0 ?
            this.dimValueSelsByRowsByRowDim[dimIndexIfAny][row] :
            -1;
    }

    // J2meHash<RelationId, int[] rows>
    private J2meHashMap computeRelationIdToRowsMap() {
        // Matches rows to table relations by shape. A relation's row dimensions are its own
        // dimensions minus the primary column dimension and the fixed dimensions. A row belongs to
        // that relation when the list of row dimensions it has values for is equal to this list.
        RdDim colDimIfAny = this.tableConfig.getPrimaryColDimIfAny();
        RdDimList fixedDims = this.tableConfig.getFixedDimSet();
        
        RdRelList relList = this.tableConfig.getTableRelList();
        int numRels = relList.getNumRels();
        RdDimList[] relRowDimLists = new RdDimList[numRels];
        for (int i = 0; i < numRels; i++) {
            RdDimList relDims = relList.getRel(i).getRelDimList();
            WlArrayList relRowDimList = new WlArrayList(5);
            for (int j = 0; j < relDims.getNumDims(); j++) {
                RdDim dim = relDims.getDim(j);
                if ( !dim.equals(colDimIfAny) && !fixedDims.getContainsDim(dim) ) {
                    relRowDimList.add(dim);
                }
            }
            relRowDimLists[i] = RdDimList.fromDimList(relRowDimList);
        }
        
        // One growing row list per relation, indexed like relList.
        WlIntArrayList[] rowListByRelation = new WlIntArrayList[numRels];
        for (int i = 0; i < rowListByRelation.length; i++) {
            rowListByRelation[i] = new WlIntArrayList(100);
        }
        
        // Rows without any row-dimension value are matched instead through the formatted value of
        // the first column, which is looked up in relList.
        ColDataSource[] colDataSources = getAllColDataSources();
        
        for (int r = 0; r < this.numRows; r++) {
            RdDimList dimsWithValues = computeRowDimsWithValuesForRow(r);
            for (int i = 0; i < relRowDimLists.length; i++) {
                // A row with dimension values joins every relation whose row-dimension list is
                // equal to its own, so it can land in several. A row with no dimension values goes
                // to the first-column lookup instead. That lookup runs once per relation index,
                // and the row is added only at the index the lookup returns.
                if ( !dimsWithValues.getIsEmpty() && relRowDimLists[i].equals(dimsWithValues) ) {
                    rowListByRelation[i].add(r);
                }
                else if (dimsWithValues.getIsEmpty() && colDataSources.length > 0) {
                    UaFormattedValue value = new UaFormattedValue();
                    colDataSources[0].getCellFormattedValue(value, r);
                    int relIdx = relList.getIndexInListIfAny(value.getValue());
                    if (relIdx == i) {
                        rowListByRelation[relIdx].add(r);
                    }
                }
            }
        }
        
        // Every table relation gets an entry keyed by its id, even when its row array is empty.
        J2meHashMap relationIdToRowsMap = new J2meHashMap();
        
        for (int i = 0; i < numRels; i++) {
            relationIdToRowsMap.put(relList.getRel(i).getId(), rowListByRelation[i].toArray());
        }
        
        return relationIdToRowsMap;
    }
    
    /**
     * A header dimension with a negative selection shows the no-value marker. A row without a
     * header dimension shows its literal header string instead.
     */
    private void getRowHeaderFormattedValue(UaFormattedValue formattedValue, int row) {
        RdDim rowHeaderDimIfAny = this.rowHeaderDimIfAnysByRow[row];
        if (rowHeaderDimIfAny != null) {
            int dimValueSel = this.rowHeaderDimValueSelsByRow[row];
            if (dimValueSel >= 0) {
                rowHeaderDimIfAny.getValueAsFormattedValue(formattedValue, dimValueSel);
            }
            else {
                formattedValue.setValueAndFormat(VALUE_STRING__NO_DIM_VALUE);
            }
        }
        else {
            formattedValue.setValueAndFormat(this.rowHeaderIfNotDimValueSelsByRow[row]);
        }
    }
    
    /**
     * On the first access to a column, its whole row array is filled with the not-yet-computed
     * marker. Each cell is then computed at most once and its spec cached, so later reads only
     * format the value.
     */
    private void getNonKeyCellFormattedValue(UaFormattedValue formattedValue, int row, int nonKeyCol) {
        int[] cellValueSpecsIfAny = this.cellValueSpecsIfAnysByNonKeyCol[nonKeyCol];
        if (cellValueSpecsIfAny == null) {
            cellValueSpecsIfAny = new int[this.numRows];
            J2meArrayUtils.fillInt(cellValueSpecsIfAny, VALUE_SPEC__NOT_YET_COMPUTED);
            this.cellValueSpecsIfAnysByNonKeyCol[nonKeyCol] = cellValueSpecsIfAny;
        }
        
        int cellValueSpec = cellValueSpecsIfAny[row]; 
        if (cellValueSpec == VALUE_SPEC__NOT_YET_COMPUTED) {
            cellValueSpec = computeNonKeyCellValueSpec(row, nonKeyCol);
            cellValueSpecsIfAny[row] = cellValueSpec;
        }
        
        // Non-negative specs are tuple value ids that the join data formats. The empty spec shows
        // an empty string, and every other negative spec shows the error string.
        switch (cellValueSpec) {
        case VALUE_SPEC__EMPTY:
            formattedValue.setValueAndFormat("");
            break;
            
        case VALUE_SPEC__ERROR:
            formattedValue.setValueAndFormat(VALUE_STRING__ERROR);
            break;
            
        default:
            if (cellValueSpec >= 0) {
                this.joinRelData.getFormattedValueForTupleValueId(formattedValue, cellValueSpec);
            }
            else {
                formattedValue.setValueAndFormat(VALUE_STRING__ERROR);
            }
        }
    }
    
    /**
     * Builds a full selection for the cell from three layers, applied in order: fixed selections,
     * then this row's row-dimension selections, then the column's dimension value. A later layer
     * overrides an earlier one on a shared dimension. The combined map is then used to find a
     * tuple value id.
     */
    private int computeNonKeyCellValueSpec(int row, int nonKeyCol) {
        int tupleValueIdIfAny = VALUE_SPEC__EMPTY;
        
        if (row < 0) {
            throw new IllegalArgumentException("Negative row.");
        }
        
        RdRel rowRelIfAny;
        if (this.relConstraintIfAnysByRowIfAny != null) {
            rowRelIfAny = this.relConstraintIfAnysByRowIfAny[row];
        }
        else {
            rowRelIfAny = null;
        }
        
        RdRel colRelIfAny;
        if (this.relConstraintIfAnysByNonKeyCol != null) {
            colRelIfAny = this.relConstraintIfAnysByNonKeyCol[nonKeyCol];
        }
        else {
            colRelIfAny = null;
        }
        
        RdRel relIfAny;
        // A row tied to one relation and a column tied to another never meet, so that cell is
        // empty. With a row relation and a matching or absent column relation, the row relation
        // governs the lookup. A column relation on its own does not restrict the lookup.
        if (rowRelIfAny != null) {
            if (colRelIfAny != null && ! rowRelIfAny.equals(colRelIfAny)) {
                return tupleValueIdIfAny;
            }
            else {
                relIfAny = rowRelIfAny;
            }
        }
        else {
            relIfAny = null;
        }
        
        // Resets the scratch map to the fixed selections first, so no value from the previous cell
        // carries over into this one.
        this.tmpDimValueSelMap.setAllDimValueSels(
                this.tableConfig.getFixedDimValueSelMap());
        
        int numRowDims = this.rowDimList.getNumDims();
        // Row dimensions without a value for this row are written with their stored -1 selection.
        for (int i = 0; i < numRowDims; i++) {
            RdDim rowDim = this.rowDimList.getDim(i);
            int dimValueSel = this.dimValueSelsByRowsByRowDim[i][row];
            
            this.tmpDimValueSelMap.setDimValueSel(rowDim, dimValueSel);
        }
        
        RdDim colDimIfAny = this.dimIfAnysByNonKeyCol[nonKeyCol];
        if (colDimIfAny != null) {
            this.tmpDimValueSelMap.setDimValueSel(colDimIfAny,
                    this.dimValueSelByNonKeyCol[nonKeyCol]);
        }
        
        // For a relation row, the map is cut down to the relation's dimensions. The cell stays
        // empty unless every one of those dimensions has a value.
        if (relIfAny != null) {
            RdDimList relDimList = relIfAny.getRelDimList();
            
            this.tmpDimValueSelMap.projectOntoDims(relDimList);
            if ( ! this.tmpDimValueSelMap.getHasValuesForDims(relDimList) ) {
                return tupleValueIdIfAny;
            }
        }
        
        // A negative id from the join data means no tuple matched. It is stored as the empty spec,
        // so misses are cached too.
        tupleValueIdIfAny = this.joinRelData.findTupleValueIdIfAny(this.tmpDimValueSelMap);
        if (tupleValueIdIfAny < 0) {
            tupleValueIdIfAny = VALUE_SPEC__EMPTY;
        }
        
        return tupleValueIdIfAny;
    }

    /**
     * Column data source handed to the widget. It holds only a column index and passes every cell
     * read to the owning content.
     */
    static final class ColDataSource extends UaTableColDataSource.Text {
        /**
         * Buffer reused by getRowComparable. Each comparable is built from the value read at that
         * moment, so the buffer can be overwritten for the next row.
         */
        private UaFormattedValue tmpFormattedValue = new UaFormattedValue();

        private final boolean canSortBy;
        private final int col;
        protected final RdTableContent tableContent;
        
        private ColDataSource(String label, boolean canSortBy, int index, RdTableContent content) {
            super(label, null);

            if (content == null || label == null || index < 0) {
                throw new IllegalArgumentException();
            }

            this.canSortBy = canSortBy;
            this.col = index;
            this.tableContent = content;
        }

        public int getColIndex() {
            return this.col;
        }

        public boolean getCanSortRowsBy() {
            return this.canSortBy;
        }

        /**
         * Equality is by column index alone. Sources from different getAllColDataSources calls, or
         * even from different contents, count as the same column when their indexes match.
         */
        public boolean getIsSameAs(UaTableColDataSource other) {
            return other instanceof ColDataSource && ((ColDataSource) other).col == this.col;
        }

        public void getCellFormattedValue(UaFormattedValue formattedValue, int contentRow) {
            this.tableContent.getCellFormattedValue(formattedValue, contentRow, this);
        }
        
        /**
         * Rows sort by the formatted value text of this column, wrapped in a StringComparable.
         */
        public final J2meCollectionUtils.J2meComparable getRowComparable(int row) {
            getCellFormattedValue(this.tmpFormattedValue, row);
            return new J2meCollectionUtils.StringComparable(this.tmpFormattedValue.getValue());
        }
    }

    /**
     * Runs the single tuple pass that decides the table layout, and assembles the content in its
     * constructor.
     */
    private static final class Computation {
        private final RdTableContent tableContent;

        private Computation(RdTableConfig tableConfig, RdJoinRelData joinRelData) {
            RdDimValueSelMap.ReadOnly fixedDimValueSelMap = tableConfig.getFixedDimValueSelMap();

            RdDimValueMap.ReadOnly fixedDimValueMap = fixedDimValueSelMap.createReadOnlyDimValueMap();
            // Turning the fixed selections into a value map can change the dimension domain. When
            // it does, the join data is replaced by an empty one over the same lookup domain. The
            // pass then iterates that empty data, and later cell lookups go to it as well.
            if ( ! fixedDimValueMap.getDomainDimList().getIsSameAs(fixedDimValueSelMap.getDomainDimList())) {
                joinRelData = new RdJoinRelData.Empty(joinRelData.getDimValueSelMapDomainForTupleLookup());
            }

            RowBuilder rowBuilder = new RowBuilder(tableConfig);
            NonKeyColBuilder nonKeyColBuilder = new NonKeyColBuilder(tableConfig);
            
            // The iterator exposes one TupleRef that is advanced in place. Both builders copy the
            // selections they need during acceptTupleRef instead of keeping the reference.
            RdTupleIterator tupleIterator = joinRelData.createTupleIterator(tableConfig.getTableRelList(), fixedDimValueMap);
            RdTupleIterator.TupleRef tupleRef = tupleIterator.getTupleRef();
            
            while (tupleIterator.hasNextTuple()) {
                tupleIterator.advanceTupleRefToNextTuple();
                rowBuilder.acceptTupleRef(tupleRef);
                nonKeyColBuilder.acceptTupleRef(tupleRef);
            }

            // The row and column results are built independently. The number of columns never
            // depends on the rows.
            RowPropSet rowPropSet = rowBuilder.createPropSet();
            NonKeyColPropSet nonKeyColPropSet = nonKeyColBuilder.createPropSet();

            this.tableContent = new RdTableContent(
                    tableConfig,
                    joinRelData,
                    rowPropSet.getNumRows(),
                    nonKeyColPropSet.getNumNonKeyCols(),
                    rowPropSet.getHaveKeyCol(),
                    rowPropSet.getHaveKeyColThatBehavesLikeNonKeyCol(),
                    rowPropSet.getHaveRowsDistinguishedOnlyByTod(),
                    rowPropSet.getKeyColLabelOrEmpty(),
                    rowPropSet.getRowDepthsIfNotAllZero(),
                    rowPropSet.getRowHeaderDimIfAnysByRow(),
                    rowPropSet.getRowHeaderDimValueSelsByRow(),
                    rowPropSet.getRowHeaderIfNotDimValueSelsByRow(),
                    rowPropSet.getRelConstraintIfAnysByRowIfAny(),
                    rowPropSet.getDimValueSelsByRowsByRowDim(),
                    nonKeyColPropSet.getRelConstraintIfAnysByNonKeyCol(),
                    nonKeyColPropSet.getDimIfAnysByNonKeyCol(),
                    nonKeyColPropSet.getDimValueSelByNonKeyCol());
        }

        public RdTableContent getTableContent() {
            return this.tableContent;
        }
    }
    
    /**
     * Routes each tuple to the accumulator of its relation's row tree. Once all tuples are in, it
     * concatenates the trees' rows into the per-row arrays the content uses.
     */
    private static final class RowBuilder {
        private final RdDimList rowDimList;
        private final RowTreeTupleAccum[] rowTreeBuilders;
        private final RdRelToObjMap relToRowTreeBuilderMap;
        
        private RowBuilder(RdTableConfig tableConfig) {
            this.rowDimList = tableConfig.getRowDimSet();

            RdRelList relConstraintList = tableConfig.getRelRowTreeRels();
            int numRelConstraints = relConstraintList.getNumRels();
            // One accumulator per relation row tree, plus a final one shared by all mixed-row-tree
            // relations. Mixed rows therefore come after the rows of every per-relation tree.
            this.rowTreeBuilders = new RowTreeTupleAccum[numRelConstraints + 1]; // last is for mixed rows
            
            this.relToRowTreeBuilderMap = new RdRelToObjMap();
            
            for (int i = 0; i < numRelConstraints; i++) {
                RdRel rel = relConstraintList.getRel(i);
                this.rowTreeBuilders[i] = new RowTreeTupleAccum(tableConfig, rel);
                this.relToRowTreeBuilderMap.put(rel, this.rowTreeBuilders[i]);
            }
            
            // The mixed accumulator has no relation constraint, which also makes its
            // RowTreeRowIterator drop the tree root.
            RowTreeTupleAccum mixedRowTreeBuilder = new RowTreeTupleAccum(tableConfig, null);
            this.rowTreeBuilders[this.rowTreeBuilders.length - 1] = mixedRowTreeBuilder;

            RdRelList mixedRowTreeRelList = tableConfig.getMixedRowTreeRels();
            int numMixedRowTreeRels = mixedRowTreeRelList.getNumRels();
            for (int i = 0; i < numMixedRowTreeRels; i++) {
                this.relToRowTreeBuilderMap.put(mixedRowTreeRelList.getRel(i), mixedRowTreeBuilder);
            }
        }

        /**
         * A tuple whose relation is neither a relation-row-tree relation nor a mixed one is
         * rejected with IllegalArgumentException.
         */
        public void acceptTupleRef(RdTupleIterator.TupleRef tupleRef) {
            RdRel rel = tupleRef.getRel();
            RowTreeTupleAccum rowTreeBuilder = (RowTreeTupleAccum) this.relToRowTreeBuilderMap.get(rel);
            
            if (rowTreeBuilder == null) {
                throw new IllegalArgumentException(
                        "Tuple references relation (" + rel + ") for which there is no row tree builder.");
            }

            rowTreeBuilder.acceptTupleRef(tupleRef);
        }

        /**
         * Works in two passes. First each tree is computed to learn its row count and flags. Then
         * arrays sized to the total are allocated, and each tree writes its rows at a running
         * offset. For trees of 3, 0 and 2 rows, the offsets are 0, 3 and 3, giving 5 rows.
         */
        public RowPropSet createPropSet() {
            int rowCount = 0;
            
            boolean foundRowWithNonZeroDepth = false;
            boolean foundRowWithNonEmptyRowHeader = false;
            boolean foundRowWithRelConstraint = false;
            boolean foundTwoRowsDistinguishedOnlyByTod = false;

            RowTree[] rowTrees = new RowTree[this.rowTreeBuilders.length];
            
            for (int i = 0; i < this.rowTreeBuilders.length; i++) {
                RowTree rowTree = this.rowTreeBuilders[i].computeRowTree();
                rowTrees[i] = rowTree;
                
                rowCount += rowTree.getNumRows();
                
                if (rowTree.getHasRowWithNonZeroDepth()) {
                    foundRowWithNonZeroDepth = true;
                }

                if (rowTree.getHasRowWithNonEmptyRowHeader()) {
                    foundRowWithNonEmptyRowHeader = true;
                }

                if (rowTree.getHasRelConstraint()) {
                    foundRowWithRelConstraint = true;
                }

                if (rowTree.getHasTwoRowsDistinguishedOnlyByTod()) {
                    foundTwoRowsDistinguishedOnlyByTod = true;
                }
            }
            
            int numRows = rowCount;
            
            // Counts the row dimensions whose getIsTod is false, and remembers the first of them
            // for the key column label.
            int countRowDimsOtherThanTod = 0;
            RdDim firstRowDimOtherThanTodSoFarIfAny = null;
            int numRowDims = this.rowDimList.getNumDims();
            for (int i = 0; i < numRowDims; i++) {
                RdDim rowDim = this.rowDimList.getDim(i);
                if ( ! rowDim.getIsTod() ) {
                    countRowDimsOtherThanTod++;
                    if (firstRowDimOtherThanTodSoFarIfAny == null) {
                        firstRowDimOtherThanTodSoFarIfAny = rowDim;
                    }
                }
            }

            // A key column exists exactly when some row has a header dimension or a non-empty
            // literal header.
            boolean haveKeyCol = foundRowWithNonEmptyRowHeader;
            
            // The key column behaves like a plain sortable column only when three conditions hold:
            // no row tree has a relation constraint, exactly one row dimension is not TOD, and no
            // two rows differ only outside the displayable dimensions. For example, one non-TOD
            // dimension plus a TOD dimension qualifies, but two non-TOD dimensions do not.
            boolean haveKeyColThatBehavesLikeNonKeyCol;
            if (haveKeyCol && ! foundRowWithRelConstraint && countRowDimsOtherThanTod == 1 && ! foundTwoRowsDistinguishedOnlyByTod) {
                haveKeyColThatBehavesLikeNonKeyCol = true;
            }
            else {
                haveKeyColThatBehavesLikeNonKeyCol = false;
            }
            
            // Only a key column that behaves like a non-key column gets a label, taken from that
            // single non-TOD dimension. Otherwise the label is empty.
            String keyColLabelOrEmpty;
            if (haveKeyColThatBehavesLikeNonKeyCol && firstRowDimOtherThanTodSoFarIfAny != null) {
                keyColLabelOrEmpty = firstRowDimOtherThanTodSoFarIfAny.getLabel();
            }
            else {
                keyColLabelOrEmpty = "";
            }
            
            // These optional arrays are allocated only when needed. getDepthOfTreeNodeAtRow and
            // computeNonKeyCellValueSpec test for their null state.
            int[] rowDepthsIfNotAllZero;
            if (foundRowWithNonZeroDepth) {
                rowDepthsIfNotAllZero = new int[numRows];
            }
            else {
                rowDepthsIfNotAllZero = null;
            }

            RdDim[] rowHeaderDimIfAnysByRow = new RdDim[numRows];
            int[] rowHeaderDimValueSelsByRow = new int[numRows];
            String[] rowHeaderIfNotDimValueSelsByRow = new String[numRows];
            
            RdRel[] relConstraintIfAnysByRowIfAny;
            if (foundRowWithRelConstraint) {
                relConstraintIfAnysByRowIfAny = new RdRel[numRows]; 
            }
            else {
                relConstraintIfAnysByRowIfAny = null;
            }

            // Every row-dimension selection starts at -1. RowTree.getRows then writes every row
            // dimension for each of its rows.
            int[][] dimValueSelsByRowsByRowDim = new int[numRowDims][];
            for (int i = 0; i < numRowDims; i++) {
                int[] dimValueSelsByRows = new int[numRows];
                J2meArrayUtils.fillInt(dimValueSelsByRows, -1);
                dimValueSelsByRowsByRowDim[i] = dimValueSelsByRows;
            }

            int rowOffsetForNextRowTree = 0;
            
            for (int i = 0; i < rowTrees.length; i++) {
                RowTree rowTree = rowTrees[i];
                rowTree.getRows(
                        rowOffsetForNextRowTree,
                        rowDepthsIfNotAllZero,
                        rowHeaderDimIfAnysByRow,
                        rowHeaderDimValueSelsByRow,
                        rowHeaderIfNotDimValueSelsByRow,
                        relConstraintIfAnysByRowIfAny,
                        dimValueSelsByRowsByRowDim);

                rowOffsetForNextRowTree += rowTree.getNumRows();
            }
            
            return new RowPropSet(
                    numRows,
                    haveKeyCol,
                    haveKeyColThatBehavesLikeNonKeyCol,
                    foundTwoRowsDistinguishedOnlyByTod,
                    keyColLabelOrEmpty,
                    rowDepthsIfNotAllZero,
                    rowHeaderDimIfAnysByRow,
                    rowHeaderDimValueSelsByRow,
                    rowHeaderIfNotDimValueSelsByRow,
                    relConstraintIfAnysByRowIfAny,
                    dimValueSelsByRowsByRowDim);
        }
    }
    
    /**
     * Immutable carrier of the RowBuilder results. The content keeps the very same array objects.
     */
    private static final class RowPropSet {
        private final int numRows;
        
        private final boolean haveKeyCol;
        private final boolean haveKeyColThatBehavesLikeNonKeyCol;
        private final boolean haveRowsDistinguishedOnlyByTod;
        private final String keyColLabelOrEmpty;
        
        private final int[] rowDepthsIfNotAllZero;
        private final RdDim[] rowHeaderDimIfAnysByRow;
        private final int[] rowHeaderDimValueSelsByRow;
        private final String[] rowHeaderIfNotDimValueSelsByRow;
        private final RdRel[] relConstraintIfAnysByRowIfAny;

        private final int[][] dimValueSelsByRowsByRowDim;

        private RowPropSet(
                int numRows,
                boolean haveKeyCol,
                boolean haveKeyColThatBehavesLikeNonKeyCol,
                boolean haveRowsDistinguishedOnlyByTod,
                String keyColLabelOrEmpty,
                int[] rowDepthsIfNotAllZero,
                RdDim[] rowHeaderDimIfAnysByRow,
                int[] rowHeaderDimValueSelsByRow,
                String[] rowHeaderIfNotDimValueSelsByRow,
                RdRel[] relConstraintIfAnysByRowIfAny,
                int[][] dimValueSelsByRowsByRowDim) {

            this.numRows = numRows;
            
            this.haveKeyCol = haveKeyCol;
            this.haveKeyColThatBehavesLikeNonKeyCol = haveKeyColThatBehavesLikeNonKeyCol;
            this.haveRowsDistinguishedOnlyByTod = haveRowsDistinguishedOnlyByTod;
            this.keyColLabelOrEmpty = keyColLabelOrEmpty;
            
            this.rowDepthsIfNotAllZero = rowDepthsIfNotAllZero;
            this.rowHeaderDimIfAnysByRow = rowHeaderDimIfAnysByRow;
            this.rowHeaderDimValueSelsByRow = rowHeaderDimValueSelsByRow;
            this.rowHeaderIfNotDimValueSelsByRow = rowHeaderIfNotDimValueSelsByRow;
            this.relConstraintIfAnysByRowIfAny = relConstraintIfAnysByRowIfAny;

            this.dimValueSelsByRowsByRowDim = dimValueSelsByRowsByRowDim;
        }

        public int getNumRows() {
            return this.numRows;
        }

        public boolean getHaveKeyCol() {
            return this.haveKeyCol;
        }
        
        public boolean getHaveKeyColThatBehavesLikeNonKeyCol() {
            return this.haveKeyColThatBehavesLikeNonKeyCol;
        }

        public boolean getHaveRowsDistinguishedOnlyByTod() {
            return this.haveRowsDistinguishedOnlyByTod;
        }
        
        public String getKeyColLabelOrEmpty() {
            return this.keyColLabelOrEmpty;
        }

        public int[] getRowDepthsIfNotAllZero() {
            return this.rowDepthsIfNotAllZero;
        }

        public RdDim[] getRowHeaderDimIfAnysByRow() {
            return this.rowHeaderDimIfAnysByRow;
        }

        public int[] getRowHeaderDimValueSelsByRow() {
            return this.rowHeaderDimValueSelsByRow;
        }

        public String[] getRowHeaderIfNotDimValueSelsByRow() {
            return this.rowHeaderIfNotDimValueSelsByRow;
        }

        public RdRel[] getRelConstraintIfAnysByRowIfAny() {
            return this.relConstraintIfAnysByRowIfAny;
        }

        public int[][] getDimValueSelsByRowsByRowDim() {
            return this.dimValueSelsByRowsByRowDim;
        }
    }
    
    /**
     * Holds the row count, summary flags and a replayable row iterator for one accumulated row
     * tree. getRows replays the iterator to write the rows into shared arrays.
     */
    private static final class RowTree {
        private final RdDimList rowDimList;
        
        private final int numRows;
        
        private final boolean hasRowWithNonZeroDepth;
        private final boolean hasRowWithNonEmptyRowHeader;
        private final RdRel relConstraintIfAny;
        private final boolean hasTwoRowsDistinguishedOnlyByTod;
        
        private final RowTreeRowIterator rowIterator;
        
        private RowTree(
                RdDimList rowDimList,
                int numRows,
                boolean hasRowWithNonZeroDepth,
                boolean hasRowWithNonEmptyRowHeader,
                RdRel relConstraintIfAny,
                boolean hasTwoRowsDistinguishedOnlyByTod,
                RowTreeRowIterator rowIterator) {
            
            if (rowDimList == null || rowIterator == null) {
                throw new IllegalArgumentException();
            }
            
            this.rowDimList = rowDimList;
            
            this.numRows = numRows;
            
            this.hasRowWithNonZeroDepth = hasRowWithNonZeroDepth;
            this.hasRowWithNonEmptyRowHeader = hasRowWithNonEmptyRowHeader;
            this.relConstraintIfAny = relConstraintIfAny;
            this.hasTwoRowsDistinguishedOnlyByTod = hasTwoRowsDistinguishedOnlyByTod;
            
            this.rowIterator = rowIterator;
        }

        public int getNumRows() {
            return this.numRows;
        }

        public boolean getHasRowWithNonZeroDepth() {
            return this.hasRowWithNonZeroDepth;
        }

        public boolean getHasRowWithNonEmptyRowHeader() {
            return this.hasRowWithNonEmptyRowHeader;
        }

        public boolean getHasRelConstraint() {
            return this.relConstraintIfAny != null;
        }

        public boolean getHasTwoRowsDistinguishedOnlyByTod() {
            return this.hasTwoRowsDistinguishedOnlyByTod;
        }

        /**
         * Writes this tree's rows starting at firstTreeRowIndex. The caller must size every array
         * for all trees. It must also pass the per-row relation array whenever this tree has a
         * relation constraint, or IllegalArgumentException is thrown.
         */
        public final void getRows(
                int firstTreeRowIndex,
                int[] rowDepthsIfNotAllZero,
                RdDim[] rowHeaderDimIfAnysByRow,
                int[] rowHeaderDimValueSelsByRow,
                String[] rowHeaderIfNotDimValueSelsByRow,
                RdRel[] relConstraintIfAnysByRowIfAny,
                int[][] dimValueSelsByRowsByRowDim) {
            
            // Rewinds first, because computeRowTree already ran the iterator to the end once to
            // count rows.
            this.rowIterator.reset();
            RowTreeRowIterator.RowRef rowRef = this.rowIterator.getRowRef();

            // Built over the full row-dimension list. Each copy from a row first clears all
            // entries, so row dimensions outside the node's prefix end up without a value.
            RdDimValueSelMap rowDimValueSelMap = new RdDimValueSelMap(this.rowDimList);
            
            int rowIndex = firstTreeRowIndex;
            
            while (this.rowIterator.getHasNextRow()) {
                this.rowIterator.advanceRowRefToNextRow();
                
                if (rowDepthsIfNotAllZero != null) {
                    rowDepthsIfNotAllZero[rowIndex] = rowRef.getRowDepth();
                }
                
                rowHeaderDimIfAnysByRow[rowIndex] = rowRef.getRowHeaderDimIfAny();
                rowHeaderDimValueSelsByRow[rowIndex] = rowRef.getRowHeaderDimValueSel();
                rowHeaderIfNotDimValueSelsByRow[rowIndex] = rowRef.getRowHeaderIfNotDimValueSel();
                
                if (relConstraintIfAnysByRowIfAny != null) {
                    relConstraintIfAnysByRowIfAny[rowIndex] = this.relConstraintIfAny;
                }
                else if (this.relConstraintIfAny != null) {
                    throw new IllegalArgumentException();
                }

                // Copies the current node's prefix selections, then stores each row dimension's
                // selection in that dimension's per-row array.
                rowRef.getDimValueSels(rowDimValueSelMap);
                int numRowDims = this.rowDimList.getNumDims();
                for (int i = 0; i < numRowDims; i++) {
                    RdDim rowDim = this.rowDimList.getDim(i);
                    dimValueSelsByRowsByRowDim[i][rowIndex] = rowDimValueSelMap.getDimValueSel(rowDim);
                }
                
                rowIndex++;
            }
        }
    }
    
    /**
     * Turns the pre-order node walk of a tree into table rows. It may drop the root, skips nodes
     * that only group TOD children, and derives each row's depth and header dimension. Call
     * getHasNextRow before advanceRowRefToNextRow. When the root is dropped, the first of these
     * calls consumes the root as a side effect.
     */
    private static final class RowTreeRowIterator {
        private final RowRef rowRef;
        
        /**
         * True until the root has been dealt with; it is cleared only on the path where the root
         * is dropped.
         */
        private boolean nextDvsmNodeIfAnyIsRoot;
        /**
         * Tracks the latest skipped grouping node, so that its descendants can be lifted one level
         * and take its dimension as their header.
         */
        private boolean haveSuppressedDvsmNode;
        private int currentRowDepthIfAny;
        private RdDim currentRowHeaderDimIfAny;
        
        private final RdRel relConstraintIfAny;
        private final RdDimList treeDimList;
        private final boolean includeDvsmTreeRoot;
        /**
         * One-based depth at which the tree's TOD dimension sits, computed as its list index plus
         * one.
         */
        private final int dvsmTreeDepthOfTodIfAny;
        private final DimValueSelMapTreeIterator dvsmTreeIterator;
        private final PrefixDimValueSelMap currentDvsmNode;
        private final PrefixDimValueSelMap mostRecentlySuppressedDvsmNode;
        
        /**
         * Live view of the iterator's current row. It reads the iterator's fields, so its answers
         * change on each advance.
         */
        private final class RowRef {
            private RowRef() {
            }
            
            public int getRowDepth() {
                return currentRowDepthIfAny >= 0 ? currentRowDepthIfAny : 0;
            }
            
            public boolean getRowHeaderIsEmpty() {
                return "".equals(getRowHeaderIfNotDimValueSel());
            }

            public RdDim getRowHeaderDimIfAny() {
                return currentRowHeaderDimIfAny;
            }

            /**
             * The header value comes from the current node, which yields -1 when the header
             * dimension lies beyond the node's prefix.
             */
            public int getRowHeaderDimValueSel() {
                return currentRowHeaderDimIfAny != null ?
                    currentDvsmNode.getDimValueSel(currentRowHeaderDimIfAny) :
                    -1;
            }

            /**
             * Null when a header dimension exists. Otherwise it is the relation name for a
             * relation tree's root, and an empty string for every other row.
             */
            public String getRowHeaderIfNotDimValueSel() {
                return currentRowHeaderDimIfAny != null ? null :
                    currentDvsmNode.getNumDimsInPrefixDomain() <= 0 &&
                    relConstraintIfAny != null ? relConstraintIfAny.getName() : "";
            }
            
            public void getDimValueSels(RdDimValueSelMap dimValueSelMap) {
                currentDvsmNode.getDimValueSels(dimValueSelMap);
            }
        }
        
        /**
         * Builds the tree iterator over the accumulated set, so the set must be complete before
         * this runs.
         */
        private RowTreeRowIterator(
                RdTableConfig tableConfig, RdRel relConstraintIfAny, DimValueSelMapSet dimValueSelMapSet) {
            this.rowRef = new RowRef();
            
            this.nextDvsmNodeIfAnyIsRoot = true;
            this.haveSuppressedDvsmNode = false;
            this.currentRowDepthIfAny = -1;
            this.currentRowHeaderDimIfAny = null;
            
            this.relConstraintIfAny = relConstraintIfAny;
            this.treeDimList = dimValueSelMapSet.getMapDomainDimList();
            
            // A relation tree's root becomes a row showing the relation name. The root is dropped
            // for the mixed tree, and for a table with exactly one relation tree and no mixed
            // relations.
            boolean hasJustOneNonMixedSection =
                tableConfig.getRelRowTreeRels().getNumRels() == 1 &&
                tableConfig.getMixedRowTreeRels().getNumRels() == 0;
            this.includeDvsmTreeRoot = relConstraintIfAny == null || hasJustOneNonMixedSection ? false : true;
            
            // When the index lookup returns -1 this becomes 0. That never equals a positive node
            // depth plus one, so then no node is skipped as a TOD grouping node.
            this.dvsmTreeDepthOfTodIfAny = this.treeDimList.getIndexOfTodIfAny() + 1;
            
            this.dvsmTreeIterator =
                new DimValueSelMapTreeIterator(dimValueSelMapSet);
                
            this.currentDvsmNode = new PrefixDimValueSelMap(this.treeDimList);
            this.mostRecentlySuppressedDvsmNode = new PrefixDimValueSelMap(this.treeDimList);
        }

        public RowRef getRowRef() {
            return this.rowRef;
        }

        /**
         * With the root dropped, the first call moves the tree iterator past the root into
         * currentDvsmNode, then reports whether any node follows. An empty tree reports false
         * without moving.
         */
        public boolean getHasNextRow() {
            boolean hasNext = false;
            
            if (this.nextDvsmNodeIfAnyIsRoot) {
                if (this.dvsmTreeIterator.getHasNextNode()) {
                    if (this.includeDvsmTreeRoot) {
                        hasNext = true;
                    }
                    else {
                        this.dvsmTreeIterator.advanceToNext(this.currentDvsmNode);
                        this.nextDvsmNodeIfAnyIsRoot = false;
                        
                        this.currentRowDepthIfAny = 0;

                        hasNext = this.dvsmTreeIterator.getHasNextNode();
                    }
                }
            } else {
                hasNext = this.dvsmTreeIterator.getHasNextNode();
            }
            
            return hasNext;
        }

        /**
         * Skips past suppressed nodes and stops on the next row node. A node is suppressed when
         * four things hold: it is below the root, it has no tuple of its own, it has children, and
         * those children sit at the TOD depth.
         */
        public void advanceRowRefToNextRow() {
            if ( ! getHasNextRow() ) {
                throw new NoSuchElementException();
            }
            
            int currentDvsmNodeDepth;
            
            // getHasNextRow ensures at least one node remains. A suppressed node has children, so
            // after skipping one the loop always finds another node.
            while (true) {
                this.dvsmTreeIterator.advanceToNext(this.currentDvsmNode);

                currentDvsmNodeDepth = this.dvsmTreeIterator.getCurrentNodeDepth();

                boolean currentDvsmNodeIsSuppressed;
                currentDvsmNodeIsSuppressed =
                    currentDvsmNodeDepth > 0 &&
                    ! this.dvsmTreeIterator.getCurrentNodeHasTuple() &&
                    this.dvsmTreeIterator.getCurrentNodeHasChildren() &&
                    this.dvsmTreeDepthOfTodIfAny == currentDvsmNodeDepth + 1;
                    
                if (currentDvsmNodeIsSuppressed) {
                    this.haveSuppressedDvsmNode = true;
                    this.mostRecentlySuppressedDvsmNode.copyFrom(this.currentDvsmNode);
                }
                else {
                    break;
                }
            }
            
            // Only the most recent suppressed node is remembered. That is enough because pre-order
            // visits all of its descendants before any later node.
            boolean currentDvsmNodeHasSuppressedAncestor =
                this.haveSuppressedDvsmNode &&
                this.mostRecentlySuppressedDvsmNode.getIsAncestorOf(this.currentDvsmNode);
            
            if (currentDvsmNodeDepth <= 0) {
                this.currentRowDepthIfAny = 0;
            }
            else {
                // Depth counts from the top row shown. An included root adds one level, and a
                // skipped suppressed parent removes one more. Example: with the root included, a
                // node at tree depth 2 under a suppressed node gets 1 + 0 = 1; without suppression
                // it gets 1 + 1 = 2.
                this.currentRowDepthIfAny =
                    (this.includeDvsmTreeRoot ? 1 : 0) +
                    ( currentDvsmNodeHasSuppressedAncestor ?
                       currentDvsmNodeDepth - 2 : currentDvsmNodeDepth - 1); 
            }

            // The header dimension is normally the node's own deepest dimension, at index depth-1.
            // A TOD node has no header dimension, unless it sits below a suppressed node at depth
            // above 1. In that case it shows the suppressed parent's dimension, at index depth-2.
            // Example: over dims [D, T] with T the TOD dimension, node (d, t) under the suppressed
            // node (d) gets header index 0, that is D.
            int headerDimIndexIfAny;
            if ( currentDvsmNodeDepth <= 0 ||
                  (this.dvsmTreeDepthOfTodIfAny == currentDvsmNodeDepth &&
                      (! currentDvsmNodeHasSuppressedAncestor || currentDvsmNodeDepth <= 1)) ) {
                headerDimIndexIfAny = -1;
            }
            else if (this.dvsmTreeDepthOfTodIfAny == currentDvsmNodeDepth) {
                headerDimIndexIfAny = currentDvsmNodeDepth - 2;
            }
            else {
                headerDimIndexIfAny = currentDvsmNodeDepth - 1;
            }
            
            this.currentRowHeaderDimIfAny = headerDimIndexIfAny >= 0 ?
                this.treeDimList.getDim(headerDimIndexIfAny) :
                null;
        }
        
        /**
         * Restores the state from construction so that getRows can replay the same rows. The
         * remembered suppressed node needs no reset, because haveSuppressedDvsmNode is cleared.
         */
        public void reset() {
            this.nextDvsmNodeIfAnyIsRoot = true;
            
            this.dvsmTreeIterator.reset();
            this.currentDvsmNode.reset();
            
            this.haveSuppressedDvsmNode = false;
            this.currentDvsmNode.reset();
            
            this.currentRowDepthIfAny = -1;
            this.currentRowHeaderDimIfAny = null;
        }
    }
    
    /**
     * Collects the distinct selections of one row tree's dimensions from the tuples of its
     * relation, or of all mixed relations, and turns them into a RowTree.
     */
    private static final class RowTreeTupleAccum {
        private final RdTableConfig tableConfig;
        private final RdDimList rowDimList;
        private final RdRel relConstraintIfAny;
        
        private final DimValueSelMapSet dimValueSelMapSet;
        private final DimValueSelMapSet displayableDimValueSelMapSet;
        
        private final RdDimValueSelMap treeDimValueSelMap;
        
        private RowTreeTupleAccum(RdTableConfig tableConfig, RdRel relConstraintIfAny) {
            this.tableConfig = tableConfig;
            this.rowDimList = tableConfig.getRowDimSet();
            this.relConstraintIfAny = relConstraintIfAny;

            RdDimList relRowTreeDims;
            
            if (relConstraintIfAny != null) {
                relRowTreeDims = tableConfig.getRelRowTreeDims(relConstraintIfAny);
            }
            else {
                relRowTreeDims = tableConfig.getMixedRowTreeDims();
            }
            
            // Two sets over the same tuples: one over all tree dimensions and one over the
            // displayable subset from getDispDimSet. Comparing their sizes shows whether some
            // tuples differ only outside that subset.
            this.dimValueSelMapSet = new DimValueSelMapSet(relRowTreeDims);
            this.displayableDimValueSelMapSet = new DimValueSelMapSet(relRowTreeDims.getDispDimSet());
            
            this.treeDimValueSelMap = new RdDimValueSelMap(relRowTreeDims);
        }
        
        /**
         * The map is overwritten for each tuple. Both sets copy its values into new arrays, so
         * stored entries do not share it.
         */
        public void acceptTupleRef(RdTupleIterator.TupleRef tupleRef) {
            tupleRef.getDimValueSels(this.treeDimValueSelMap);
            
            this.dimValueSelMapSet.add(this.treeDimValueSelMap);
            this.displayableDimValueSelMapSet.add(this.treeDimValueSelMap);
        }
        
        public RowTree computeRowTree() {
            boolean haveTwoRowsDistinguishedOnlyByTod;
            
            // Fewer distinct displayable selections than full selections means at least two tuples
            // collapse onto the same displayable values. For example, 4 full selections but 3
            // displayable ones sets the flag.
            if (this.displayableDimValueSelMapSet.getSize() != this.dimValueSelMapSet.getSize()) {
                haveTwoRowsDistinguishedOnlyByTod = true;
            }
            else {
                haveTwoRowsDistinguishedOnlyByTod = false;
            }
            
            // The iterator gets the full set, not the displayable one, so rows are built from all
            // tree dimensions.
            RowTreeRowIterator rowIterator =
                new RowTreeRowIterator(this.tableConfig, this.relConstraintIfAny, this.dimValueSelMapSet);
            RowTreeRowIterator.RowRef rowRef = rowIterator.getRowRef();
            
            int rowCount = 0;
            boolean foundRowWithNonZeroDepth = false;
            boolean foundNonEmptyRowHeader = false;

            // Counts the rows in one full pass. A row with a header dimension also counts as
            // having a non-empty header, because its literal header is then null rather than
            // empty.
            while (rowIterator.getHasNextRow()) {
                rowIterator.advanceRowRefToNextRow();
                
                rowCount++;
                
                if (rowRef.getRowDepth() > 0) {
                    foundRowWithNonZeroDepth = true;
                }
                
                if (! rowRef.getRowHeaderIsEmpty()) {
                    foundNonEmptyRowHeader = true;
                }
            }
            // Rewinds so that the RowTree can replay the rows later.
            rowIterator.reset();
            
            return new RowTree(
                    this.rowDimList,
                    rowCount,
                    foundRowWithNonZeroDepth,
                    foundNonEmptyRowHeader,
                    this.relConstraintIfAny,
                    haveTwoRowsDistinguishedOnlyByTod,
                    rowIterator);
        }
    }
    
    /**
     * Set of selection arrays over one fixed dimension list. Duplicates collapse through
     * DimValueSelArray equality.
     */
    private static final class DimValueSelMapSet {
        private final RdDimList rowTreeDimList;
        
        private final J2meHashSet dimValueSelMapSet;
        
        private DimValueSelMapSet(RdDimList dimList) {
            if (dimList == null) {
                throw new IllegalArgumentException();
            }
            
            this.rowTreeDimList = dimList;
            this.dimValueSelMapSet = new J2meHashSet();
        }
        
        public RdDimList getMapDomainDimList() {
            return this.rowTreeDimList;
        }

        /**
         * Reads each listed dimension from the given map into a new array, so later changes to the
         * map do not affect stored entries.
         */
        public void add(RdDimValueSelMap dimValueSelMap) {
            if (dimValueSelMap == null) {
                throw new IllegalArgumentException();
            }
            
            int numDims = this.rowTreeDimList.getNumDims();
            int[] dimValueSels = new int[numDims];

            for (int i = 0; i < numDims; i++) {
                RdDim dim = this.rowTreeDimList.getDim(i);
                dimValueSels[i] = dimValueSelMap.getDimValueSel(dim);
            }

            this.dimValueSelMapSet.add(new DimValueSelArray(dimValueSels));
        }
        
        public int getSize() {
            return this.dimValueSelMapSet.size();
        }

        public DimValueSelMapSortedSetIterator createIterator() {
            return new DimValueSelMapSortedSetIterator(this);
        }
    }
    
    /**
     * Array key used to hash and sort the selections of one dimension list. It keeps the passed
     * array without copying it, so callers must not modify that array afterwards.
     */
    private static final class DimValueSelArray implements J2meComparable {
        private final int[] dimValueSels;
        private final int hash;
        
        private DimValueSelArray(int[] dimValueSels) {
            if (dimValueSels == null) {
                throw new IllegalArgumentException();
            }
            
            this.dimValueSels = dimValueSels;
            // The hash XORs each value shifted left by its position modulo 32. For example, [3, 5]
            // gives 3 ^ (5 << 1) = 3 ^ 10 = 9.
            int hashCodeAccum = 0;
            for (int i = 0; i < dimValueSels.length; i++) {
                hashCodeAccum ^= dimValueSels[i] << (i % 32);
            }
            this.hash = hashCodeAccum;
        }

        /**
         * Orders lexicographically by position, so arrays that share a prefix become adjacent once
         * sorted. Arrays of different lengths throw.
         */
        public int compareTo(Object o) {
            DimValueSelArray other = (DimValueSelArray) o;
            
            if (this.dimValueSels.length != other.dimValueSels.length) {
                throw new RuntimeException(
                        "Attempt to compare two DimValueSelArray for distinct sets of dimensions.");
            }
            
            for (int i = 0; i < this.dimValueSels.length; i++) {
                int diff = this.dimValueSels[i] - other.dimValueSels[i];
                if (diff != 0) {
                    return diff;
                }
            }
            
            return 0;
        }
        
        public int hashCode() {
            return this.hash; 
        }
        
        /**
         * Compares the cached hashes first to reject quickly, then compares every element.
         */
        public boolean equals(Object o) {
            boolean equal = false;
            
            if (o instanceof DimValueSelArray) {
                DimValueSelArray other = (DimValueSelArray) o;
                
                if (this.hash == other.hash && this.dimValueSels.length == other.dimValueSels.length) {
                    for (int i = 0; i < this.dimValueSels.length; i++) {
                        if (this.dimValueSels[i] != other.dimValueSels[i]) {
                            return equal;
                        }
                    }
                    
                    equal = true;
                }
            }
            
            return equal;
        }
    }
    
    /**
     * Snapshot of a DimValueSelMapSet in sorted order, stored as one array per dimension. Later
     * additions to the set are not seen.
     */
    private static final class DimValueSelMapSortedSetIterator {
        private int nextIndex = 0;
        
        private final RdDimList rowTreeDimList;
        private final int numDvsms;
        private final int[][] dimValueSelsByRowDim;
        
        private DimValueSelMapSortedSetIterator(DimValueSelMapSet dvsmSet) {
            if (dvsmSet == null) {
                throw new IllegalArgumentException();
            }

            this.rowTreeDimList = dvsmSet.getMapDomainDimList();
            this.numDvsms = dvsmSet.getSize();
            
            int numDims = this.rowTreeDimList.getNumDims();
            this.dimValueSelsByRowDim = new int[numDims][];
            for (int i = 0; i < numDims; i++) {
                this.dimValueSelsByRowDim[i] = new int[this.numDvsms];
            }
            
            // Copies the set's entries out and sorts them with DimValueSelArray.compareTo. The
            // tree iterator depends on this order.
            DimValueSelArray[] dimValueSelArrays =
                (DimValueSelArray[]) dvsmSet.dimValueSelMapSet
                    .toArray(new DimValueSelArray[this.numDvsms]);
            J2meArrayUtils.sort(dimValueSelArrays);
            
            for (int i = 0; i < this.numDvsms; i++) {
                DimValueSelArray array = dimValueSelArrays[i];
                int[] dimValueSels = array.dimValueSels;
                
                for (int dimIndex = 0; dimIndex < numDims; dimIndex++) {
                    this.dimValueSelsByRowDim[dimIndex][i] = dimValueSels[dimIndex];
                }
            }
        }

        public boolean getHasNext() {
            return this.nextIndex >= 0 && this.nextIndex < this.numDvsms;
        }

        /**
         * Writes every tree dimension of the next entry into the given map and moves on. Throws
         * NoSuchElementException past the end.
         */
        public void getNext(RdDimValueSelMap tupleDvsm) {
            if ( ! getHasNext() ) {
                throw new NoSuchElementException();
            }
            
            int numDims = this.rowTreeDimList.getNumDims();
            for (int i = 0; i < numDims; i++) {
                tupleDvsm.setDimValueSel(this.rowTreeDimList.getDim(i),
                        this.dimValueSelsByRowDim[i][this.nextIndex]);
            }
            
            this.nextIndex++;
        }

        public void reset() {
            this.nextIndex = 0;
        }
    }
    
    /**
     * Walks the prefix tree implied by the sorted selections in pre-order. It emits the root,
     * every intermediate prefix node and each tuple node once. Example over dims [A, B] with
     * sorted tuples (1,5), (1,7), (2,5): root, A=1, (1,5), (1,7), A=2, (2,5).
     */
    private static final class DimValueSelMapTreeIterator {
        private final DimValueSelMapSortedSetIterator dvsmSetIterator;
        
        /**
         * Three node slots rotated on each advance: the node just returned, the one before it, and
         * a precomputed lookahead. The lookahead lets getHasNextNode and getCurrentNodeHasChildren
         * peek without advancing.
         */
        private DimValueSelMapTreeNodeRef prevNodeRef;
        private DimValueSelMapTreeNodeRef currentNodeRef;
        private DimValueSelMapTreeNodeRef nextNodeRef;
        
        private DimValueSelMapTreeIterator(DimValueSelMapSet dvsmSet) {
            this.dvsmSetIterator = dvsmSet.createIterator();
            
            RdDimList rowTreeDimList = dvsmSet.getMapDomainDimList();
            
            this.prevNodeRef = new DimValueSelMapTreeNodeRef(rowTreeDimList);
            this.currentNodeRef = new DimValueSelMapTreeNodeRef(rowTreeDimList);
            this.nextNodeRef = new DimValueSelMapTreeNodeRef(rowTreeDimList);
            
            // Precomputes the first node, which is the root when the set is non-empty.
            computeNextNode();
        }

        public boolean getCurrentNodeHasTuple() {
            return this.currentNodeRef.getHasTuple();
        }

        /**
         * In pre-order, a node's first child, if it has one, is the next node, so peeking at the
         * lookahead is enough.
         */
        public boolean getCurrentNodeHasChildren() {
            return this.nextNodeRef.getIsSet() &&
                this.currentNodeRef.getIsProperAncestorOf(this.nextNodeRef);
        }
        
        public int getCurrentNodeDepth() {
            return this.currentNodeRef.getDepth();
        }

        public boolean getHasNextNode() {
            return this.nextNodeRef.getIsSet();
        }
        
        /**
         * Copies the lookahead node into the caller's map and makes it current. The oldest slot is
         * then recycled as the new lookahead and refilled.
         */
        public void advanceToNext(PrefixDimValueSelMap dimValueSelMap) {
            if ( ! this.nextNodeRef.getIsSet() ) {
                throw new NoSuchElementException();
            }
            
            this.nextNodeRef.getDimValueSels(dimValueSelMap);

            DimValueSelMapTreeNodeRef tmpNode = this.prevNodeRef;
            this.prevNodeRef = this.currentNodeRef;
            this.currentNodeRef = this.nextNodeRef;
            this.nextNodeRef = tmpNode;

            computeNextNode();
        }
        
        public void reset() {
            this.dvsmSetIterator.reset();
            this.prevNodeRef.clear();
            this.currentNodeRef.clear();
            this.nextNodeRef.clear();
            computeNextNode();
        }
        
        /**
         * While the current node has not reached its tuple, the next node is one level further
         * toward that same tuple. Once it has, the next tuple is fetched and the walk branches off
         * below the deepest prefix it shares with the current node. With no tuple left, the
         * lookahead is cleared.
         */
        private void computeNextNode() {
            boolean needNewTuple;
            
            if (this.currentNodeRef.getIsSet() && ! this.currentNodeRef.getHasTuple()) {
                needNewTuple = false;
            }
            else {
                needNewTuple = true;
                if ( ! this.dvsmSetIterator.getHasNext() ) {
                    this.nextNodeRef.clear();
                    return;
                }
            }

            if (needNewTuple) {
                this.nextNodeRef.referenceNextNodeTowardNewTuple(this.dvsmSetIterator, this.currentNodeRef);
            }
            else {
                this.nextNodeRef.referenceNextNodeTowardOldTuple(this.currentNodeRef);
            }
        }
    }
    
    /**
     * A node of the selection tree. It holds the full selection of the tuple it leads to, a prefix
     * length that is the node's depth, and that tuple's own depth.
     */
    private static final class DimValueSelMapTreeNodeRef {
        private boolean isSet = false;
        private final RdDimList rowTreeDimList;
        
        /**
         * Depth of the tuple this node leads to: the index of the finest dimension with a value,
         * plus one. It is 0 when the tuple has no value in any tree dimension, which places the
         * tuple at the root.
         */
        private int depthOfNextDvsmNodeWithTuples;
        private final PrefixDimValueSelMap nodeDvsm;
        
        private DimValueSelMapTreeNodeRef(RdDimList dimList) {
            if (dimList == null) {
                throw new IllegalArgumentException();
            }
            
            this.rowTreeDimList = dimList;
            this.nodeDvsm = new PrefixDimValueSelMap(dimList);
        }

        public boolean getIsSet() {
            return this.isSet;
        }

        public int getDepth() {
            if ( ! this.isSet ) {
                throw new NoSuchElementException();
            }
            return this.nodeDvsm.getNumDimsInPrefixDomain();
        }
        
        /**
         * A node holds a tuple exactly when its prefix reaches the tuple's depth. The intermediate
         * nodes on the way down do not hold it.
         */
        public boolean getHasTuple() {
            if ( ! this.isSet ) {
                throw new NoSuchElementException();
            }
            return this.nodeDvsm.getNumDimsInPrefixDomain() == this.depthOfNextDvsmNodeWithTuples;
        }

        public void getDimValueSels(PrefixDimValueSelMap outDvsm) {
            if ( ! this.isSet ) {
                throw new RuntimeException();
            }
            outDvsm.copyFrom(this.nodeDvsm);
        }
        
        /**
         * True when this node is shallower than the other and agrees with it on all of its own
         * prefix dimensions. A node is never its own proper ancestor.
         */
        public boolean getIsProperAncestorOf(DimValueSelMapTreeNodeRef other) {
            boolean isProperAncestor = false;
            
            if ( ! this.isSet ) {
                throw new NoSuchElementException();
            }

            if (other.isSet) {
                int thisDepth = getDepth();
                int otherDepth = other.getDepth();
                
                if (thisDepth < otherDepth && getHasCommonAncestorWith(other, thisDepth)) {
                    isProperAncestor = true;
                }
            }
            
            return isProperAncestor;
        }
        
        public void clear() {
            this.isSet = false;
        }
        
        /**
         * Loads the next sorted tuple into this slot and sets the node's depth. The node is the
         * root when nothing was visited yet. Otherwise it is one level below the deepest prefix
         * shared with the previous node. Example: a previous node (1,5) and a new tuple (1,7)
         * share 1 dimension, so the node starts at depth 2, the tuple itself.
         */
        public void referenceNextNodeTowardNewTuple(
                DimValueSelMapSortedSetIterator dvsmSetIterator,
                DimValueSelMapTreeNodeRef prevIfSet) {
            // Writes into this node's own backing map, so the full tuple is held here while the
            // prefix length limits what the node exposes.
            RdDimValueSelMap dvsmOfNextNodeWithTuples = this.nodeDvsm.getFullDimValueSelMap();
            dvsmSetIterator.getNext(dvsmOfNextNodeWithTuples);
            
            this.isSet = true;
            
            RdDim finestDimWithValueIfAny = dvsmOfNextNodeWithTuples.computeFinestDimWithValueIfAny();
            this.depthOfNextDvsmNodeWithTuples =
                finestDimWithValueIfAny != null ?
                this.rowTreeDimList.getIndexInList(finestDimWithValueIfAny) + 1 :
                0;

            if ( ! prevIfSet.getIsSet() ) {
                this.nodeDvsm.setNumDimsInPrefixDomain(0);
            }
            else {
                // Sets the prefix to the tuple's depth first, so the shared-prefix count cannot
                // exceed it.
                this.nodeDvsm.setNumDimsInPrefixDomain(this.depthOfNextDvsmNodeWithTuples);
                int numDimsInDomainOfCommonAncestor = this.nodeDvsm.computeNumDimsInDomainOfCommonAncestor(prevIfSet.nodeDvsm);
                
                // A shared prefix as deep as the new tuple means the tuple's node lies on a path
                // already walked. The code throws a RuntimeException in that case.
                if (numDimsInDomainOfCommonAncestor >= this.depthOfNextDvsmNodeWithTuples) {
                    throw new RuntimeException(
                            "Attempt to reference next DVSM-node with tuples, " +
                            "but that DVSM-node seemed to be an ancestor of a node " +
                            "that was already traversed.");
                }
                
                this.nodeDvsm.setNumDimsInPrefixDomain(numDimsInDomainOfCommonAncestor + 1);
            }
        }
        
        /**
         * Makes this slot the child of prev one step closer to prev's tuple, by copying the full
         * selection and extending the prefix by one. prev must be set and not yet at its tuple.
         */
        public void referenceNextNodeTowardOldTuple(DimValueSelMapTreeNodeRef prev) {
            if ( ! prev.isSet ) {
                throw new RuntimeException(
                    "Attempt to make one DVSM node move toward another, but the other tuple was not set.");
            }

            int prevDepth = prev.getDepth();

            if (prevDepth >= prev.depthOfNextDvsmNodeWithTuples) {
                throw new RuntimeException(
                    "Attempt to make one DVSM node move one step toward tuple of another DVSM node, " +
                    "but the other DVSM node already had reached tuple.");
            }

            this.isSet = true;
            
            this.nodeDvsm.copyFrom(prev.nodeDvsm);
            this.nodeDvsm.setNumDimsInPrefixDomain(prevDepth + 1);
            
            this.depthOfNextDvsmNodeWithTuples = prev.depthOfNextDvsmNodeWithTuples;
        }
        
        private boolean getHasCommonAncestorWith(DimValueSelMapTreeNodeRef other, int numDimsInDomainOfCommonAncestor) {
            return this.isSet &&
               other.isSet && this.nodeDvsm.computeNumDimsInDomainOfCommonAncestor(other.nodeDvsm) >= numDimsInDomainOfCommonAncestor;
        }
    }
    
    /**
     * Selection map over the tree dimensions in which only the first numDimsInPrefixDomain
     * dimensions count. The remaining entries are kept in the backing map but hidden from readers.
     */
    private static final class PrefixDimValueSelMap {
        private final RdDimValueSelMap fullDimValueSelMap;

        private int numDimsInPrefixDomain = 0;
        
        private PrefixDimValueSelMap(RdDimList rowTreeDimList) {
            this.fullDimValueSelMap = new RdDimValueSelMap(rowTreeDimList);
        }
        
        public RdDimValueSelMap getFullDimValueSelMap() {
            return this.fullDimValueSelMap;
        }

        public int getNumDimsInPrefixDomain() {
            return this.numDimsInPrefixDomain;
        }

        /**
         * A dimension at or beyond the prefix reads as -1, whatever the backing map holds for it.
         */
        public int getDimValueSel(RdDim dim) {
            int dimIndex = this.fullDimValueSelMap.getDomainDimList().getIndexInList(dim);
            return dimIndex < this.numDimsInPrefixDomain ?
                this.fullDimValueSelMap.getDimValueSel(dim) :
                -1;
        }
        
        /**
         * Clears the target first, so dimensions past the prefix, or outside this tree's list, end
         * up without a value.
         */
        public void getDimValueSels(RdDimValueSelMap otherDimValueSelMap) {
            otherDimValueSelMap.setAllDimValueSelsToNoValue();
            
            RdDimList dimList = this.fullDimValueSelMap.getDomainDimList();
            
            for (int i = 0; i < this.numDimsInPrefixDomain; i++) {
                RdDim dim = dimList.getDim(i);
                int sel = this.fullDimValueSelMap.getDimValueSel(dim);
                otherDimValueSelMap.setDimValueSel(dim, sel);
            }
        }

        /**
         * A node is an ancestor of itself and of every node that matches its whole prefix. The
         * root, with prefix 0, is an ancestor of every node.
         */
        public boolean getIsAncestorOf(PrefixDimValueSelMap other) {
            return computeNumDimsInDomainOfCommonAncestor(other) >= this.numDimsInPrefixDomain;
        }
        
        /**
         * Counts the matching leading dimensions, up to the shorter of the two prefixes. Example:
         * (1,5) against (1,7) gives 1, and (1) against (1,7) also gives 1. Both maps must share
         * one dimension list.
         */
        public int computeNumDimsInDomainOfCommonAncestor(PrefixDimValueSelMap other) {
            RdDimList dimList = this.fullDimValueSelMap.getDomainDimList();
            if ( ! dimList.getIsSameAs(other.fullDimValueSelMap.getDomainDimList()) ) {
                throw new IllegalArgumentException();
            }
            
            int minDimsInDomain = Math.min(this.numDimsInPrefixDomain, other.numDimsInPrefixDomain);
            
            for (int i = 0; i < minDimsInDomain; i++) {
                RdDim dim = dimList.getDim(i);
                if (this.fullDimValueSelMap.getDimValueSel(dim) !=
                        other.fullDimValueSelMap.getDimValueSel(dim)) {
                    return i;
                }
            }
            
            return minDimsInDomain;
        }
        
        /**
         * Accepts any value from 0 through the number of tree dimensions, inclusive.
         */
        public void setNumDimsInPrefixDomain(int numDims) {
            if (numDims < 0 || numDims > this.fullDimValueSelMap.getDomainDimList().getNumDims()) {
                throw new IllegalArgumentException();
            }
            this.numDimsInPrefixDomain = numDims;
        }

        public void reset() {
            this.fullDimValueSelMap.setAllDimValueSelsToNoValue();
            this.numDimsInPrefixDomain = 0;
        }

        public void copyFrom(PrefixDimValueSelMap other) {
            if ( ! this.fullDimValueSelMap.getDomainDimList().getIsSameAs(
                        other.fullDimValueSelMap.getDomainDimList()) ) {
                throw new IllegalArgumentException();
            }

            this.fullDimValueSelMap.setAllDimValueSels(other.fullDimValueSelMap);
            this.numDimsInPrefixDomain = other.numDimsInPrefixDomain;
        }
    }
    
    /**
     * Gathers non-key column candidates from the tuples: which column relations appeared, and the
     * distinct values of column dimensions from all other tuples.
     */
    private static final class NonKeyColBuilder {
        private final RdDimList colDimList;
        private final RdRelList colRelConstraintList;

        private final boolean[] hadTupleForRels;
        private final RdDimValueSetMap.Mutable dimValueSetMap;
        
        private final RdDimValueSelMap colDimValueSelMap;
        
        private NonKeyColBuilder(RdTableConfig tableConfig) {
            this.colDimList = tableConfig.getColDimList();
            this.colRelConstraintList = tableConfig.getColRelConstraintList();

            this.hadTupleForRels = new boolean[this.colRelConstraintList.getNumRels()];
            this.dimValueSetMap = new RdDimValueSetMap.Mutable(this.colDimList);
            this.colDimValueSelMap = new RdDimValueSelMap(this.colDimList);
        }
        
        /**
         * A tuple of a column relation only flags that relation. Any other tuple contributes the
         * value of its coarsest column dimension that has a value, and contributes nothing if it
         * has none.
         */
        public void acceptTupleRef(RdTupleIterator.TupleRef tupleRef) {
            RdRel rel = tupleRef.getRel();
            int indexInColRelConstraintListIfAny = this.colRelConstraintList.getIndexInListIfAny(rel);

            if (indexInColRelConstraintListIfAny >= 0) {
                this.hadTupleForRels[indexInColRelConstraintListIfAny] = true;
            }
            else {
                tupleRef.getDimValueSels(this.colDimValueSelMap);
                
                RdDim dimIfAny = this.colDimValueSelMap.computeCoarsestDimWithValueIfAny();
                
                if (dimIfAny != null) {
                    int dimValue = this.colDimValueSelMap.getDimValueSel(dimIfAny);
                    this.dimValueSetMap.addDimValue(dimIfAny, dimValue);
                }
            }
        }

        public NonKeyColPropSet createPropSet() {
            return new NonKeyColPropSet(this);
        }
        
        public boolean[] getHadTupleForRels() {
            return this.hadTupleForRels;
        }
    }
    
    /**
     * Lays out the non-key columns. First comes one column per column relation that had a tuple,
     * in list order. Then, for each column dimension, comes one column per collected value.
     */
    private static final class NonKeyColPropSet {
        private final RdRel[] relConstraintIfAnysByNonKeyCol;
        private final RdDim[] dimIfAnysByNonKeyCol;
        private final int[] dimValueSelByNonKeyCol;

        private NonKeyColPropSet(NonKeyColBuilder builder) {
            int relColCount = 0;
            
            for (int i = 0; i < builder.getHadTupleForRels().length; i++) {
                if (builder.getHadTupleForRels()[i]) {
                    relColCount++;
                }
            }
            
            int numColDims = builder.colDimList.getNumDims();
            int dimValueColCount = 0;

            for (int i = 0; i< numColDims; i++) {
                RdDim colDim = builder.colDimList.getDim(i);

                BoundedSortedIntSet valueSet = builder.dimValueSetMap.getDimValueSet(colDim);
                dimValueColCount += valueSet.getNumElements();
            }
            
            // Example: relations R1 and R2 with only R2 seen, and dimension D with values {2, 9},
            // give 3 columns: [R2], [D=2], [D=9].
            int numNonKeyCols = relColCount + dimValueColCount;
            
            this.relConstraintIfAnysByNonKeyCol = new RdRel[numNonKeyCols]; 
            this.dimIfAnysByNonKeyCol = new RdDim[numNonKeyCols];
            this.dimValueSelByNonKeyCol = new int[numNonKeyCols];
            
            int colCount = 0;
            for (int i = 0; i < builder.getHadTupleForRels().length; i++) {
                if (builder.getHadTupleForRels()[i]) {
                    this.relConstraintIfAnysByNonKeyCol[colCount] = builder.colRelConstraintList.getRel(i);
                    this.dimIfAnysByNonKeyCol[colCount] = null;
                    // A relation column carries no dimension, marked by a null dimension and a -1
                    // selection.
                    this.dimValueSelByNonKeyCol[colCount] = -1;
                    colCount++;
                }
            }
            
            for (int colDimIndex = 0; colDimIndex < numColDims; colDimIndex++) {
                RdDim colDim = builder.colDimList.getDim(colDimIndex);
                
                BoundedSortedIntSet valueSet = builder.dimValueSetMap.getDimValueSet(colDim);
                int numDimValues = valueSet.getNumElements();
                
                for (int dimValueIndex = 0; dimValueIndex < numDimValues; dimValueIndex++) {
                    int nonKeyCol = colCount + dimValueIndex;
                    
                    this.relConstraintIfAnysByNonKeyCol[nonKeyCol] = null;
                    this.dimIfAnysByNonKeyCol[nonKeyCol] = colDim;
                }
                
                // Writes this dimension's values into the selection array starting at its first
                // column, then moves the offset past them.
                valueSet.toArray(this.dimValueSelByNonKeyCol, colCount);
                colCount += numDimValues;
            }
        }

        public int getNumNonKeyCols() {
            return this.relConstraintIfAnysByNonKeyCol.length;
        }
        
        public RdRel[] getRelConstraintIfAnysByNonKeyCol() {
            return this.relConstraintIfAnysByNonKeyCol;
        }

        public RdDim[] getDimIfAnysByNonKeyCol() {
            return this.dimIfAnysByNonKeyCol;
        }

        public int[] getDimValueSelByNonKeyCol() {
            return this.dimValueSelByNonKeyCol;
        }
    }
}
