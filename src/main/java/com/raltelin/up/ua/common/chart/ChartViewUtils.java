/*
 * Holds chart drawing constants and palette helpers. Four fixed 12-entry tables give fill, outline
 * and two-stop gradient colors, and the helpers build palettes of any size by cycling through
 * them. Three lookup tables built at class load cover counts 0 to 19. A separate HSV path spreads
 * hues evenly instead, and the last helpers blend two colors or replace a color's alpha. Colors
 * are packed ARGB ints with alpha in the top byte.
 */
package com.raltelin.up.ua.common.chart;

import java.lang.reflect.Array;

/**
 * Utility for accessing chart-related colors and bounds.
 */
public final class ChartViewUtils
{
  /**
   * Conversion factors 180/pi and pi/180, and tan 60 degrees, the square root of 3, to three
   * decimals.
   */
  public static final float DEGREES_PER_RADIAN = 57.29578f;
  public static final float RADIANS_PER_DEGREE = 0.017453292f;
  public static final float TAN_60_DEGREES = 1.732f;


  //-------------------------------------------------------------------------
  //
  // Colors
  //
  //-------------------------------------------------------------------------
  public static final int COLOR__SCREEN_BACKGROUND = 0xfff8f8f8;
  public static final int COLOR__BAR_GRAPH_ZERO_LINE = 0xff2e2e2e;
  public static final int COLOR__DIM_VALUE_LABEL = 0xff000000;

  /**
   * Base fill colors for dimension values; entries are reused cyclically
   * when more colors are needed than are listed here.
   */
  public static int[] COLOR__DIM_VALUES = new int[]
  {
    0xFFCD2E0C,
    0xFF0098CA,
    0xFFFAD31F,
    0xFF00991F,
    0xFF3C5EA3,
    0xFFFA760F,
    0xFFD8543A,
    0xFF49B9E6,
    0xFFE5CD61,
    0xFF31C350,
    0xFF647EB4,
    0xFFE39455,
  };
  /** Outlines */
  public static int[] COLOR__DIM_VALUE_OUTLINES = new int[]
  {
    0xFFB32507,
    0xFF0084B0,
    0xFFE0BC12,
    0xFF00801A,
    0xFF2D4C8A,
    0xFFE06504,
    0xFFBF442C,
    0xFF39A2CC,
    0xFFCCB54E,
    0xFF23A840,
    0xFF51699C,
    0xFFC97E42,
  };
  /** Gradient first colors */
  public static int[] COLOR__DIM_GRADIENT_VALUES_START = new int[]
  {
    0xFFDF3F1A,
    0xFF00C4FA,
    0xFFFFE73D,
    0xFF00BB27,
    0xFF496DBC,
    0xFFFF6A00,
    0xFFEA6F56,
    0xFF66CCFF,
    0xFFFFE87F,
    0xFF3FD45F,
    0xFF859CCC,
    0xFFF5A96B,
  };

  /** Gradient second colors */
  public static int[] COLOR__DIM_GRADIENT_VALUES_END = new int[]
  {
    0xFFB51800,
    0xFF006693,
    0xFFF0BD00,
    0xFF007D18,
    0xFF233E71,
    0xFFE45A00,
    0xFFD8543A,
    0xFF4290B8,
    0xFFCCB341,
    0xFF2C9443,
    0xFF4A6499,
    0xFFCC7C3D,
  };

  /**
   * Must stay below the four color tables: static fields initialize in textual order, so moving
   * these above them would read null arrays. Each table is indexed by value count, entry n holding
   * n colors for n from 1 to 19.
   */
  public static final int[][] COLOR__DIM_VALUE_FILLSS = computeDimValueColorss(false);
  public static final int[][] COLOR__DIM_VALUE_OUTLINESS = computeDimValueColorss(true);

  public static final int[][][] COLOR__DIM_VALUE_GRADIENTSSS = computeDimValueGradientColorsss();

