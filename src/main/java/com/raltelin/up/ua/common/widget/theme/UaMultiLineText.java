package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;
import com.raltelin.util.j2me.collections.J2meIntArrayList;
import com.raltelin.util.j2me.collections.WlArrayList;

/*
 * A shared implementation for classes that support multiple lines of text.
 */
public final class UaMultiLineText {

  /**
   * Added between consecutive lines by both getTotalHeight and paint, which must agree or measured
   * and drawn heights differ.
   */
  private static final int LINE_SPACING = 1;
  
  private static final char[] WHITESPACE_CHARS = new char[] { " ".charAt(0), "\t".charAt(0), "\n".charAt(0) };
  private static final char[] SEP_CHARS = new char[] { " ".charAt(0), "\t".charAt(0), "\n".charAt(0), "-".charAt(0) };

  /**
   * Shared empty arrays stand in for null so layout reads .length without checks.
   */
  private static final FontProvider[] NO_SUBSTR_FONT_PROVIDERS = new UaMultiLineText.FontProvider[0];
  private static final ImageProvider[] NO_IMAGE_PROVIDERS = new UaMultiLineText.ImageProvider[0];
  
  /**
   * lineBreakIndexList has one entry per break, and the width and height lists one per line.
   * layoutBreakList holds line, font and image breaks in text order for paint.
   */
  private final J2meIntArrayList lineBreakIndexList;
  private final J2meIntArrayList lineWidthList;
  private final J2meIntArrayList lineHeightList;
  private final WlArrayList layoutBreakList;

  private final UaThemeAttrs.ForFont.Provider defaultFontAttrsProvider;
  private FontProvider[] substrFontProviders;
  private ImageProvider[] imageProviders;
  private final char[] separatorChars;
  private final boolean truncateText;

  private int lineWidth;
  private int widthToExcludeFromFirstLine;
  private String textIfAny;

  
  // Temporary objects, to avoid memory allocation.
  private final J2meIntArrayList tmpLineBreakIndexList;
  private final J2meIntArrayList tmpLineHeightList;
  private final J2meIntArrayList tmpLineWidthList;
 
  
  /*
   * Create a new UaMultiLineText. The text is initially unset.
   */
  public UaMultiLineText(UaThemeAttrs.ForFont.Provider fontAttrsProvider, boolean allowLineBreaksOnHyphens,
                         boolean truncateText) {
    super();

    // Eager allocate some common-case stuff.
    lineBreakIndexList = new J2meIntArrayList(4);
    lineWidthList = new J2meIntArrayList(4);
    lineHeightList = new J2meIntArrayList(4);
    layoutBreakList = new WlArrayList(4);
    // Create some temporary objects, to avoid memory allocation.
    tmpLineBreakIndexList = new J2meIntArrayList(4);
    tmpLineHeightList = new J2meIntArrayList(4);
    tmpLineWidthList = new J2meIntArrayList(4);

    if (fontAttrsProvider == null) {
      throw new IllegalArgumentException();
    }
    defaultFontAttrsProvider = fontAttrsProvider;
    substrFontProviders = NO_SUBSTR_FONT_PROVIDERS;
    imageProviders = NO_IMAGE_PROVIDERS;
    // With hyphens allowed, a line may end just after a '-'.
    separatorChars = (allowLineBreaksOnHyphens) ? SEP_CHARS : WHITESPACE_CHARS;
    this.truncateText = truncateText;
  }
  
  public UaMultiLineText(UaThemeAttrs.ForFont.Provider fontAttrsProvider) {
    // By default hyphens allow breaks and the last line is truncated.
    this(fontAttrsProvider, true, true);
  }

  
  /**
   * @return true if this text is multiline, false otherwise.
   */
  public boolean isMultiline() {
    return getNumLines() > 1;
  }
  
  public int getPreferredHeight(int maxWidth, int widthToExcludeFromFirstLine, String str,
                                int maxLines, boolean breakLongWords) {
    return getPreferredHeight(maxWidth, widthToExcludeFromFirstLine, str, maxLines, breakLongWords, NO_SUBSTR_FONT_PROVIDERS);
  }
  
  public int getPreferredHeight(int maxWidth, int widthToExcludeFromFirstLine, String str,
                                int maxLines, boolean breakLongWords, FontProvider[] substrFontProvidersIfAny) {
    return getPreferredHeight(maxWidth, widthToExcludeFromFirstLine, str, maxLines, breakLongWords,
                              substrFontProvidersIfAny, NO_IMAGE_PROVIDERS);
  }
  
