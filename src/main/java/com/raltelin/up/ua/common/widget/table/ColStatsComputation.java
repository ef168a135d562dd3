/*
 * Computes width statistics for one table column in two chained incremental passes.
 * CellSizeComputation asks the SizeProvider for each row's preferred width and height, counts rows
 * with positive width, sums those widths and pushes them onto a heap. When it finishes with at
 * least one such row, it starts StatsComputation, which drains the heap largest first to find the
 * maximum, median and standard deviation. The public getters delegate to CellSizeComputation, and
 * the header widths computed in the constructor act as lower bounds on the fit widths.
 */
package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.LongComputation;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.j2me.collections.IntHeap;

public final class ColStatsComputation implements ColStatsComputationInterface {
	
	
	/**
	 * Supplies the preferred size of the cell at a given row; a width of zero or less marks the
	 * row as empty.
	 */
	public interface SizeProvider {
		
		public int getPreferredWidth(int row);
		
		
		public int getPreferredHeight(int row);
		
		
	}
	
	
	/**
	 * Second pass over the non-empty widths. It reads its inputs from the CellSizeComputation in
	 * onStart, so it is started only from that computation's onFinish.
	 */
	private final class StatsComputation extends LongComputation {
		
		
		public StatsComputation(CellSizeComputation input, int msMaxPerCall, UaTimer checkTimer) {
			super(0, msMaxPerCall, checkTimer);
			this.input = input;
		}
		
		
		final ColStatsComputation owner = ColStatsComputation.this;
		
		private CellSizeComputation input;
		
		/**
		 * With firstMedianIndex, these are the descending ranks of the two middle widths: size 4
		 * gives ranks 1 and 2, and size 5 gives rank 2 twice.
		 */
		private int secondMedianIndex;
		
		private int firstMedianIndex;
		
		private int size;
		
		private float meanWidth;
		
		private float sumSquareDev = 0;
		
		/**
		 * Accumulates the one or two middle widths before they are halved into the median.
		 */
		private int medianWidth = 0;
		
		private int maxWidth = 0;
		
		private IntHeap widths;
		
		private float stdDev;
		
		private boolean medianFound = false;
		
		private boolean maxFound = false;
		
		private boolean stdDevFound = false;
		
		
		@Override
		protected void onStart() {
			size = input.getNumNonEmpty();
			// With no non-empty rows, every statistic is zero and every flag is set, so the
			// getters return at once.
			if (size == 0) {
				maxWidth = 0;
				meanWidth = 0;
				medianWidth = 0;
				stdDev = 0;
				medianFound = true;
				stdDevFound = true;
				maxFound = true;
				this.widths = input.getNonEmptyWidths();
			} else {
				final int nonEmptyCellValueWidthSum = input.getNonEmptyCellValueWidthSum();
				this.widths = input.getNonEmptyWidths();
				meanWidth = (float) nonEmptyCellValueWidthSum / size;
				firstMedianIndex = (size - 1) / 2;
				secondMedianIndex = size / 2;
			}
		}
		
		
		@Override
		protected void processValue(int row) {
			// Each call removes the largest remaining width, so the row argument acts as the rank
			// in descending order, with rank 0 being the maximum. Calls made after the heap is
			// empty change nothing.
			int numRemaining = widths.getSize();
			if (numRemaining != 0) {
				
				int width = widths.removeLargest();
				if (row == 0) {
					maxWidth = width;
					maxFound = true;
				}
				if (row == firstMedianIndex) {
					
					medianWidth += width;
				}
				// For size 5, the middle width is added twice at rank 2 and halved back to itself.
				// For size 4, widths 9 and 5 at ranks 1 and 2 give (9+5)/2 = 7, with integer
				// division truncating any half.
				if (row == secondMedianIndex) {
					
					medianWidth += width;
					medianWidth = medianWidth / 2;
					medianFound = true;
				}
				// Squared deviation from the mean set in onStart, summed for the population
				// variance.
				float dev = meanWidth - width;
				sumSquareDev += dev * dev;
			}
		}
		
		
		@Override
		protected void onFinish() {
			if (size > 0) {
				// Divides by size, not size minus one: widths 2 and 4 give mean 3, a sum of
				// squares of 2, variance 1 and standard deviation 1.
				float var = sumSquareDev / (float) size;
				
				stdDev = (float) Math.sqrt(var);
			}
			stdDevFound = true;
		}
		
		
		/**
		 * Each getter returns the stored field once its flag is set and otherwise calls finish()
		 * before reading it, so a caller may ask before the pass has reached the needed rank.
		 */
		public int getMedianNonEmptyCellLabelWidth() {
			if (medianFound) {
				return medianWidth;
			} else {
				finish();
				return medianWidth;
			}
		}
		
		
		public int getMaxWidth() {
			if (maxFound) {
				return maxWidth;
			} else {
				finish();
				return maxWidth;
			}
		}
		
		
		/**
		 * Largest cell width, raised to the header's minimum width: a maximum of 40 with a header
		 * minimum of 55 gives 55.
		 */
		public int getMinFitWidth() {
			if (maxFound) {
				return Math.max(maxWidth, owner.columnHeaderMinWidth);
			} else {
				finish();
				return Math.max(maxWidth, owner.columnHeaderMinWidth);
			}
		}
		
		
		/**
		 * Like getMinFitWidth, but bounded below by the single-line header width instead.
		 */
		public int getFullFitWidth() {
			if (maxFound) {
				return Math.max(maxWidth, owner.columnHeaderWidth);
			} else {
				finish();
				return Math.max(maxWidth, owner.columnHeaderWidth);
			}
		}
		
		
		public float getStdDev() {
			if (stdDevFound) {
				return stdDev;
			} else {
				finish();
				return stdDev;
			}
		}
		
		
	}
	
	
	/**
	 * First pass over all rows. The constructor's second argument sizes the width and height
	 * arrays and the heap, and the outer constructor passes the column's row count there. The
	 * stats pass is built here but started only in onFinish.
	 */
	private class CellSizeComputation extends LongComputation {
		
		
		public CellSizeComputation(int msMaxPerCall, final SizeProvider cellRender, UaTimer checkTimer) {
			super(0, msMaxPerCall, checkTimer);
			cellLabelWidths = new int[msMaxPerCall];
			nonEmptyWidths = new IntHeap(msMaxPerCall);
			cellLabelHeights = new int[msMaxPerCall];
			this.cellRenderer = cellRender;
			this.computation = new StatsComputation(this, msMaxPerCall, checkTimer);
		}
		
		
		final ColStatsComputation owner = ColStatsComputation.this;
		
