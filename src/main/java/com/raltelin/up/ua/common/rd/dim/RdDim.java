/*
 * Holds a dimension's id, label and ordered value labels, and converts between value indices
 * (selections) and labels or formatted values. Identity rests only on the id: equals, hashCode and
 * toString ignore every other field. Labels are replaced wholesale by updateValues, which stores
 * "?" for null entries. Most lookups outside the stored range yield "-" for -1 and "?" otherwise,
 * but getLabelsFor indexes the array directly. The constructor is private, so only the two nested
 * subclasses, which differ only in getIsTod, can extend this class.
 */
package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.up.uam.data.ModifiedValue;
import com.raltelin.up.uam.data.UaFormattedValue;

public abstract class RdDim {
	/**
	 * Starts as an empty array, so getNumValues is 0 until updateValues runs.
	 */
	private Object[] valueLabelObjs;
	final RdDimNamespace dimState;
	private final String name;
	private final String id;
    final int indexInDs;
    private final int numValuesFieldPath;
    private final int valuesFieldPath;

	// ------------------------------------------------
	// -- METHODS (PUBLIC)
	// ------------------------------------------------

	private RdDim(
        RdDimNamespace dimState,
        String id,
        int indexInDs,
        String nameIfAny,
        int valuesFieldPath,
        int numValuesFieldPath ) {
		// A null name is allowed and becomes "?", but a null namespace or id is rejected because
		// hashCode and equals depend on the id.
		if ( dimState == null || id == null ) throw new IllegalArgumentException();
		this.dimState = dimState;
		this.id = id;
		this.indexInDs = indexInDs;
		this.name = (nameIfAny == null ? "?" : nameIfAny );
		this.numValuesFieldPath = numValuesFieldPath;
		this.valuesFieldPath = valuesFieldPath;
		this.valueLabelObjs = new Object[ 0 ];
	}

	public final String getId() { return( this.id ); }

	public final String getLabel() { return( this.name ); }

	public final int getNumValues() { return( this.valueLabelObjs.length ); }

	public final int getValuesFieldPath() { return( this.valuesFieldPath ); }

	public final int getNumValuesFieldPath() { return( this.numValuesFieldPath ); }

	public final void getValueAsFormattedValue( UaFormattedValue outFormattedValue, int dimValue ) {
		Object valueObj = getValueLabelObj( dimValue );
		// A ModifiedValue is passed with its type intact; any other label object is passed as its
		// toString text.
		if ( valueObj instanceof ModifiedValue ) {
			outFormattedValue.setValueAndFormat( (ModifiedValue)valueObj );
		} else {
			outFormattedValue.setValueAndFormat( valueObj.toString());
		}
	}

	/**
	 * Any negative selection yields null here, whereas getValueLabelString gives "-" for -1 and
	 * "?" for other negatives.
	 */
	public final String getValueLabelIfAny( int dimValueSel ) { return( dimValueSel < 0 ? null : getValueLabelObj( dimValueSel ).toString()); }

    /**
     * With three labels stored, index 3 returns "?", -1 returns "-", and -2 returns "?".
     */
    public final String getValueLabelString( int dimValueIndexOrNull ) { return( getValueLabelObj( dimValueIndexOrNull ).toString()); }

    public final String[] getValueLabelStrings() {
        final int numValues = this.getNumValues();
        final String[] values = new String[ numValues ];
        for ( int i = 0; i < values.length; ++i ) {
            values[ i ] = getValueLabelString( i );
        }
        return( values );
    }

	/**
	 * A fresh array is filled, so later writes to the caller's array do not reach this dimension;
	 * a null argument throws NullPointerException.
	 */
	public final void updateValues( Object[] newValueLabelObjs ) {
		final int numValues = newValueLabelObjs.length;
		this.valueLabelObjs = new Object[ numValues ];
		for ( int i = 0; i < numValues; i++ ) {
			this.valueLabelObjs[ i ] = newValueLabelObjs[ i ] != null ? newValueLabelObjs[ i ] : "?";
		}
	}