  public int getPreferredHeight(int maxWidth, int widthToExcludeFromFirstLine, String str,
                                int maxLines, boolean breakLongWords,
                                FontProvider[] substrFontProvidersIfAny, ImageProvider[] imageProvidersIfAny) {
    FontProvider[] effectiveFontProviders = (substrFontProvidersIfAny == null) 
                                          ? NO_SUBSTR_FONT_PROVIDERS : substrFontProvidersIfAny;
    ImageProvider[] effectiveImageProviders = (imageProvidersIfAny == null) 
                                          ? NO_IMAGE_PROVIDERS : imageProvidersIfAny;
    // Scratch lists keep the stored layout untouched. Sharing them means two measurements on one
    // instance cannot overlap.
    J2meIntArrayList lineBreakIndexList = tmpLineBreakIndexList;
    J2meIntArrayList lineHeightList = tmpLineHeightList;
    // Layout the lines
    layoutText(maxWidth, widthToExcludeFromFirstLine, str, maxLines, breakLongWords,
               truncateText, effectiveFontProviders, effectiveImageProviders,
               lineBreakIndexList, null, null, lineHeightList);
    // Get the total height of the laid-out lines
    int maxLineHeight = getTotalHeight(lineHeightList);
    // This is the total of all lines, not the tallest one.
    return maxLineHeight;
  }

  
  public int getRequiredHeight() {
    int maxLineHeight = 0;
    // Null or empty text gives 0 even if the lists still hold an earlier layout.
    if ((textIfAny != null) && (textIfAny.length() > 0)) {
      maxLineHeight = getTotalHeight(lineHeightList);
    }
    return maxLineHeight;
  }

  
  public int getRequiredWidth() {
    int maxLineWidthSoFar = 0;
    // Null text gives 0 whatever the lists hold from an earlier layout.
    if (textIfAny != null) {
      // Find the maximum width line.
      int numLines = lineWidthList.getSize();
      for (int i = 0; i < numLines; i++) {
        int lineWidth = lineWidthList.get(i);
        if (lineWidth > maxLineWidthSoFar) {
          maxLineWidthSoFar = lineWidth;
        }
      }
    }
    return maxLineWidthSoFar;
  }

  
  /**
   * Sets the text of this text field
   *  
   * @param str The new string. May be null to clear the text field.
   */ 
  public void updateLineLayout(int lineWidth, int widthToExcludeFromFirstLine, String str,
                               int maxLines, boolean breakLongWords) {
    updateLineLayout(lineWidth, widthToExcludeFromFirstLine, str, maxLines, breakLongWords, null);
  }
  
  /**
   * Sets the text of this text field
   *  
   * @param str The new string. May be null to clear the text field.
   */  
  public void updateLineLayout(int lineWidth, int widthToExcludeFromFirstLine, String str,
                               int maxLines, boolean breakLongWords, FontProvider[] substrFontProvidersIfAny) {
    updateLineLayout(lineWidth, widthToExcludeFromFirstLine, str, maxLines, breakLongWords,
                     substrFontProvidersIfAny, null);
  }
  
  /**
   * Sets the text of this text field
   *  
   * @param str The new string. May be null to clear the text field.
   */  
  public void updateLineLayout(int lineWidth, int widthToExcludeFromFirstLine, String str,
                               int maxLines, boolean breakLongWords, FontProvider[] substrFontProvidersIfAny,
                               ImageProvider[] imageProvidersIfAny) {
    this.lineWidth = lineWidth;
    this.widthToExcludeFromFirstLine = widthToExcludeFromFirstLine;
    // replace() keeps the length, so break indices computed from str below also index textIfAny,
    // which paint draws.
    this.textIfAny = (str == null) ? null : str.replace('\n', ' ');
    this.substrFontProviders = (substrFontProvidersIfAny == null) 
                             ? NO_SUBSTR_FONT_PROVIDERS : substrFontProvidersIfAny; 
    this.imageProviders = (imageProvidersIfAny == null) 
                        ? NO_IMAGE_PROVIDERS : imageProvidersIfAny; 
    // A null text skips layout, leaving the previous layout's lists in place; readers check
    // textIfAny first.
    if (str != null) {
      // Layout the lines
      layoutText(lineWidth, widthToExcludeFromFirstLine, str,
                 maxLines, breakLongWords, truncateText,
                 this.substrFontProviders, this.imageProviders,
                 lineBreakIndexList, layoutBreakList,
                 lineWidthList, lineHeightList);
    }
  }

  
  /**
   * @return The minimal layout width, at most maxWidth, found by binary search for the given text and maxLines.
   */
  public int getRequiredWidthForNumLines(int maxWidth, int widthToExcludeFromFirstLine, String str,
                                         int maxLines, boolean breakLongWords) {
   return getRequiredWidthForNumLines(maxWidth, widthToExcludeFromFirstLine, str, maxLines, breakLongWords, NO_SUBSTR_FONT_PROVIDERS);
  }
  