  public static int[][] computeDimValueColorss(final boolean isOutline)
  {
    final int[][] colorss = new int[20][];
    // The first entry is a single neutral gray
    colorss[0] = new int[] { 0xff808080 };
    for (int i = 1; i < colorss.length; i++)
    {
      colorss[i] = isOutline ? getDimValueOutlineColors(i) : getDimValueFillColors(i);
    }
    return colorss;
  }


  public static int[][][] computeDimValueGradientColorsss()
  {
    // Creates 20 slots of two int[] each, but every top-level entry is then replaced, so entry n
    // ends up as n rows of start and end colors.
    final int[][][] pieSliceGradientColorss = (int[][][])Array.newInstance(int[].class, new int[] { 20, 2 });
    // The first entry is a single neutral gray gradient
    pieSliceGradientColorss[0] = new int[][] { { 0xff808080, 0xff808080 } };
    for (int i = 1; i < pieSliceGradientColorss.length; i++)
    {
      pieSliceGradientColorss[i] = getDimValueGradientColors(i);
    }
    return pieSliceGradientColorss;
  }


  /**
   * Cycles through the 12 base colors: for 14 colors, entries 12 and 13 repeat entries 0 and 1. A
   * count of 0 gives an empty array, and a negative count throws NegativeArraySizeException.
   */
  public static int[] getDimValueFillColors(final int numColors)
  {
    final int[] colors = new int[numColors];
    for (int i = 0; i < colors.length; i++)
    {
      colors[i] = COLOR__DIM_VALUES[i % COLOR__DIM_VALUES.length];
    }
    return colors;
  }


  public static int[] getDimValueOutlineColors(final int numColors)
  {
    final int[] colors = new int[numColors];
    for (int i = 0; i < colors.length; i++)
    {
      colors[i] = COLOR__DIM_VALUE_OUTLINES[i % COLOR__DIM_VALUE_OUTLINES.length];
    }
    return colors;
  }


  public static int[][] getDimValueGradientColors(final int numColors)
  {
    // Each row pairs the start and end colors found at the same cyclic index.
    final int[][] colors = new int[numColors][2];
    for (int i = 0; i < colors.length; i++)
    {
      colors[i][0] = COLOR__DIM_GRADIENT_VALUES_START[i % COLOR__DIM_GRADIENT_VALUES_START.length];
      colors[i][1] = COLOR__DIM_GRADIENT_VALUES_END[i % COLOR__DIM_GRADIENT_VALUES_END.length];
    }
    return colors;
  }


  /**
   * For 5 colors: 3 pairs at 60 degrees per hue. Pair 0 gives hues 0 and 180 at saturation 0.80
   * and value 0.60; pair 1 gives 60 and 240 at 0.45 and 0.90. Pair 2 gives 120 only, since index 5
   * is out of range, so an odd count drops the last second hue. A count of 0 returns an empty
   * array. The results have a zero alpha byte.
   */
  public static int[] computeDimValueFillColors(final int numColors)
  {
    // Generate pairs of hues having the same saturation and brightness,
    // starting at two diametrically opposed points on the color wheel and
    // going around the same distance to get all the hues. Saturation and
    // brightness alternate between two settings from one pair to the next.

    // Number of hue pairs (rounding up).
    final int numHuesDivTwo = (numColors + 1) / 2;

    // Figure out how many degrees of hue per color
    final float hueDegreesPerColor = 360f / (numHuesDivTwo * 2);

    int[] colors = new int[numColors];
    for (int i = 0; i < numHuesDivTwo; i++)
    {

      int firstColorIndex = 2 * i;
      if (firstColorIndex >= colors.length)
      {
        break;
      }
      int firstHueIndex = i;
      float firstHue = firstHueIndex * hueDegreesPerColor;
      float saturation = (i % 2 == 0) ? 0.80f : 0.45f;
      float value = (i % 2 == 0) ? 0.60f : 0.90f;
      colors[firstColorIndex] = computeRgbFromHsvColor(firstHue, saturation, value);

      int secondColorIndex = 2 * i + 1;
      if (secondColorIndex >= colors.length)
      {
        break;
      }
      int secondHueIndex = numHuesDivTwo + i;
      float secondHue = secondHueIndex * hueDegreesPerColor;
      colors[secondColorIndex] = computeRgbFromHsvColor(secondHue, saturation, value);
    }
    return colors;
  }


