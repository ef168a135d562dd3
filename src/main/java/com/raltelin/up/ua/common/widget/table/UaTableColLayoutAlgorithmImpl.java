package com.raltelin.up.ua.common.widget.table;

import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Scores each column as a piecewise-linear value of its width, built from label width statistics,
 * then spends the row's pixels greedily where value per unit width (vpu) is highest.
 */
public final class UaTableColLayoutAlgorithmImpl implements UaTableColLayout.Algorithm
{
  //
  // Distribution-based constants.
  //

  /**
   * Cumulative normal distribution at the mean plus one standard deviation.
   */
  private static final float CUMULATIVE_NORMAL__AT__MEAN_PLUS_STD_DEV = 0.84134f;

  /**
   * Estimate of how many rows of average height can fit in the viewport at once.
   */
  private static final float EST__NUM_ROWS_PER_SCREEN = 20.0f;

  /**
   * Assumed fraction of labels shown in full given that the width 
   * is equal to the mean.
   */
  private static final float P_SHOW_FULL_LABEL__WIDTH_IS_MEAN = 0.50f;
  
  /**
   * Assumed fraction of labels shown in full given that the width 
   * is equal to the mean minus one standard deviation.
   */
  private static final float P_SHOW_FULL_LABEL__WIDTH_IS_MEAN_MINUS_STDDEV = 0.15866f;
  
  /**
   * Assumed fraction of labels shown in full given that the width 
   * is equal to the mean plus one standard deviation.
   */
  private static final float P_SHOW_FULL_LABEL__WIDTH_IS_MEAN_PLUS_STDDEV = 
    CUMULATIVE_NORMAL__AT__MEAN_PLUS_STD_DEV;
  
  /**
   * Number of standard deviations added to the mean label width to estimate the mean
   * width of truncated labels, given that the width is equal to the mean.
   */
  private static final float NADFMOTL__WIDTH_IS_MEAN = (0.399f * 2);

  /**
   * Number of standard deviations added to the mean label width to estimate the mean
   * width of truncated labels, given that the width is equal to the mean minus one standard deviation.
   */
  private static final float NADFMOTL__WIDTH_IS_MEAN_MINUS_STDDEV = 0.288f;
  
  /**
   * Number of standard deviations added to the mean label width to estimate the mean
   * width of truncated labels, given that the width is equal to the mean plus one standard deviation.
   */
  private static final float NADFMOTL__WIDTH_IS_MEAN_PLUS_STDDEV = 1.525f;
    
  //
  // Value constants.
  //
  
  /**
   * Weight of a column value that does not depend on the fraction of non empty cells.
   */
  private static final float WEIGHT_INDEP_OF_FRACTION_NON_EMPTY = 0.25f;
  
  
  /**
   * Value per unit of width for the widest (full fit) category.
   */
  private static final float VPU__FULL_FIT_CATEGORY = 0.000001f;
  
  /**
   * Constants for non-empty column values.
   */
  
  private static final float VALUE_PER_CELL__NO_WRAP_HEADER = 0.20f;
  
  private static final float VALUE_PER_CELL__FULL_LABEL = 1.00f;

  private static final float VALUE_PER_CELL__MIN_FIT = 0.50f;
  
  /**
   * A partial label is worth CONST + LINEAR * visible width fraction per cell.
   */
  private static final float VALUE_PER_CELL__PARTIAL_LABEL__LINEAR = 1.25f;
  
  private static final float VALUE_PER_CELL__PARTIAL_LABEL__CONST = -2.125f;
  

  
  //
  // Private constants for use in computing the column layout.
  //
  
  /**
   * Maximum number of columns that could have just a minimal fit.
   */
  private static final int MAX_MIN_COLUMNS = 2;

  /**
   * Maximum number of columns that are considered enough to check if there is enough horizontal space
   * for only having the minimal fit applied to each one.
   */
  private static final int MAX_ENOUGH_COLS_TO_MIN_FIT = 3;

  
  //
  // Algorithm implementation.
  //
  