  /**
   * @return The minimal layout width, at most maxWidth, found by binary search for the given text and maxLines.
   */
  public int getRequiredWidthForNumLines(int maxWidth, int widthToExcludeFromFirstLine, String str,  
                                         int maxLines, boolean breakLongWords, 
                                         FontProvider[] substrFontProvidersIfAny) {
    return getRequiredWidthForNumLines(maxWidth, widthToExcludeFromFirstLine, str,
                                       maxLines, breakLongWords, substrFontProvidersIfAny, NO_IMAGE_PROVIDERS);
  }
  
  /**
   * @return The minimal layout width, at most maxWidth, found by binary search for the given text and maxLines.
   */
  public int getRequiredWidthForNumLines(int maxWidth, int widthToExcludeFromFirstLine, String str,  
                                         int maxLines, boolean breakLongWords, 
                                         FontProvider[] substrFontProvidersIfAny,
                                         ImageProvider[] imageProvidersIfAny) {
    // Binary search on width to find minimum requiredLayoutWidth.
    int requiredLayoutWidth = maxWidth;
    int minLayoutWidth = 0;
    FontProvider[] effectiveFontProviders = (substrFontProvidersIfAny == null) 
                                          ? NO_SUBSTR_FONT_PROVIDERS : substrFontProvidersIfAny;
    ImageProvider[] effectiveImageProviders = (imageProvidersIfAny == null)
                                            ? NO_IMAGE_PROVIDERS : imageProvidersIfAny;

    // These locals shadow the fields and point at the scratch lists, so measuring leaves the
    // layout that paint uses unchanged.
    J2meIntArrayList lineBreakIndexList = tmpLineBreakIndexList;
    J2meIntArrayList lineWidthList = tmpLineWidthList;
    // requiredLayoutWidth is the smallest width known to work (maxWidth is assumed to), and
    // minLayoutWidth is one that does not. The loop stops when they are adjacent. Example:
    // maxWidth 100 tries 50, then 25 or 75, and so on. A maxWidth of 1 or less skips the loop and
    // is returned as is.
    while ((minLayoutWidth + 1) < requiredLayoutWidth) {
      // Layout below runs with truncation off so overflowing lines report their real width;
      // clamped widths would make every test seem to fit.
      int testWidth = (minLayoutWidth + requiredLayoutWidth) / 2;
      // Layout these lines
      layoutText(testWidth, widthToExcludeFromFirstLine, str, 
          maxLines, breakLongWords, false,
          effectiveFontProviders, effectiveImageProviders, lineBreakIndexList, null,
          lineWidthList, null);
      // Check for longest line under test.
      int testWidthSoFar = 0;
      boolean fitInTestWidth = true;
      for (int i = 0; i < lineWidthList.getSize(); i++) {
        int lineWidth = lineWidthList.get(i);
        if (lineWidth > testWidth) {
          fitInTestWidth = false;
          if (lineWidth > testWidthSoFar) {
            testWidthSoFar = lineWidth;
          }
        }
      }
      
      if (fitInTestWidth) {
        // Change the upper bound.
        requiredLayoutWidth = testWidth;
      } else {
        // Change the lower bound.
        minLayoutWidth = testWidth;
        // A failed test still tightens the upper bound to the widest overflowing line when that is
        // narrower.
        if (testWidthSoFar < requiredLayoutWidth) {
          requiredLayoutWidth = testWidthSoFar;
        }
      }
    }
    
    return requiredLayoutWidth;
  }
  
  
  /**
   * This method sets substring font attributes (font type, size, color)
   *
   * @param substrFontProvidersIfAny An array of FontProviders that represent
   *   the font attributes of substrings within the text. Each FontProvider should
   *   have a provider reference to the font attributes of its substring, and also
   *   an "end index" that represents the *exclusive* end-index in the textIfAny to
   *   which the substring attributes apply. (The start-index of a given attribute
   *   set is assumed to be the end-index of the preceding attribute set, or 0 if
   *   there is no preceding attribute set.) Defaults to defaultFontAttrsProvider attrs.
   */
  public void setSubstringFontAttrs(FontProvider[] substrFontProvidersIfAny) {
    // This does not relayout. Breaks from the last updateLineLayout stay, and only paint's initial
    // font reads this array.
    substrFontProviders = (substrFontProvidersIfAny == null)
                        ? NO_SUBSTR_FONT_PROVIDERS : substrFontProvidersIfAny;
  }


