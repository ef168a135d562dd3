/*
 * Mutable holder that keeps a value with its emphasis flag and color, always storing the value
 * trimmed; every setter goes through the three-argument form.
 */
package com.raltelin.up.uam.data;

/**
 * Holds a trimmed value together with its emphasis and color.
 */
public final class UaFormattedValue {
	public static final String DEFAULT_VALUE_REPRESENTING_ERROR = "?";

	private String value;
	private boolean isEmphasized;
	private int rgbColorOrZero;

	public String getValue() { return this.value; }
	public boolean getIsEmphasized()  { return this.isEmphasized; }
	public int getRgbColorOrZero()  { return this.rgbColorOrZero; }

	public void setValueAndFormat(final String value) {
		setValueAndFormat(value,false,0);
	}
	/**
	 * A null value is rejected, so getValue returns null only before the first call.
	 */
	public void setValueAndFormat(final String value, final boolean isEmphasized, final int rgbColorOrZero) {
		if (value==null) {
			throw new IllegalArgumentException();
		}
		this.value = value.trim();
		this.isEmphasized = isEmphasized;
		this.rgbColorOrZero = rgbColorOrZero;
	}

	public void setValueAndFormat(final ModifiedValue modifiedValue) {
		final String newValueIfAny = modifiedValue.getValueIfAny();
		// A ModifiedValue with no value is shown as "?".
		setValueAndFormat( newValueIfAny!=null ? newValueIfAny.trim() : DEFAULT_VALUE_REPRESENTING_ERROR, modifiedValue.getIsEmphasized(), modifiedValue.getRgbColor() );
	}
}