  /**
   * {@inheritDoc}
   */
  public UaTableColLayout computeColLayout(
    UaTableColLayoutConstraintSet constraintSet, 
    
    boolean firstTableColMustBeFirstColDataSource,
    ColStatsComputationInterface[] colsForInfiniteWidthTable, 
    UaTableColLayout.ColDataSelectionHistory colDataSelectionHistory,
    boolean layoutOverflowColumns)
  {
    return computeLayout(
      constraintSet, layoutOverflowColumns,
      new ColSet(
        firstTableColMustBeFirstColDataSource, colsForInfiniteWidthTable, 
        colDataSelectionHistory));
  }
  
  
  /**
   * Computes a table column layout as appropriate based on the provided constraint set.
   * 
   * @param constraintSet layout constraint set; must not be {@code null}
   * @param layoutOverflowCols {@code layoutOverflowCols} arg specified by the caller
   * @param colSet set of columns; must not be {@code null}
   * @return the result; not {@code null}
   */
  private static UaTableColLayout computeLayout(
    UaTableColLayoutConstraintSet constraintSet, boolean layoutOverflowCols, ColSet colSet)
  {
    final int rowWidth = constraintSet.getViewportWidth();
    final int columnSeparation = constraintSet.getColumnSeparation();
    final int numDataSources = colSet.getNumDataSources();
    
    // Example: 5 sources give minColumns 2 and enoughColsToMinFit 3, while 2 sources give 2 and 2.
    // enoughColsToMinFit is never below minColumns.
    final int minColumns = Math.min(MAX_MIN_COLUMNS, numDataSources);
    final int enoughColsToMinFit = Math.max(minColumns, Math.min(MAX_ENOUGH_COLS_TO_MIN_FIT, numDataSources));
    final int minWidthPerColumn = 1;
    final int minWidthToHaveMinColumns = (minWidthPerColumn * minColumns);

    final UaTableColLayout colLayout;
    // One pixel per column in minColumns is required; with less, the layout is empty but keeps the
    // full row width.
    if (numDataSources <= 0 || rowWidth < minWidthToHaveMinColumns)
    {
      colLayout = new UaTableColLayout(rowWidth, new UaTableColLayout.ColSpec[0]);
    }
    else if (numDataSources == 1)
    {
      // A single source takes the whole row, whatever its stats.
      final Col col = colSet.getCol(0);
      final UaTableColLayout.ColSpec singleCol = 
        new UaTableColLayout.ColSpec(
          col.getAvailColDataSources(), col.getIndexOfColDataSource(), rowWidth);
      colLayout = new UaTableColLayout(rowWidth, new UaTableColLayout.ColSpec[] { singleCol });
    }
    else if (getNumColsIfCanApplyMinimalFitStrategy(
      colSet, columnSeparation, rowWidth, enoughColsToMinFit) >= 0)
    {
      final int numMinimalFitCols = 
        getNumColsIfCanApplyMinimalFitStrategy(
          colSet, columnSeparation, rowWidth, enoughColsToMinFit);
      colLayout = 
        applyMinimalFitStrategy(
          colSet, numMinimalFitCols, rowWidth, columnSeparation);
    }
    else
    {
      colLayout = applyIterativeStrategy(
        colSet, enoughColsToMinFit, minColumns, rowWidth, columnSeparation);
    }

    final UaTableColLayout resultColLayout;
    
    // If there are several col data sources and the layout does not include all of them,
    // and we want to include columns even when they don't fit in a single row, 
    // append the extra columns at their minimal fit width.
    if (numDataSources > 1 && rowWidth >= minWidthToHaveMinColumns &&
        layoutOverflowCols && colLayout.getNumCols() < numDataSources)
    {
      // The appended columns make the total wider than rowWidth, yet the layout still records
      // rowWidth.
      final int[] widths = new int[numDataSources];
      // Assume the first colLayout.getNumCols() columns are included, in the default table order.
      for (int i = 0; i < colLayout.getNumCols(); i++)
      {
        widths[i] = colLayout.getColWidth(i);
      }
      for (int i = colLayout.getNumCols(); i < numDataSources; i++)
      {
        widths[i] = colSet.getCol(i).getMinFitWidth();
      }
      final UaTableColLayout.ColSpec[] colSpecs = colSet.getColSpecs(widths);
      resultColLayout = new UaTableColLayout(rowWidth, colSpecs);
    }
    else
    {
      resultColLayout = colLayout;
    }
    
    return resultColLayout;
  }
  
  
  /**
   * Returns the number of leading columns that fit in the row at their {@link Col#getMinFitWidth()},
   * or -1 if that number is less than {@code enoughColsToMinFit}.
   * 
   * @param colSet set of columns to consider including in the computation; must not be {@code null}
   * @param columnSeparation width, in pixels, to put between columns; must be non-negative
   * @param rowWidth width, in pixels, max of row width
   * @param enoughColsToMinFit number of cols that must fit at the minimum fit width
   * @return number of columns that fit at their {@link Col#getMinFitWidth()}, or -1
   */
  private static int getNumColsIfCanApplyMinimalFitStrategy(
    ColSet colSet, int columnSeparation, int rowWidth, int enoughColsToMinFit)
  {
    int widthAccum = 0;
    int numColsIncluded = 0;
    
    final int numDataSources = colSet.getNumDataSources();
    for (int i = 0; i < numDataSources; i++)
    {
      final int separation = i > 0 ? columnSeparation : 0;
      final int minFitWidth = colSet.getCol(i).getMinFitWidth();
      final int widthToIncludeCol = separation + minFitWidth;
      // Stops at the first column that does not fit rather than skipping it, so only a leading run
      // counts. Example: row 100, separation 4 and min fits 30, 40, 30 give running totals 30, 74
      // and then 108 > 100, so 2 columns.
      if (widthAccum + widthToIncludeCol > rowWidth)
      {
        break;
      }
      else
      {
        widthAccum += widthToIncludeCol;
        numColsIncluded++;
      }
    }
    
    if (numColsIncluded < enoughColsToMinFit)
    {
      numColsIncluded = -1;
    }
    
    return numColsIncluded;
  }
  
  /**
   * Layout the first numCols columns of the colSet using their 
   * minimum fit width, and distribute any extra space left among them with the greedy
   * algorithm.
   * 
   * @param colSet set of columns; must not be {@code null}
   * @param numCols number of columns to layout using minimal fit;
   *   must be positive
   * @param rowWidth width, in pixels, max of row width
   * @param columnSeparation width, in pixels, to put between columns; must be non-negative
   * @return layout result; not {@code null}
   */
  private static UaTableColLayout applyMinimalFitStrategy(
    ColSet colSet, int numCols, int rowWidth, int columnSeparation)
  {
    // Start each of the columns at its minimum fit width.
    final int[] colWidths = new int[numCols];
    for (int i = 0; i < numCols; i++)
    {
      colWidths[i] = colSet.getCol(i).getMinFitWidth();
    }
    
    return applyGreedyAllocationStrategy(colSet, colWidths, rowWidth, columnSeparation);
  }