  public void paint(UaGraphicsContext g, int x, int y) {
    paint(g, x, y, UaContentAlignment.Horizontal.LEFT);
  }

  public void paint(UaGraphicsContext g, int x, int y, UaContentAlignment.Horizontal horizontalAlignment) {
    paint(g, x, y, horizontalAlignment, UaContentAlignment.Vertical.MIDDLE);
  }

  public void paint(UaGraphicsContext g, int x, int y, UaContentAlignment alignment) {
    paint(g, x, y, alignment.getHorizontal(), alignment.getVertical());
  }

  public void paint(UaGraphicsContext g, int x, int y,
                    UaContentAlignment.Horizontal horizontalAlignment,
                    UaContentAlignment.Vertical verticalAlignment) {
    // This return comes before pushBounds, so no popBounds is owed.
    if ((textIfAny == null) || (textIfAny.length() <= 0)) {
      return;
    }
    
    // Paint the content in the bounds associated with the paint operation.
    g.pushBounds(x, y, g.getWidth() - x, g.getHeight() - y);
    
    // Perform preferred font setup on graphics context to keep it ready for drawing text.
    UaThemeAttrs.ForFont curFontAttrs =
      (substrFontProviders.length > 0) ? substrFontProviders[0].getFontAttrsProvider().getAttrs()
                                       : defaultFontAttrsProvider.getAttrs();
    // Only the first provider's font is set up front; later fonts come from FontLayoutBreak
    // entries in order.
    UaTheme.prepDrawableForText(g, curFontAttrs);

    String str = textIfAny;
    int strLen = str.length();
    int drawIndex = 0;
    int heightSoFar = 0;
    int lineIndex = 0;
    int curX = 0;
    int numBreaks = layoutBreakList.getSize();
    if (UaContentAlignment.Horizontal.CENTER.equals(horizontalAlignment)) {
      curX = (lineWidth - lineWidthList.get(lineIndex)) / 2;
    } else if (UaContentAlignment.Horizontal.RIGHT.equals(horizontalAlignment)) {
      curX = lineWidth - lineWidthList.get(lineIndex);
    } else {
      curX = widthToExcludeFromFirstLine;
    }
    for (int i = 0; i < numBreaks; i++) {
      int lineHeight = lineHeightList.get(lineIndex);
      LayoutBreak layoutBreak = (LayoutBreak)layoutBreakList.get(i);
      int breakIndex = layoutBreak.getIndex();
      // Draw the text so we have progressed index = breakIndex.
      int textLenToBreak = g.getFont().getTextWidth(str, drawIndex, breakIndex);
      // Width was measured with g's current font, which earlier font breaks have switched, so curX
      // tracks the drawn text. Consecutive breaks at one index give an empty run, which is not
      // drawn.
      if (textLenToBreak > 0) {
        int heightOffset = getHeightOffset(verticalAlignment, lineHeight, g.getFont().getHeight());
        // Draw as much text as possible before the LayoutBreak.
        g.drawText(str, drawIndex, breakIndex, curX, heightSoFar + heightOffset);
      }
      drawIndex = breakIndex;
      curX += textLenToBreak;
      // Now render the layout break, which will render an image, switch the font or break the line.
      int newX = layoutBreak.handle(g, curX, heightSoFar, lineHeight, horizontalAlignment, verticalAlignment);
      // handle returns 0 for line breaks; the next line's x comes from its own width and the
      // alignment instead.
      if (layoutBreak.getIsLineBreak()) {
        // Move down the y axis and reset x to the left.
        lineIndex++;
        heightSoFar += lineHeight + LINE_SPACING;
        newX = getWidthOffset(horizontalAlignment, lineWidth, lineWidthList.get(lineIndex));
      }
      curX = newX;
    }
    // Also draw any residual text.
    if (drawIndex < strLen) {
      // Text after the last break. With truncateText it is cut to the width left from curX.
      int newLineHeight = lineHeightList.get(lineIndex);
      int textY = heightSoFar + getHeightOffset(verticalAlignment, newLineHeight, g.getFont().getHeight());
      if (truncateText) {
        UaTheme.drawTruncatedText(g, str, drawIndex, strLen, curX, textY, g.getWidth() - curX);
      } else {
        g.drawText(str, drawIndex, strLen, curX, textY);
      }
    }
    
    g.popBounds();
  }

