/*
 * Packs an optional text value, a style and an RGB color into one int format code, with the style
 * in the top byte and the color in the low 24 bits. The constructors build the code from hex and
 * decimal strings, from a ready code, or from a style and a color. The static helpers pack and
 * unpack the code, so callers can also work with the raw int from getFormatting.
 */
package com.raltelin.up.uam.data;

import com.raltelin.util.ObjectUtil;

/**
 * This is immutable.
 */
public class ModifiedValue {
	public static final byte STYLE__NONE = 0;
	public static final byte STYLE__EMPHASIZED = 1<<3;

	private final String valueIfAny;
	private final int formatCode;

	/**
	 * The "rgbColorStr" is parsed as hex chars, the "emphasisStr" as a decimal style.
	 */
	public ModifiedValue(final String valueIfAny, final String emphasisStr, final String rgbColorStr) {
		this.valueIfAny = valueIfAny;
		
		final int styleAndColor = rgbColorStr==null? STYLE__NONE: Integer.parseInt(rgbColorStr,16);
		// Example: emphasisStr "8" and rgbColorStr "FF0000" give (8<<24)|0xFF0000 = 0x08FF0000; a
		// null string adds 0 for its part.
		this.formatCode = getFormatCodeForStyleAndColor(emphasisStr==null? STYLE__NONE: Integer.parseInt(emphasisStr), styleAndColor);
	}

	public ModifiedValue(final String valueIfAny, final int formatCode) {
		this.valueIfAny = valueIfAny;
		this.formatCode = formatCode;
	}

	/**
	 * Here formatCode is taken as the style byte, not as a packed code.
	 */
	public ModifiedValue(final String valueIfAny, final int formatCode, final int styledColor) {
		this.valueIfAny = valueIfAny;
		this.formatCode = getFormatCodeForStyleAndColor(formatCode,styledColor);
	}

	
	public final String getValueIfAny() {
		return valueIfAny;
	}

	public final boolean getIsEmphasized() {
		return getIsEmphasizedFromFormatCode(this.formatCode);
	}

	/**
	 * @return value of 0, if there are no special color settings.
	 */
	public final int getRgbColor() {
		return getColorFromFormatCode(this.formatCode);
	}

	public final int getFormatting() {
		return this.formatCode;
	}

	public final String toString() {
		return this.valueIfAny!=null ? this.valueIfAny : "";
	}

	
	
	/**
	 * Equal only when the packed format codes match and ObjectUtil.refEquals accepts the two
	 * values.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof ModifiedValue) {
			ModifiedValue otherModifiedValue = (ModifiedValue)object;
			if (this.formatCode==otherModifiedValue.formatCode) {
	            if (ObjectUtil.refEquals(this.valueIfAny, otherModifiedValue.valueIfAny)) {
					result = true;
	            }
			}
		}
		return result;
	}

	
	
	public int hashCode() {
		return (formatCode ^ 0x11)
			^ (valueIfAny!=null ? valueIfAny.hashCode() : 0);
	}



	public static int getColorFromFormatCode(int formatCode) {
		return formatCode & 0xFFFFFF;
	}

	public static boolean getIsEmphasizedFromFormatCode(int formatCode) {
		// The signed shift brings the style byte down to the low bits; 0x08FF0000 gives 8, and its
		// bit 3 marks emphasis.
		return (((formatCode>>24) & ModifiedValue.STYLE__EMPHASIZED) > 0);
	}

	public static int getFormatCodeForStyleAndColor(int style, int styledColor) {
		return (style<<24) | styledColor;
	}

	public static int getFormatCodeForEmphasizedText() {
		return getFormatCodeForStyleAndColor(ModifiedValue.STYLE__EMPHASIZED, 0);
	}

}