  /**
   * Tries each column count from minColumns to enoughColsToMinFit, growing every column from width
   * 1 with the greedy allocation. Among counts where all columns reach min fit, it prefers fewer
   * columns below their median label width, then the higher total value. At the first count where
   * some column falls short of min fit, it returns the layout for one column fewer.
   */
  private static UaTableColLayout applyIterativeStrategy(
    ColSet colSet, int enoughColsToMinFit, int minColumns, int rowWidth, int columnSeparation)
  {
    // Layout enoughColsToMinFit
    final int numColLayouts = enoughColsToMinFit - minColumns + 1;
    // computeLayout keeps enoughColsToMinFit >= minColumns, so at least one layout is tried.
    if (numColLayouts <= 0)
    {
      throw new RuntimeException();
    }
    final UaTableColLayout[] colLayouts = new UaTableColLayout[numColLayouts];
    
    int bestColLayoutIndexIfAny = -1;
    float bestColValue = 0;
    int leastNumColsLessThanMinFit = 0;
    int leastNumColsLessThanMedianWidth = 0;
    
    for (int numCols = minColumns; numCols <= enoughColsToMinFit; numCols++)
    {
      final int[] colWidths = new int[numCols];
      J2meArrayUtils.fillInt(colWidths, 1);
      
      final UaTableColLayout colLayout = 
        applyGreedyAllocationStrategy(colSet, colWidths, rowWidth, columnSeparation);
      
      final int colLayoutIndex = numCols - minColumns;
      colLayouts[colLayoutIndex] = colLayout;
      
      final float colValue = computeSumOfAllColValues(colLayout, colSet);
      final int numColsLessThanMinFit = computeNumColsLessThanMinFit(colLayout, colSet);
      
      if (numColsLessThanMinFit <= 0)
      {
        final int numColsLessThanMedianWidth = computeNumColsLessThanMedianWidth(colLayout, colSet);
        
        // In this branch numColsLessThanMinFit is always 0, so ties are settled by the median
        // count and then by value.
        if (bestColLayoutIndexIfAny < 0 ||
            numColsLessThanMinFit < leastNumColsLessThanMinFit ||
            (
              numColsLessThanMinFit == leastNumColsLessThanMinFit &&
              (
                numColsLessThanMedianWidth < leastNumColsLessThanMedianWidth ||
                (
                  numColsLessThanMedianWidth == leastNumColsLessThanMedianWidth &&
                  colValue > bestColValue
                )
              )
            )
          )
        {
          bestColLayoutIndexIfAny = colLayoutIndex;
          bestColValue = colValue;
          leastNumColsLessThanMinFit = numColsLessThanMinFit;
          leastNumColsLessThanMedianWidth = numColsLessThanMedianWidth;
        }
      }
      else
      {
        // Some column is below its minimal fit, return the previous 
        // layout or this one if there are none.
        
        final UaTableColLayout result;
        if (colLayoutIndex > 0)
        {
          result = colLayouts[colLayoutIndex - 1];
        }
        else
        {
          result = colLayout;
        }
        
        return result;
      }
    }

    // The first iteration either records a best layout or returns, so the index is valid here.
    return colLayouts[bestColLayoutIndexIfAny];
  }
  

  /**
   * Allocate from the remaining space among the given columns.
   * 
   * @param colSet set of columns; must not be {@code null}
   * @param colWidths an array of length numCols, which must be positive,
   *   and whose values are the width, in pixels, to start the greedy 
   *   allocation of remaining space algorithm with; must not be 
   *   {@code null}
   * @param rowWidth maxRowWidth of the row in pixels
   * @param columnSeparation the amount, in pixels, to put between
   *   two adjacent columns; must be non-negative
   * @return result of operation; not {@code null}
   */
  private static UaTableColLayout applyGreedyAllocationStrategy(ColSet colSet, int[] colWidths, int rowWidth, int columnSeparation)
  {
    final int numCols = colWidths.length;
    // At least one column is required; the rounds below index the first column.
    if (numCols <= 0)
    {
      throw new IllegalArgumentException();
    }
    
    // This is an iterative process, tackling with each iteration 
    // the remaining amount of extra space.
    int remainingSpace = 
      rowWidth - getTotalWidth(colWidths, columnSeparation);
      
    final MaxVpuComputationAlgorithm[] vpuAlgorithms = 
      new MaxVpuComputationAlgorithm[numCols];
    
    for (int i = 0; i < numCols; i++)
    {
      vpuAlgorithms[i] = new MaxVpuComputationAlgorithm(
        colSet, colSet.getCol(i));
    }
    
    WlArrayList maxVpuColumnList = new WlArrayList(colSet.getNumDataSources());
    
    // Every round allocates at least one pixel, so the loop ends. If the starting widths already
    // exceed rowWidth, remainingSpace starts negative and the widths come back unchanged.
    while (remainingSpace > 0)
    {
      int bestVpuColIndexSoFarIfAny = -1;
      float bestVpuIfAny = 0;
      int minWidthIncrease = 0;
      
      // Compute the best vpu from among the selected columns.
      for (int i = 0; i < numCols; i++)
      {
        final MaxVpuComputationAlgorithm vpuAlgorithm = vpuAlgorithms[i];
        
        vpuAlgorithm.computeMaxVpu(remainingSpace, colWidths[i]);

        final float bestVpuForCol = vpuAlgorithm.getBestVpu();
        final int minWidthIncreaseForCol = 
          vpuAlgorithm.getMinWidthIncreaseForBestVpu();

        // Picks the highest vpu. On a tie, the column needing the smaller step wins, so a
        // one-pixel linear step beats an equal-rate jump. Ties use exact float equality.
        if (bestVpuColIndexSoFarIfAny < 0 || 
            bestVpuForCol > bestVpuIfAny || 
            (
              bestVpuForCol == bestVpuIfAny && 
              minWidthIncreaseForCol < minWidthIncrease
            )
          )
        {
          bestVpuColIndexSoFarIfAny = i;
          bestVpuIfAny = bestVpuForCol;
          minWidthIncrease = minWidthIncreaseForCol;
        }
      }

      int minMaxWidthIncrease;
      maxVpuColumnList.clear();
      
      // Add the columns with the best vpu to our list.  If the 
      // minWidthIncrease is greater than 1, only the best column
      // is added.
      if (minWidthIncrease > 1) 
      {
        // Jump of several pixels to reach the next category.
        minMaxWidthIncrease = minWidthIncrease;
        
        final Col col = colSet.getCol(bestVpuColIndexSoFarIfAny);
        
        maxVpuColumnList.add(col);
      }
      else if (minWidthIncrease > 0)
      {
        // Linear increase one pixel at a time.
        // Iterate through columns accumulating all that
        // match and computing the minimum of maxWidthIncrease.
        minMaxWidthIncrease = 
          vpuAlgorithms[bestVpuColIndexSoFarIfAny].getMaxWidthIncreaseForMaxVpu();
        
        // Every column whose best option is a one-pixel step at the same vpu shares this round.
        // Each may grow at most the smallest of their max increases, so none crosses into another
        // category this round.
        for (int i = 0; i < numCols; i++)
        {
          final MaxVpuComputationAlgorithm vpuAlgorithm = vpuAlgorithms[i];
          
          if (vpuAlgorithm.getBestVpu() == bestVpuIfAny && 
              vpuAlgorithm.getMinWidthIncreaseForBestVpu() == 1)
          {
            // Add a column which has matched the best vpu
            // thus far, getting the minimum maxWidthIncrease while
            // at it.
            final int maxWidthIncreaseForCol = 
              vpuAlgorithm.getMaxWidthIncreaseForMaxVpu();
            
            if (maxWidthIncreaseForCol < minMaxWidthIncrease)
            {
              minMaxWidthIncrease = maxWidthIncreaseForCol;
            }
            
            final Col col = colSet.getCol(i);
            
            maxVpuColumnList.add(col);
          }
        }
      }
      else
      {
        throw new RuntimeException();
      }
      
      // We now have a set of columns that have all matched for the 
      // same best vpu, as well as a minMaxWidthIncrease.  The
      // minMaxWidthIncrease is picked to ensure the best vpu
      // remains the same for all columns that were added.
      
      final int numMaxVpuColumns = maxVpuColumnList.getSize();
      
      if (numMaxVpuColumns <= 0)
      {
        throw new RuntimeException();
      }
      
      if (minMaxWidthIncrease <= 0)
      {
        throw new RuntimeException();
      }

      // Example: 7 pixels left and three tied columns with max increases 5, 3 and 10.
      // minMaxWidthIncrease is 3 and amountToAllocate is min(7, 9) = 7. Each column gets 2 and the
      // first in the list gets the remainder of 1, giving 3, 2, 2.
      final int amountToAllocate = 
        Math.min(remainingSpace, minMaxWidthIncrease * numMaxVpuColumns);
      
      final int amountToAllocateToAll = amountToAllocate / numMaxVpuColumns;
      final int remainderToAllocate = amountToAllocate % numMaxVpuColumns;
      
      final int n = numMaxVpuColumns;
      
      for (int i = 0; i < n; i++)
      {
        final int amountToAdd = 
          amountToAllocateToAll + (i < remainderToAllocate ? 1 : 0);
        
        final Col col = (Col) maxVpuColumnList.get(i);
        final int colIndex = col.getColIndex();
        // getColIndex equals the column's position in ColSet, which also indexes colWidths. Only
        // the first numCols columns are ever added to the list.
        colWidths[colIndex] += amountToAdd;
        
        remainingSpace -= amountToAdd;
      }
    }
    
    final UaTableColLayout.ColSpec[] colSpecs = colSet.getColSpecs(colWidths);
    
    // Return the resulting column layout.
    return new UaTableColLayout(rowWidth, colSpecs);
  }


