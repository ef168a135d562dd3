package com.raltelin.up.ua.common.util;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaMathUtils;

import java.math.BigDecimal;

/**
 * Common utility methods for dealing with numbers and converting them to
 * strings.
 */
public final class UaNumberUtils {

  /**
   * Index i is the postfix for 10^(3 * i); both arrays start with "" for values that are not
   * scaled.
   */
  private static final String[] SHORT_SCALE_POSTFIXES = {"", " Thousand", " Million", " Billion", " Trillion"};
  private static final String[] ONE_LETTER_POSTFIXES = {"", "k", "M", "B", "T"};

  /**
   * Paired by index with logTablePowersOfTwo, e.g. 1e256 with 256; the powers of two add up to
   * 511, which covers every power up to 308.
   */
  private static final double[] logTablePowersOfTen =
    { 1e256, 1e128, 1e64, 1e32, 1e16, 1e8, 1e4, 1e2, 1e1 };
  private static final int[] logTablePowersOfTwo =
    { 1 << 8, 1 << 7, 1 << 6, 1 << 5, 1 << 4, 1 << 3, 1 << 2, 1 << 1, 1 << 0 };
  //obtained lazily from the platform on first use
  private static UaMathUtils uaMathUtilsIfAny = null;

  public static String getHRStringWithShortScalePostfixes(final double data, int minPrecision, boolean isDiscrete) {
    return getHRStringWithPostfixes(data,minPrecision,isDiscrete,SHORT_SCALE_POSTFIXES);
  }

  public static String getHRStringWithOneLetterPostfixes(double data, int minPrecision, boolean isDiscrete) {
    return getHRStringWithPostfixes(data,minPrecision,isDiscrete,ONE_LETTER_POSTFIXES);
  }

  /**
   * Formats input data to have at least the given amount of precision and
   * then adds a postfix (e.g. thousand, million) for each group of three
   * digits dropped before the decimal place. The last postfix is used for
   * anything larger.
   * @param data the number to format; negative numbers get a leading "-".
   * @param minPrecision the minimum number of digits to include in the
   *                     formatted output.
   * @param isDiscrete indicates if given input is integer number; if it has fewer digits than minPrecision
   *                   it is returned rounded, without postfix
   * @param postfixes the postfixes for each group of three digits, starting with none
   * @return a string formatted version of data suitable for display.
   */
  public static String getHRStringWithPostfixes(final double data, int minPrecision, boolean isDiscrete, String[] postfixes) {
    // Negative input recurses on its magnitude, so the code below only sees values of zero or
    // more.
    if(data < 0) {
      return "-" + getHRStringWithPostfixes(-data,minPrecision,isDiscrete,postfixes);
    }
    
    // Cached on first use, so the Platform instance must be ready before the first call.
    if(uaMathUtilsIfAny == null) {
        uaMathUtilsIfAny = Platform.getInstance().getMathUtils();
    }

    // e.g. 12345 gives log10 of about 4.09, so 5 digits.
    int numDigitsBeforeDecimal = data == 0 ? 1 : (int) uaMathUtilsIfAny.log10(data) + 1;
	//check discrete values - return just rounded number
	if(isDiscrete && numDigitsBeforeDecimal < minPrecision) {
		  // Rounds half up, e.g. 12.5 gives "13".
		  return Long.toString((long)Math.floor(data + 0.5));
	}

    String decPart = null;
    String fracPart = null;
    String postfix = null;
    // e.g. 1234567 with minPrecision 3: 7 digits stop at i = 2, 6 zeros are dropped and 1 digit is
    // left, so 2 fraction digits give "1.23 Million".
    for(int i=0; i < postfixes.length; i++) {

      // If we are using more digits than normal or if we are going
      // out of the range of our label list, then we use the current
      // postfix.
      if(
          numDigitsBeforeDecimal <= (i + 1) * 3 ||
          i == postfixes.length-1) {

        // Drop an appropriate number of digits and assign the
        // appropriate suffix.
        {
          int numZeroesImpliedByPostfix = i * 3;
          double pow10NumZeroesImpliedByPostfix =
            pow10(numZeroesImpliedByPostfix);
          numDigitsBeforeDecimal -= numZeroesImpliedByPostfix;
          int numExtraDigitsBeforeDecimal =
            numDigitsBeforeDecimal - minPrecision;
          if(numExtraDigitsBeforeDecimal < 0) {
            // Not enough digits before the decimal place, so add
            // digits after it.
            double dataThousands =
              Math.floor(data / pow10NumZeroesImpliedByPostfix);
            int requiredDigitsAfterDecimal =
              minPrecision - numDigitsBeforeDecimal;
            decPart = Long.toString((long)dataThousands);
            // Fraction digits are truncated, not rounded.
            fracPart = Long.toString(
                (long)(   (data / pow10NumZeroesImpliedByPostfix
                          - dataThousands)
                       * pow10(requiredDigitsAfterDecimal)));
            while (fracPart.length() < requiredDigitsAfterDecimal) {
              fracPart = "0" + fracPart;
            }
                       fracPart = new StringBuffer(".").append(fracPart).toString();
          } else {
            // e.g. 123456 with minPrecision 2: i = 1 leaves 3 digits, 1 extra, so floor(123456 /
            // 10^4) * 10 = 120 gives "120 Thousand".
            double dataThousands =
              Math.floor(
                  data /
                  pow10(
                      numExtraDigitsBeforeDecimal +
                      numZeroesImpliedByPostfix
                  )
              ) * pow10(numExtraDigitsBeforeDecimal);
            decPart = Long.toString((long)dataThousands);
            fracPart = "";
          }
          postfix = postfixes[i];
        }
        // The last index always matches, so postfixes must not be empty or decPart and postfix
        // stay null.
        break;
      }
    }

    return new StringBuffer(String.valueOf(decPart)).append(fracPart).append(postfix).toString();
  }