  /**
   * This method will lay out the new text based on the desired properties.
   * 
   * @param newLineWidth The desired lineWidth in case of multi-line layout.
   * @param newWidthToExcludeFromFirstLine The width excluded from the first line.
   * @param str The new string to be laid out. 
   * @param maxLines The number of lines for this layout operation.
   * @param breakLongWords True if the words needs to be broken up if that's what it takes to fit the desired layout.
   */
  private void layoutText(int newLineWidth, int newWidthToExcludeFromFirstLine, String str,
                          int maxLines, boolean breakLongWords, boolean truncateText,
                          FontProvider[] substrFontProviders, ImageProvider[] imageProviders,
                          J2meIntArrayList lineBreakIndexList, WlArrayList layoutBreakListIfAny,
                          J2meIntArrayList lineWidthListIfAny, J2meIntArrayList lineHeightListIfAny) {
    lineBreakIndexList.clear();
    if (layoutBreakListIfAny != null) {
      layoutBreakListIfAny.clear();
    }
    if (lineWidthListIfAny != null) {
      lineWidthListIfAny.clear();
    }
    if (lineHeightListIfAny != null) {
      lineHeightListIfAny.clear();
    }
    
    // A width of zero or less leaves every list empty, so heights and widths measure 0.
    if (newLineWidth <= 0) {
      return;
    }

    // Only the first line is narrowed; after a break the full width applies again. Example: width
    // 100 with 30 excluded leaves 70 for the first line.
    int remainingLineWidth = newLineWidth - newWidthToExcludeFromFirstLine;
    int i = 0;
    // Layout each text block (separated by white spaces (and possibly hyphens))
    int maxLineBreaks = maxLines - 1;
    if (maxLineBreaks < 0) {
      maxLineBreaks = Integer.MAX_VALUE;
    }
    int lineStartIndex = 0;
    int widthLineSoFar = 0;

    // These variables track where text blocks begin.
    int textBlockStartIndex = lineStartIndex;
    int widthToTextBlockStart = widthLineSoFar;

    // These variables track the next image and its position in the text.
    int imageIndex = (imageProviders.length > 0) ? 0 : -1;
    int nextImageIndex = (imageIndex >= 0) ? imageProviders[imageIndex].getIndexInText() : Integer.MAX_VALUE;

    // These variables track the current font and where to switch to the next one.
    int fontIndex = (substrFontProviders.length > 0) ? 0 : -1;
    UaThemeAttrs.ForFont curFontAttrs;
    int nextFontSwitchIndex;
    if (fontIndex >= 0) {
      FontProvider fontProvider = substrFontProviders[fontIndex];
      curFontAttrs = fontProvider.getFontAttrsProvider().getAttrs();
      nextFontSwitchIndex = fontProvider.getEndIndex();
    } else {
      curFontAttrs = defaultFontAttrsProvider.getAttrs();
      nextFontSwitchIndex = Integer.MAX_VALUE;
    }
    UaLlUiPlatform.Font curFont = curFontAttrs.getFont();
    int lineHeight = 0;
    boolean newLine = false;

    while (true) {
      // After recording a break, continue so the font and image checks run again at the same index
      // on the new line.
      if (newLine) {
        lineBreakIndexList.add(i);
        if (lineWidthListIfAny != null) {
          // When truncating, a recorded line width never exceeds the width that line had
          // available.
          lineWidthListIfAny.add(widthLineSoFar > remainingLineWidth && truncateText ? remainingLineWidth : widthLineSoFar);
        }
        if (lineHeightListIfAny != null) {
          lineHeightListIfAny.add(lineHeight);
        }
        if (layoutBreakListIfAny != null) {
          layoutBreakListIfAny.add(new LineBreakLayoutBreak(i));
        }
        lineHeight = 0;
        widthLineSoFar = 0;
        // The next line starts at the break, at the left.
        lineStartIndex = i;
        // Reset the width available on the line.
        remainingLineWidth = newLineWidth;
        // Reset the text block trackers, too
        textBlockStartIndex = i;
        widthToTextBlockStart = widthLineSoFar;
        newLine = false;
        continue;
      }

      // Check for text switch for font.
      if (i >= nextFontSwitchIndex) {
        // Font switches are handled before images and text at the same index. The break is
        // recorded at the provider's end index so paint changes font exactly there.
        int fontSwitchIndex = nextFontSwitchIndex;
        // Change font to the next font.
        fontIndex++;
        if (fontIndex < substrFontProviders.length) {
          FontProvider fontProvider = substrFontProviders[fontIndex];
          curFontAttrs = fontProvider.getFontAttrsProvider().getAttrs();
          nextFontSwitchIndex = fontProvider.getEndIndex();
        } else {
          // We have no more fonts to switch to, so fall back to the base attributes.
          fontIndex = -1;
          curFontAttrs = defaultFontAttrsProvider.getAttrs();
          nextFontSwitchIndex = Integer.MAX_VALUE;
        }
        curFont = curFontAttrs.getFont();
        textBlockStartIndex = i;
        // Later text on this line is measured in the new font from here, on top of the width
        // already used.
        widthToTextBlockStart = widthLineSoFar;
        if (layoutBreakListIfAny != null) {
          layoutBreakListIfAny.add(new FontLayoutBreak(fontSwitchIndex, curFontAttrs));
        }
        continue;
      }

      // Images are checked before the end-of-text test, so an image at index str.length() is still
      // placed, after the last character.
      if (i >= nextImageIndex) {
        // We have hit the next image block. 
        int imageTextIndex = nextImageIndex;
        UaLlUiPlatform.Image image = imageProviders[imageIndex].getImage(); 
        int nextImageWidth = image.getWidth();
        // Break before the image only if breaks remain and a new line could help. On an empty
        // line, an image wider than a full line is placed anyway; otherwise every retry would
        // break again and i would never advance.
        if (widthLineSoFar + nextImageWidth > remainingLineWidth && lineBreakIndexList.getSize() < maxLineBreaks
            && (widthLineSoFar > 0 || nextImageWidth <= newLineWidth)) {
          // Image does not fit, but would fit on a new line. Make a line break before the image.
          newLine = true;
          continue;
        }
        // Image fits okay. So let's add it in.
        widthLineSoFar += nextImageWidth;
        int newLineHeight = image.getHeight();
        if (newLineHeight > lineHeight) {
          lineHeight = newLineHeight;
        }
        // Now find the index for the next image.
        imageIndex++;
        if (imageIndex >= imageProviders.length) {
          imageIndex = -1;
        }
        nextImageIndex = (imageIndex >= 0) ? imageProviders[imageIndex].getIndexInText() : Integer.MAX_VALUE;
        textBlockStartIndex = i;
        widthToTextBlockStart = widthLineSoFar;
        if (layoutBreakListIfAny != null) {
          layoutBreakListIfAny.add(new ImageLayoutBreak(imageTextIndex, image));
        }
        continue;
      }

      // The final line gets a width and height but no entry in lineBreakIndexList, so those lists
      // end one longer than the break list.
      if (i >= str.length()) {
        // We have hit the end of the text, so we record the last line and return.
        if (lineWidthListIfAny != null) {
          lineWidthListIfAny.add((widthLineSoFar > remainingLineWidth && truncateText) ? remainingLineWidth : widthLineSoFar);
        }
        if (lineHeightListIfAny != null) {
          lineHeightListIfAny.add(lineHeight);
        }
        return;
      }

      int whitespaceIndex;
      // Once all breaks are used, the rest of the text becomes one block, which is appended
      // whatever its width.
      if (lineBreakIndexList.getSize() < maxLineBreaks) {
        whitespaceIndex = findIndexOf(str, separatorChars, i);
      } else {
        // We fill the remaining text regardless of size as we have run out of lineBreaks.
        whitespaceIndex = str.length() - 1;
      }
      if (whitespaceIndex < 0) {
        whitespaceIndex = str.length() - 1;
      }
      // Add +1 so that the separator character is included in the textBlock.
      int textBlockEndIndex = whitespaceIndex + 1;
      // Clip the block at the next font switch or image so each run is measured in a single font
      // and images land at their index.
      if (nextFontSwitchIndex < textBlockEndIndex) {
        textBlockEndIndex = nextFontSwitchIndex;
      }
      if (nextImageIndex < textBlockEndIndex) {
        textBlockEndIndex = nextImageIndex;
      }

      // Width is measured over the whole run from textBlockStartIndex, not word by word. Spaces
      // between earlier words therefore count, while trim() drops only the run's leading and
      // trailing whitespace. A hyphen kept at the block's end still counts. The run restarts only
      // at a line start, a font switch or an image.
      int textBlockWidth = curFont.getTextWidth(str.substring(textBlockStartIndex, textBlockEndIndex).trim());
      int textBlockWidthSoFar = widthToTextBlockStart + textBlockWidth;
      int newWidthLineSoFar = textBlockWidthSoFar;
      int newIndex = textBlockEndIndex;
      boolean appendBlock;
      if (textBlockWidthSoFar <= remainingLineWidth) {
        // textBlock fits on line so accept it.
        appendBlock = true;
        newLine = false;
      } else if (lineBreakIndexList.getSize() >= maxLineBreaks) {
        // We have run out of lineBreaks so accept the textBlock, irrespective of size.
        appendBlock = true;
        newLine = false;
      } else if (i > lineStartIndex) {
        // textBlock does not fit, so wrap and retry it on the next line.
        appendBlock = false;
        // The line already holds content, so wrap and retry this block from i on the next line.
        newLine = true;
      } else if (textBlockWidthSoFar <= newLineWidth) {
        // textBlock fits on a full line, so wrap and retry it on the next line.
        appendBlock = false;
        // Retry on a full line; this can leave a narrowed first line empty.
        newLine = true;
      } else {
        // textBlock is longer than a whole line.
        if (breakLongWords) {
          // Find the actual text that goes into the remaining space.
          int breakIndex = findMaxFitIndex(str, textBlockStartIndex, textBlockEndIndex,
                                           remainingLineWidth - widthToTextBlockStart, curFont);
          // When not even one character fits, take one anyway so i always advances and the loop
          // ends.
          if (breakIndex == lineStartIndex) {
            // Empty line! force to fill with at least one character.
            breakIndex++;
          }
          textBlockWidth = curFont.getTextWidth(str.substring(textBlockStartIndex, breakIndex).trim());
          newIndex = breakIndex;
          newWidthLineSoFar = widthToTextBlockStart + textBlockWidth;
        }
        // Without breakLongWords the whole overlong block stays on this line, overflowing it.
        // Either way a break follows.
        appendBlock = true;
        newLine = true;
      }

      if (appendBlock) {
        i = newIndex;
        widthLineSoFar = newWidthLineSoFar;
        // Blocks of zero measured width, such as lone whitespace, do not raise the line height.
        if ((textBlockWidth != 0) && (lineHeight < curFont.getHeight())) {
          // Update the line height if required to contain this textBlock.
          lineHeight = curFont.getHeight();
        }
      }
    }
  }