  private static int computeNumColsLessThanMinFit(UaTableColLayout layout, ColSet colSet)
  {
    int countColsLessThanMinFit = 0;
    
    final int numCols = layout.getNumCols();
    for (int i = 0; i < numCols; i++)
    {
      final int colWidth = layout.getColWidth(i);
      final Col col = colSet.getCol(i);
      if (colWidth < col.getMinFitWidth())
      {
        countColsLessThanMinFit++;
      }
    }
    
    return countColsLessThanMinFit;
  }


  private static int computeNumColsLessThanMedianWidth(UaTableColLayout layout, ColSet colSet)
  {
    int countColsLessThanMedian = 0;
    
    final int numCols = layout.getNumCols();
    for (int i = 0; i < numCols; i++)
    {
      final int colWidth = layout.getColWidth(i);
      final Col col = colSet.getCol(i);
      final int medianWidth = col.getMedianNonEmptyCellLabelWidth();
      if (colWidth < medianWidth)
      {
        countColsLessThanMedian++;
      }
    }
    
    return countColsLessThanMedian;
  }


  private static float computeSumOfAllColValues(UaTableColLayout layout, ColSet colSet)
  {
    float valueAccum = 0;
    
    final int numCols = layout.getNumCols();
    for (int i = 0; i < numCols; i++)
    {
      final int colWidth = layout.getColWidth(i);
      final Col col = colSet.getCol(i);
      valueAccum += col.getColValue(colWidth);
    }
    
    return valueAccum;
  }

  private static int getTotalWidth(int[] colWidths, int columnSeparation)
  {
    int widthAccum = 0;
    for (int i = 0; i < colWidths.length; i++)
    {
      widthAccum += colWidths[i];
    }
    
    return getTotalColumnSeparation(colWidths.length, columnSeparation) + widthAccum;
  }
  

  /**
   * n columns have n - 1 gaps, and zero columns give 0 rather than a negative separation.
   */
  private static int getTotalColumnSeparation(int numCols, int columnSeparation)
  {
    return numCols > 0 ? (numCols - 1) * columnSeparation : 0;
  }

