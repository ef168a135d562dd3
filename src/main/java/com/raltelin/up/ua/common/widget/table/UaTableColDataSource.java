/*
 * Describes the columns of a table and how each column's cells are compared when sorting rows. A
 * Text column supplies each cell's value into a caller-supplied UaFormattedValue. The Widget,
 * Boolean, Numeric, Percent, Date and Media wrappers take their label, format spec, cell values,
 * sort flag and identity from a wrapped Text column, and only add a type id and their own way of
 * turning a cell into a comparable. Each column type has a ColStatsAccumulator that is fed cell
 * strings through addValue, then asked getTypeMatchesData; if it matches, getTypedColDataSource
 * wraps the Text column in that type. RowComparable pairs a row index with a cell comparable so
 * that sorted entries still carry their row.
 */
package com.raltelin.up.ua.common.widget.table;

import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.util.NumberUtils;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meDataFormatUtils;
import com.raltelin.util.j2me.collections.J2meCollectionUtils.J2meComparable;
import com.raltelin.util.text.DefaultNumberParser;
import com.raltelin.util.text.NumberParser;
import com.raltelin.util.time.TimestampWithTimeZone;

public abstract class UaTableColDataSource {
	
	/**
	 * Type ids stored by the constructor and returned by getTypeId; each subclass passes one fixed
	 * id from this set.
	 */
	public static final int TYPE_ID__TEXT = 1;
	public static final int TYPE_ID__BOOLEAN = 2;
	public static final int TYPE_ID__NUMERIC = 3;
	public static final int TYPE_ID__MEDIA = 4;
	public static final int TYPE_ID__WIDGET = 5;
	public static final int TYPE_ID__PERCENT = 6;
	public static final int TYPE_ID__DATE = 7;
	
	private final int typeId;
	private final String label;
	private final UiFieldFormatSpec formatSpecIfAny;
	
	protected UaTableColDataSource(int typeId, String label, UiFieldFormatSpec formatSpecIfAny) {
		this.typeId = typeId;
		// A null label is stored as empty, so toString and hashCode, which both read the label,
		// never see null.
		this.label = label == null ? "" : label;
		this.formatSpecIfAny = formatSpecIfAny;
	}

	public final int getTypeId() {
		return typeId;
	}

	public final String getLabel() {
		return label;
	}
	
	public final UiFieldFormatSpec getFormatSpecIfAny() {
		return formatSpecIfAny;
	}
	
	public final String toString() {
		return getLabel();
	}
	
	public final int hashCode() {
		// The hash uses only the label while equals uses getIsSameAs, so columns that getIsSameAs
		// treats as the same need equal labels to keep hash-based collections consistent.
		return getLabel().hashCode();
	}
	
	public final boolean equals(Object obj) {
		// Equality is decided by the subclass's getIsSameAs; for a wrapper this is the wrapped
		// Text column's answer for the other column.
		return ( obj instanceof UaTableColDataSource ) && getIsSameAs((UaTableColDataSource) obj);
	}
	
	public final static UaTableColDataSource[] cloneDataSources(UaTableColDataSource[] colDataSources) {
		// The copy is a new array of the same length that J2meArrayUtils.copyAll fills from the
		// given one; a null array fails here on length.
		UaTableColDataSource[] colDataSourcesCopy = new UaTableColDataSource[colDataSources.length];
		J2meArrayUtils.copyAll(colDataSources, colDataSourcesCopy);
		return colDataSourcesCopy;
	}

	public abstract boolean getCanSortRowsBy();
	
	public abstract boolean getIsSameAs(UaTableColDataSource colDataSource);

	/**
	 * Writes the row's value into the caller's UaFormattedValue rather than returning a new one;
	 * the typed columns reuse one per-instance value for this.
	 */
	public abstract void getCellFormattedValue(UaFormattedValue formattedValue, int cellRow);
	
	/**
	 * Each typed column's comparable casts its argument to its own class in compareTo, so
	 * comparing comparables from different column types throws ClassCastException.
	 */
	public abstract J2meComparable getRowComparable(final int row);
	
	abstract static class ColStatsAccumulator {
		/**
		 * Starts true, so a column whose values were all empty, or that received no values,
		 * matches every type.
		 */
		private boolean dataMatchesType = true;
		
		public final boolean getTypeMatchesData() {
			return dataMatchesType;
		}
		
		public final void addValue(String dataValue) {
			// Empty strings are skipped and neither confirm nor refute the type; a null value
			// throws NullPointerException at length().
			if ( dataValue.length() != 0 ) {
				final boolean valMatchesType = checkValueType(dataValue);
				// Once false it stays false, though checkValueType is still called for each later
				// non-empty value.
				dataMatchesType = dataMatchesType && valMatchesType;
			}
		}