  /**
   * @return the largest index from textBlockStart up to lastIndexOfTextBlock (exclusive) such that the
   *  text from textBlockStart to that index fits in breakWidth.
   */
  private int findMaxFitIndex(String str, int textBlockStart, int lastIndexOfTextBlock, int breakWidth, UaLlUiPlatform.Font curFont) {
    // low always fits (the empty run is taken to fit), and high is the exclusive end and is never
    // measured. The result is textBlockStart when no character fits and at most
    // lastIndexOfTextBlock - 1. Example: a 10 character block that fits whole gives start + 9.
    int low = textBlockStart;
    int high = lastIndexOfTextBlock;
    while (low + 1 < high) {
      int mid = (low + high) / 2;
      int curWidth = curFont.getTextWidth(str, textBlockStart, mid);
      if (curWidth > breakWidth) {
        high = mid;
      } else {
        low = mid;
      }
    }
    return low;
  }
  
  private int getNumLines(){
    return lineBreakIndexList.getSize() + 1;
  }

  /**
   * @return position of the character from chars that occurs first in or after index, or -1 if no such character is found
   */
  private static int findIndexOf(String str, char[] chars, int index){
    // One indexOf scan per character in chars, keeping the smallest hit.
    int firstIndex = str.length();
    for(int i = 0; i < chars.length; i ++){
      int curIndex = str.indexOf(chars[i], index);
      if(curIndex >= 0 && curIndex < firstIndex){
        firstIndex = curIndex;
      }
    }
    if(firstIndex >= str.length()){
      firstIndex = -1;
    }
    return firstIndex;
  }