		private final SizeProvider cellRenderer;
		
		private final int[] cellLabelHeights;
		
		private final int[] cellLabelWidths;
		
		private final IntHeap nonEmptyWidths;
		
		private float fractionNonEmpty;
		
		private float meanWidth;
		
		private int countNonEmpty = 0;
		
		private int nonEmptyCellValueWidthSum = 0;
		
		private StatsComputation computation;
		
		
		/**
		 * Each getter calls finish() first, so the per-row pass is completed before a total is
		 * read or the stats pass is consulted.
		 */
		public int getFullFitWidth() {
			finish();
			return computation.getFullFitWidth();
		}
		
		
		public int getMinFitWidth() {
			finish();
			return computation.getMinFitWidth();
		}
		
		
		public int getMaxCellLabelWidth() {
			finish();
			return computation.getMaxWidth();
		}
		
		
		public float getNonEmptyCellLabelWidthStdDev() {
			finish();
			return computation.getStdDev();
		}
		
		
		public float getNonEmptyCellLabelWidthMean() {
			finish();
			return meanWidth;
		}
		
		
		public int getMedianNonEmptyCellLabelWidth() {
			finish();
			return computation.getMedianNonEmptyCellLabelWidth();
		}
		
		
		public float getFractionNonEmpty() {
			finish();
			return fractionNonEmpty;
		}
		
		
		public IntHeap getNonEmptyWidths() {
			finish();
			return nonEmptyWidths;
		}
		
		
		public int getNonEmptyCellValueWidthSum() {
			finish();
			return nonEmptyCellValueWidthSum;
		}
		
		
		public int getNumNonEmpty() {
			finish();
			return countNonEmpty;
		}
		
		
		/**
		 * The row count is the array length fixed at construction, not a counter.
		 */
		public int getNumRows() {
			finish();
			return cellLabelWidths.length;
		}
		
		
		@Override
		protected void onStart() {
		}
		
		
		@Override
		protected void processValue(int row) {
			
			// Both sizes are stored per row, but only the width feeds the statistics.
			this.cellLabelWidths[row] = cellRenderer.getPreferredWidth(row);
			this.cellLabelHeights[row] = cellRenderer.getPreferredHeight(row);
			
			int width = cellLabelWidths[row];
			// Only positive widths count as non-empty; they feed the count, the sum and the heap
			// that the stats pass drains.
			if (width > 0) {
				countNonEmpty++;
				nonEmptyWidths.add(width);
				nonEmptyCellValueWidthSum += width;
			}
		}
		
		
		@Override
		protected void onFinish() {
			final int countNonEmpty = getNumNonEmpty();
			// With no non-empty rows, the fraction and mean stay 0 and the stats pass is not
			// started. Otherwise, for example, 4 non-empty rows out of 10 give a fraction of 0.4.
			if (countNonEmpty > 0) {
				this.fractionNonEmpty = (float) countNonEmpty / (float) getNumRows();
				this.meanWidth = (float) getNonEmptyCellValueWidthSum() / countNonEmpty;
				computation.start();
			}
		}
		
		
	}
	
	
	private UaTableModel.ColDataSource dataSource;
	
