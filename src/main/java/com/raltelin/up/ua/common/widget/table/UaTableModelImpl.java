/*
 * Adapts a UaAvailableTableContent into a sortable, selectable table model whose visible columns
 * are picked by a column layout algorithm. Each column source in the content is wrapped in a typed
 * AbstractColDataSource subclass, which filters cell text and owns a cell renderer. The layout is
 * recomputed from those renderers' column statistics whenever the view, a column choice, the
 * content or the bar mode changes. Sorting keeps an optional array mapping table rows (what the
 * view sees) to content rows, and the selection is kept in table-row terms and remapped whenever
 * that array changes. Callers get the model through create, which returns the
 * ControlsForContentProvider inner object for content-side work.
 */
package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.ua.common.widget.parser.DateValueFilter;
import com.raltelin.up.ua.common.widget.table.cellrenderer.BarTableCellRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.ImageTableCellRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.MultimediaTableCellRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.PairTableCellRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.TableBarRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.TableCellRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.TextTableCellRenderer;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.up.uit.api.UiFieldFormatter;
import com.raltelin.util.encode.Base64;
import com.raltelin.util.j2me.J2meDataFormatUtils;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.text.DefaultNumberParser;
import com.raltelin.util.text.NumberParser;

//IMPLEMENTATION NOTE: There are two versions of cell rows when sorting: "contentRow" and "tableRow".
//'contentRow' integers are just passed to (and returned from) the Content object.  "tableRow" integers are what
//the View sees, and the 'tableRow' to 'contentRow' mapping is only defined when a 'sort' has been set, and is
//implemented by an array.


public final class UaTableModelImpl implements UaTableModel
{
	/**
	 * Only getLayoutForConstraintSet calls this, and it passes in every input on each call.
	 */
	private final UaTableColLayout.Algorithm colLayoutAlgorithm = new UaTableColLayoutAlgorithmImpl();

	/**
	 * Starts as EMPTY and stays so until a view is set. It is replaced only through
	 * setColLayoutAndNotifyIfChange.
	 */
	private UaTableColLayout colLayout = UaTableColLayout.EMPTY;
	/**
	 * Holds the per-column source choices made through setColIndex, so later layouts can follow
	 * them. setNewContent prunes it to the sources the new content still offers.
	 */
	private UaTableColLayout.ColDataSelectionHistory colDataSelectionHistory = UaTableColLayout.ColDataSelectionHistory.EMPTY;

	private UaAvailableTableContent content;
	/**
	 * Null while unsorted, when table row and content row are the same. Otherwise entry i is the
	 * content row shown at table row i, and the array length is the row count.
	 */
	private int[] contentRowByTableRowIfAny = null;
	/**
	 * Set and cleared together with contentRowByTableRowIfAny, so a non-null sort always has a
	 * mapping.
	 */
	private Sort sortIfAny = null;

	/**
	 * Table-row index of the selection, or -1 for none; it is not a content row.
	 */
	private int selectedTableRowIfAny = -1;

	private UaTableModel.View viewIfAny = null;
	private UaTableModel.EventListener auxListenerIfAny = null;
	/**
	 * One wrapper per source in content.getAllAvailableColDataSources(), in the same order;
	 * updateDataSources rebuilds it.
	 */
	private UaTableModel.ColDataSource[] dataSources;

	private final UaThemeAttrs.ForTable tableAttrs;
	private final UaTheme uaTheme;
	private final boolean timestampIncludesTimeZone;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//Constructor
	////////////////////////////////////////////////////////////////////////////////////////////////

	private UaTableModelImpl(final UaAvailableTableContent content, final UaThemeAttrs.ForTable tableAttrs,
								final UaTheme uaTheme, final boolean timestampIncludesTimeZone)
	{
		// Content is required, because labels, row counts and the column sources are all read from
		// it.
		if(content == null)
			throw new IllegalArgumentException();

		this.tableAttrs = tableAttrs;
		this.uaTheme = uaTheme;
		this.content = content;
		this.timestampIncludesTimeZone = timestampIncludesTimeZone;
		// Must come after the fields above are assigned. The wrappers are inner classes whose
		// renderers read tableAttrs and uaTheme, and NumericColDataSource scans the content rows
		// in its constructor.
		this.updateDataSources();
	}