  /**
   * Line heights plus LINE_SPACING between lines, none after the last. Example: three lines of 12
   * give 12 + 13 + 13 = 38.
   */
  private static int getTotalHeight(J2meIntArrayList lineHeightList) {
    int totalHeight = 0;
    int numLines = lineHeightList.getSize();
    if (numLines != 0) {
      totalHeight = lineHeightList.get(0);
      for (int i = 1; i < numLines; i++) {
        totalHeight += lineHeightList.get(i) + LINE_SPACING;
      }
    }
    return totalHeight;
  }

  private static int getHeightOffset(UaContentAlignment.Vertical verticalAlignment,
                                     int lineHeight, int elementHeight) {
    int heightOffset = 0;
    if (UaContentAlignment.Vertical.TOP.equals(verticalAlignment)) {
      heightOffset = 0;
    } else {
      heightOffset = lineHeight - elementHeight;
      if (UaContentAlignment.Vertical.MIDDLE.equals(verticalAlignment)) {
        heightOffset /= 2;
      }
    }
    return heightOffset;
  }

  /**
   * LEFT gives 0, CENTER half the spare width, anything else all of it.
   */
  private static int getWidthOffset(UaContentAlignment.Horizontal horizontalAlignment,
                                    int lineWidth, int totalRowWidth) {
    int widthOffset = 0;
    if (UaContentAlignment.Horizontal.LEFT.equals(horizontalAlignment)) {
      widthOffset = 0;
    } else {
      widthOffset = lineWidth - totalRowWidth;
      if (UaContentAlignment.Horizontal.CENTER.equals(horizontalAlignment)) {
        widthOffset /= 2;
      }
    }
    return widthOffset;
  }
  
