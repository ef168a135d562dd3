package com.raltelin.util.color;

/**
 * Contains utilites for performing HSV color operations.
 */
public final class HsvColorUtils
{

  /**
   * Converts a HSV color (hue, saturation, value) to a regular RGB color
   * value.
   *
   * @param  h  the hue value for the color (from 0.0 to 360).
   * @param  s  the saturation value for the color (from 0.0 to 1.0).
   * @param  v  the value for the color (from 0.0 to 1.0).
   *
   * @return an integer value representing the equivalent RGB color to the
   *         specified HSV color.
   */
  public static int HSVtoRGB(final float h, float s, float v)
  {
    if (v < 0.0f)
    {
      v = 0.0f;
    }
    else if (v > 1.0f)
    {
      v = 1.0f;
    }

    final float r, g, b;

    if (s <= 0.0f)
    {
      // achromatic (grey)
      r = v;
      g = v;
      b = v;
    }
    else
    {
      if (s > 1.0f)
      {
        s = 1.0f;
      }

      float fixedHue = h;
      if (fixedHue < 0.0f)
      {
        fixedHue = 0.0f;
      }
      else if (fixedHue > 360.0f)
      {
        fixedHue = 360.0f;
      }
      float pivot = fixedHue / 60.0f;

      if (pivot >= 6.0f)
      {
        // 360 degrees wraps back to sector 0
        pivot = 0.0f;
      }

      final float f = pivot - (float) Math.floor(pivot);
      final float p = v * (1.0f - s);
      final float q = v * (1.0f - (s * f));
      final float t = v * (1.0f - (s * (1.0f - f)));

      switch ((int) pivot)
      {
        case 0:
          r = v;
          g = t;
          b = p;
          break;
        case 1:
          r = q;
          g = v;
          b = p;
          break;
        case 2:
          r = p;
          g = v;
          b = t;
          break;
        case 3:
          r = p;
          g = q;
          b = v;
          break;
        case 4:
          r = t;
          g = p;
          b = v;
          break;
        default:
          r = v;
          g = p;
          b = q;
          break;
      }
    }

    final int red = (int) ((r * 255.0f) + 0.5f);
    final int green = (int) ((g * 255.0f) + 0.5f);
    final int blue = (int) ((b * 255.0f) + 0.5f);

    // Generate new color.
    final int result = (red << 16) | (green << 8) | blue;

    return result;
  }

  /**
   * Converts a regular RGB color value to a HSV (hue, saturation, value)
   * vector.
   *
   * @param  rgbColor  the RGB color to convert.
   * @param  hsvVals   the newly created HSV vector if the <code>hsvVals</code>
   *                   parameter is <code>null</code>. If
   *                   <code>hsvVals</code> is non-<code>null</code>, this
   *                   array is returned with its elements changed to the
   *                   HSV values for the corresponding RGB color value
   *                   specified in <code>rgbColor</code>.
   *
   * @return the HSV components of the color.
   */
  public static float[] RGBtoHSV(final int rgbColor, float[] hsvVals)
  {

    final float[] map = new float[3];
    if (hsvVals == null)
    {
      hsvVals = new float[3];
    }

    map[0] = ((rgbColor >> 16) & 0xFF) / 255.0f;
    map[1] = ((rgbColor >> 8) & 0xFF) / 255.0f;
    map[2] = (rgbColor & 0xFF) / 255.0f;

    // compute the min and max values to figure out which component is dominant
    {
      float min = map[0];
      int dominant = 0;
      for (int index = 1; index < 3; ++index)
      {
        final float value = map[index];
        if (value > map[dominant])
        {
          dominant = index;
        }

        if (value < min)
        {
          min = value;
        }
      }

      // compute value and saturation
      final float value = map[dominant];
      float saturation;
      if (value > 0.0f)
      {
        saturation = (value - min) / value;
      }
      else
      {
        saturation = 0.0f;
      }

      float hue;
      if (value > min)
      {
        hue = 60.0f * ((map[(dominant + 1) % 3] - map[(dominant + 2) % 3]) /
          (value - min)) + dominant * 120;
      }
      else
      {
        hue = 0.0f;
      }

      if (hue < 0.0f)
      {
        hue += 360.0f;
      }

      hsvVals[0] = hue;
      hsvVals[1] = saturation;
      hsvVals[2] = value;
    }

    return hsvVals;
  }

  /**
   * Returns a color that has a greater contrast with regards to
   * <code>backgroundColor</code> than <code>originalForegroundColor</code>.
   *
   * @param originalForegroundColor the original foreground color, as a
   *                                non-alpha-blended RGB value.
   * @param backgroundColor the background color, as a non-alpha-blended RGB
   *                        value.
   *
   * @return if the <code>originalForegroundColor</code> provides sufficient
   *         contrast with <code>backgroundColor</code>, then the
   *         <code>originalForegroundColor</code> is returned verbatim.
   *         Otherwise, a color with the same hue as
   *         <code>originalForegroundColor</code> is returned that ensures a
   *         significant contrast with <code>backgroundColor</code>.
   */
  public static int getForegroundColorContrastingWithBackgroundColor(
          final int originalForegroundColor, final int backgroundColor)
  {
    // Rather than play with the RGB values, this method plays with the
    // sat/value values.
    final float[] hsv = RGBtoHSV(backgroundColor, null);
    final float[] hsv2 = RGBtoHSV(originalForegroundColor, null);

    final float sat1 = hsv[1];
    final float val1 = hsv[2];
    float sat2 = hsv2[1];
    float val2 = hsv2[2];

    final float valDiff = Math.abs(val2 - val1);
    final float satDiff = Math.abs(sat2 - sat1);

    if ((valDiff > 0.4f && satDiff > 0.4f) ||
        (satDiff > 0.75 && val2 >= 0.5f) ||
        (val2 - val1 > 0.2 && sat1 - sat2 > 0.2))
    {
      // The colors already differ strongly; only brighten the foreground
      // on a dark background.
      if (val1 < 0.5f)
      {
        val2 = 1.0f;
      }
      // leave val2 as-is otherwise
    }
    else
    {
      boolean greys = false;
      if (sat2 < 0.1f)
      {
        // The foreground is very desaturated, are we working with greys?
        greys = true;
      }

      // Greys may be darkened all the way to black.
      final float maxNewVal = greys ? 0.0f : 0.3f;

      // On a light background darken the foreground, on a dark one use
      // full value.
      if (val1 >= 0.5f)
      {
        final float ultimateVal = val1 - 0.4f;
        val2 = Math.min(ultimateVal, maxNewVal);
      }
      else
      {
        val2 = 1.0f;
      }

      // Keep the original value unless the new one is further from the
      // background's.
      if (Math.abs(val2 - val1) <= Math.abs(hsv2[2] - val1))
      {
        val2 = hsv2[2];
      }

      // Pick a target saturation away from the background's.
      final float maxNewSat = 0.3f;
      if (sat1 >= 0.5f)
      {
        // then we'll reduce the saturation.
        final float ultimateSat = sat1 - 0.4f;
        sat2 = Math.min(ultimateSat, maxNewSat);
      }
      else
      {
        sat2 = 0.9f;
      }

      // Keep the original saturation for greys, or when the new one is lower
      // or no further from the background's.
      if (hsv2[1] < 0.1f || sat2 < hsv2[1] ||
          Math.abs(sat2 - sat1) <= Math.abs(hsv2[1] - sat1))
      {
        sat2 = hsv2[1];
      }
    }
    
    return HSVtoRGB(hsv2[0], sat2, val2);
  }


}
