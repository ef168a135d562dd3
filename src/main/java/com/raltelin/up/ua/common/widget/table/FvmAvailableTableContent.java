/*
 * Builds table content from a table definition and optional interaction data. The constructor
 * creates one text column source per header label, reads the row count from the data at the
 * table's field path, and wraps each column in a typed source chosen by its declared type. Columns
 * left untyped, including STRING and any unmapped type, get a UaTableColStatsComputation. It is
 * started at once and replaced by its resolved source the first time getTypedDataSources runs.
 * Cell values are looked up per row by extending the table's field path parameters with the row
 * index.
 */
package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.llui.UaMediaInfoUtils;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.param.TableWidgetCreationParams;
import com.raltelin.up.uam.data.ModifiedValue;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;

public final class FvmAvailableTableContent implements UaAvailableTableContent {
	
	public FvmAvailableTableContent(TableWidgetCreationParams tableDef, IxData tableIxDataIfAny,
		FieldPathParams tableFieldPathParams, UaMediaInfoUtils mediaInfoUtils) {
		// The data may be null, which yields zero rows; the definition, path parameters and media
		// helper are required.
		if (tableDef == null || tableFieldPathParams == null || mediaInfoUtils == null) {
			throw new IllegalArgumentException();
		}
		this.tableDef = tableDef;
		this.mediaInfoUtils = mediaInfoUtils;
		this.tableIxDataIfAny = tableIxDataIfAny;
		timer = Platform.getInstance().getEventThreadManager().getTimer();
		
		final String labelFromDefIfAny = tableDef.getLabel();
		// A missing table label or column label becomes an empty string.
		this.label = labelFromDefIfAny == null ? "" : labelFromDefIfAny;
		
		this.tableFieldPathParams = tableFieldPathParams;
		String[] colHeaderLabels = tableDef.getColumnHeaders();
		colHeaderLabels = colHeaderLabels == null ? new String[0] : colHeaderLabels;
		final FieldPathColDataSource[] dataSources = new FieldPathColDataSource[colHeaderLabels.length];
		for (int i = 0; i < colHeaderLabels.length; ++i) {
			String colHeaderLabel = colHeaderLabels[i];
			colHeaderLabel = colHeaderLabel == null ? "" : colHeaderLabel;
			// The format spec array is indexed by column and must hold an entry for every header.
			dataSources[i] = new FieldPathColDataSource(i, colHeaderLabel, tableDef.getColumnFormatSpecs()[i]);
		}
		
		final int tableFieldPath = tableDef.getFieldPath();
		int tmpNumRows;
		try {
			// The row count is stored as a string under the table's own field path. Missing data
			// or a missing value gives 0. Any failure, such as a non-String value or an unparsable
			// number, is logged and also gives 0.
			final String numRowsString = tableIxDataIfAny == null ? null : (String) tableIxDataIfAny.lookup(new FieldValueKey(
				tableFieldPath, tableFieldPathParams));
			tmpNumRows = numRowsString == null ? 0 : Integer.parseInt(numRowsString);
		} catch (Exception ex) {
			Log.error("Unable to parse number of rows in data.", ex);
			tmpNumRows = 0;
		}
		this.numRows = tmpNumRows;
		
		// Setup the typed data sources
		boolean allTypesKnown = true;
		dataTypeComputationsIfAny = new UaTableColStatsComputation[dataSources.length];
		typedDataSources = new UaTableColDataSource[dataSources.length];
		for (int i = 0; i < dataSources.length; ++i) {
			UaTableColDataSource.Text dataSource = dataSources[i];
			// A null result means the type has no wrapper, so a stats computation is started to
			// supply the source later.
			UaTableColDataSource dataSourceIfAny = createDataSourceIfAny(tableDef.getColumnType(i), dataSource);
			typedDataSources[i] = dataSourceIfAny;
			if (dataSourceIfAny == null) {
				dataTypeComputationsIfAny[i] = new UaTableColStatsComputation(numRows, dataSource, mediaInfoUtils,
					timer);
				dataTypeComputationsIfAny[i].start();
				allTypesKnown = false;
			}
		}
		// When every column already has a typed source, getTypedDataSources has nothing to
		// resolve.
		this.typedDataSourcesFilled = allTypesKnown;
	}
	
	
	private UaTableColDataSource createDataSourceIfAny(TableWidgetCreationParams.ColumnType columnType,
		UaTableColDataSource.Text textCol) {
		UaTableColDataSource.WrappedColDataSource col = null;
		// STRING returns null, as does any type not listed, so such columns take their source from
		// a computation.
		if (columnType == TableWidgetCreationParams.ColumnType.STRING) {
			// Use the default
		} else if (columnType == TableWidgetCreationParams.ColumnType.DATE) {
			// DATE passes 0 and TIME passes 1 to the same wrapper class.
			col = new UaTableColDataSource.Date(textCol, 0);
		} else if (columnType == TableWidgetCreationParams.ColumnType.TIME) {
			col = new UaTableColDataSource.Date(textCol, 1);
		} else if (columnType == TableWidgetCreationParams.ColumnType.NUMBER) {
			col = new UaTableColDataSource.Numeric(textCol);
		} else if (columnType == TableWidgetCreationParams.ColumnType.BOOLEAN) {
			col = new UaTableColDataSource.Boolean(textCol);
		} else if (columnType == TableWidgetCreationParams.ColumnType.IMAGE_DATA) {
			// IMAGE_DATA passes false and IMAGE_URL passes true to the same wrapper class.
			col = new UaTableColDataSource.Media(textCol, false);
		} else if (columnType == TableWidgetCreationParams.ColumnType.IMAGE_URL) {
			col = new UaTableColDataSource.Media(textCol, true);
		} else if (columnType == TableWidgetCreationParams.ColumnType.WIDGET) {
			col = new UaTableColDataSource.Widget(textCol);
		}
		return col;
	}
	
	
	public UaMediaInfoUtils getMediaInfoUtils() {
		return mediaInfoUtils;
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.UaTableContent#getLabel()
	 */
	public final String getLabel() {
		return label;
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.UaTableContent#getNumRows()
	 */
	public final int getNumRows() {
		return numRows;
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.UaTableContent#getCellFormattedValue(com.raltelin.up.uam.data.UaFormattedValue,
	 *      int,
	 *      com.raltelin.up.ua.common.widget.table.UaTableColDataSource)
	 */
	public final void getCellFormattedValue(UaFormattedValue value, int row, UaTableColDataSource colDataSource) {
		colDataSource.getCellFormattedValue(value, row);
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.UaTableContent#getDepthOfTreeNodeAtRow(int)
	 */
	public final int getDepthOfTreeNodeAtRow(int row) {
		// Every row is at depth 0, so the content is flat.
		return 0;
	}
	
	
	/**
	 * @see com.raltelin.up.ua.common.widget.table.UaTableContent#getRowsMeaningfulOnlyWithFirstColDataSource()
	 */
	public final boolean getRowsMeaningfulOnlyWithFirstColDataSource() {
		return false;
	}
	
	
	/**
	 * @see UaTableContent#getAllAvailableColDataSources()
	 */
	public final UaTableColDataSource[] getAllAvailableColDataSources() {
		return getTypedDataSources();
	}
	
	
	/**
	 * On the first call, each column that had a computation takes that computation's typed source,
	 * the computation array is dropped and the flag is set. Later calls return the same array
	 * unchanged.
	 */
	protected UaTableColDataSource[] getTypedDataSources() {
		if (!typedDataSourcesFilled) {
			for (int i = 0; i < dataTypeComputationsIfAny.length; ++i) {
				if (dataTypeComputationsIfAny[i] != null) {
					typedDataSources[i] = dataTypeComputationsIfAny[i].getTypedDataSource();
				}
			}
			dataTypeComputationsIfAny = null;
			typedDataSourcesFilled = true;
		}
		return typedDataSources;
	}
	
	
	protected final TableWidgetCreationParams getTableDef() {
		return this.tableDef;
	}
	
	
	/**
	 * Text source for one column; it reads values from the interaction data by column field path
	 * and row.
	 */
	private final class FieldPathColDataSource extends UaTableColDataSource.Text {
		
		
		private FieldPathColDataSource(int colIndex, String label, UiFieldFormatSpec formatSpecIfAny) {
			super(label, formatSpecIfAny);
			this.colIndex = colIndex;
			this.numericComputation = new UaTableColStatsComputation(owner.numRows, this,
				owner.mediaInfoUtils, owner.timer);
			this.numericComputation.start();
		}
		
		
		final FvmAvailableTableContent owner = FvmAvailableTableContent.this;
		
		/**
		 * The key and path parameters are reused and mutated for each lookup instead of being
		 * allocated per cell. The trailing 0 is the row index slot that replaceLastIndex
		 * overwrites.
		 */
		private final FieldValueKey.Mutator tmpFieldValueKey = FieldValueKey.createMutable(tableDef.getFieldPath(),
			tableFieldPathParams);
		
		private final FieldPathParams rowFieldPathParams = new FieldPathParams(tableFieldPathParams, 0);
		
		private final int colIndex;
		
		private final UaTableColStatsComputation numericComputation;
		
		
		@Override
		public boolean getCanSortRowsBy() {
			return true;
		}
		
		
		@Override
		public boolean getIsSameAs(UaTableColDataSource colDataSource) {
			// Two sources are the same only if both are of this class and share a column index;
			// the label is not compared.
			return colDataSource instanceof FieldPathColDataSource
				&& ((FieldPathColDataSource) colDataSource).colIndex == this.colIndex;
		}
		
		
		@Override
		public void getCellFormattedValue(UaFormattedValue value, int row) {
			// Cell access needs interaction data; a table built without it throws
			// IllegalStateException.
			if (tableIxDataIfAny == null) {
				throw new IllegalStateException("Attempt to get value for cell from table without data.");
			}
			int colFieldPathId = getTableDef().getColumnFieldPathId(colIndex);
			this.rowFieldPathParams.replaceLastIndex(row);
			this.tmpFieldValueKey.update(colFieldPathId, this.rowFieldPathParams);
			final Object valueObj = tableIxDataIfAny.lookup(this.tmpFieldValueKey.getFieldValueKey());
			
			// A missing value shows as an empty string, a ModifiedValue is passed through as is,
			// and anything else is shown via toString.
			if (valueObj == null) {
				value.setValueAndFormat("");
			} else if (valueObj instanceof ModifiedValue) {
				value.setValueAndFormat((ModifiedValue) valueObj);
			} else {
				value.setValueAndFormat(valueObj.toString());
			}
		}
		
		
		@Override
		public final J2meCollectionUtils.J2meComparable getRowComparable(int row) {
			if (tableIxDataIfAny == null) {
				throw new IllegalStateException("Attempt to get value for cell from table without data.");
			}
			int colFieldPathId = getTableDef().getColumnFieldPathId(colIndex);
			this.rowFieldPathParams.replaceLastIndex(row);
			this.tmpFieldValueKey.update(colFieldPathId, this.rowFieldPathParams);
			final Object valueObj = tableIxDataIfAny.lookup(this.tmpFieldValueKey.getFieldValueKey());
			
			// Rows sort as strings: null compares as an empty string, and a ModifiedValue compares
			// by its value.
			return valueObj == null ? new J2meCollectionUtils.StringComparable("")
				: valueObj instanceof ModifiedValue ? new J2meCollectionUtils.StringComparable(
					((ModifiedValue) valueObj).getValueIfAny())
					: new J2meCollectionUtils.StringComparable(valueObj.toString());
		}
		
		
	}
	
	
	private final TableWidgetCreationParams tableDef;
	
	private final String label;
	
	private final UaMediaInfoUtils mediaInfoUtils;
	
	private final int numRows;
	
	private final UaTimer timer;
	
	private final IxData tableIxDataIfAny;
	
	private final FieldPathParams tableFieldPathParams;
	
	/**
	 * Per-column computations for untyped columns, null where a typed source already exists; the
	 * whole array is set to null once resolved.
	 */
	private UaTableColStatsComputation[] dataTypeComputationsIfAny;
	
	private final UaTableColDataSource[] typedDataSources;
	
	/**
	 * True once no further resolution of typed sources is needed.
	 */
	private boolean typedDataSourcesFilled;
	
}
