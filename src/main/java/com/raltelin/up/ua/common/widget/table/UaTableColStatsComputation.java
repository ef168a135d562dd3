package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.util.LongComputation;
import com.raltelin.up.uam.data.UaFormattedValue;

/**
 * Scans the cells of a text column and picks the first typed col data source whose type matches all values.
 */
public class UaTableColStatsComputation extends LongComputation {


	//
	// Private object state...
	//
	/** Temporary formatted value used per computed cell... */
	private final UaFormattedValue tmpValue = new UaFormattedValue();

	/** Untyped source of the column values */
	private final UaTableColDataSource.Text dataSource;

	/** Accumulators for each candidate type, in order of preference */
	private final UaTableColDataSource.ColStatsAccumulator[] accumulators;

	/** Typed col data source computed on finish */
	private UaTableColDataSource typedDataSource;


	//--------------------------------------------------------------------
	public UaTableColStatsComputation(int numRows,
			UaTableColDataSource.Text dataSource,
			AbstractUaMediaInfoUtils mediaInfoUtils,
			UaTimer timer) {
		// The row range given to the base computation begins at 0 and uses numRows as its upper
		// bound.
		super(0,numRows,timer);
		if (dataSource == null) {
			throw new IllegalArgumentException();
		}
		this.dataSource = dataSource;
		// The order is significant: onFinish picks the first accumulator that matches every value.
		// Percent is tried before Numeric, and Text comes last.
		this.accumulators = new UaTableColDataSource.ColStatsAccumulator[] {
			UaTableColDataSource.Percent.createColStatsAccumulator(),
			UaTableColDataSource.Numeric.createColStatsAccumulator(),
			UaTableColDataSource.Boolean.createColStatsAccumulator(),
			UaTableColDataSource.Date.createColStatsAccumulator(),
			UaTableColDataSource.Media.createColStatsAccumulator(mediaInfoUtils),
			UaTableColDataSource.Widget.createColStatsAccumulator(),
			UaTableColDataSource.Text.createColStatsAccumulator()
		};
	}

	/**
	 * Finishes the computation if needed.
	 *
	 * @return typed col data source
	 */
	public UaTableColDataSource getTypedDataSource() {
		// typedDataSource is assigned only in onFinish, so finish() runs before it is read.
		finish();
		return this.typedDataSource;
	}


	//--------------------------------------------------------------------
	@Override
	protected void onStart() {
		// Nothing
	}

	@Override
	protected void processValue(int row) {
		dataSource.getCellFormattedValue(tmpValue,row);
		for (int i=0;i<this.accumulators.length;++i) {
			// tmpValue is overwritten for every row. Every accumulator sees the same trimmed
			// string, so leading or trailing spaces never decide the type.
			this.accumulators[i].addValue(tmpValue.getValue().trim());
		}
	}

	@Override
	protected void onFinish() {
		// Find a typed col data source that accepts values and use it...
		for (int i=0;i<this.accumulators.length;++i) {
			if (this.accumulators[i].getTypeMatchesData()) {
				this.typedDataSource = this.accumulators[i].getTypedColDataSource(this.dataSource);
				return;
			}
		}
		// If no accumulator matched, the untyped text source itself is used.
		this.typedDataSource = dataSource;
	}

}