		protected abstract boolean checkValueType(String dataValue);
		
		public abstract UaTableColDataSource getTypedColDataSource(Text sourceDataSource);
	}
	
	abstract static class ConstantHeightColStatsAccumulator extends ColStatsAccumulator {
		protected final int getContentHeightIfVariable(String dataValue) {
			// Returns -1 whatever the value; this result is shared by every subclass of this
			// class.
			return -1;
		}
	}
	
	abstract static class WrappedColDataSource extends UaTableColDataSource {
		/**
		 * Protected and not final: Media's constructor assigns it again after super has set it.
		 */
		protected UaTableColDataSource sourceColData;

		public WrappedColDataSource(int colTypeId, Text sourceColData) {
			// The label and format spec are final in the base class, so copying them once keeps
			// the wrapper matching its source for its whole lifetime.
			super(colTypeId, sourceColData.getLabel(), sourceColData.getFormatSpecIfAny());
			this.sourceColData = sourceColData;
		}

		/**
		 * Sort flag, identity and cell values all come from the wrapped column; a wrapper differs
		 * from it only in type id and getRowComparable.
		 */
		public final boolean getCanSortRowsBy() {
			return sourceColData.getCanSortRowsBy();
		}

		public final boolean getIsSameAs(UaTableColDataSource colDataSource) {
			return sourceColData.getIsSameAs(colDataSource);
		}

		public final void getCellFormattedValue(UaFormattedValue formattedValue, final int cellRow) {
			sourceColData.getCellFormattedValue(formattedValue, cellRow);
		}
		
	}
	
	public abstract static class Text extends UaTableColDataSource {
		
		private static final UaContentAlignment DEFAULT_COL_ALIGNMENT = UaContentAlignment.MIDDLE_LEFT;
		
		protected Text(String label, UiFieldFormatSpec formatSpecIfAny) {
			super(TYPE_ID__TEXT, label, formatSpecIfAny);
		}

		protected Text(String label) {
			super(TYPE_ID__TEXT, label, null);
		}

		public static final ColStatsAccumulator createColStatsAccumulator() {
			// The text accumulator accepts every value and returns the Text column unchanged, so
			// any column can stay plain text.
			return new TextColStatsAccumulator();
		}
		
		public final UaContentAlignment getColAlignment() {
			return DEFAULT_COL_ALIGNMENT;
		}
		
		private static final class TextColStatsAccumulator extends ConstantHeightColStatsAccumulator {

			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				return sourceDataSource;
			}