	public final String[] getLabelsFor( int[] dimValueIndices, boolean includeLabelRepresentingAllValues ) {
		// For indices {2, 0} with the all-values label requested, length is 3 and the result is
		// ["[All]", label 2, label 0].
		final int length = dimValueIndices.length + ( includeLabelRepresentingAllValues ? 1 : 0 );
		String[] values = new String[ length ];
		int destIndex = 0;
		if ( includeLabelRepresentingAllValues ) {
			values[ destIndex++ ] = "[All]";
		}
		for ( int i = 0; i < dimValueIndices.length; ++i ) {
			// No range check here: an out-of-range index throws ArrayIndexOutOfBoundsException
			// instead of mapping to "-" or "?".
			values[ destIndex++ ] = this.valueLabelObjs[ dimValueIndices[ i ]].toString();
		}
		return (values);
	}

	public final int getDimValueSelForLabel( String dimValueLabel ) {
		int dimValueSel;
		for ( int i = 0; i < this.valueLabelObjs.length; ++i ) {
			// The scan is linear and the first match wins when labels repeat; a null argument
			// never matches, so the result is -1.
			if ( this.valueLabelObjs[ i ].toString().equals( dimValueLabel )) {
				dimValueSel = i;
				return( dimValueSel );
			}
		}
		return( -1 );
	}

	/**
	 * Two distinct objects with the same id count as the same dimension, even if their labels or
	 * indices differ.
	 */
	public final boolean getIsSameAs( RdDim other ) { return( this == other || other != null && this.id.equals( other.id )); }

	public abstract boolean getIsTod();

	/**
	 * The preferred value comes from the shared namespace, keyed by this dimension.
	 */
	public final int getPrefValueIfAny() { return( this.dimState.getPrefValueIfAnyForDim( this )); }

	// ------------------------------------------------
	// -- METHODS (PUBLIC OVERRIDEN)
	// ------------------------------------------------

	@Override
	public final String toString() {
		return( this.id );
	}

	@Override
	public final int hashCode() {
		return( this.id.hashCode());
	}

	@Override
	public final boolean equals( Object o ) {
		return( o instanceof RdDim && getIsSameAs((RdDim)o));
	}

	public static String[] getIds( RdDim[] dims ) {
		final String[] dimensionIds = new String[ dims.length ];
		for ( int i = 0; i < dimensionIds.length; ++i ) {
			dimensionIds[ i ] = dims[ i ].getId();
		}
		return( dimensionIds );
	}

	// ------------------------------------------------
	// -- METHODS (global)
	// ------------------------------------------------

	int getIndexInNs() { return( this.indexInDs ); }

	// Out-of-range selections map to "-" (for -1) or "?" instead of a stored label.
	private Object getValueLabelObj( int dimValueSel ) {
		return( ( dimValueSel < 0 || dimValueSel >= this.valueLabelObjs.length )
                ? ( dimValueSel == -1 ? "-" : "?" )
                : this.valueLabelObjs[ dimValueSel ]);
	}

	// ------------------------------------------------
	// -- NESTED CLASSES
	// ------------------------------------------------

	public static final class Disp extends RdDim {
		Disp( RdDimNamespace dimState, String id, int indexInDs, String nameIfAny, int valuesFieldPath, int numValuesFieldPath ) {
			super( dimState, id, indexInDs, nameIfAny, valuesFieldPath, numValuesFieldPath );
		}
		@Override
		public boolean getIsTod() { return( false ); }
	}

	/**
	 * This subclass is package-private, so code outside this package can reach it only as an
	 * RdDim.
	 */
	static final class Tod extends RdDim {
		Tod( RdDimNamespace dimState, String id, int indexInDs, String nameIfAny, int valuesFieldPath, int numValuesFieldPath ) {
			super( dimState, id, indexInDs, nameIfAny, valuesFieldPath, numValuesFieldPath );
		}
		@Override
		public boolean getIsTod() { return( true ); }
	}
}
