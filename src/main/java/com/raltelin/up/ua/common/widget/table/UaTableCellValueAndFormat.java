/*
 * Mutable holder for one cell's text, emphasis flag and colour value; the three fields are only
 * ever set together through setValueAndFormat.
 */
package com.raltelin.up.ua.common.widget.table;

public final class UaTableCellValueAndFormat {

	private String value;
	private boolean isEmphasized;
	private int rgbColorOrZero;

	public String getValue() {
		return value;
	}

	public boolean getIsEmphasized() {
		return isEmphasized;
	}

	public int getRgbColorOrZero() {
		return rgbColorOrZero;
	}
	
	public void setValueAndFormat(String value, boolean isEmphasized, int rgbColorOrZero) {
		this.value = value;
		this.isEmphasized = isEmphasized;
		this.rgbColorOrZero = rgbColorOrZero;
	}
}