  private abstract static class LayoutBreak {
    private final int index;
    
    public LayoutBreak(int index) {
      this.index = index;
    }
    
    public int getIndex() {
      return index;
    }
    
    public abstract int handle(UaGraphicsContext g, int curX, int baseY, int lineHeight,
                               UaContentAlignment.Horizontal horizontalAlignment,
                               UaContentAlignment.Vertical verticalAlignment);
    
    public abstract boolean getIsLineBreak();
  }
  
  private final class LineBreakLayoutBreak extends LayoutBreak {
    public LineBreakLayoutBreak(int index) {
      super(index);
    }

    public int handle(UaGraphicsContext g, int curX, int baseY, int lineHeight,
                      UaContentAlignment.Horizontal horizontalAlignment,
                      UaContentAlignment.Vertical verticalAlignment) {
      // Nothing to do for line breaks.
      return 0;
    }
    
    public boolean getIsLineBreak() {
      return true;
    }
  }
  
  private final class ImageLayoutBreak extends LayoutBreak {
    private final UaLlUiPlatform.Image image;
    
    public ImageLayoutBreak(int index, UaLlUiPlatform.Image image) {
      super(index);
      this.image = image;
    }

    /**
     * The image is aligned vertically within the line, and x advances by its width.
     */
    public int handle(UaGraphicsContext g, int curX, int baseY, int lineHeight,
                      UaContentAlignment.Horizontal horizontalAlignment,
                      UaContentAlignment.Vertical verticalAlignment) {
      int imageY = baseY + getHeightOffset(verticalAlignment, lineHeight, image.getHeight());
      g.drawImage(image, curX, imageY);
      return image.getWidth() + curX;
    }
    
    public boolean getIsLineBreak() {
      return false;
    }
  }
  
  /**
   * The image sits before the character at indexInText. Layout walks images in array order, so
   * indices are expected to ascend.
   */
  public static final class ImageProvider {
    private final UaLlUiPlatform.Image image;
    private final int indexInText;
    
    public ImageProvider(UaLlUiPlatform.Image image, int indexInText) {
      if (image == null || indexInText < 0) {
        throw new IllegalArgumentException();
      }
      this.image = image;
      this.indexInText = indexInText;
    }
    
    public UaLlUiPlatform.Image getImage() {
      return image;
    }
    
    public int getIndexInText() {
      return indexInText;
    }
  }
  
  private final class FontLayoutBreak extends LayoutBreak {
    private final UaThemeAttrs.ForFont fontAttrs;

    public FontLayoutBreak(int index, UaThemeAttrs.ForFont attrs) {
      super(index);
      fontAttrs = attrs;
    }

    /**
     * A font change takes no space, so x is unchanged.
     */
    public int handle(UaGraphicsContext g, int curX, int baseY, int lineHeight,
                      UaContentAlignment.Horizontal horizontalAlignment,
                      UaContentAlignment.Vertical verticalAlignment) {
      // Update the font.
      UaTheme.prepDrawableForText(g, fontAttrs);
      return curX;
    }
    
    public boolean getIsLineBreak() {
      return false;
    }
  }
  
  /**
   * endIndex is exclusive. Layout walks providers in array order and uses the default font after
   * the last one.
   */
  public static final class FontProvider {
    private final UaThemeAttrs.ForFont.Provider fontAttrsProvider;
    private final int endIndex;
    
    public FontProvider(UaThemeAttrs.ForFont.Provider fontAttrsProvider, int endIndex) {
      if ((fontAttrsProvider == null) || (endIndex < 0)) {
        throw new IllegalArgumentException();
      }
      this.fontAttrsProvider = fontAttrsProvider;
      this.endIndex = endIndex;
    }

    public UaThemeAttrs.ForFont.Provider getFontAttrsProvider() {
      return fontAttrsProvider;
    }
    
    public int getEndIndex() {
      return endIndex;
    }
  }
}