	public static ControlsForContentProvider create(final UaAvailableTableContent content, final UaThemeAttrs.ForTable tableAttrs,
													final UaTheme uaTheme, final boolean timestampIncludesTimeZone)
	{
		final UaTableModelImpl model = new UaTableModelImpl(content, tableAttrs, uaTheme, timestampIncludesTimeZone);
		// No view is attached yet, so the layout stays EMPTY until setView is called on the
		// returned model.
		return model.new ControlsForContentProvider();
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////
	//Interface methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getTableLabel()
	{
		return content.getLabel();
	}

	public int getNumRows()
	{
		// A mapping built by sort covers every content row, so both branches give the same count
		// for one content.
		return contentRowByTableRowIfAny != null ? contentRowByTableRowIfAny.length : content.getNumRows();
	}

	public int getNumColumns()
	{
		return colLayout.getNumCols();
	}

	public int getDepthOfTreeNodeAtRow(final int row)
	{
		// row is a table row, so it is translated to a content row before the content is asked.
		return content.getDepthOfTreeNodeAtRow(getContentRowFromTableRow(row));
	}

	public int getSelectedRowIfAny()
	{
		return selectedTableRowIfAny;
	}

	public int getWidthOfAllColumnsBefore(final int col)
	{
		// Sums the widths of columns 0 to col-1, giving the x offset of column col. Example:
		// widths 40, 60 and 30 with col 2 give 100; col 0 or below gives 0.
		int accumulator = 0;

		for(int i = 0; i < col; ++i)
			accumulator += colLayout.getColWidth(i);

		return accumulator;
	}

	public UaTableModel.ColDataSource[] getAllColDataSources()
	{
		return dataSources;
	}

	public ColDataSource getColumn(final int colIndex)
	{
		return colLayout.getColDataSource(colIndex);
	}

	public int getIndexOfColDataSourceAmongAvailableSources(final int col)
	{
		return this.colLayout.getIndexOfColDataSourceAmongAvailableSources(col);
	}

	public void viewTableLayoutConstraintsMayHaveChanged()
	{
		updateLayout(true);
	}

	public void setView(final UaTableModel.View viewIfAny)
	{
		this.viewIfAny = viewIfAny;
		// Attaching or detaching a view recomputes the layout from its constraints (EMPTY for
		// null) and fires colLayoutChanged if the layout differs.
		viewTableLayoutConstraintsMayHaveChanged();
	}

	public void setSelectedRowIfAny(int newSelectedRowIfAny)
	{
		// Any index outside 0 to numRows-1 means no selection. With 5 rows, both 7 and -3 become
		// -1. Listeners fire only when the stored value really changes.
		if(newSelectedRowIfAny < 0 || newSelectedRowIfAny >= getNumRows())
			newSelectedRowIfAny = -1;
		if(this.selectedTableRowIfAny != newSelectedRowIfAny)
		{
			this.selectedTableRowIfAny = newSelectedRowIfAny;
			fireSelectionChanged();
		}
	}


	public void setColIndex(final int col, final UaTableModel.ColDataSource dataSource)
	{
		// The choice is recorded in the history first, because the new layout is derived from the
		// history and not set directly.
		this.colDataSelectionHistory =
			this.colDataSelectionHistory.withNewSelection(this.colLayout, col, dataSource);
		this.updateLayout(true);
	}

	public UaTableModel.ColDataSource[] getAvailDataSources(final int colIndex)
	{
		return colLayout.getAvailableColDataSources(colIndex);
	}

	public UaTableColLayout getLayoutForConstraintSet(final UaTableColLayoutConstraintSet constraintSet,
		final boolean layoutOverflowColumns)
	{
		// Gathers statistics from the renderer of every available source at the current viewport
		// width, indexed like dataSources. The algorithm then picks and sizes the visible columns,
		// and the content can require the first source to stay in the first column.
		final boolean firstTableColMustBeFirstColDataSource =
			this.content.getRowsMeaningfulOnlyWithFirstColDataSource();
		final int viewWidth = constraintSet.getViewportWidth();
		final int numSources = this.dataSources.length;
		final ColStatsComputationInterface[] colStats =
			new ColStatsComputationInterface[numSources];
		for(int i = 0; i < numSources; ++i)
			colStats[i] = this.dataSources[i].getRenderer().getColStats(viewWidth);

		return this.colLayoutAlgorithm.computeColLayout(constraintSet,
			firstTableColMustBeFirstColDataSource, colStats, this.colDataSelectionHistory,
			layoutOverflowColumns);
	}

	public UaTableColLayout getLayout()
	{
		return colLayout;
	}

	public Sort getSortIfAny()
	{
		return sortIfAny;
	}

	public void sort(final UaTableModel.Sort newSortIfAny)
	{
		// The new mapping is sized to the current row count, which is the content's row count when
		// nothing is sorted yet.
		final int numRows = getNumRows();
		final int[] newContentRowByTableRow = new int[numRows];
		if(newSortIfAny == null)
		{
			// Dropping the sort makes table rows equal content rows, so the selection is converted
			// to its content row to keep the same item selected.
			if(selectedTableRowIfAny >= 0)
				selectedTableRowIfAny = getContentRowFromTableRow(selectedTableRowIfAny);
			contentRowByTableRowIfAny = null;
			sortIfAny = null;
			fireDataChanged();
		}
		else
		{
			int i;
			final UaTableColDataSource.RowComparable[] comparables;
			// A first sort or a new column orders all rows by that column's comparables. The same
			// column with the opposite direction only reverses the current mapping.
			if ((sortIfAny == null) || (newSortIfAny.getColumn() != sortIfAny.getColumn()))
			{
				comparables = getComparablesForColumn(newSortIfAny.getColumn());
				J2meCollectionUtils.sort(comparables);

				// Ascending copies the sorted order. Descending fills from the end: sorted rows
				// [2,0,1] give 2 at index 2 when i=1, 0 at index 1 when i=2 and 1 at index 0 when
				// i=3, so [1,0,2].
				if(newSortIfAny.getDirection())
				{
					for(int i1 = 0; i1 < numRows; ++i1) {
						newContentRowByTableRow[i1] = comparables[i1].getRow();
					}
				}
				else
				{
					for(i = 1; i <= numRows; ++i)
					{
						newContentRowByTableRow[numRows - i] = comparables[i - 1].getRow();
					}
				}
			} else {
				// Same column and same direction change nothing, so the method returns without
				// firing.
				if (newSortIfAny.getDirection() == sortIfAny.getDirection()) {
					return;
				}
				// Reverses the existing mapping: [2,0,1] becomes [1,0,2].
				for(i = 1; i <= numRows; ++i)
				{
					newContentRowByTableRow[i - 1] =
						contentRowByTableRowIfAny[numRows - i];
				}
			}

			// The old mapping is still installed at this point, so the selection resolves to its
			// content row. The loop then finds where that content row sits in the new order.
			final int selectedRowIfAny = getSelectedRowIfAny();
			if(selectedRowIfAny >= 0)
			{
				final int selectedContentRow = getContentRowFromTableRow(selectedRowIfAny);
				for(i = 0; i < newContentRowByTableRow.length; ++i)
				{
					if(newContentRowByTableRow[i] == selectedContentRow)
					{
						selectedTableRowIfAny = i;
						break;
					}
				}
			}
			// The mapping and the sort are installed together only after the selection is remapped
			// against the old mapping.
			contentRowByTableRowIfAny = newContentRowByTableRow;
			sortIfAny = newSortIfAny;

			fireDataChanged();
		}
	}


	public void removeSorting()
	{
		// Works like sort(null): the selection becomes its content row before the mapping is
		// dropped, and then dataChanged fires.
		final int selectedRowIfAny = getSelectedRowIfAny();
		
		if (selectedRowIfAny >= 0) {
			selectedTableRowIfAny = getContentRowFromTableRow(selectedRowIfAny);
		}
		
		contentRowByTableRowIfAny = null;
		sortIfAny = null;
		fireDataChanged();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//Non-interface public methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	public final class ControlsForContentProvider
	{
		/**
		 * Content-side operations on the enclosing model. Several methods here take or return
		 * content rows, not table rows.
		 */
		final UaTableModelImpl owner = UaTableModelImpl.this;

		public UaTableModel getTableModel()
		{
			return this.owner;
		}
		
		public UaTableModel.ColDataSource[] getColDataSources()
		{
			// Gives only the sources now shown, in layout column order. getAllColDataSources
			// instead gives every available source.
			final int numCols = this.owner.getNumColumns();
			final UaTableModel.ColDataSource[] colSources =
				new UaTableModel.ColDataSource[numCols];
			for(int i = 0; i < numCols; ++i)
			{
				colSources[i] =
					this.owner.colLayout.getColDataSource(i);
			}
			return colSources;
		}

		public int getSelectedContentRowIfAny()
		{
			return getContentRowFromTableRowIfAny(this.owner.selectedTableRowIfAny);
		}

		public int getSelectedTableRowIfAny()
		{
			return this.owner.getSelectedRowIfAny();
		}

		public int getContentRowFromTableRowIfAny(final int tableRowIfAny)
		{
			// Bounds are checked against the content's row count (this class's getNumRows), and
			// anything out of range gives -1 and not an exception.
			return tableRowIfAny >= 0 && tableRowIfAny < this.getNumRows() ?
				this.owner.getContentRowFromTableRow(tableRowIfAny) : -1;
		}

		public String[] getValuesForRow(final int contentRow)
		{
			// Indexed by every available source, not by visible column, and filled with filtered
			// text; one UaFormattedValue is reused for all sources.
			final String[] values =
				new String[this.owner.dataSources.length];
			final UaFormattedValue value = new UaFormattedValue();
			for(int i = 0; i < this.owner.dataSources.length; ++i)
			{
				this.getFilteredValueByContentRow(value, contentRow, i);
				values[i] = value.getValue();
			}
			return values;
		}

		public UaTableModel.ColDataSource getColumnWithNameIfAny(final String name)
		{
			// The first source whose label matches is returned. A null name throws
			// NullPointerException from equals.
			for(int i = 0; i < this.owner.dataSources.length; ++i)
				if(name.equals(this.owner.dataSources[i].getLabel()))
					return this.owner.dataSources[i];
			return null;
		}

		public UaTableModel.ColDataSource findColumnIfAny(
			final FindCondition condition, final int contentRow)
		{
			final UaFormattedValue value = new UaFormattedValue();
			// Sources are tested in dataSources order against their filtered values, and the first
			// one accepted is returned; null if none is.
			for(int i = 0; i < this.owner.dataSources.length; ++i)
			{
				this.getFilteredValueByContentRow(value, contentRow, i);
				if(condition.acceptValue(value))
					return this.owner.dataSources[i];
			}
			return null;
		}

		private void getFilteredValueByContentRow(final UaFormattedValue value, final int contentRow, final int i)
		{
			// The cast holds because createDataSource builds only AbstractColDataSource
			// subclasses. Only the text is replaced by the filtered text; emphasis and color are
			// kept.
			final AbstractColDataSource source = (AbstractColDataSource) this.owner.dataSources[i];
			this.owner.getCellFormattedValueByContentRow(value, contentRow, source.getTableColDataSource());
			value.setValueAndFormat(source.filterValue(value.getValue()),
				value.getIsEmphasized(), value.getRgbColorOrZero());
		}

		public void setAuxEventListener(final UaTableModel.EventListener auxListener)
		{
			// Only one auxiliary listener is held, so each call replaces the last one, and null
			// removes it.
			this.owner.auxListenerIfAny = auxListener;
		}

		public UaAvailableTableContent getContent()
		{
			return this.owner.content;
		}

		public void updateContent(final UaAvailableTableContent newContent)
		{
			this.owner.setNewContent(newContent);
		}

		public UaTableModel.ColDataSource getTableColumn(final int i)
		{
			return this.owner.getColumn(i);
		}

		public void setTableColIndex(final int i, final UaTableModel.ColDataSource col)
		{
			this.owner.setColIndex(i, col);
		}

		public int getNumRows()
		{
			// Counts content rows and ignores any sort mapping.
			return this.owner.content.getNumRows();
		}
	}



	////////////////////////////////////////////////////////////////////////////////////////////////
	//Private methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private int getContentRowFromTableRow(final int tableRow)
	{
		// Identity while unsorted. While sorted, tableRow must lie within the mapping or the array
		// access throws.
		return this.contentRowByTableRowIfAny != null ?
			this.contentRowByTableRowIfAny[tableRow] : tableRow;
	}
	
	private void setNewContent(final UaAvailableTableContent newContent)
	{
		if(newContent == null)
			throw new IllegalArgumentException();

		// Sort and selection refer to the old content's rows, so they are cleared before the
		// wrappers are rebuilt. The wrappers read rows through the mapping, and
		// NumericColDataSource scans them in its constructor.
		this.content = newContent;
		this.selectedTableRowIfAny = -1;
		this.contentRowByTableRowIfAny = null;
		this.sortIfAny = null;
		// Keeps only the column choices whose sources still exist in the new content.
		this.colDataSelectionHistory =
			this.colDataSelectionHistory.withSelectionsOnlyReferencing(
			newContent.getAllAvailableColDataSources());
		this.updateDataSources();
		// The layout is recomputed after the data sources because it reads their renderers. No
		// colLayoutChanged is sent; listeners get dataChanged and then selectedRowChanged.
		this.updateLayout(false);
		this.fireDataChanged();
		this.fireSelectionChanged();
	}

	private void updateDataSources()
	{
		final UaTableColDataSource[] sources =
			this.content.getAllAvailableColDataSources();
		final int numSources = sources.length;
		this.dataSources = new UaTableModel.ColDataSource[numSources];
		for(int i = 0; i < numSources; ++i)
			this.dataSources[i] = createDataSource(sources[i]);
	}

	private UaTableModel.ColDataSource createDataSource(final UaTableColDataSource uaTableColDataSource) {
	    final AbstractColDataSource source;
	    // Maps the source's type id to a wrapper: 7 date, 4 media, 3 and 6 numeric (6 with bars),
	    // 5 widget, 2 boolean. Id 1 and any other id fall back to string.
	    switch (uaTableColDataSource.getTypeId()) {
	    case 7:
	        source = new DateColDataSource(uaTableColDataSource);
	        break;
	    case 4:
	        // Type 4 sources are cast to Media to read the URL flag, so a type 4 source that is
	        // not a Media throws ClassCastException.
	        source = new MediaColDataSource(uaTableColDataSource, ((UaTableColDataSource.Media)uaTableColDataSource).getIsUrl());
	        break;
	    case 3:
	        source = new NumericColDataSource(uaTableColDataSource, false);
	        break;
	    case 6:
	        source = new NumericColDataSource(uaTableColDataSource, true);
	        break;
	    case 5:
	        source = new WidgetColDataSource(uaTableColDataSource);
	        break;
	    case 2:
	        source = new BooleanColDataSource(uaTableColDataSource);
	        break;
	    case 1: 
	    default:
	        source = new StringColDataSource(uaTableColDataSource);
	        break;
	    }
	    return source;
	}
	
	private void updateLayout(final boolean doNotify)
	{
		// Without a view there are no constraints, so the layout falls back to EMPTY.
		this.setColLayoutAndNotifyIfChange(this.viewIfAny == null ?
			UaTableColLayout.EMPTY : this.getLayoutForConstraintSet(
			this.viewIfAny.getTableColLayoutConstraintSet(),
			this.viewIfAny.getShouldLayoutOverflowColumns()), doNotify);
	}
	
	private void setColLayoutAndNotifyIfChange(
		final UaTableColLayout newColLayout, final boolean doNotify)
	{
		if(newColLayout == null)
			throw new IllegalArgumentException();
		
		// Uses equals, so a recomputed but equal layout neither replaces the current one nor
		// fires. With doNotify false, setNewContent can skip the layout event.
		if(!this.colLayout.equals(newColLayout))
		{
			this.colLayout = newColLayout;
			if(doNotify)
				this.fireColLayoutChanged();
		}
	}

	private void fireDataChanged() {
		// The view is notified before the auxiliary listener, and each is skipped when unset.
		if(viewIfAny != null) {
			viewIfAny.dataChanged();
		}
		if(auxListenerIfAny != null) {
			auxListenerIfAny.dataChanged();
		}
	}

	private void fireSelectionChanged() {
		if(viewIfAny != null) {
			viewIfAny.selectedRowChanged();
		}
		if(auxListenerIfAny != null) {
			auxListenerIfAny.selectedRowChanged();
		}
	}

	private void fireColLayoutChanged() {
		if(viewIfAny != null) {
			viewIfAny.colLayoutChanged();
		}
		if(auxListenerIfAny != null) {
			auxListenerIfAny.colLayoutChanged();
		}
	}

	private void getCellFormattedValueByContentRow(final UaFormattedValue formattedValue, final int contentRow, final UaTableColDataSource col)
	{
		col.getCellFormattedValue(formattedValue, contentRow);
	}

	private UaTableColDataSource.RowComparable[] getComparablesForColumn(final UaTableModel.ColDataSource col) {
		// The cast holds for the same reason as in getFilteredValueByContentRow. Each entry pairs
		// row i with that row's comparable, so after sorting the entries' getRow values form the
		// new mapping.
		final AbstractColDataSource localDataSource = (AbstractColDataSource) col;
		final UaTableColDataSource dataSource = localDataSource.getTableColDataSource();
		final int numRows = getNumRows();
		final UaTableColDataSource.RowComparable[] comparables = new UaTableColDataSource.RowComparable[numRows];
		for(int i = 0; i < numRows; ++i)
		{
			comparables[i] = new UaTableColDataSource.RowComparable(
				i, dataSource.getRowComparable(i));
		}
		return comparables;
	}

	/**
	 * Base for the column wrappers. It holds the content's source and routes every read through
	 * the table-to-content mapping and the subclass filter.
	 */
	private abstract class AbstractColDataSource implements UaTableModel.ColDataSource
	{
		final UaTableModelImpl owner = UaTableModelImpl.this;
	    private final UaTableColDataSource tableColDataSource;

	    public AbstractColDataSource(final UaTableColDataSource tableColDataSource)
	    {
	        this.tableColDataSource = tableColDataSource;
	    }

		////////////////////////////////////////////////////////////////////////////////////////////
		//Interface methods
		////////////////////////////////////////////////////////////////////////////////////////////

		public final String getLabel()
		{
			return this.getTableColDataSource().getLabel();
		}

		/**
		 * Mirrors the model's getNumRows: the mapping length while sorted, otherwise the content's
		 * row count.
		 */
		public int getNumRows()
		{
			return owner.contentRowByTableRowIfAny != null ? owner.contentRowByTableRowIfAny.length : owner.content.getNumRows();
		}

		public void getCellFormattedValue(final UaFormattedValue formattedValue, final int tableRow)
		{
			// The table row is translated to a content row. The text then passes through the
			// subclass's filterValue, while emphasis and color are kept.
			owner.getCellFormattedValueByContentRow(formattedValue, owner.getContentRowFromTableRow(tableRow), this.tableColDataSource);
			formattedValue.setValueAndFormat(filterValue(formattedValue.getValue()),
				formattedValue.getIsEmphasized(), formattedValue.getRgbColorOrZero());
		} //void getCellFormattedValue(...)

		public boolean getCanSort()
		{
			return true;
		} //boolean getCanSort()

		public int getWidth()
		{
			// Looks up the default width the current layout records for this source.
			return owner.colLayout.getDefaultColWidth(this);
		}

		public UaTableColDataSource getTableColDataSource()
		{
	        return this.tableColDataSource;
        }

		public UiFieldFormatSpec getFormatSpecIfAny()
		{
			return this.tableColDataSource.getFormatSpecIfAny();
		}

		////////////////////////////////////////////////////////////////////////////////////////////
		//Public methods
		////////////////////////////////////////////////////////////////////////////////////////////

		public String formatValue(final String value)
		{
			// Returns null when the source has no format spec, and subclasses treat that as a cue
			// to use their own filtering. A new formatter is built on each call.
			String formattedValue = null;
			final UiFieldFormatSpec formatSpecIfAny = this.getFormatSpecIfAny();
			if (formatSpecIfAny != null) {
				final UiFieldFormatter formatter =
					new UiFieldFormatter(formatSpecIfAny, new UaFieldFixedFormatter());
				formattedValue = formatter.format(value);
			}
			return formattedValue;
		} //String formatValue(final String value)

		////////////////////////////////////////////////////////////////////////////////////////////
		//Abstract interface methods for subclasses to implement
		////////////////////////////////////////////////////////////////////////////////////////////

		public abstract UaContentAlignment getColAlignment();

		/* Return the filtered value of "value".  If the formatValue method returns
		 * a non-null string, that result is used as the basis of the filtered value.
		 */
		public abstract String filterValue(String value);

		public abstract TableCellRenderer getRenderer();
	} //abstract class AbstractColDataSource

	/**
	 * Left-aligned text column whose cells go through DateValueFilter when no format spec applies.
	 */
	public class DateColDataSource extends AbstractColDataSource implements TextTableCellRenderer.TextDataSource
	{
		final UaTableModelImpl owner = UaTableModelImpl.this;

		private TableCellRenderer cellRenderer = new TextTableCellRenderer(
				getColAlignment(), this, tableAttrs, uaTheme);

		public DateColDataSource(final UaTableColDataSource tableColDataSource)
		{
			super(tableColDataSource);
		} //Date.DateColDataSource(...)

		public UaContentAlignment getColAlignment()
		{
			return UaContentAlignment.MIDDLE_LEFT;
		} //UaContentAlignment Date.getColAlignment()

		public String filterValue(final String value)
		{
			// A format spec result wins. Otherwise the style comes from a Date source (0 for other
			// sources) and is combined with the model's time-zone flag.
			String formattedValue = this.formatValue(value);
			if(formattedValue == null)
			{
				int dateTimeStyle = 0;//default
				if(this.getTableColDataSource() instanceof UaTableColDataSource.Date)
					dateTimeStyle = ((UaTableColDataSource.Date)this.getTableColDataSource()).getDateTimeStyle();
				formattedValue = DateValueFilter.create(
					owner.timestampIncludesTimeZone, dateTimeStyle).
					filterValue(value);
			}
			return formattedValue;
		} //String Date.filterValue(String)

		public TableCellRenderer getRenderer() {
			return cellRenderer;
		} //TableCellRenderer Date.getRenderer()
	} //class DateColDataSource

	/**
	 * Centered image column; depending on isUrl, each cell holds an image URL or Base64 image
	 * data.
	 */
	public class MediaColDataSource extends AbstractColDataSource implements ImageTableCellRenderer.ImageDataSource
	{
		final UaTableModelImpl owner = UaTableModelImpl.this;
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

		private final TableCellRenderer cellRenderer;
		private final boolean isUrl;

	    public MediaColDataSource(final UaTableColDataSource tableColDataSource, final boolean isUrl)
	    {
	        super(tableColDataSource);
	        // Caps image height at one text line plus top and bottom padding. Example: padding 3
	        // and font height 14 give 6 + 14 = 20.
	        final int vPadding = tableAttrs.getVerticalPadding() * 2;
	        final int maxHeight = vPadding + tableAttrs.getFontAttrs().getFont().getHeight();
	        this.cellRenderer = new ImageTableCellRenderer(
		        getColAlignment(), this, tableAttrs, uaTheme,
		        maxHeight, true);
	        this.isUrl = isUrl;
	    }

	    ////////////////////////////////////////////////////////////////////////////////////////////
	    //Interface methods
	    ////////////////////////////////////////////////////////////////////////////////////////////

	    public UaContentAlignment getColAlignment()
	    {
	        return UaContentAlignment.MIDDLE_CENTER;
	    } //UaContentAlignment Media.getColAlignment()

		public TableCellRenderer getRenderer()
		{
			return this.cellRenderer;
		} //TableCellRenderer Media.getRenderer()

	    public String filterValue(final String value)
	    {
		    final String formattedValue = this.formatValue(value);
		    return formattedValue == null ? value : formattedValue;
	    } //String Media.filterValue(String)

		public UaLlUiPlatform.Image getImageIfAny(final int row) {
		
			// row is a table row, and the value read is the filtered one, with any format spec
			// already applied.
			getCellFormattedValue(this.tmpFormattedValue, row);
			final String value = this.tmpFormattedValue.getValue();
			final UaLlUiPlatform.Image image;
			// An absolute URL is loaded directly. A relative one goes through loadHomeScreenImage
			// with the red X supplied as fallback. Without isUrl, the text is decoded as Base64
			// image bytes, and any exception returns the red X.
			if (this.isUrl)
			{
				image = (!AbstractUaMediaInfoUtils.getIsRelativeUrl(value)) ?
					owner.uaTheme.getImageSet().loadImageIfAny(value) :
					owner.uaTheme.getImageSet().loadHomeScreenImage(
					value, 32, owner.uaTheme.getImageSet().loadRedX());
			} else {
				try {
					image = owner.uaTheme.getImageSet().loadImage(value, Base64.decodeToBytes(value));
				} catch (final Exception e) {
					return owner.uaTheme.getImageSet().loadRedX();
				}
			}
			return image;
			
		}

		public boolean getIsUrl() {
			return this.isUrl;
		}
	} //class MediaColDataSource

	/**
	 * Used by findColumnIfAny, which passes each source's filtered value for one content row.
	 */
	public interface FindCondition
	{
		/**
		 * Return true iff "value" meets the goal of the condition.
		 */
		public boolean acceptValue(UaFormattedValue value);
	} //interface FindCondition


	/**
	 * Numeric column drawn as right-aligned text, alone or paired with a bar renderer. Both
	 * renderers receive this object, which exposes the min and max over all rows.
	 */
	public class NumericColDataSource extends AbstractColDataSource implements TextTableCellRenderer.TextDataSource
	{
		final UaTableModelImpl owner = UaTableModelImpl.this;
		private final NumberParser NUMBER_PARSER = new DefaultNumberParser();

		//The type of renderer changes when the bars are toggled, so this cannot be final.
		private TableCellRenderer cellRenderer;

		private boolean showBars;

		private final double minValue;
		private final double maxValue;

		public NumericColDataSource(final UaTableColDataSource tableColDataSource, final boolean showBars)
		{
			super(tableColDataSource);
			this.cellRenderer = (showBars) ?
				new PairTableCellRenderer(this,
				new TextTableCellRenderer(UaContentAlignment.MIDDLE_RIGHT, this, tableAttrs, uaTheme),
				new BarTableCellRenderer(uaTheme, this, tableAttrs), false, true) :
				new TextTableCellRenderer(UaContentAlignment.MIDDLE_RIGHT, this, tableAttrs, uaTheme);
			this.showBars = showBars;
			//Compute min and max values
			final UaFormattedValue formattedValue = new UaFormattedValue();
			// The scan runs once, at construction, reading every row through
			// getCellFormattedValue, so filtering happens before parsing and NaN results are
			// skipped. With no rows, or only NaN, maxValue stays negative infinity and minValue
			// positive infinity.
			final int numRows = super.getNumRows();
			double maxValue = Double.NEGATIVE_INFINITY;
			double minValue = Double.POSITIVE_INFINITY;
			double value;
			for(int i = 0; i < numRows; i++)
			{
				value = getCellNumericValue(formattedValue, i);
				if(Double.isNaN(value))
					continue;
				if(value > maxValue)
					maxValue = value;
				if(value < minValue)
					minValue = value;
			}
			this.minValue = minValue;
			this.maxValue = maxValue;
		} //NumericColDataSource.NumericColDataSource(...)

		public TableCellRenderer getRenderer() {
			return cellRenderer;
		}

		public String filterValue(final String value)
		{
			final String result = this.formatValue(value);
			return result == null ? value : result;
		} //String filterValue(final String)

		public double getCellNumericValue(
			final UaFormattedValue formattedValue, final int tableRow)
		{
			getCellFormattedValue(formattedValue, tableRow);
			return NUMBER_PARSER.parseDouble(formattedValue.getValue());
		} //double NumericColDataSource.getCellNumericValue(UaFormattedValue, int)

		public double getMaxValue()
		{
			return maxValue;
		}

		public double getMinValue()
		{
			return minValue;
		}

		public int getViewportWidth()
		{
			// Reads the width from the attached view's constraints, so a view must be set before
			// this is called.
			return owner.viewIfAny.getTableColLayoutConstraintSet().getViewportWidth();
		}

		public UaContentAlignment getColAlignment()
		{
			// Alignment follows the current bar mode, which toggleBars can change after
			// construction.
			return showBars ?
				UaContentAlignment.MIDDLE_CENTER : UaContentAlignment.MIDDLE_RIGHT;
		} //UaContentAlignment NumericColDataSource.getColAlignment()

		public void toggleBars()
		{
			// Flipping the mode replaces the renderer. The layout is then recomputed with
			// notification, because column statistics come from the renderer.
			showBars = !showBars;
			cellRenderer = (showBars) ?
				new TableBarRenderer(uaTheme, this, tableAttrs) :
				new MultimediaTableCellRenderer(this.getColAlignment(), this, tableAttrs, uaTheme);
			owner.updateLayout(true);
		}
	} //class NumericColDataSource

	/**
	 * Left-aligned text column showing the formatted value, or the raw text when no format spec
	 * exists.
	 */
	public class StringColDataSource extends AbstractColDataSource implements TextTableCellRenderer.TextDataSource
	{
		final UaTableModelImpl owner = UaTableModelImpl.this;

		private TableCellRenderer cellRenderer = new TextTableCellRenderer(
				getColAlignment(), this, tableAttrs, uaTheme);

	    public StringColDataSource(final UaTableColDataSource tableColDataSource)
	    {
	        super(tableColDataSource);
	    } //String.StringColDataSource(...)

		public TableCellRenderer getRenderer() {
			return cellRenderer;
		}

	    public String filterValue(final String value)
	    {
		    final String formattedValue = this.formatValue(value);
		    return formattedValue == null ? value : formattedValue;
	    } //String.filterValue(String)

	    public UaContentAlignment getColAlignment()
	    {
	        return UaContentAlignment.MIDDLE_LEFT;
	    } //UaContentAlignment String.getColAlignment()
	} //class StringColDataSource

	/**
	 * Centered column that shows a boolean cell as CHECK_MARK or as empty text.
	 */
	public class BooleanColDataSource extends AbstractColDataSource implements TextTableCellRenderer.TextDataSource
	{
		private static final String CHECK_MARK = "\u2714";
		final UaTableModelImpl owner = UaTableModelImpl.this;

		private TableCellRenderer cellRenderer = new TextTableCellRenderer(
				getColAlignment(), this, tableAttrs, uaTheme);

		public BooleanColDataSource(final UaTableColDataSource tableColDataSource)
		{
			super(tableColDataSource);
		} //Boolean.BooleanColDataSource(...)

	    public UaContentAlignment getColAlignment()
	    {
	        return UaContentAlignment.MIDDLE_CENTER;
	    } //UaContentAlignment Boolean.getColAlignment()

		public TableCellRenderer getRenderer() {
			return cellRenderer;
		}

		public String filterValue(final String text)
		{
		    String formattedValue = this.formatValue(text);
		    if (formattedValue == null)
		    {
		    	// Without a format spec, text that parses as true shows CHECK_MARK. Anything else,
		    	// including unparsable text (default false), shows an empty string.
		    	formattedValue = J2meDataFormatUtils.parseBoolean(text, false) ? CHECK_MARK : "";
		    }
		    return formattedValue;
			
		} //String filterValue(String)
	} //class BooleanColDataSource

	/**
	 * Column whose cell text can carry an image URL after a "|||" separator; text and image are
	 * drawn side by side.
	 */
	public class WidgetColDataSource extends AbstractColDataSource implements ImageTableCellRenderer.ImageDataSource
	{
        final UaTableModelImpl owner = UaTableModelImpl.this;
	    private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

	    private final TableCellRenderer cellRenderer;

	    public WidgetColDataSource(final UaTableColDataSource tableColDataSource)
	    {
	        super(tableColDataSource);
	        // Same height cap as the media column: one text line plus top and bottom padding.
	        final int vPadding = tableAttrs.getVerticalPadding() * 2;
	        final int maxHeight = vPadding + tableAttrs.getFontAttrs().getFont().getHeight();
	        // The text renderer shows filterValue output aligned right, and the image renderer
	        // shows getImageIfAny output aligned left.
	        this.cellRenderer = new PairTableCellRenderer(this,
	            new TextTableCellRenderer(UaContentAlignment.MIDDLE_RIGHT, this, tableAttrs, uaTheme),
                new ImageTableCellRenderer(
                    UaContentAlignment.MIDDLE_LEFT, this, tableAttrs, uaTheme,
                    maxHeight, false), false, true);
	    } //WidgetColDataSource.WidgetColDataSource(...)

	    public UaContentAlignment getColAlignment()
	    {
	        return UaContentAlignment.MIDDLE_CENTER;
	    } //UaContentAlignment WidgetColDataSource.getColAlignment()

		public TableCellRenderer getRenderer()
		{
			return this.cellRenderer;
		} //TableCellRenderer WidgetColDataSource.getRenderer()

	    public String filterValue(final String value)
	    {
	        String formattedValue = this.formatValue(value);
	        if (formattedValue == null)
	            formattedValue = value;
	        // Only the part before "|||" is shown as text. Example: "Up|||img/up.png" gives "Up",
	        // and text without the separator is returned whole.
	        final int extensionIndex = formattedValue.indexOf("|||");
	        return extensionIndex >= 0 ?
		        formattedValue.substring(0, extensionIndex) : formattedValue;
	    } //String WidgetColDataSource.filterValue(String)

	    public UaLlUiPlatform.Image getImageIfAny(final int row)
	    {
		    // Reads the cell without filterValue, because filterValue would strip the part after
		    // the separator. A format spec is still applied through formatValue.
		    owner.getCellFormattedValueByContentRow(this.tmpFormattedValue,
		        owner.getContentRowFromTableRow(row), this.getTableColDataSource());
			String retVal = formatValue(this.tmpFormattedValue.getValue());
	        if (retVal == null)
	            retVal = this.tmpFormattedValue.getValue();
	        final int extensionModeSeparatorIndex = retVal.indexOf("|||");
	        final UaLlUiPlatform.Image image;
	        // A cell without the separator has no image.
	        if (extensionModeSeparatorIndex <= -1)
		        image = null;
	        else
	        {
	            final String tmpImageUrl = retVal.substring(extensionModeSeparatorIndex + "|||".length());
		        retVal.substring(0, extensionModeSeparatorIndex);
		        // Same rule as URL media cells: absolute URLs load directly, relative ones use
		        // loadHomeScreenImage with the red X as fallback.
		        image = !AbstractUaMediaInfoUtils.getIsRelativeUrl(tmpImageUrl) ?
		        	owner.uaTheme.getImageSet().loadImageIfAny(tmpImageUrl) :
		        		owner.uaTheme.getImageSet().loadHomeScreenImage(
		        			tmpImageUrl, 32, owner.uaTheme.getImageSet().loadRedX());
	        }
	        return image;
	    } //Image WidgetColDataSource.getImageIfAny(int)
	} //class WidgetColDataSource
}