			protected boolean checkValueType(String dataValue) {
				return true;
			}
			
		}

	}

	
	public static class Widget extends WrappedColDataSource {
		/**
		 * Buffer reused by every getRowComparable call on this instance; it is filled through the
		 * wrapped column each time.
		 */
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

		public Widget(Text sourceColData) {
			super(TYPE_ID__WIDGET, sourceColData);
		}
		
		public final static ColStatsAccumulator createColStatsAccumulator() {
			return new WidgetColStatsAccumulator();
		}
		
		public J2meComparable getRowComparable(final int row) {
			final String comparableStr;
			getCellFormattedValue(tmpFormattedValue, row);
			String originalValue = tmpFormattedValue.getValue();
			// Only the text before the first "|||" is compared: "abc|||x" sorts as "abc", and a
			// value without the separator sorts as a whole.
			final int extensionModeSeparatorIndex = originalValue.indexOf("|||");
			if ( extensionModeSeparatorIndex > -1 ) {
				comparableStr = originalValue.substring(0, extensionModeSeparatorIndex);
			} else {
				comparableStr = originalValue;
			}
			return new WidgetComparable(comparableStr);
		}

		private static final class WidgetColStatsAccumulator extends ColStatsAccumulator {
			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				return new Widget(sourceDataSource);
			}
			
			public boolean checkValueType(String dataValue) {
				// Returns false for every value, so the first non-empty value makes the column not
				// match; a Widget column comes from this accumulator only when all values were
				// empty.
				return false;
			}
		}

		private static final class WidgetComparable implements J2meComparable {
			private final String value;
			
			private WidgetComparable(String value) {
				this.value = value;
			}
			
			public int compareTo(Object o) {
				final WidgetComparable other = (WidgetComparable) o;
				return value.compareTo(other.value);
			}
		}
	}


	public final static class Boolean extends WrappedColDataSource {
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

		public Boolean(Text sourceColData) {
			super(TYPE_ID__BOOLEAN, sourceColData);
		}
		
		public final static ColStatsAccumulator createColStatsAccumulator() {
			return new BooleanColStatsAccumulator();
		}
		
		public J2meComparable getRowComparable(final int row) {
			final boolean comparableValue;
			getCellFormattedValue(tmpFormattedValue, row);
			// A value that is not a boolean parses to the default false, so it sorts together with
			// the false values.
			comparableValue = J2meDataFormatUtils.parseBoolean(tmpFormattedValue.getValue(), false);
			return new BooleanComparable(comparableValue);
		}
		
		private static final class BooleanColStatsAccumulator extends ConstantHeightColStatsAccumulator {
			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				return new Boolean(sourceDataSource);
			}
			
			protected boolean checkValueType(String dataValue) {
				return J2meDataFormatUtils.getIsBoolean(dataValue);
			}
		}

		private static final class BooleanComparable implements J2meComparable {
			private final boolean value;
			
			private BooleanComparable(boolean value) {
				this.value = value;
			}
			
			public int compareTo(Object o) {
				final BooleanComparable other = (BooleanComparable) o;
				// Orders false before true: (true, false) gives 1 and (false, true) gives -1.
				return value == other.value ? 0 : ( value && !other.value ) ? 1 : -1;
			}
		}
		
	}

	
	public final static class Numeric extends WrappedColDataSource {
		public static final NumberParser NUMBER_PARSER = new DefaultNumberParser();
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

		public Numeric(Text sourceColData) {
			super(TYPE_ID__NUMERIC, sourceColData);
		}
		
		public final static ColStatsAccumulator createColStatsAccumulator() {
			return new NumericColStatsAccumulator();
		}
		
		public J2meComparable getRowComparable(final int row) {
			final double numericValue;
			getCellFormattedValue(tmpFormattedValue, row);
			// The string goes straight to the parser; a value that parses to NaN is passed on to
			// NumberUtils.compare unchanged.
			numericValue = NUMBER_PARSER.parseDouble(tmpFormattedValue.getValue());
			return new NumberComparable(numericValue);
		}
		
		private static final class NumericColStatsAccumulator extends ConstantHeightColStatsAccumulator {

			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				return new Numeric(sourceDataSource);
			}

			protected boolean checkValueType(String dataValue) {
				// A value counts as numeric when the parser's result is not NaN.
				return !Double.isNaN(NUMBER_PARSER.parseDouble(dataValue));
			}
			
		}

		private static final class NumberComparable implements J2meComparable {
			private final double value;
			
			private NumberComparable(double value) {
				this.value = value;
			}
			
			public int compareTo(Object o) {
				final NumberComparable other = (NumberComparable) o;
				return NumberUtils.compare(value, other.value);
			}
		}
		
	}


	public final static class Percent extends WrappedColDataSource {
		/**
		 * A separate parser instance from the one in Numeric, used both for detection and for
		 * sorting percent values.
		 */
		public static final NumberParser NUMBER_PARSER = new DefaultNumberParser();
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();
		
		public Percent(Text sourceColData) {
			super(TYPE_ID__PERCENT, sourceColData);
		}
		
		public final static ColStatsAccumulator createColStatsAccumulator() {
			return new PercentColStatsAccumulator();
		}
		
		public J2meComparable getRowComparable(final int row) {
			final double percentValue;
			getCellFormattedValue(tmpFormattedValue, row);
			percentValue = NUMBER_PARSER.parseDouble(tmpFormattedValue.getValue());
			return new PercentComparable(percentValue);
		}
		
		private static final class PercentColStatsAccumulator extends ConstantHeightColStatsAccumulator {
			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				return new Percent(sourceDataSource);
			}

			protected boolean checkValueType(String dataValue) {
				// Both tests must pass: "50" fails for lacking the trailing "%", and a string
				// ending in "%" still fails if it parses to NaN.
				return ( dataValue.endsWith("%") && !Double.isNaN(NUMBER_PARSER.parseDouble(dataValue)) );
			}
		}

		private static final class PercentComparable implements J2meComparable {
			private final double value;
			
			private PercentComparable(double value) {
				this.value = value;
			}
			
			public int compareTo(Object o) {
				final PercentComparable other = (PercentComparable) o;
				return NumberUtils.compare(value, other.value);
			}
		}
		
	}

	public final static class Date extends WrappedColDataSource {
		/**
		 * Held per column; the accumulator reuses the style of the last Date column constructed.
		 */
		private final int dateTimeStyle;
		/**
		 * Static, so it is shared by all Date columns: every constructor overwrites it, and it is
		 * 0 until the first Date is constructed.
		 */
		private static int lastDateTimeStyle;
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();

		public Date(Text sourceColData, int dateTimeStyle) {
			super(TYPE_ID__DATE, sourceColData);
			this.dateTimeStyle = dateTimeStyle;
			Date.lastDateTimeStyle = dateTimeStyle;
		}
		
		public int getDateTimeStyle() {
			return dateTimeStyle;
		}
		
		public final static ColStatsAccumulator createColStatsAccumulator() {
			return new DateColStatsAccumulator();
		}
		
		public J2meComparable getRowComparable(final int row) {
			final long dateValue;
			getCellFormattedValue(tmpFormattedValue, row);
			long dateValueLocal;
			try {
				final TimestampWithTimeZone timestampWithTimeZone = TimestampWithTimeZone.fromString(tmpFormattedValue.getValue());
				// The zone offset in minutes is added as milliseconds, so rows sort by local clock
				// time: 10:00 at +60 (09:00 UTC) gets a key 3,600,000 ms later and sorts after
				// 09:30 at +0.
				dateValueLocal = timestampWithTimeZone.getTimeInMsec() + (timestampWithTimeZone.getTimeZoneOffsetInMinutes() * 60 * 1000);
			} catch ( Exception e) {
				// Values that cannot be parsed as a timestamp sort as 0.
				dateValueLocal = (long) 0;
			}
			dateValue = dateValueLocal;
			return new DateComparable(dateValue);
		}
		
		private static final class DateColStatsAccumulator extends ConstantHeightColStatsAccumulator {
			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				// The style is read when the column is built, so it is whichever style the most
				// recent Date constructor stored.
				return new Date(sourceDataSource, lastDateTimeStyle);
			}

			// Date columns are never detected from the data values.
			protected boolean checkValueType(String dataValue) {
				return false;
			}
		}

		private static final class DateComparable implements J2meComparable {
			private final long value;
			
			private DateComparable(long value) {
				this.value = value;
			}
			
			public int compareTo(Object o) {
				final DateComparable other = (DateComparable) o;
				// Compares rather than subtracts, so a large difference between the two long
				// values cannot overflow the int result.
				return value == other.value ? 0 : ( value > other.value ) ? 1 : -1;
			}
		}
		
	}
	
	public final static class Media extends WrappedColDataSource {
		private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();
		private final boolean isUrl;
		
		public Media(Text sourceColData, boolean isUrl) {
			super(TYPE_ID__MEDIA, sourceColData);
			this.sourceColData = sourceColData;
			this.isUrl = isUrl;
		}
		
		public final static ColStatsAccumulator createColStatsAccumulator(final AbstractUaMediaInfoUtils mediaInfoUtils) {
			return new MediaColStatsAccumulator();
		}
		
		public J2meComparable getRowComparable(final int row) {
			getCellFormattedValue(tmpFormattedValue, row);
			return new MediaUrlComparable(tmpFormattedValue.getValue());
		}
		
		private static final class MediaColStatsAccumulator extends ColStatsAccumulator {
			public UaTableColDataSource getTypedColDataSource(Text sourceDataSource) {
				// Every Media column made by the accumulator has isUrl set to true.
				return new Media(sourceDataSource, true);
			}

			public boolean checkValueType(String dataValue) {
				// The decision rests entirely on AbstractUaMediaInfoUtils.getIsImageUrl; the
				// utilities passed to createColStatsAccumulator are not consulted.
				return AbstractUaMediaInfoUtils.getIsImageUrl(dataValue);
			}
		}
		
		private static final class MediaUrlComparable implements J2meComparable {
			private final String mediaUrl;
			
			private MediaUrlComparable(String mediaUrl) {
				// A null value throws IllegalArgumentException, so getRowComparable fails for a
				// cell whose formatted value is null.
				if ( mediaUrl == null ) {
					throw new IllegalArgumentException();
				}
				this.mediaUrl = mediaUrl;
			}
			
			public int compareTo(Object o) {
				final MediaUrlComparable other = (MediaUrlComparable) o;
				return mediaUrl.compareTo(other.mediaUrl);
			}
		}
		
		public boolean getIsUrl() {
			return isUrl;
		}

	}
	
	public final static class RowComparable implements J2meComparable {
		private final int row;
		private J2meComparable comparable;
		
		public RowComparable(int row, J2meComparable comparable) {
			this.row = row;
			this.comparable = comparable;
		}

		public int getRow() {
			return row;
		}

		public int compareTo(Object o) {
			// Any argument that is not a RowComparable throws IllegalArgumentException; the two
			// wrapped comparables must also be of the same class, or their own cast throws.
			if ( ! (o instanceof RowComparable) ) {
				throw new IllegalArgumentException();
			}
			final RowComparable other = (RowComparable) o;
			// Rows are ordered by cell value alone: the row index never breaks ties, so two rows
			// with equal values compare as 0.
			return comparable.compareTo(other.comparable);
		}
		
	}

}