  /**
   * Hue is in degrees, saturation and value in 0..1; a hue of 360 wraps to the first hextant
   * through the % 6. For hue 90, saturation 0.5, value 0.8: hextant 1, remainder 0.5, p 0.4, q
   * 0.6, so r 0.6, g 0.8, b 0.4, roughly channels 153, 204, 102. No alpha bits are set.
   */
  private static int computeRgbFromHsvColor(final float hue, final float saturation, final float value)
  {
    // Standard HSV to RGB conversion.
    final float hueDivSixty = hue / 60;
    final float floorHueDivSixty = (float)Math.floor(hueDivSixty);

    final int hueHextant = ((int)floorHueDivSixty) % 6;
    final float hueHextantRemainder = hueDivSixty - floorHueDivSixty;

    final float p = value * (1 - saturation);
    final float q = value * (1 - hueHextantRemainder * saturation);
    final float t = value * (1 - (1 - hueHextantRemainder) * saturation);

    final float r;
    final float g;
    final float b;
    switch (hueHextant)
    {
      case 0:
        r = value; g = t; b = p;
        break;
      case 1:
        r = q; g = value; b = p;
        break;
      case 2:
        r = p; g = value; b = t;
        break;
      case 3:
        r = p; g = q; b = value;
        break;
      case 4:
        r = t; g = p; b = value;
        break;
      case 5:
      default:
        r = value; g = p; b = q;
        break;
    }
    return (floatToByteColor(r) << 16) | (floatToByteColor(g) << 8) | floatToByteColor(b);
  }


  private static int floatToByteColor(float floatColor)
  {
    // Truncates rather than rounds, then clamps to 0..255; 0.999 gives 254.
    int byteColor = (int)(255f * floatColor);
    if (byteColor < 0)
    {
      byteColor = 0;
    }
    else if (byteColor > 255)
    {
      byteColor = 255;
    }
    return byteColor;
  }


  public static int computeInterpolatedColor(final int firstColor,
                                             final int secondColor,
                                             final float secondColorWeight)
  {
    // Weights at or past either end return that input unchanged, keeping its own alpha.
    if (secondColorWeight <= 0f)
    {
      return firstColor;
    }
    else if (secondColorWeight >= 1f)
    {
      return secondColor;
    }
    // Dividing both weights by 255 puts each mixed channel back in 0..1 for floatToByteColor,
    // which scales by 255 again. Blending a channel of 200 with 100 at weight 0.25 gives about
    // 175. Input alpha is dropped, and the result is always opaque.
    final float firstColorWeight = (1 - secondColorWeight) / 255f;
    final float secondColorScale = secondColorWeight / 255f;

    final int r = floatToByteColor(((firstColor >> 16) & 0xff) * firstColorWeight +
                                   ((secondColor >> 16) & 0xff) * secondColorScale);
    final int g = floatToByteColor(((firstColor >> 8) & 0xff) * firstColorWeight +
                                   ((secondColor >> 8) & 0xff) * secondColorScale);
    final int b = floatToByteColor(((firstColor) & 0xff) * firstColorWeight +
                                   ((secondColor) & 0xff) * secondColorScale);

    return 0xff000000 | (r << 16) | (g << 8) | b;
  }


  public static int getColorWithAlpha(final int color, final float alpha)
  {
    // Keeps the color's RGB and sets alpha to alpha times 255, truncated, so 0.5 gives 127.
    return (((int)(alpha * 255)) << 24) | (0xffffff & color);
  }
}