	private final CellSizeComputation longComputation;
	
	private final int columnHeaderWidth;
	
	private final int columnHeaderMinWidth;
	
	private final int sortArrowWidth;
	
	private final UaThemeAttrs.ForTableHeader headerAttrs;
	
	private final UaThemeAttrs.ForTable tableAttrs;
	
	private final int maxWidth;
	
	
	/**
	 * Rejects a null theme, renderer, column or timer with IllegalArgumentException, then starts
	 * the first pass at once so the statistics build up incrementally before they are read.
	 */
	public ColStatsComputation(final UaThemeAttrs.ForTable tableAttrs, final SizeProvider cellRenderer,
		UaTableModel.ColDataSource col, int sortArrowWidth, UaTimer checkTimer, int maxWidth) {
		
		if (tableAttrs == null || cellRenderer == null || col == null || checkTimer == null) {
			throw new IllegalArgumentException();
		}
		
		dataSource = col;
		headerAttrs = tableAttrs.getHeaderAttrs();
		this.tableAttrs = tableAttrs;
		this.sortArrowWidth = sortArrowWidth;
		this.maxWidth = maxWidth;
		final int numRows = col.getNumRows();
		
		// Both header widths are computed only after headerAttrs, tableAttrs, dataSource,
		// sortArrowWidth and maxWidth are set, because those methods read them. The stats pass
		// reads the results through owner.
		columnHeaderWidth = getColumnHeaderWidth();
		columnHeaderMinWidth = getColumnHeaderMinWidth();
		
		longComputation = new CellSizeComputation(numRows, cellRenderer, checkTimer);
		longComputation.start();
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getFractionNonEmpty()
	 */
	public float getFractionNonEmpty() {
		return longComputation.getFractionNonEmpty();
		
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getMedianNonEmptyCellLabelWidth()
	 */
	public int getMedianNonEmptyCellLabelWidth() {
		return longComputation.getMedianNonEmptyCellLabelWidth();
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getNonEmptyCellLabelWidthMean()
	 */
	public float getNonEmptyCellLabelWidthMean() {
		return longComputation.getNonEmptyCellLabelWidthMean();
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getNonEmptyCellLabelWidthStdDev()
	 */
	public float getNonEmptyCellLabelWidthStdDev() {
		return longComputation.getNonEmptyCellLabelWidthStdDev();
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getMinFitWidth()
	 */
	public int getMinFitWidth() {
		return longComputation.getMinFitWidth();
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getFullFitWidth()
	 */
	public int getFullFitWidth() {
		return longComputation.getFullFitWidth();
	}
	
	
	public UaTableModel.ColDataSource getDataSource() {
		return dataSource;
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.ColStatsComputationInterface#getMaxCellLabelWidth()
	 */
	public int getMaxCellLabelWidth() {
		return this.longComputation.getMaxCellLabelWidth();
	}
	
	
	/**
	 * Single-line header width: the label's text width in the header font plus column padding on
	 * both sides.
	 */
	public final int getColumnHeaderWidth() {
		return headerAttrs.getFontAttrs().getFont().getTextWidth(dataSource.getLabel())
			+ tableAttrs.getColumnPadding() * 2;
	}
	
	
	/**
	 * Header width when the label may wrap. Builds a multi-line text in the header font and asks
	 * for the width needed for two lines, passing maxWidth and a square image of side
	 * sortArrowWidth placed at the label's end offset. Padding on both sides is then added.
	 */
	public final int getColumnHeaderMinWidth() {
		final UaMultiLineText mlt = new UaMultiLineText(new UaThemeAttrs.ForFont.Provider() {
			
			public UaThemeAttrs.ForFont getAttrs() {
				return headerAttrs.getFontAttrs();
			}
			
		}, true, true);
		return mlt.getRequiredWidthForNumLines(maxWidth, 0, this.dataSource.getLabel(), 2, false,
			(UaMultiLineText.FontProvider[]) null, new UaMultiLineText.ImageProvider[]{ new UaMultiLineText.ImageProvider(new UaLlUiPlatform.Image() {
				
				public int getWidth() {
					return sortArrowWidth;
				}
				
				
				public int getHeight() {
					return sortArrowWidth;
				}
				
			}, this.dataSource.getLabel().length()) })
			+ 2 * tableAttrs.getColumnPadding();
	}
	
	
}