  /**
   * Set of table columns, each assigned a column data source from the
   * available {@link ColStatsComputationInterface} implementations.
   */
  private static final class ColSet
  {
    private final Col[] cols;
    private ColSet(
      boolean firstTableColMustBeFirstColDataSource, ColStatsComputationInterface[] colsForInfiniteWidthTable, 
      UaTableColLayout.ColDataSelectionHistory colDataSelectionHistory)
    {
      final int numCols = colsForInfiniteWidthTable.length;
      if (numCols > 0) // don't try to lookup if no columns!
      {
        
        // Temporary booleans and array of ints to assign column data sources to columns
        // and vice versa.
        final boolean[] isAssignedByDataSource = new boolean[numCols];
        final int[] indexOfDataSourceIfSetByCol = new int[numCols];
        J2meArrayUtils.fillInt(indexOfDataSourceIfSetByCol, -1);
        
        
  
        // A map to perform the lookup, since it would otherwise n^2.
        final J2meHashMap colDataSourceToDataSourceIndexMap = new J2meHashMap();
        for (int i = 0; i < numCols; i++)
        {
          // Initialize the map for lookups in the loop below over
          // colDataSelectionHistory.
          colDataSourceToDataSourceIndexMap.put(
            colsForInfiniteWidthTable[i].getDataSource(), new Integer(i));
        }
        
        // Pinning reserves both column 0 and data source 0 before the history is read, so no
        // history record can move them.
        if (firstTableColMustBeFirstColDataSource)
        {
          indexOfDataSourceIfSetByCol[0] = 0;
          isAssignedByDataSource[0] = true;
        }
        
        // Look through the history to see what percolates through.
        final int numSelectionRecords = colDataSelectionHistory.getNumSelections();
        // Records are applied in history order. A record is ignored if its data source is already
        // taken or its column already set, so the earliest record wins. A record's column must be
        // below numCols, or the array indexing fails.
        for (int i = 0; i < numSelectionRecords; i++)
        {
          final UaTableColLayout.ColDataSelectionRecord
            selectionRecord = colDataSelectionHistory.getSelection(i);
          
          final int col = selectionRecord.getCol();
          final Object dataSource = selectionRecord.getColDataSource();
          final Object dataSourceIndexObj =
            colDataSourceToDataSourceIndexMap.get(dataSource);

          // Any data source named in the history but absent from the available ones makes the
          // whole layout fail.
          if (dataSourceIndexObj == null)
          {
            throw new RuntimeException(
              "Could not find column data source that was in column selection " +
              "history, but not in available column data sources.");
          }
          
          final int dataSourceIndexCol = 
            ((Integer) dataSourceIndexObj).intValue();
          
          // Check if something prevents the data source being designated 
          // the current column in the current loop iteration.
          if (!isAssignedByDataSource[dataSourceIndexCol] && 
              indexOfDataSourceIfSetByCol[col] < 0)
          {
            indexOfDataSourceIfSetByCol[col] = dataSourceIndexCol;
            isAssignedByDataSource[dataSourceIndexCol] = true;
          }
        }
        
        // Finally, make sure all columns are assigned to something.
        int dataSourceIndex = 0;
        // Unset columns take the lowest unassigned source indices, in column order. Assigned
        // sources always equal set columns in number, so the scan never runs off the end. Example:
        // 4 sources and a history putting source 2 on column 1. Columns 0, 2 and 3 then get
        // sources 0, 1 and 3.
        for (int col = 0; col < numCols; col++)
        {
          if (indexOfDataSourceIfSetByCol[col] < 0)
          {
            while (isAssignedByDataSource[dataSourceIndex])
            {
              dataSourceIndex++;
            }
            
            indexOfDataSourceIfSetByCol[col] = dataSourceIndex;
            isAssignedByDataSource[dataSourceIndex] = true;
          }
        }
        
        
        cols = new Col[numCols];
        
        // Figure out available column data sources.
        
        final ColStatsComputationInterface[] availSourcesForFirstCol;
        final ColStatsComputationInterface[] availSourcesForOtherThanFirst;
        // When pinned, column 0 may use only source 0 and the other columns choose from sources
        // 1..n-1. Their sourceIndex is therefore shifted down by firstIndex. Otherwise all columns
        // share the full array, unshifted.
        if (firstTableColMustBeFirstColDataSource)
        {
          availSourcesForFirstCol = new ColStatsComputationInterface[]{ colsForInfiniteWidthTable[0] };
          availSourcesForOtherThanFirst = new ColStatsComputationInterface[colsForInfiniteWidthTable.length - 1];
          System.arraycopy(
            colsForInfiniteWidthTable, 1,
            availSourcesForOtherThanFirst, 0,
            availSourcesForOtherThanFirst.length);
        }
        else
        {
          availSourcesForFirstCol = colsForInfiniteWidthTable;
          availSourcesForOtherThanFirst = colsForInfiniteWidthTable;
        }
        
        // Construct columns at the same time checking that our indices are consistent.
        
        int sourceIndex = indexOfDataSourceIfSetByCol[0];
        // Checks that the shifted index still names the source chosen in the assignment above.
        if (availSourcesForFirstCol[sourceIndex] != colsForInfiniteWidthTable[indexOfDataSourceIfSetByCol[0]])
        {
          throw new RuntimeException(); // algorithm error
        }
        
        cols[0] = new Col(0, availSourcesForFirstCol, sourceIndex, availSourcesForFirstCol[sourceIndex]);
        
        final int firstIndex;
        if (firstTableColMustBeFirstColDataSource)
        {
          firstIndex = 1;
        }
        else
        {
          firstIndex = 0;
        }
        
        for (int colIdx = 1; colIdx < numCols; colIdx++)
        {
          sourceIndex = indexOfDataSourceIfSetByCol[colIdx] - firstIndex;
          
          if (availSourcesForOtherThanFirst[sourceIndex] != colsForInfiniteWidthTable[indexOfDataSourceIfSetByCol[colIdx]])
          {
            throw new RuntimeException(); // algorithm error
          }
          
          cols[colIdx] = new Col(colIdx, availSourcesForOtherThanFirst, sourceIndex, availSourcesForOtherThanFirst[sourceIndex]);
        }
      }
      else
      {
        cols = new Col[0];
      }
    }
    
    public int getNumDataSources()
    {
      return cols.length;
    }
    
    public Col getCol(int i)
    {
      return cols[i];
    }
    
    /**
     * Specs cover only the first colWidths.length columns, in ColSet order.
     */
    public UaTableColLayout.ColSpec[] getColSpecs(final int[] colWidths)
    {
      final UaTableColLayout.ColSpec[] specs = new UaTableColLayout.ColSpec[colWidths.length];
      
      for (int i = 0; i < colWidths.length; i++)
      {
        specs[i] = getCol(i).getColSpec(colWidths[i]);
      }
      
      return specs;
    }
  }
  
  private static final class Col
  {
    private final int colIndex;
    private final ColStatsComputationInterface[] availSources;
    private final int sourceIndex;
    
    // Ranges over categories in order of width
    private final ColWidthCategory[] widthCategories;
    
    private final int minFitWidth;

    private final int medianNonEmptyCellLabelWidth;
    