  /**
   * Returns a representation of this double with no more than
   * maxPrecision digits after the decimal point.  Extra digits are
   * rounded half up by their first dropped digit.
   */
  public static String doubleToString(double value, int maxPrecision) {
    String valueString = toPlainString(value);
    int decimalIndex = valueString.indexOf('.');
    int precision;

    // If there is no decimal point in this string then there are no
    // digits after it.
    if( decimalIndex < 0) {
      precision = 0;
    } else {
      precision = valueString.length() - 1 - decimalIndex;
    }

    if(precision > maxPrecision) {
      // roundPoint is the index of the last kept digit and roundChar is the first dropped one.
      int roundPoint = decimalIndex + maxPrecision;
      char roundChar = valueString.charAt(roundPoint + 1);
      switch(roundChar) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
        valueString = valueString.substring(0, decimalIndex + 1 + maxPrecision);
        break;
      // e.g. 2.346 with 2 digits becomes 2.356, cut to "2.35"; 9.996 becomes 10.006, cut to
      // "10.00".
      default:
        // All right, so we have to do some rounding here, let's bump
        // the number away from zero by 1/(10^maxPrecision).
        valueString = toPlainString((value < 0 ? -1d : 1d)/pow10(maxPrecision) + value);
        // the bump may have added a digit before the decimal point
        int bumpedDecimalIndex = valueString.indexOf('.');
        if (bumpedDecimalIndex < 0) {
          bumpedDecimalIndex = decimalIndex;
        }
        valueString = valueString.substring(0, bumpedDecimalIndex + 1 + maxPrecision);
      }
    }

    return valueString;
  }

  /**
   * Returns string with no trailing ".0" if value is a whole number or a string
   * with all significant digits of a double if it is not whole.
   */
  public static String doubleToString(double value) {

    String valueString = Double.toString(value);

    // e.g. "5.0" becomes "5", while "5.25" is kept.
    if (valueString.endsWith(".0")) {
      valueString = valueString.substring(0, valueString.length() - 2);
    }

    return valueString;
  }  

  /**
   * Returns the smallest power of two that is greater than or equal
   * to the given input.  If the input is less than or equal to zero,
   * then one will be returned.
   */
  public static long nextPowerOf2(int i) {

    // A power of two is returned as is; the bit trick below would move it to the next one up.
    if(i <= 0) {
      return 1;
    } else if((i & (i-1)) == 0) {
      return i;
    }

    // Widening to long lets the result 2^31 fit, e.g. Integer.MAX_VALUE returns 2147483648; 5
    // smears to 0b111 and returns 8.
    long l = i & 0xFFFFFFFFl; // convert to long
    l |= l >> 1l;
    l |= l >> 2l;
    l |= l >> 4l;
    l |= l >> 8l;
    l |= l >> 16l;
    return l + 1;
  }

  /**
   * Returns the parsed string value if its not null. Otherwise returns
   * the default passed in
   * 
   * @param toParse a string representing an int which should be parsed to an int
   * @param defVal a default value to use if you can't parse
   * @return toParse parsed to an int or defVal if no parse could be performed
   */
  public static int parseIntNoThrow(String toParse, int defVal) {
    if (toParse == null)
      return defVal;
    
    // Any parse failure, including an empty or out-of-range string, yields defVal.
    try {
      return Integer.parseInt(toParse);
    } catch (Exception e) {
      return defVal;
    }
  }
  

  /**
   * Returns the number of characters after the decimal point in the
   * string form of a double, or zero if there is no decimal point.
   */
  public static int getNumDigitsAfterDecimal(double value) {
    String valueString = Double.toString(value);
    int decimalIndex = valueString.indexOf('.');
    return (decimalIndex < 0)?0:(valueString.length() - 1 - decimalIndex);
  }

  /**
   * Returns Double.toString of the value, written without an exponent.
   */
  private static String toPlainString(double value) {
    String valueString = Double.toString(value);
    if (valueString.indexOf('E') < 0) {
      return valueString;
    }
    return new BigDecimal(valueString).stripTrailingZeros().toPlainString();
  }

  /**
   * Returns ten raised to the absolute value of the given power.
   */
  private static double pow10(int power) {
    // Negative powers give 10 raised to their absolute value, not a fraction; above 308 a double
    // would overflow.
    if(power < 0) {
      return pow10(-power);
    } else if(power > 308) {
      throw new IllegalArgumentException();
    }
    double[] logTable = logTablePowersOfTen;
    int[] logTable2 = logTablePowersOfTwo;

    double ret = 1;
    // Greedy binary split of the power, e.g. 10 = 8 + 2 gives 1e8 * 1e2.
    for(int i=0; power > 0; i++) {
      if(power >= logTable2[i]) {
        power -= logTable2[i];
        ret *= logTable[i];
      }
    }
    return ret;
  }
}