    private Col(int colIndex, ColStatsComputationInterface[] availSources, int sourceIndex, ColStatsComputationInterface colStats)
    {
      this.colIndex = colIndex;
      this.availSources = availSources;
      this.sourceIndex = sourceIndex;
      
      minFitWidth = colStats.getMinFitWidth();
      medianNonEmptyCellLabelWidth = colStats.getMedianNonEmptyCellLabelWidth();
      
      final WlArrayList widthCategoryList = new WlArrayList(10);
      
      final float meanF = colStats.getNonEmptyCellLabelWidthMean();
      final float stdDevF  = colStats.getNonEmptyCellLabelWidthStdDev();
      
      // Add any or all of the distribution points, skipping those
      // that are not narrower than the previously added one.

      final int mean = (int) meanF;
      // The casts truncate toward zero. A negative mean minus std dev gives a negative width,
      // which is skipped below. Example: mean 12.7 and std dev 5.2 give widths 7, 12 and 17.
      final int meanMinusStdDev = (int) (meanF - stdDevF);
      final int meanPlusStdDev = (int) (meanF + stdDevF);
      
      float maxValueForLessThanMinFit;
  
      // Full fit category.
      final float fullFitMinValueForCategory =
        computeMinValueForCategoryNoCellLabelTruncation(colStats, false);
      // If the min fit width is not strictly below the full fit width, the min fit category is not
      // added.
      addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
        widthCategoryList, colStats.getFullFitWidth(), fullFitMinValueForCategory,
        0);
      
      // Minimal fit category.
      final float minFitMinValueForCategory =
        computeMinValueForCategoryNoCellLabelTruncation(colStats, true); 
      
      // Make sure there is a gap between the full fit option and 
      // the minimal fit option.
      final float minFitMaxValueForCategory =
        (minFitMinValueForCategory + fullFitMinValueForCategory) / 2;
      
      // Example with a fraction non-empty of 0.6: the base value is 20 * (0.25 + 0.75 * 0.6) = 14.
      // Min fit starts at 10 + 14 = 24 and full fit at 14 + 14 = 28. The min fit slope climbs only
      // to 26, leaving a 2-point step at the full fit width.
      addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
        widthCategoryList, colStats.getMinFitWidth(),
        minFitMinValueForCategory, minFitMaxValueForCategory);
      
      // This is the value at min fit width with every label fully shown, the base value (14 in the
      // example above). Narrower categories climb at most to it, so crossing into min fit steps up
      // by at least the minimal fit term of 0.5 * 20 = 10.
      maxValueForLessThanMinFit =
        computeMinValueForCategoryWithTruncation(colStats, colStats.getMinFitWidth(), 1, 0);
      
      // Plus one standard deviation category.
      
      float minValueForCategory = 
        computeMinValueForCategoryWithTruncation(
          colStats, meanPlusStdDev, P_SHOW_FULL_LABEL__WIDTH_IS_MEAN_PLUS_STDDEV, 
          NADFMOTL__WIDTH_IS_MEAN_PLUS_STDDEV);
      
      addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
        widthCategoryList, meanPlusStdDev, minValueForCategory,
        maxValueForLessThanMinFit);

      // Mean category.
      
      minValueForCategory = 
        computeMinValueForCategoryWithTruncation(
          colStats, mean, P_SHOW_FULL_LABEL__WIDTH_IS_MEAN, 
          NADFMOTL__WIDTH_IS_MEAN);
      
      addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
        widthCategoryList, mean, minValueForCategory,
        maxValueForLessThanMinFit);
      
      // Mean minus one standard deviation category.
      
      minValueForCategory = 
        computeMinValueForCategoryWithTruncation(
          colStats, meanMinusStdDev, P_SHOW_FULL_LABEL__WIDTH_IS_MEAN_MINUS_STDDEV, 
          NADFMOTL__WIDTH_IS_MEAN_MINUS_STDDEV);
      
      addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
        widthCategoryList, meanMinusStdDev, minValueForCategory,
        maxValueForLessThanMinFit);

      // Lowest category
      
      minValueForCategory = computeMinValueForCategoryWithTruncation(colStats, 0, 0, 0f);
      
      addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
        widthCategoryList, 0, minValueForCategory,
        maxValueForLessThanMinFit);
      
      // Copy widthCategoryList to array.
      
      widthCategories = 
        (ColWidthCategory[]) widthCategoryList.toArray(
          new ColWidthCategory[widthCategoryList.getSize()]);
    }
    
    
    public int getColIndex()
    {
      return colIndex;
    }
    
    public UaTableColLayout.ColSpec getColSpec(int colWidth)
    {
      return new UaTableColLayout.ColSpec(computationsToSourceArray(availSources), sourceIndex, colWidth);
    }

    public UaTableModel.ColDataSource[] getAvailColDataSources()
    {
      return computationsToSourceArray(availSources);
    }
    
    public int getIndexOfColDataSource()
    {
      return sourceIndex;
    }
    

    public int getMinFitWidth()
    {
      return minFitWidth;
    }
    
    
    public int getWidestCategoryIndex()
    {
      return widthCategories.length - 1;
    }
    
    
    /**
     * Returns the index of the widest category whose min width is
     * less than or equal to the given width, or 0 if there is none.
     */
    public int getCategoryIndex(int colWidth)
    {
      final int result;
      int i = widthCategories.length - 1;
      for (; i > 0 && colWidth < widthCategories[i].getMinWidth(); i--)
      {
      }
      
      result = i;
      
      return result;
    }
    
    public int getMedianNonEmptyCellLabelWidth()
    {
      return medianNonEmptyCellLabelWidth;
    }
    
    public int getCategoryMinWidth(int categoryIndex)
    {
      return widthCategories[categoryIndex].getMinWidth();
    }
    
    
    public float getCategoryMinValue(int categoryIndex)
    {
      return widthCategories[categoryIndex].getMinValue();
    }
    
    public float getCategoryVpu(int categoryIndex)
    {
      return widthCategories[categoryIndex].getVpu();
    }
    
    /**
     * Gets the currently computed value for the column given a column width.
     * @param colWidth column width
     * @return value
     */
    public float getColValue(final int colWidth)
    {
      final int categoryIndex = getCategoryIndex(colWidth);
      
      final ColWidthCategory category = widthCategories[categoryIndex];
      
      // Linear within the category. Example: min width 20, min value 5 and vpu 0.1 give 6 at width
      // 30.
      return category.getMinValue() + category.getVpu() * (colWidth - category.getMinWidth());
    }
    
    
    private static UaTableModel.ColDataSource[] computationsToSourceArray(ColStatsComputationInterface[] computations)
    {
      final UaTableModel.ColDataSource[] sources = new UaTableModel.ColDataSource[computations.length];
      for (int i = 0; i < sources.length; i++)
      {
        sources[i] = computations[i].getDataSource();
      }
      return sources;
    }
    
    /**
     * Treats the no truncation case as a special case of the truncation case,
     * where the fraction of full cells is 1.
     * 
     * @param colStats stats object
     * @param headerMayBeTruncated whether or not the header can be truncated 
     * as well (if false, the no wrap header value is added).
     * @return min value for the category
     */
    private static float computeMinValueForCategoryNoCellLabelTruncation(
      final ColStatsComputationInterface colStats, boolean headerMayBeTruncated)
    {
      // Evaluated at min fit width with every label fully shown, so width has no effect. The two
      // no-truncation categories differ only by the header term, 0.2 * 20 = 4.
      return
        (
          VALUE_PER_CELL__MIN_FIT + 
          (headerMayBeTruncated ? 0 : VALUE_PER_CELL__NO_WRAP_HEADER)
        ) * EST__NUM_ROWS_PER_SCREEN +
        computeMinValueForCategoryWithTruncation(
          colStats, colStats.getMinFitWidth(),
          1, 
          0);
    }
    
    
    /**
     * Computes a rough guess at what the min value should be
     * for the specified category, given an assumed distribution of
     * unseen truncated labels in the category.
     * 
     * @param colStats stats obj
     * @param minWidthOfCategory min width of category the min value
     *  should be computed for
     * @param fractionOfCellsThatAreFullyShown fraction of cells that
     *  are fully shown; must be in range [0, 1]
     * @param nadfmotl number of standard deviations added to the mean
     *  label width to estimate the mean width of truncated labels
     * @return a min value
     * @throws IllegalArgumentException if the fractionOfCellsThatAreFullyShown is not
     *   in the range [0, 1]
     */
    private static float computeMinValueForCategoryWithTruncation(
      final ColStatsComputationInterface colStats,
      final int minWidthOfCategory,
      final float fractionOfCellsThatAreFullyShown,
      final float nadfmotl)
    {
      if (
          fractionOfCellsThatAreFullyShown < 0 || 
          fractionOfCellsThatAreFullyShown > 1)
      {
        throw new IllegalArgumentException();
      }
      
      final float averageWidthOfLabel = colStats.getNonEmptyCellLabelWidthMean();
      final float stdDevOfLabel = colStats.getNonEmptyCellLabelWidthStdDev();
      
      // Truncated labels are assumed to be nadfmotl std devs wider than the mean, and the visible
      // fraction is capped at 1. A non-positive average skips the division and counts as fully
      // visible.
      final float averageWidthOfTruncatedLabel = 
        averageWidthOfLabel + nadfmotl * stdDevOfLabel;
      
      final float widthFraction;
      if (averageWidthOfTruncatedLabel > 0)
      {
        widthFraction = Math.min(1.0f, minWidthOfCategory / averageWidthOfTruncatedLabel);
      }
      else
      {
        widthFraction = 1;
      }
      
      final float fractionOfCellsThatArePartiallyShown = 
        1 - fractionOfCellsThatAreFullyShown;
      
      // A full label is worth 1.0 per cell. A partial one is worth -2.125 + 1.25 * w, which ranges
      // from -2.125 to -0.875, so partial labels always count against the column. Example: p 0.5
      // and w 0.6 give 0.5 + (-1.375 * 0.5) = -0.1875.
      final float valuePerNonEmptyCell = 
        VALUE_PER_CELL__FULL_LABEL * fractionOfCellsThatAreFullyShown + 
        (VALUE_PER_CELL__PARTIAL_LABEL__CONST + VALUE_PER_CELL__PARTIAL_LABEL__LINEAR * widthFraction) * 
          fractionOfCellsThatArePartiallyShown;
      
      return getColValueFromNonEmptyCellValue(colStats, valuePerNonEmptyCell);
    }
    
    
    /**
     * Gets a column value given its value per non-empty cell.
     * @param colStats stats object
     * @param valuePerNonEmptyCell value per non-empty cell
     * @return a column value
     */
    private static float getColValueFromNonEmptyCellValue(
      final ColStatsComputationInterface colStats, 
      final float valuePerNonEmptyCell)
    {
      // Scaled by 20 rows, with a weight from 0.25 when every cell is empty to 1.0 when none is.
      // Example: per-cell 1.0 and fraction 0.6 give 20 * 0.7 = 14.
      return 
        valuePerNonEmptyCell * 
        EST__NUM_ROWS_PER_SCREEN * (WEIGHT_INDEP_OF_FRACTION_NON_EMPTY + 
          (1 - WEIGHT_INDEP_OF_FRACTION_NON_EMPTY) * colStats.getFractionNonEmpty());
    }
    
    
    /**
     * Categories are built widest first and each is inserted at index 0, so the list stays sorted
     * by ascending min width and index 0 is always the next wider category. A width that is
     * negative, or not strictly below the current narrowest, is skipped. The new category's vpu is
     * the slope from minValue up to the next category's min value, capped at maxValueIfHaveNext.
     * The first, widest category instead gets the tiny VPU__FULL_FIT_CATEGORY slope.
     */
    private static void addWidthCategoryIfWidthNonNegativeAndLessThanPrev(
      final WlArrayList widthCategoryList, final int minWidth, 
      final float minValue, final float maxValueIfHaveNext)
    {
      if (minWidth >= 0)
      {
        final int numWiderCategories = widthCategoryList.getSize();
        final ColWidthCategory nextCategoryIfAny;
        if (numWiderCategories > 0)
        {
          nextCategoryIfAny = (ColWidthCategory) widthCategoryList.get(0);
        }
        else
        {
          nextCategoryIfAny = null;
        }
        final float vpu;
        
        
        if (nextCategoryIfAny == null)
        {
          vpu = VPU__FULL_FIT_CATEGORY;
        }
        else
        {
          final int widthIncreaseToNextCategory = nextCategoryIfAny.getMinWidth() - minWidth; 
          if (widthIncreaseToNextCategory > 0)
          {
            final float minValueOfNextCategory = nextCategoryIfAny.getMinValue();
            
            // Example: minValue 10, next category 40 px wider, with min value 24 and cap 18. Then
            // vpu = (18 - 10) / 40 = 0.2. When the cap is below the next min value, the value
            // climbs only to the cap and then steps up at the boundary.
            vpu =
              (Math.min(minValueOfNextCategory, maxValueIfHaveNext) - minValue) / 
              widthIncreaseToNextCategory;
          }
          else
          {
            // there is already a category for this width
            return;
          }
        }
        
        widthCategoryList.insertAt(new ColWidthCategory(minWidth, minValue, vpu), 0);
      }
    }
  }
  
  /**
   * Computes the max vpu for a column given its current width and the remaining space.
   */
  private static final class MaxVpuComputationAlgorithm
  {
    private final Col col;
    
    // Used as output.
    private float maxVpu;
    private int maxWidthIncreaseForMaxVpu;
    private int minWidthIncreaseForMaxVpu;
    
    private MaxVpuComputationAlgorithm(
      ColSet colSet, Col col)
    {
      if (colSet == null || col == null)
      {
        throw new IllegalArgumentException();
      }
      
      this.col = col;
    }
    
    
    private void computeMaxVpu(int remainingSpace, int colWidth)
    {
      if (remainingSpace <= 0)
      {
        throw new IllegalArgumentException();
      }
      
      // Every branch below sets all three output fields or throws, so nothing from a previous call
      // carries over.
      final int categoryIndex = col.getCategoryIndex(colWidth);
      
      final int widestCategoryIndex =
        col.getWidestCategoryIndex();
      
      final boolean isWidestCategory = categoryIndex >= widestCategoryIndex;
      
      if (!isWidestCategory)
      {
        boolean foundVpu = false;
          
        // Check the current category, if there is room left in it before the next one.
        final int widthOfNextCategory = 
          col.getCategoryMinWidth(categoryIndex + 1);
        final int increaseToNextCategory = widthOfNextCategory - colWidth;
        // Linear growth within the current category is offered only up to one pixel short of the
        // next boundary, so reaching the next category is always scored as a jump to its min
        // value. With exactly one pixel to go, no linear option exists and the loop below must
        // supply the vpu.
        if (increaseToNextCategory > 1)
        {
          maxVpu = col.getCategoryVpu(categoryIndex);
          minWidthIncreaseForMaxVpu = 1;
          maxWidthIncreaseForMaxVpu = increaseToNextCategory - 1;
          foundVpu = true;
        }
        
        final float currentColValue = col.getColValue(colWidth);
        
        // Each reachable wider category is scored by the value gained per pixel to reach its min
        // width, so a farther category can win if its min value is high enough. The loop stops at
        // the first category that needs more than remainingSpace, because wider ones need even
        // more. On a tie the earlier, smaller option is kept.
        for (int destCategoryIndex = categoryIndex + 1; 
             destCategoryIndex <= widestCategoryIndex; 
             destCategoryIndex++)
        {
          final int minWidthOfDestCategory = 
            col.getCategoryMinWidth(destCategoryIndex);
          final float minValueOfDestCategory = col.getCategoryMinValue(destCategoryIndex);
          
          final int increaseToDestCategory = minWidthOfDestCategory - colWidth;
          
          if (increaseToDestCategory > remainingSpace)
          {
            // Not enough space to reach the new category.
            break;
          }
          
          final float vpu =
            (minValueOfDestCategory - currentColValue) / increaseToDestCategory;
          
          if (!foundVpu || vpu > maxVpu)
          {
            maxVpu = vpu;
            minWidthIncreaseForMaxVpu = increaseToDestCategory;
            maxWidthIncreaseForMaxVpu = increaseToDestCategory;
            foundVpu = true;
          }
        }
        
        // The next category always starts at least one pixel above colWidth and remainingSpace is
        // positive. So either the linear option or the first jump is always found. Reaching this
        // point means the category widths are not strictly increasing.
        if (!foundVpu)
        {
          throw new RuntimeException(); // algorithm violates a property of the vpus
        }
      }
      else
      {
        // Take the rest of the space to increase the value.
        maxVpu = col.getCategoryVpu(categoryIndex);
        minWidthIncreaseForMaxVpu = 1;
        maxWidthIncreaseForMaxVpu = remainingSpace;
      }
    }
    
    
    private float getBestVpu()
    {
      return maxVpu;
    }
    
    private int getMinWidthIncreaseForBestVpu()
    {
      return minWidthIncreaseForMaxVpu;
    }
    
    private int getMaxWidthIncreaseForMaxVpu()
    {
      return maxWidthIncreaseForMaxVpu;
    }
  }
  
  /**
   * Pre-computed constant data for a column width category.
   */
  private static final class ColWidthCategory
  {
    /**
     * Width w in this category is worth minValue + vpu * (w - minWidth), up to the next category's
     * min width.
     */
    private final int minWidth;
    private final float minValue;
    private final float vpu;
    
    private ColWidthCategory(
      int minWidth, float minValue, float vpu)
    {
      this.minWidth = minWidth;
      this.minValue = minValue;
      this.vpu = vpu;
    }
    
    
    public int getMinWidth()
    {
      return minWidth;
    }
    
    
    public float getMinValue()
    {
      return minValue;
    }

    public float getVpu()
    {
      return vpu;
    }
  }
  

  
}
