/*
 * Supplies density-specific image asset names and static drawing helpers that widgets use to
 * render themed text, focus highlights, scaled images and image-built borders. Construction takes
 * theme attributes and a low-level UI platform. It picks an ImageNameSet by the attributes'
 * density index, letting the platform substitute its own, and builds an ImageSet loader and a
 * Renderer that share that name set. The Renderer loads images by name through the platform and
 * stitches them into three-, nine- and fifteen-piece regions of corners, tiled edges and middles.
 * ImageNameSet builds asset paths from per-density pixel sizes and caches several of them in
 * lazily filled arrays.
 */
package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.hl.layout.UaContentAlignment;

/**
 * Theme used to render general-purpose widgets for which
 * different themes should not be required (though may be
 * desireable, should specialized presentation require).
 * For widgets whose presentation cannot be loosely defined,
 * widget-specific themes should be used directly.
 * See {@link Renderer} for rendering primitives, and
 * {@link ImageNameSet} for definition of the image assets
 * that must be provided by theme assets.
 */
public final class UaTheme
{
    /**
     * Inset in pixels applied to each side by drawHighlight and drawRoundRectContainer. With a
     * value of 1, a highlight at x 0 and 100 pixels wide fills 98 pixels starting at x 1.
     */
    private static final int BORDER_WIDTH = 1;

    /**
     * Arguments follow the ImageNameSet constructor order: titleIconSize, relatedTaskIconSize, the
     * three list sizes, the three tile sizes, tableBarBorderSize, containerBorderSize,
     * containerBackgroundSize, separatorSize, buttonSize, tableHeaderSortArrowSize, checkboxSize,
     * dropdownSize, tableHeaderSize, screenBackgroundSize, redXSize, logoSize. Here the title icon
     * is 24 and the logo is 200, so their names end in "-24px.png" and "-200px.png".
     */
    private static final ImageNameSet IMAGE_NAME_SET__MEDIUM = new ImageNameSet(24, 32, 32, 24, 12, 64, 24, 12, 3, 8, 24, 3, 32, 10, 26, 32, 7, 168, 32, 200);
    /**
     * Mostly larger sizes than the medium set, for example containerBorderSize 16 instead of 8 and
     * buttonSize 48 instead of 32. tableBarBorderSize (3), containerBackgroundSize (24) and
     * screenBackgroundSize (168) are the same as in the medium set.
     */
    private static final ImageNameSet IMAGE_NAME_SET__HIGH   = new ImageNameSet(48, 64, 64, 32, 16, 128, 48, 16, 3, 16, 24, 8, 48, 20, 52, 48, 14, 168, 64, 400);
    /**
     * Differs from the high set only in tableBarBorderSize (6 instead of 3), buttonSize (64
     * instead of 48) and dropdownSize (64 instead of 48).
     */
    private static final ImageNameSet IMAGE_NAME_SET__XHIGH  = new ImageNameSet(48, 64, 64, 32, 16, 128, 48, 16, 6, 16, 24, 8, 64, 20, 52, 64, 14, 168, 64, 400);
    /**
     * Holds the same values as the xhigh set but is a separate instance, so the platform lookup in
     * getImageNameSet receives a different object for index 3 than for index 2.
     */
    private static final ImageNameSet IMAGE_NAME_SET__TABLET = new ImageNameSet(48, 64, 64, 32, 16, 128, 48, 16, 6, 16, 24, 8, 64, 20, 52, 64, 14, 168, 64, 400);

    /**
     * Position in this array is the density index, and getImageNameSet rejects any index outside
     * 0..3. Changing the order changes which sizes a given UaThemeAttrs density index selects.
     */
    private static final ImageNameSet[] IMAGE_NAME_SET =
    {
        IMAGE_NAME_SET__MEDIUM,
        IMAGE_NAME_SET__HIGH,
        IMAGE_NAME_SET__XHIGH,
        IMAGE_NAME_SET__TABLET,
    };


    /**
     * Marker appended to shortened text by the truncation overloads, and by drawTruncatedText,
     * when the caller supplies no marker.
     */
    private static final String DEFAULT_TRUNCATION_TEXT = "...";

    /**
     * Fixed asset paths with no per-density size suffix, unlike the names ImageNameSet builds.
     */
    public static final String TITLE_BKGND_IMG_NAME = "background/title-background.png";
    public static final String TITLE_DROP_SHADOW_IMG_NAME = "background/title-shadow.png";

    /**
     * Platform that ImageSet loads through; the Renderer holds its own reference to the same
     * platform object.
     */
    private final UaLlUiPlatform llPlatform;

    /**
     * Set of theme attributes in use.  Uses
     * {@link UaThemeAttrs#createDefault(UaLlUiPlatform)}
     * if a {@link #UaTheme(UaLlUiPlatform) default constructed}
     * theme object is used.
     */
    private final UaThemeAttrs themeAttrs;

    /**
     * Set of image names for the theme density
     * as selected by the theme attributes.  Equal
     * to {@link #getImageNameSet(int)} applied to
     * {@link UaThemeAttrs#getDensityIndex()}, which may be
     * overridden on a platform-specific basis.
     */
    private final ImageNameSet imageNameSet;

    /**
     * ImageSet is an inner, non-static class, so each instance reads llPlatform and imageNameSet
     * from the theme that created it.
     */
    private final ImageSet imageSet;
    /**
     * Built with the same imageNameSet, so the Renderer's asset paths match the density chosen for
     * this theme.
     */
    private final Renderer renderer;

    /**
     * Creates a theme using default theme attrs, and the specified
     * low-level ui platform.
     */
    public UaTheme(UaLlUiPlatform lowLevelUiPlatform)
    {
        // Because of the delegation, createDefault runs before the two-argument constructor checks
        // lowLevelUiPlatform for null.
        this(UaThemeAttrs.createDefault(lowLevelUiPlatform), lowLevelUiPlatform);
    }

    public UaTheme(UaThemeAttrs themeAttrs, UaLlUiPlatform lowLevelUiPlatform)
    {
        // Both arguments are required; either one null fails fast with IllegalArgumentException
        // before any field is assigned.
        if (themeAttrs == null ||
            lowLevelUiPlatform == null)
        {
            throw new IllegalArgumentException();
        }

        // Read before any field is set, so a density outside 0..3 makes getImageNameSet throw and
        // the construction fails.
        int densityIndex = themeAttrs.getDensityIndex();

        this.llPlatform = lowLevelUiPlatform;
        this.themeAttrs = themeAttrs;
        // The result may be the platform's replacement rather than one of the built-in sets. Later
        // calls to getImageNameSet() return this stored instance without repeating the lookup.
        this.imageNameSet = getImageNameSet(densityIndex);
        this.imageSet = new ImageSet();
        // The Renderer is handed the resolved name set, not the density index, so a platform
        // override also applies to every asset it draws.
        this.renderer = new Renderer(lowLevelUiPlatform, imageNameSet);
    }

    public Renderer getRenderer()
    {
        return renderer;
    }

    /**
     * Callers share this instance, including the per-instance filename caches it fills lazily.
     */
    public ImageNameSet getImageNameSet()
    {
        return imageNameSet;
    }

    public ImageSet getImageSet()
    {
        return imageSet;
    }

    public UaThemeAttrs getAttrs()
    {
        // Either the attributes passed to the two-argument constructor or the ones createDefault
        // produced.
        return themeAttrs;
    }

    /**
     * Gets the image name set to use for the specified density index.
     *
     * @param densityIndex Theme density index, for example, from {@link UaThemeAttrs#getDensityIndex()}.
     *
     * @return The platform's image name set for the density, if it provides one;
     *          otherwise, the default image name set for the density.
     */
    public static ImageNameSet getImageNameSet(int densityIndex)
    {
        // Bounds check on the built-in table; a negative index or one of 4 or more throws
        // IllegalArgumentException rather than ArrayIndexOutOfBoundsException.
        if (densityIndex < 0 ||
            densityIndex >= IMAGE_NAME_SET.length)
        {
            throw new IllegalArgumentException();
        }

        // The platform singleton receives the built-in set for this density and may return a
        // replacement; null means no override. For example, index 1 with no override yields
        // IMAGE_NAME_SET__HIGH.
        ImageNameSet imageNameSetIfAny = Platform.getInstance().getImageNameSetIfAny(IMAGE_NAME_SET[densityIndex]);
        if (imageNameSetIfAny == null)
        {
            imageNameSetIfAny = IMAGE_NAME_SET[densityIndex];
        }

        return imageNameSetIfAny;
    }

    /**
     * See {@link UaGraphicsContext} and {@link UaThemeAttrs.ForFont} for details.
     */
    public static void prepDrawableForText(UaGraphicsContext context, UaThemeAttrs.ForFont fontAttrs)
    {
        // Unpacks the attribute bundle into font and colour; fontAttrs must be non-null because
        // both getters are called on it.
        prepDrawableForText(context, fontAttrs.getFont(), fontAttrs.getColor());
    }

    /**
     * See {@link UaGraphicsContext} and {@link UaThemeAttrs.ForFont} for details.
     */
    public static void prepDrawableForText(UaGraphicsContext context, UaLlUiPlatform.Font font, int color)
    {
        // The font and colour stay set on the context for later text calls, which is why the
        // drawing methods call this before drawText.
        context.setFont(font);
        context.setColor(color);
    }

   /**
    * See {@link #truncateTextToFit(String, int, int, UaLlUiPlatform.Font, int, String)}.
    */
   public static String truncateTextToFit(String text, UaLlUiPlatform.Font font, int availableWidth)
   {
       // Covers the whole string, so text must be non-null because its length is read here.
       return truncateTextToFit(text, 0, text.length(), font, availableWidth, DEFAULT_TRUNCATION_TEXT);
   }

   /**
    * See {@link #truncateTextToFit(String, int, int, UaLlUiPlatform.Font, int, String)}.
    */
   public static String truncateTextToFit(String text, UaLlUiPlatform.Font font, int availableWidth, String truncationText)
   {
       // Same whole-string range as the overload above, but with a caller-chosen marker, which may
       // itself be wider than the space.
       return truncateTextToFit(text, 0, text.length(), font, availableWidth, truncationText);
   }

   /**
    * Truncates a string if its width is wider than the available width specified.
    * This is not intended to be 100% accurate but should prevent the really
    * long strings such as the ones used in the edge case tests from getting
    * passed directly into the strings for both efficiency and the case in which
    * there may be more than one possible truncation if the font has several
    * possible variable width characters.
    *
    * @param text  Text that's to be drawn, in its full length.
    * @param availableWidth    Pixel width, in rendered pixels, available
    *                          for the text.
    * @param truncationText    Text to use as a terminator to truncated text
    *                          in the event the text does not fit.
    *
    * @return The text to paint, truncated for paint if it is not possible to
    *          paint the entire text string.  In the event that present truncation
    *          text is wider than available width, the truncation text is returned.
    */
   public static String truncateTextToFit(String text, int startIndex, int endIndex, UaLlUiPlatform.Font font, int availableWidth, String truncationText)
   {
       String paintText;

       // A zero or negative width gives an empty string without measuring anything or reading the
       // font.
       if (availableWidth <= 0)
       {
           paintText = "";
       }
       else
       {
           // Rough upper bound on the number of characters that can fit.
           int maxLength = (availableWidth * 2 / font.getTextWidth("l"));

           // Worked example: availableWidth 100 with "l" 4 pixels wide gives maxLength 50, so a
           // 200-character range starting at index 10 is cut to end at 60 before it is measured.
           // The font must give "l" a nonzero width, or the integer division throws
           // ArithmeticException.
           if (maxLength < endIndex - startIndex)
           {
               endIndex = startIndex + maxLength;
           }

           // When the measured range fits, the whole original text is returned and not a
           // substring. drawTruncatedText tests equality with its input to spot this case and then
           // draws the requested range itself.
           paintText = text;
           // Only the range, possibly shortened by maxLength, is measured. Measuring a range wider
           // than the space is what switches to truncation.
           if (font.getTextWidth(text, startIndex, endIndex) > availableWidth)
           {
               // The marker's width is reserved up front and added to every prefix tried in the
               // loop below.
               int truncatedTextWidth = font.getTextWidth(truncationText);
               // If even the marker is too wide, the marker becomes the text to shorten, with no
               // marker appended and its full width available. For example, a 12-pixel "..." in an
               // 8-pixel space is cut to whichever leading dots fit.
               if (truncatedTextWidth > availableWidth)
               {
                   paintText = truncationText;
                   truncationText = "";
                   truncatedTextWidth = 0;
                   startIndex = 0;
                   endIndex = paintText.length();
               }

               // Exclusive end index of the kept prefix; it counts down from endIndex.
               int truncatedText = endIndex;
               // An empty range, for example startIndex equal to endIndex, gives an empty string
               // instead of a lone marker.
               if (truncatedText <= startIndex)
               {
                   paintText = "";
               }
               else
               {
                   // Each pass decrements first, then tests whether prefix plus marker still
                   // overflows. Example: start 0, end 10, 10-pixel characters, marker 12, width
                   // 50: ends 9 down to 4 overflow, end 3 gives 30 + 12 = 42, which fits, so the
                   // result is three characters plus the marker. If no prefix fits, the index
                   // stops at startIndex and only the marker remains.
                   while ((--truncatedText > startIndex) &&
                          ((truncatedTextWidth + font.getTextWidth(paintText, startIndex, truncatedText)) > availableWidth))
                   {
                       // Moved all work into loop control
                   }

                   // paintText is either the caller's text or the marker, so startIndex must refer
                   // to whichever one was chosen; the marker branch above resets it to 0 for that
                   // reason.
                   paintText = paintText.substring(startIndex, truncatedText) + truncationText;
               }
           }
       }

       return paintText;
   }

    /**
     * See {@link #drawTruncatedText(UaGraphicsContext, String, int, int, int, int, int)}.
     */
    public static void drawTruncatedText(UaGraphicsContext context, String text, int x, int y, int maxWidth)
    {
        // Truncation measures with the context's current font, so the caller must set the font
        // first, for example with prepDrawableForText.
        UaLlUiPlatform.Font font = context.getFont();
        String truncatedText = UaTheme.truncateTextToFit(text, font, maxWidth, DEFAULT_TRUNCATION_TEXT);
        // The result is drawn from its own start, since it is either the original whole string or
        // a new truncated one.
        context.drawText(truncatedText, 0, truncatedText.length(), x, y);
    }

    /**
     * Draws text in the context's current font, truncated to fit
     * within the specified maximum width.
     *
     * @param context Graphics context to use.
     * @param text The string to draw.  The string should not be null.
     * @param startIndex The index into the specfied String of the first character to draw.
     * @param endIndex The index into the specified String of the last character - 1 to draw.
     * @param maxWidth Maximum width to draw.
     */
    public static void drawTruncatedText(UaGraphicsContext context, String text, int startIndex, int endIndex, int x, int y, int maxWidth)
    {
        UaLlUiPlatform.Font font = context.getFont();
        // The context's font must already be set, because truncation measures with it.
        String truncatedText = UaTheme.truncateTextToFit(text, startIndex, endIndex, font, maxWidth, DEFAULT_TRUNCATION_TEXT);

        // Equality means nothing was cut: truncateTextToFit hands back the original string when
        // the range fits. Drawing startIndex to endIndex then paints just the requested part
        // instead of the whole string.
        if (truncatedText.equals(text))
        {
            context.drawText(text, startIndex, endIndex, x, y);
        }
        else
        {
            // A truncated result is a new string that already begins at startIndex, so it is drawn
            // from 0.
            context.drawText(truncatedText, 0, truncatedText.length(), x, y);
        }
    }

    /**
     * See {@link #drawHighlight(UaGraphicsContext, UaThemeAttrs, int, int, int, int, int, int, int, UaThemeAttrs.HighlightArea)}.
     */
    public static void drawHighlight(UaGraphicsContext context, UaThemeAttrs attrs, int x, int y, int width, int height, int focusColor, UaThemeAttrs.HighlightArea highlightStyleIfAny)
    {
        // Passing focusColor as both gradient ends gives a flat fill in that colour.
        drawHighlight(context, attrs, x, y, width, height, focusColor, focusColor, focusColor, highlightStyleIfAny);
    }

    /**
     * Fills a highlight rectangle in the focus color with a vertical
     * gradient, rounding the top and/or bottom corners when the
     * highlight area calls for it.
     *
     * @param context UaGraphicsContext used to render.
     * @param focusColor Color to fill with.
     * @param focusGradientColorTop Top color of the gradient.
     * @param focusGradientColorBottom Bottom color of the gradient.
     * @param highlightStyleIfAny Which ends are rounded, if any.
     */
    public static void drawHighlight(UaGraphicsContext context, UaThemeAttrs attrs, int x, int y, int width, int height, int focusColor,
                                     int focusGradientColorTop, int focusGradientColorBottom,
                                     UaThemeAttrs.HighlightArea highlightStyleIfAny)
    {
        // Only style value 1 rounds that end; any other value, or a null highlight area, treated
        // here as 0, keeps the end square.
        int top = highlightStyleIfAny != null ? highlightStyleIfAny.getTopHighlightStyle() : 0;
        int bot = highlightStyleIfAny != null ? highlightStyleIfAny.getBottomHighlightStyle() : 0;

        // Radius and diameter of the corner arcs; for example, a radius of 5 gives 10-pixel arc
        // squares.
        int arcR = attrs.getCornerRadius();
        int arcD = arcR + arcR;  // Diameter

        // The rectangle is inset horizontally by BORDER_WIDTH on each side: x 0 and width 100 give
        // rectX 1 and rectW 98.
        int rectW = width - (BORDER_WIDTH * 2);
        int rectX = x + BORDER_WIDTH;

        // The gradient spans the original y to y + height, set before the top inset below. The
        // arcs, the corner strips and the main rectangle therefore share one continuous gradient
        // and show no seams.
        context.setColor(focusColor);
        context.setLinearGradient(rectX, y, rectX, y + height, focusGradientColorTop, focusGradientColorBottom);

        // Top and bottom y of the rectangular portion; the arcs, when drawn,
        // take the space at the respective end.
        int boxTopY;
        // Rounding the top shifts y down by the border and shrinks height by the same amount, so
        // the bottom edge stays where it was.
        if (top == 1)
        {
            // Adjust for inset
            y += BORDER_WIDTH;
            height -= BORDER_WIDTH;

            // The main rectangle starts one radius below the rounded top. With rectX 1, rectW 98
            // and radius 5, the strip between the arcs runs from x 6 and is 88 wide, and the arc
            // squares start at x 1 and x 89.
            boxTopY = y + arcR;

            // Gradient calcs are shared by arcs and rect.
            context.fillRect(rectX + arcR, y, rectW - arcD, arcR);

            // Each arc's bounding square is arcD on a side, flush with the left or right end of
            // the inset rectangle. Together with the strip above, the arcs make the rounded top
            // band one radius tall.
            context.fillArc(rectX, y, arcD, arcD, 90, 90);
            context.fillArc(rectX + rectW - arcD, y, arcD, arcD, 0, 90);
        }
        else
        {
            // With a square top, the main rectangle begins at y itself, without the border inset.
            boxTopY = y;
        }

        int boxBotY;
        if (bot == 1)
        {
            // Places the arc squares so their bottoms sit one border width above y + height. For y
            // 0, height 40, radius 5: arcY 29 and boxBotY 34, so the strip covers 34 to 39.
            int arcY = y + height - arcD - BORDER_WIDTH; // Offset to arc top
            boxBotY = y + height - arcR - BORDER_WIDTH; // Offset to rect top

            // Gradient calcs are shared by arcs and rect.
            context.fillRect(rectX + arcR, boxBotY, rectW - arcD, arcR);

            context.fillArc(rectX, arcY, arcD, arcD, 180, 90);
            context.fillArc(rectX + rectW - arcD, arcY, arcD, arcD, 270, 90);
        }
        else
        {
            // With a square bottom, the main rectangle reaches the full bottom edge without inset.
            boxBotY = y + height;
        }

        // Fills between the two bands. With both ends rounded, y 0, height 40 and radius 5,
        // boxTopY is 6 and boxBotY 34, so the middle is 28 tall.
        context.fillRect(rectX, boxTopY, rectW, boxBotY - boxTopY);
    }

   /**
    * Draws an image within a bounding rectangle, scaling the image down if needed
    * to fit within the size constraints of the bounding rectangle.  The image
    * always preserves its aspect ratio (that is, the image is scaled such that its
    * height and width are identically scaled).
    */
    public static void drawImage(UaGraphicsContext context, UaLlUiPlatform.Image image, int x, int y, int maxWidth, int maxHeight)
    {
        // The smaller ratio keeps the aspect ratio. An image 200 by 100 in a 100 by 100 box gives
        // xScale 0.5 and yScale 1.0, so scale 0.5, which draws it at 100 by 50.
        float xScale = (float)maxWidth / (float)image.getWidth();
        float yScale = (float)maxHeight / (float)image.getHeight();
        float scale = Math.min(xScale, yScale);

        // Scale 1 or more means the image already fits, so it is drawn at natural size and never
        // enlarged.
        if (scale >= 1)
        {
            context.drawImage(image, x, y);
        }
        else
        {
            // pushBounds makes (x, y) the origin, which is why the image is drawn at 0, 0. The
            // pops undo the pushes in reverse order.
            context.pushBounds(x, y, maxWidth, maxHeight);
            context.pushScale(scale, scale);
            context.drawImage(image, 0, 0);
            context.popScale();
            context.popBounds();
        }
    }

    /**
     * Loads an image through the specified platform: as a named image if
     * {@link AbstractUaMediaInfoUtils#getIsRelativeUrl(String)} returns true
     * for the URL, otherwise from the URL itself.
     *
     * @param llPlatform Platform used to load the image.
     * @param imageUrl URL of the image to load.
     * @return The loaded image, if any.
     */
    public static UaLlUiPlatform.Image loadImageIfAny(UaLlUiPlatform llPlatform, String imageUrl)
    {
        // A relative URL is treated as a named asset. Anything else is fetched through the
        // platform's URL loader.
        return AbstractUaMediaInfoUtils.getIsRelativeUrl(imageUrl) ?
               llPlatform.loadImage(imageUrl) :
               llPlatform.loadImageFromUrl(imageUrl);
    }

    /**
     * Gets the thumbnail, if any, but only if
     * no resizing will occur.  See
     * {@link #loadImageIfAny(UaLlUiPlatform, String)}, and
     * {@link #drawImage(UaGraphicsContext, UaLlUiPlatform.Image, int, int, int, int)}.
     */
    public static UaLlUiPlatform.Image getThumbnailIfAny(UaLlUiPlatform uiPlatform, String mediaUrl, int availHeight, int availWidth)
    {
        // Note the argument order is height before width. The method returns null both when the
        // load yields nothing and when the image is larger than the space in either dimension.
        UaLlUiPlatform.Image sourceImg = loadImageIfAny(uiPlatform, mediaUrl);
        // Any single dimension over its limit rejects the image, for example 60 by 40 with 50 by
        // 50 available.
        if (sourceImg != null &&
            (sourceImg.getWidth() > availWidth ||
             sourceImg.getHeight() > availHeight))
        {
            // No resizing.
            sourceImg = null;
        }

        return sourceImg;
    }

    /**
     * Set of image names for a particular screen density, including
     * background images, standard widget images, and standard icons.
     */
    public static final class ImageNameSet
    {
        /**
         * Indices into containerBackgroundPartialFilenames and the first dimension of
         * containerBackgroundFilenames. The array has seven slots, so these must stay within 0..6.
         */
        public static final int CONTAINER_BACKGROUND_BOTTOM_LEFT_ROUND_IDX = 0;      // Bottom left round
        public static final int CONTAINER_BACKGROUND_BOTTOM_MIDDLE_IDX = 1; // Bottom middle
        public static final int CONTAINER_BACKGROUND_BOTTOM_RIGHT_ROUND_IDX = 2;      // Bottom right round
        public static final int CONTAINER_BACKGROUND_MIDDLE_IDX = 3; // Middle middle
        public static final int CONTAINER_BACKGROUND_TOP_RIGHT_ROUND_IDX = 4;      // Top right round
        public static final int CONTAINER_BACKGROUND_TOP_IDX = 5; // Top
        public static final int CONTAINER_BACKGROUND_TOP_LEFT_ROUND_IDX = 6;      // Top left round

        /**
         * Indices into an eleven-slot table, 0..10. The private ones are used by Renderer, which
         * as a class nested in the same top-level class can read them.
         */
        public static final int CONTAINER_BORDER_BOTTOM_LEFT_IDX = 0;
        public static final int CONTAINER_BORDER_BOTTOM_RIGHT_IDX = 1;
        public static final int CONTAINER_BORDER_TOP_RIGHT_IDX = 2;
        public static final int CONTAINER_BORDER_TOP_RIGHT_SQUARE_IDX = 3;
        public static final int CONTAINER_BORDER_TOP_LEFT_IDX = 4;
        public static final int CONTAINER_BORDER_TOP_LEFT_SQUARE_IDX = 5;
        private static final int CONTAINER_BORDER_BOTTOM_IDX = 6;
        private static final int CONTAINER_BORDER_LEFT_IDX = 7;
        private static final int CONTAINER_BORDER_RIGHT_IDX = 8;
        private static final int CONTAINER_BORDER_TOP_IDX = 9;
        private static final int CONTAINER_BORDER_TOP_SQUARE_IDX = 10;

        /**
         * X selects the left, no or right suffix and Y the top, no or bottom suffix. The empty
         * middle entries make index 1 drop that part of the name.
         */
        private static final String[] TABLE_BAR_BORDER_PARTIAL_FILENAMES_X =
        {
            "-left",
            "",
            "-right",
        };
        private static final String[] TABLE_BAR_BORDER_PARTIAL_FILENAMES_Y =
        {
            "-top",
            "",
            "-bottom",
        };

        /**
         * Caches indexed as [hasFocus ? 1 : 0][disabled ? 1 : 0], so each of the four state
         * combinations is built once per instance.
         */
        private final String[][] checkBoxFileNames = new String[2][2];
        private final String[][] checkMarkFileNames = new String[2][2];
        private final String[][] dropDownFileNames = new String[2][2];
        /**
         * A 3 by 3 cache indexed [x][y], sized from the two suffix tables so any valid index pair
         * has a slot.
         */
        private final String[][] tableBarBorderFilenames =
            new String[TABLE_BAR_BORDER_PARTIAL_FILENAMES_X.length]
                      [TABLE_BAR_BORDER_PARTIAL_FILENAMES_Y.length];

        /**
         * Pixel sizes for this density; most end up as "-Npx" suffixes or directory names in the
         * generated paths.
         */
        private final int titleIconSize;
        private final int homeScreenListIconSize;
        private final int homeScreenListDecoratorIconSize;
        private final int homeScreenListKpiIconSize;
        private final int homeScreenTileIconSize;
        private final int homeScreenTileDecoratorIconSize;
        private final int homeScreenTileKpiIconSize;
        private final int relatedTaskIconSize;
        private final int tableHeaderSortArrowSize;

        private final int tableBarBorderSize;
        private final int containerBorderSize;
        private final int containerBackgroundSize;
        private final int separatorSize;
        private final int buttonSize;
        private final int checkboxSize;
        private final int dropdownSize;
        private final int tableHeaderSize;
        private final int screenBackgroundSize;
        private final int redXSize;
        private final int logoSize;

        /**
         * Names fixed at construction; the five default icon names carry no size or extension.
         */
        private final String taskIconName;
        private final String reportIconName;
        private final String folderIconName;
        private final String emailIconName;
        private final String documentIconName;
        private final String relatedTaskIconName;
        private final String relatedTaskDownIconName;
        private final String logoName;
        private final String redXName;
        private final String screenBackgroundFileName;
        private final String titleIconName;

        /**
         * Partial names plus a lazy cache. The border cache holds two nesting styles per piece,
         * matching the 0 or 1 index the Renderer computes.
         */
        private final String[] containerBorderPartialFilenames;
        private final String[][] containerBorderFilenames;

        private final String[] containerBackgroundPartialFilenames;
        private final String[][] containerBackgroundFilenames;

        /**
         * Parameter order differs from field declaration order, so the density tables at the top
         * of the class must follow this parameter list. The constructor stores the sizes, builds
         * the fixed names and fills the partial-name tables used by the lazy getters.
         */
        public ImageNameSet
        (
            int titleIconSize,
            int relatedTaskIconSize,
            int homeScreenListIconSize,
            int homeScreenListDecoratorIconSize,
            int homeScreenListKpiIconSize,
            int homeScreenTileIconSize,
            int homeScreenTileDecoratorIconSize,
            int homeScreenTileKpiIconSize,
            int tableBarBorderSize,
            int containerBorderSize,
            int containerBackgroundSize,
            int separatorSize,
            int buttonSize,
            int tableHeaderSortArrowSize,
            int checkboxSize,
            int dropdownSize,
            int tableHeaderSize,
            int screenBackgroundSize,
            int redXSize,
            int logoSize
        )
        {
            this.titleIconSize = titleIconSize;
            this.homeScreenListIconSize = homeScreenListIconSize;
            this.homeScreenListDecoratorIconSize = homeScreenListDecoratorIconSize;
            this.homeScreenListKpiIconSize = homeScreenListKpiIconSize;
            this.homeScreenTileIconSize = homeScreenTileIconSize;
            this.homeScreenTileDecoratorIconSize = homeScreenTileDecoratorIconSize;
            this.homeScreenTileKpiIconSize = homeScreenTileKpiIconSize;
            this.relatedTaskIconSize = relatedTaskIconSize;
            this.tableHeaderSortArrowSize = tableHeaderSortArrowSize;
            this.tableBarBorderSize = tableBarBorderSize;
            this.containerBorderSize = containerBorderSize;
            this.containerBackgroundSize = containerBackgroundSize;
            this.separatorSize = separatorSize;
            this.buttonSize = buttonSize;
            this.checkboxSize = checkboxSize;
            this.dropdownSize = dropdownSize;
            this.tableHeaderSize = tableHeaderSize;
            this.screenBackgroundSize = screenBackgroundSize;
            this.redXSize = redXSize;
            this.logoSize = logoSize;

            // Icons
            this.taskIconName = "default-task";
            // The default icons carry no size; ImageSet combines them with a requested size
            // through UaHomeScreenIconUtils.getImageName.
            this.reportIconName = "default-report";
            this.folderIconName = "default-folder";
            this.emailIconName = "default-mail";
            this.documentIconName = "default-document";
            // getNameForSize appends "-size" and "px.png"; with the medium set this gives
            // "icon/menu/menu-icon-32px.png".
            this.relatedTaskIconName = getNameForSize("icon/menu/menu-icon", relatedTaskIconSize);
            this.relatedTaskDownIconName = getNameForSize("icon/menu/menu-icon-down", relatedTaskIconSize);
            this.logoName = getNameForSize("logo/raltelin-logo", logoSize);
            this.redXName = getNameForSize("icon/red-x/red-x", redXSize);
            this.screenBackgroundFileName = getNameForSize("background/screen-background", screenBackgroundSize);
            this.titleIconName = getNameForSize("icon/raltelin/raltelin-header-icon", titleIconSize);


            // Container borders
            this.containerBorderPartialFilenames = new String[11];
            // Second dimension 2 matches the two alternating border styles selected by
            // (nestingLevel - 1) % 2 in the Renderer.
            this.containerBorderFilenames = new String[containerBorderPartialFilenames.length][2];
            containerBorderPartialFilenames[CONTAINER_BORDER_BOTTOM_LEFT_IDX] = "container-border-bottom-left-";
            containerBorderPartialFilenames[CONTAINER_BORDER_BOTTOM_RIGHT_IDX] = "container-border-bottom-right-";
            containerBorderPartialFilenames[CONTAINER_BORDER_TOP_RIGHT_IDX] = "container-border-top-right-";
            containerBorderPartialFilenames[CONTAINER_BORDER_TOP_RIGHT_SQUARE_IDX] = "container-border-top-right-square-";
            containerBorderPartialFilenames[CONTAINER_BORDER_TOP_LEFT_IDX] = "container-border-top-left-";
            containerBorderPartialFilenames[CONTAINER_BORDER_TOP_LEFT_SQUARE_IDX] = "container-border-top-left-square-";
            containerBorderPartialFilenames[CONTAINER_BORDER_BOTTOM_IDX] = "container-border-bottom-";
            containerBorderPartialFilenames[CONTAINER_BORDER_LEFT_IDX] = "container-border-left-";
            containerBorderPartialFilenames[CONTAINER_BORDER_RIGHT_IDX] = "container-border-right-";
            containerBorderPartialFilenames[CONTAINER_BORDER_TOP_IDX] = "container-border-top-";
            containerBorderPartialFilenames[CONTAINER_BORDER_TOP_SQUARE_IDX] = "container-border-top-square-";

            // Container backgrounds
            this.containerBackgroundPartialFilenames = new String[7];
            // Four level slots per background piece; the Renderer's (nestingLevel - 1) % 2 fills
            // only slots 0 and 1.
            this.containerBackgroundFilenames = new String[containerBackgroundPartialFilenames.length][4];
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_BOTTOM_LEFT_ROUND_IDX] = "container-background-bottom-left-round-";
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_BOTTOM_MIDDLE_IDX] = "container-background-bottom-middle-";
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_BOTTOM_RIGHT_ROUND_IDX] = "container-background-bottom-right-round-";
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_MIDDLE_IDX] = "container-background-middle-";
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_TOP_RIGHT_ROUND_IDX] = "container-background-top-right-round-";
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_TOP_IDX] = "container-background-top-";
            containerBackgroundPartialFilenames[CONTAINER_BACKGROUND_TOP_LEFT_ROUND_IDX] = "container-background-top-left-round-";
        }

        public int getTitleIconSize()
        {
            return this.titleIconSize;
        }

        /**
         * Gets the size in pixels of home screen icons.
         *
         * @param isTile True for the tile layout, false for the list layout.
         */
        public int getHomeScreenIconSize(boolean isTile)
        {
            // Tile layout and list layout have separate sizes in each density set, for example 64
            // and 32 in the medium set.
            return isTile ? this.homeScreenTileIconSize : this.homeScreenListIconSize;
        }

        public int getHomeScreenDecoratorIconSize(boolean isTile)
        {
            // Same tile and list split as getHomeScreenIconSize, for the decorator badge.
            return isTile
                   ? this.homeScreenTileDecoratorIconSize
                   : this.homeScreenListDecoratorIconSize;
        }

        public int getHomeScreenKpiIconSize(boolean isTile)
        {
            // Same tile and list split as getHomeScreenIconSize, for the KPI icon.
            return isTile
                   ? this.homeScreenTileKpiIconSize
                   : this.homeScreenListKpiIconSize;
        }

        public int getRelatedTaskIconSize()
        {
            return this.relatedTaskIconSize;
        }

        public int getContainerBorderSize()
        {
            return this.containerBorderSize;
        }

        public int getContainerBackgroundSize()
        {
            return this.containerBackgroundSize;
        }

        public int getSeparatorSize()
        {
            return this.separatorSize;
        }

        public int getButtonSize()
        {
            return this.buttonSize;
        }

        public int getTableHeaderSortArrowSize()
        {
            return this.tableHeaderSortArrowSize;
        }

        public int getCheckboxSize()
        {
            return this.checkboxSize;
        }

        public int getDropdownSize()
        {
            return this.dropdownSize;
        }

        public int getTableHeaderSize()
        {
            return this.tableHeaderSize;
        }

        public int getScreenBackgroundSize()
        {
            return this.screenBackgroundSize;
        }

        public int getRedXSize()
        {
            return this.redXSize;
        }

        public int getLogoSize()
        {
            return this.logoSize;
        }

        public String getFolderIconName()
        {
            return this.folderIconName;
        }

        public String getReportIconName()
        {
            return this.reportIconName;
        }

        public String getTaskIconName()
        {
            return this.taskIconName;
        }

        public String getEmailIconName()
        {
            return this.emailIconName;
        }

        public String getDocumentIconName()
        {
            return this.documentIconName;
        }

        public String getRelatedTaskIconName()
        {
            return this.relatedTaskIconName;
        }

        public String getRelatedTaskDownIconName()
        {
            return this.relatedTaskDownIconName;
        }
        /**
         * Builds the path on first request and caches it per piece and level. With size 8, the
         * top-left piece and level 1 give
         * "container-border/container-border-8px/container-border-top-left-level1-8px.png".
         * parentNestingLevel must be 0 or 1, or the index is out of bounds.
         */
        public String getContainerBorderFileName(int filenameIndex, int parentNestingLevel)
        {
            String nameIfAny = containerBorderFilenames[filenameIndex][parentNestingLevel];
            if (nameIfAny == null)
            {
                nameIfAny = new StringBuffer("container-border/container-border-").append(this.containerBorderSize).append("px/")
                                    .append(containerBorderPartialFilenames[filenameIndex])
                                    .append("level").append(parentNestingLevel)
                                    .append("-").append(this.containerBorderSize).append("px.png")
                                    .toString();
                containerBorderFilenames[filenameIndex][parentNestingLevel] = nameIfAny;
            }

            return nameIfAny;
        }

        /**
         * Y suffix comes before X suffix. With size 3, (0, 0) gives
         * "table-bar-border/table-bar-border-3px/table-bar-border-top-left-3px.png" and (1, 1)
         * gives ".../table-bar-border-3px.png".
         */
        public String getTableBarBorderFileName(int filenameIndexX, int filenameIndexY)
        {
            String nameIfAny = tableBarBorderFilenames[filenameIndexX][filenameIndexY];
            if (nameIfAny == null)
            {
                nameIfAny = new StringBuffer("table-bar-border/table-bar-border-").append(this.tableBarBorderSize).append("px/")
                                 .append("table-bar-border")
                                 .append(TABLE_BAR_BORDER_PARTIAL_FILENAMES_Y[filenameIndexY])
                                 .append(TABLE_BAR_BORDER_PARTIAL_FILENAMES_X[filenameIndexX])
                                 .append("-")
                                 .append(this.tableBarBorderSize).append("px.png")
                                 .toString();
                tableBarBorderFilenames[filenameIndexX][filenameIndexY] = nameIfAny;
            }

            return nameIfAny;
        }

        /**
         * Same pattern as the border names, but with a four-level cache; size 24, the middle piece
         * and level 0 give
         * "container-background/container-background-24px/container-background-middle-level0-24px.png".
         */
        public String getContainerBackgroundFileName(int filenameIndex, int level)
        {
            String nameIfAny = containerBackgroundFilenames[filenameIndex][level];
            if (nameIfAny == null)
            {
                nameIfAny = new StringBuffer("container-background/container-background-").append(this.containerBackgroundSize).append("px/")
                                    .append(containerBackgroundPartialFilenames[filenameIndex])
                                    .append("level").append(level)
                                    .append("-").append(this.containerBackgroundSize).append("px.png")
                                    .toString();
                containerBackgroundFilenames[filenameIndex][level] = nameIfAny;
            }

            return nameIfAny;
        }

        /**
         * Not cached. The caller's name must end with its own separator, since the size follows it
         * directly: "horizontal-separator-" with size 3 gives
         * "separator/horizontal-separator-3px.png".
         */
        public String getSeparatorFileName(String name)
        {
            return new StringBuffer("separator/")
                       .append(name).append(this.separatorSize).append("px.png")
                       .toString();
        }

        /**
         * The size appears in both the directory and the file name: "button-left-" with size 32
         * gives "button/button-32px/button-left-32px.png".
         */
        public String getButtonFileName(String name)
        {
            return new StringBuffer("button/button-").append(this.buttonSize).append("px/")
                                 .append(name).append(this.buttonSize).append("px.png")
                                 .toString();
        }

        /**
         * Chooses the file by direction; with size 10, up gives
         * "table-header/arrow/up-arrow-10px.png".
         */
        public String getTableHeaderSortArrowFileName(boolean upArrow)
        {
            String upDown;
            if (upArrow)
            {
                upDown = "up";
            }
            else
            {
                upDown = "down";
            }

            return new StringBuffer("table-header/arrow/").append(upDown).append("-arrow-")
                                           .append(this.tableHeaderSortArrowSize).append("px.png")
                                           .toString();
        }

        /**
         * The focus part comes before the disabled part. With size 26, focused and enabled gives
         * "icon/checkbox/checkbox-highlight-26px.png"; both flags give
         * "checkbox-highlight-disabled-26px.png".
         */
        public String getCheckboxFileName(boolean hasFocus, boolean disabled)
        {
            String file = checkBoxFileNames[hasFocus ? 1 : 0][disabled ? 1 : 0];
            if (file == null)
            {
                file = new StringBuffer("icon/checkbox/checkbox-").append(hasFocus ? "highlight-" : "")
                                .append(disabled ? "disabled-" : "")
                                .append(this.checkboxSize).append("px.png")
                                .toString();
                checkBoxFileNames[hasFocus ? 1 : 0][disabled ? 1 : 0] = file;
            }

            return file;
        }

        /**
         * Sized by checkboxSize rather than a size of its own, so the mark matches the box it is
         * drawn over.
         */
        public String getCheckmarkFileName(boolean hasFocus, boolean disabled)
        {
            String file = checkMarkFileNames[hasFocus ? 1 : 0][disabled ? 1 : 0];
            if (file == null)
            {
                file = new StringBuffer("icon/check-mark/check-mark-").append(hasFocus ? "highlight-" : "")
                                .append(disabled ? "disabled-" : "")
                                .append(this.checkboxSize).append("px.png")
                                .toString();
                checkMarkFileNames[hasFocus ? 1 : 0][disabled ? 1 : 0] = file;
            }

            return file;
        }

        /**
         * Same state scheme as the checkbox names, sized by dropdownSize.
         */
        public String getDropdownFileName(boolean hasFocus, boolean disabled)
        {
            String file = dropDownFileNames[hasFocus ? 1 : 0][disabled ? 1 : 0];
            if (file == null)
            {
                file = new StringBuffer("icon/drop-down-arrow/drop-down-arrow-").append(hasFocus ? "highlight-" : "")
                                .append(disabled ? "disabled-" : "")
                                .append(this.dropdownSize).append("px.png")
                                .toString();
                dropDownFileNames[hasFocus ? 1 : 0][disabled ? 1 : 0] = file;
            }

            return file;
        }

        /**
         * The caller passes the state prefix and piece name; with size 7, "table-head-top-middle-"
         * gives "table-header/table-header-7px/table-head-top-middle-7px.png".
         */
        public String getTableHeaderFileName(String name)
        {
            return new StringBuffer("table-header/table-header-").append(this.tableHeaderSize).append("px/")
                                 .append(name).append(this.tableHeaderSize).append("px.png")
                                 .toString();
        }

        public String getHomeScreenNewDataDecoratorFileName(int size)
        {
            // The literal "star" goes to the String overload, so the file is
            // "icon-decorator-star-" plus the size.
            return getHomeScreenDecoratorFileName("star", size);
        }

        public String getHomeScreenDecoratorFileName(int numberToDecorate, int size)
        {
            // Zero or less gives no label and the plain decorator file; 1 to 9 use the digit;
            // anything above 9 maps to "9-plus". With size 24, 12 gives
            // "icon/home-screen/decorator/icon-decorator-9-plus-24px.png".
            String name = numberToDecorate <= 0 ?
                               "" :
                               numberToDecorate > 9 ? "9-plus" : Integer.toString(numberToDecorate);

            return getHomeScreenDecoratorFileName(name, size);
        }

        public String getHomeScreenDecoratorFileName(String name, int size)
        {
            // The hyphen is added only for a non-empty name, so the empty label gives
            // "icon-decorator-24px.png" rather than a doubled hyphen.
            return new StringBuffer("icon/home-screen/decorator/icon-decorator-")
                            .append(name)
                            .append(name != null && name.length() != 0 ? "-" : "")
                            .append(size).append("px.png")
                            .toString();
        }

        public String getHomeScreenKpiIconFileName(String iconIdIfAny, int size)
        {
            // Not cached; the id and size make the file name directly, for example
            // "icon/home-screen/kpi/" plus id plus "-24px.png".
            return new StringBuffer("icon/home-screen/kpi/").append(iconIdIfAny).append("-").append(size).append("px.png")
                            .toString();
        }

        public String getTitleIconName()
        {
            return this.titleIconName;
        }

        public String getScreenBackgroundFileName()
        {
            return this.screenBackgroundFileName;
        }

        public String getRedXName()
        {
            return this.redXName;
        }

        public String getLogoName()
        {
            return this.logoName;
        }

        public String getActionIconBackName()
        {
            // The back action names carry no size, so the same file serves every density.
            return "icon/back-button/back-button.png";
        }

        public String getActionIconBackHighlightName()
        {
            return "icon/back-button/back-button.png";
        }

        public String getActionIconDismissName()
        {
            return "icon/x-button/x-button.png";
        }

        public String getActionIconDismissHighlightName()
        {
            return "icon/x-button/x-button-highlight.png";
        }

        public String getActionIconInvokeName()
        {
            return "icon/plus-button/plus-button.png";
        }

        public String getActionIconInvokeHighlightName()
        {
            return "icon/plus-button/plus-button-highlight.png";
        }

        private String getNameForSize(String basename, int size)
        {
            // Helper behind the fixed names built in the constructor: basename, hyphen, size,
            // "px.png".
            return new StringBuffer(basename).append('-').append(size).append("px.png")
                                        .toString();
        }
    }

    /**
     * Loads the theme's images by resolving names from the owning theme's name set and loading
     * them through its platform. Each call loads again; nothing is held here.
     */
    public final class ImageSet
    {
        public UaLlUiPlatform.Image loadReportImage(int size)
        {
            // The size-free default name is combined with the requested size by
            // UaHomeScreenIconUtils before loading.
            String name = UaHomeScreenIconUtils.getImageName(UaTheme.this.imageNameSet.getReportIconName(), size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadFolderImage(int size)
        {
            String name = UaHomeScreenIconUtils.getImageName(UaTheme.this.imageNameSet.getFolderIconName(), size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadTaskImage(int size)
        {
            String name = UaHomeScreenIconUtils.getImageName(UaTheme.this.imageNameSet.getTaskIconName(), size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadEmailImage(int size)
        {
            String name = UaHomeScreenIconUtils.getImageName(UaTheme.this.imageNameSet.getEmailIconName(), size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadDocumentImage(int size)
        {
            String name = UaHomeScreenIconUtils.getImageName(UaTheme.this.imageNameSet.getDocumentIconName(), size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadRelatedTaskImage(boolean pressedDown)
        {
            // Pressed selects the "-down" variant; both names were sized by relatedTaskIconSize at
            // construction.
            String name = pressedDown ? UaTheme.this.imageNameSet.getRelatedTaskDownIconName() : UaTheme.this.imageNameSet.getRelatedTaskIconName();
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadScreenBackgroundImage()
        {
            // Fixed name built at construction from screenBackgroundSize.
            String name = UaTheme.this.imageNameSet.getScreenBackgroundFileName();
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadRedX()
        {
            String name = UaTheme.this.imageNameSet.getRedXName();
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadLogo()
        {
            String name = UaTheme.this.imageNameSet.getLogoName();
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadHomeScreenNewDataDecoratorIcon(int size)
        {
            // Loads the star badge at the caller's size rather than a size from the name set.
            String name = UaTheme.this.imageNameSet.getHomeScreenNewDataDecoratorFileName(size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadHomeScreenDecoratorIcon(int number, int size)
        {
            // Counts above 9 share the "9-plus" badge, and counts of zero or less load the plain
            // badge.
            String name = UaTheme.this.imageNameSet.getHomeScreenDecoratorFileName(number, size);
            return loadImage(name);
        }

        public UaLlUiPlatform.Image loadHomeScreenKpiIcon(String name, int size)
        {
            // Goes through the name set's KPI path builder, so the id must be the bare icon id.
            String filename = UaTheme.this.imageNameSet.getHomeScreenKpiIconFileName(name, size);
            return loadImage(filename);
        }

        /**
         * Gets home screen image, if any.
         *
         * @param iconIdIfAny Id, if any, of the icon to load (null
         *                    to use the specified default icon).
         * @param iconSize Size, in pixels, of the icon to load.
         * @param defaultImage Non-null default image if id'd image cannot be found,
         *                      or if iconIdIfAny is null.
         *
         * @return The image that can be loaded on the specified
         *          icon id and the specified size, or the specified
         *          default image if no such image can be loaded.
         */
        public UaLlUiPlatform.Image loadHomeScreenImage(String iconIdIfAny, int iconSize, UaLlUiPlatform.Image defaultImage)
        {
            // The default is required because it is the fallback result.
            if (defaultImage == null)
            {
                throw new IllegalArgumentException();
            }

            // A null id skips the lookup and returns the default directly.
            if (iconIdIfAny != null)
            {
                String imageName = UaHomeScreenIconUtils.getImageName(iconIdIfAny, iconSize);
                UaLlUiPlatform.Image customImage = loadImage(imageName);
                // A failed custom load, signalled by null, falls back to the default, so the
                // method does not return null.
                if (customImage == null)
                {
                    customImage = defaultImage;
                }
                defaultImage = customImage;
            }

            return defaultImage;
        }

        public UaLlUiPlatform.Image loadImage(String imageName)
        {
            // Names are relative to the platform's asset store, as built by ImageNameSet.
            return UaTheme.this.llPlatform.loadImage(imageName);
        }

        public UaLlUiPlatform.Image loadImage(String imageName, byte[] imgData)
        {
            // Passes caller-supplied image bytes along with the name to the platform's loader.
            return UaTheme.this.llPlatform.loadImage(imageName, imgData);
        }

        public UaLlUiPlatform.Image loadImageIfAny(String imageUrl)
        {
            // Same relative-or-remote choice as the static helper, using this theme's platform.
            return UaTheme.loadImageIfAny(UaTheme.this.llPlatform, imageUrl);
        }
    }

    /**
     * Provides access to a theme.
     */
    public interface Provider
    {
        /**
         * Gets the theme to use to render an implementer
         * of this interface.
         *
         * @return The theme to use to render an implementation
         *          of this interface.
         *
         * @see UaTheme
         */
        public UaTheme getTheme();
    }

    /**
     * Draws widget chrome from density-specific images named by its ImageNameSet and loaded
     * through its platform on each call. Piece images are combined by the private three-, nine-
     * and fifteen-piece helpers.
     */
    public static final class Renderer
    {
        private static final String CONTAINER_BACKGROUND_BOTTOM_MIDDLE = "container-background-bottom-middle-";
        private static final String CONTAINER_BACKGROUND_BOTTOM_LEFT_ROUND = "container-background-bottom-left-round-";
        private static final String CONTAINER_BACKGROUND_BOTTOM_RIGHT_ROUND = "container-background-bottom-right-round-";

        private static final String CONTAINER_BACKGROUND_MIDDLE = "container-background-middle-";

        private static final String CONTAINER_BACKGROUND_TOP = "container-background-top-";
        private static final String CONTAINER_BACKGROUND_TOP_RIGHT_ROUND = "container-background-top-right-round-";
        private static final String CONTAINER_BACKGROUND_TOP_LEFT_ROUND = "container-background-top-left-round-";

        private static final String CONTAINER_BORDER_BOTTOM_LEFT = "container-border-bottom-left-";

        private static final String CONTAINER_BORDER_BOTTOM_RIGHT = "container-border-bottom-right-";
        private static final String CONTAINER_BORDER_BOTTOM = "container-border-bottom-";
        private static final String CONTAINER_BORDER_LEFT = "container-border-left-";
        private static final String CONTAINER_BORDER_RIGHT = "container-border-right-";
        private static final String CONTAINER_BORDER_TOP = "container-border-top-";
        private static final String CONTAINER_BORDER_TOP_RIGHT = "container-border-top-right-";
        private static final String CONTAINER_BORDER_TOP_RIGHT_SQUARE = "container-border-top-right-square-";
        private static final String CONTAINER_BORDER_TOP_LEFT = "container-border-top-left-";
        private static final String CONTAINER_BORDER_TOP_LEFT_SQUARE = "container-border-top-left-square-";
        private static final String CONTAINER_BORDER_TOP_SQUARE = "container-border-top-square-";

        private static final String TABLE_BAR_BORDER_FILENAME_PREFIX = "table-bar-border";

        private final UaLlUiPlatform lowLevelUiPlatform;
        private final ImageNameSet imageNameSet;

        public Renderer(UaLlUiPlatform lowLevelUiPlatform, ImageNameSet imageNameSet)
        {
            this.lowLevelUiPlatform = lowLevelUiPlatform;
            this.imageNameSet = imageNameSet;
        }

        /**
         * Draws a table bar from the table bar border images.
         *
         * @param x The x coordinate of the bar.
         * @param y The y coordinate of the bar.
         * @param width Rendered width of the bar.
         * @param height Rendered height of the bar.
         */
        public void drawTableBar(UaGraphicsContext context, int x, int y, int width, int height)
        {
            // Arguments run clockwise from top-left: top-left, top, top-right, right,
            // bottom-right, bottom, bottom-left, left, each as an (x, y) suffix pair. No middle is
            // passed, so the centre is not painted.
            drawNineImageRegion(context,
                                this.imageNameSet.getTableBarBorderFileName(0, 0),
                                this.imageNameSet.getTableBarBorderFileName(1, 0),
                                this.imageNameSet.getTableBarBorderFileName(2, 0),
                                this.imageNameSet.getTableBarBorderFileName(2, 1),
                                this.imageNameSet.getTableBarBorderFileName(2, 2),
                                this.imageNameSet.getTableBarBorderFileName(1, 2),
                                this.imageNameSet.getTableBarBorderFileName(0, 2),
                                this.imageNameSet.getTableBarBorderFileName(0, 1),
                                null /*middleFilenameIfAny*/,
                                x, y, width, height);
        }

        /**
         * Draws container row background.
         *
         * @param rowBgAttrs Theme attributes used to render the hosting container row.
         * @param nestingLevel Nesting-level of this container row; levels alternate between two background styles.
         * @param x The x coordinate of the row.
         * @param y The y coordinate of the row.
         * @param width Rendered width of the element.
         * @param height Rendered height of the element.
         * @param isTopRound True to round the top corners.
         * @param isBottomRound True to round the bottom corners.
         */
        public void drawContainerRowBackground(UaGraphicsContext context, UaThemeAttrs.ForContainerRow rowBgAttrs, int nestingLevel, int x, int y, int width, int height, boolean isTopRound, boolean isBottomRound)
        {
            // Alternates the style by level: level 1 gives 0, 2 gives 1, 3 gives 0. A level below
            // 1 yields a negative remainder in Java, and the cache lookup then throws
            // ArrayIndexOutOfBoundsException.
            int indexOfBorder = (nestingLevel - 1) % 2;

            // Square corners reuse the straight top or bottom-middle images in the corner slots.
            // The left edge, right edge and middle all use the same middle image, so one tile
            // fills the whole body.
            drawNineImageRegion(context,
                                isTopRound ? imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_TOP_LEFT_ROUND_IDX, indexOfBorder) :             // Top left
                                             imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_TOP_IDX, indexOfBorder),                   // Top left
                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_TOP_IDX, indexOfBorder),                   // Top
                                isTopRound ? imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_TOP_RIGHT_ROUND_IDX, indexOfBorder) :       // Top right
                                             imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_TOP_IDX, indexOfBorder),                   // Top right
                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_MIDDLE_IDX, indexOfBorder),                       // Right
                                isBottomRound ? imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_BOTTOM_RIGHT_ROUND_IDX, indexOfBorder) :   // Bottom right
                                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_BOTTOM_MIDDLE_IDX, indexOfBorder),   // Bottom right
                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_BOTTOM_MIDDLE_IDX, indexOfBorder),             // Bottom
                                isBottomRound ? imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_BOTTOM_LEFT_ROUND_IDX, indexOfBorder) :   // Bottom left
                                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_BOTTOM_MIDDLE_IDX, indexOfBorder),   // Bottom left
                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_MIDDLE_IDX, indexOfBorder),                       // Left
                                imageNameSet.getContainerBackgroundFileName(ImageNameSet.CONTAINER_BACKGROUND_MIDDLE_IDX, indexOfBorder),                       // Middle
                                x, y, width, height);
        }

        /**
         * See {@link UaThemeAttrs.ForContainer}
         * and {@link UaThemeAttrs.ForFont}, and {@link UaThemeAttrs}
         * for details.
         *
         * @param presentationSpecificIconForContainerIfAny Name of the image,
         *                      if any, to render in the upper right of the container.
         *                      May be null.
         * @param hasFocus True to render with the focus highlight.
         */
        public void drawRoundRectContainer(UaGraphicsContext context,
                                           UaThemeAttrs.ForContainer containerAttrs,
                                           UaThemeAttrs themeAttrs,
                                           int width,
                                           int height,
                                           String labelIfAny,
                                           String presentationSpecificIconForContainerIfAny,
                                           boolean hasFocus,
                                           boolean isTableStyle,
                                           UaThemeAttrs.HighlightArea highlightStyle)
        {
            // The icon is loaded through the context's platform, while the text anchor comes from
            // the renderer's own platform reference.
            UaLlUiPlatform uiPlatform = context.getLowLevelUiPlatform();
            final int paddingV = containerAttrs.getVerticalPadding();
            final int paddingH = containerAttrs.getHorizontalPadding();
            final int r = themeAttrs.getCornerRadius();

            // y tracks the top of the fill area: it starts at the vertical padding and moves below
            // the label when there is one.
            int y = paddingV;
            // The highlight is drawn first, so the label, icon and fill paint over it.
            if (hasFocus)
            {
                UaTheme.drawHighlight(context, themeAttrs, 0, 0, width, height, containerAttrs.getFocusColor(), containerAttrs.getFocusColorGradientTop(), containerAttrs.getFocusColorGradientBottom(), highlightStyle);
            }

            if (labelIfAny != null)
            {
                UaThemeAttrs.ForFont labelAttrs = containerAttrs.getLabelAttrs();

                UaTheme.prepDrawableForText(context, labelAttrs);
                context.drawText(labelIfAny, paddingH, paddingV, this.lowLevelUiPlatform.getTextAnchorTopLeft());

                // The label takes its font height plus another padding; padding 4 and a 16-pixel
                // font give y = 4 + 4 + 16 = 24.
                y += paddingV + labelAttrs.getFont().getHeight();
            }

            if (presentationSpecificIconForContainerIfAny != null)
            {
                // Right-aligned inside the horizontal padding, at the same top as the label. The
                // load must succeed because the width is read from the image.
                UaLlUiPlatform.Image icon = uiPlatform.loadImage(presentationSpecificIconForContainerIfAny);
                int iconX = width - paddingH - icon.getWidth();
                int iconY = paddingV;
                context.drawImage(icon, iconX, iconY);
            }

            // Width 200 and padding 6 give 200 - 2 - 12 = 186. Height 100 with y 24 and padding 4
            // gives 100 - 2 - 24 - 4 = 70.
            int contentWidth = width - BORDER_WIDTH * 2 - paddingH * 2;
            int contentHeight = height - BORDER_WIDTH * 2 - y - paddingV;

            context.setColor(containerAttrs.getFillColor());
            // The arc size is the corner diameter, matching the radius drawHighlight uses.
            context.fillRoundRect(BORDER_WIDTH + paddingH, y + BORDER_WIDTH, contentWidth, contentHeight, r * 2, r * 2);
        }

        /**
         * Draws the non-table-style container border at the origin.
         * See {@link #drawRoundRectContainerBorder(UaGraphicsContext, int, int, int, int, boolean, int)}.
         */
        public void drawRoundRectContainerBorder(UaGraphicsContext context,
                                                 int width,
                                                 int height,
                                                 int nestingLevel)
        {
            // Draws at the origin with the rounded, non-table top.
            drawRoundRectContainerBorder(context, 0, 0, width, height, false /*isTableStyle*/, nestingLevel);
        }

        /**
         * Draws rounded rectangle border that is used for
         * container, that is, the border, but not the content
         * area.
         * <p>
         * Nesting levels alternate between two border styles.
         *
         * @param isTableStyle True to use square top corners and top edge.
         */
        public void drawRoundRectContainerBorder(UaGraphicsContext context,
                                                 int x,
                                                 int y,
                                                 int width,
                                                 int height,
                                                 boolean isTableStyle,
                                                 int nestingLevel)
        {
            // Reduced to 0 or 1 to pick one of the two alternating border styles; a level below 1
            // gives a negative index and throws.
            nestingLevel = (nestingLevel - 1) % 2;
            // Table style swaps both top corners and the top edge for square variants, while the
            // bottom stays rounded. No middle is passed, so the content area is left untouched.
            drawNineImageRegion(context,
                                isTableStyle ?
                                    imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_TOP_LEFT_SQUARE_IDX, nestingLevel) :
                                    imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_TOP_LEFT_IDX, nestingLevel),
                                isTableStyle ?
                                    imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_TOP_SQUARE_IDX, nestingLevel) :
                                    imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_TOP_IDX, nestingLevel),
                                isTableStyle ?
                                    imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_TOP_RIGHT_SQUARE_IDX, nestingLevel) :
                                    imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_TOP_RIGHT_IDX, nestingLevel),
                                imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_RIGHT_IDX, nestingLevel),
                                imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_BOTTOM_RIGHT_IDX, nestingLevel),
                                imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_BOTTOM_IDX, nestingLevel),
                                imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_BOTTOM_LEFT_IDX, nestingLevel),
                                imageNameSet.getContainerBorderFileName(ImageNameSet.CONTAINER_BORDER_LEFT_IDX, nestingLevel),
                                null /*middleFilenameIfAny*/,
                                x, y, width, height);
        }

       /**
        * See {@link UaThemeAttrs.ForTextField}
        * and {@link UaThemeAttrs.ForFont}, and {@link UaThemeAttrs}
        * for details.
        *
        * @param hasFocus True to render with the focus highlight.
        */
       public void drawReadOnlyTextField(UaGraphicsContext context,
                                         UaThemeAttrs.ForTextField textFieldAttrs,
                                         UaThemeAttrs.ForFont labelAttrs,
                                         UaThemeAttrs themeAttrs,
                                         String labelIfAny,
                                         UaMultiLineText multiLineText,
                                         int width,
                                         int height,
                                         boolean hasFocus,
                                         UaThemeAttrs.HighlightArea highlightStyle)
       {
           // Highlight first, so the label and text paint over it.
           if (hasFocus)
           {
               UaTheme.drawHighlight(context, themeAttrs, 0, 0, width, height,
                           textFieldAttrs.getFocusColor(), textFieldAttrs.getFocusColorGradientTop(), textFieldAttrs.getFocusColorGradientBottom(), highlightStyle);
           }

           if (labelIfAny != null)
           {
               // Sets the label font and colour, which the multi-line text then draws with unless
               // its own paint changes them.
               UaTheme.prepDrawableForText(context, labelAttrs);
               context.drawText(labelIfAny, 0, 0, this.lowLevelUiPlatform.getTextAnchorTopLeft());
           }

           // The text is painted from the origin with middle-left alignment, over the label area
           // if both are present.
           multiLineText.paint(context, 0, 0, UaContentAlignment.MIDDLE_LEFT);
       }

        /**
         * Draws horizontal separator, tiled across the specified width.
         * Height of the separator is defined by
         * {@link UaThemeAttrs.ForHorizontalSeparator#getRenderedHeight()},
         * and it is offset down by
         * {@link UaThemeAttrs.ForHorizontalSeparator#getVerticalPaddingTop()}.
         */
        public void drawHorizontalSeparator(UaGraphicsContext context,
                                            UaThemeAttrs.ForHorizontalSeparator attrs,
                                            int x,
                                            int y,
                                            int width)
        {
            // The image is loaded on every call and tiled across the width, shifted down by the
            // top padding, at the rendered height from the attributes.
            UaLlUiPlatform.Image separatorImage = this.lowLevelUiPlatform.loadImage(imageNameSet.getSeparatorFileName("horizontal-separator-"));
            context.tileImage(separatorImage, x, y + attrs.getVerticalPaddingTop(), width, attrs.getRenderedHeight());
        }

        /**
         * Draws vertical separator, tiled down the specified height.
         * Width of the separator is defined by
         * {@link UaThemeAttrs.ForVerticalSeparator#getRenderedWidth()},
         * and it is offset right by
         * {@link UaThemeAttrs.ForVerticalSeparator#getHorizontalPaddingLeft()}.
         */
        public void drawVerticalSeparator(UaGraphicsContext context,
                                          UaThemeAttrs.ForVerticalSeparator attrs,
                                          int x,
                                          int y,
                                          int height)
        {
            // The same tiling as the horizontal separator, turned on its side: shifted right by
            // the left padding and tiled down the height.
            UaLlUiPlatform.Image separatorImage = this.lowLevelUiPlatform.loadImage(imageNameSet.getSeparatorFileName("vertical-separator-"));
            context.tileImage(separatorImage, x + attrs.getHorizontalPaddingLeft(), y, attrs.getRenderedWidth(), height);
        }

        public void drawButton(UaGraphicsContext context,
                               UaThemeAttrs.ForButtonField attrs,
                               int width,
                               int height,
                               String label,
                               boolean hasFocus,
                               boolean pressedDown,
                               boolean disabled)
        {
            // Draws at the origin of the context.
            drawButton(context, attrs, 0, 0, width, height, label, hasFocus, pressedDown, disabled);
        }

        public void drawButton(UaGraphicsContext context,
                               UaThemeAttrs.ForButtonField attrs,
                               int x,
                               int y,
                               int width,
                               int height,
                               String label,
                               boolean hasFocus,
                               boolean pressedDown,
                               boolean disabled)
        {
            // An empty or negative area draws nothing, not even the label.
            if (width <= 0 ||
                height <= 0)
            {
                return;
            }

            int padH = attrs.getHorizPadding();
            int padVTop = attrs.getVerticalPaddingTop();
            int padVBottom = attrs.getVerticalPaddingBottom();
            int padHInner = attrs.getHorizontalInnerPadding();

            // Space left for the label after the outer and inner padding on both sides: width 120,
            // padding 4 and inner 6 give 100.
            int innerWidth = width - padH * 2 - padHInner * 2;

            // State priority is disabled, then pressed, then focused, then normal, so a disabled
            // button ignores focus and press.
            if (disabled)
            {
                // The strip spans the width minus both outer paddings, and its height comes from
                // the button images, not the height argument.
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-disabled-left-"),
                                     imageNameSet.getButtonFileName("button-disabled-middle-"),
                                     imageNameSet.getButtonFileName("button-disabled-right-"),
                                     x + padH,
                                     y + padVTop,
                                     width - padH - padH);
            }
            else if (pressedDown)
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-down-highlight-left-"),
                                     imageNameSet.getButtonFileName("button-down-highlight-middle-"),
                                     imageNameSet.getButtonFileName("button-down-highlight-right-"),
                                     x + padH,
                                     y + padVTop,
                                     width - padH - padH);
            }
            else if (hasFocus)
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-highlight-left-"),
                                     imageNameSet.getButtonFileName("button-highlight-middle-"),
                                     imageNameSet.getButtonFileName("button-highlight-right-"),
                                     x + padH,
                                     y + padVTop,
                                     width - padH - padH);
            }
            else
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-left-"),
                                     imageNameSet.getButtonFileName("button-middle-"),
                                     imageNameSet.getButtonFileName("button-right-"),
                                     x + padH,
                                     y + padVTop,
                                     width - padH - padH);
            }

            UaThemeAttrs.ForFont labelAttrs = attrs.getFontAttrs();
            UaLlUiPlatform.Font font = labelAttrs.getFont();
            // The label must be non-null because its length is read during truncation.
            String fittedText = truncateTextToFit(label, font, innerWidth);

            prepDrawableForText(context, font, labelAttrs.getColor());

            // Overrides the attribute colour; it must come after prepDrawableForText, which sets
            // the colour first.
            if (disabled)
            {
                context.setColor(0xFFD0D0D0);
            }

            int textHeight = font.getHeight();
            int boxHeight = height - padVTop - padVBottom;
            // Centres the text in the padded box: height 40, paddings 4 and 4 and a 16-pixel font
            // give boxHeight 32 and y1 = y + 4 + 8.
            int y1 = y + padVTop + (boxHeight / 2 - textHeight / 2);

            // The clip width equals innerWidth, so drawing is bounded to the same space the
            // truncation measured.
            context.drawAndClipText(fittedText,
                                    x + padH + padHInner,
                                    y1,
                                    width - (padH + padHInner) * 2);
        }

        public void drawCheckbox(UaGraphicsContext context,
                                 UaThemeAttrs.ForCheckboxField attrs,
                                 UaMultiLineText multiLineText,
                                 boolean checked,
                                 boolean hasFocus,
                                 boolean disabled)
        {
            int padH = attrs.getHorizPadding();
            // Centres the box vertically in the context; height 40 and a 26-pixel box give 7. The
            // shift halves the difference, and an odd remainder is dropped.
            int padV = (context.getHeight() - attrs.getCheckboxHeight()) >> 1;
            // Centres the text block the same way, using the text's required height.
            int padTextV = (context.getHeight() - multiLineText.getRequiredHeight()) >> 1;

            UaLlUiPlatform.Image checkbox = this.lowLevelUiPlatform.loadImage(imageNameSet.getCheckboxFileName(hasFocus, disabled));
            context.drawImage(checkbox, padH, padV);

            // The mark is drawn over the box at the same position and with the same state
            // variants, only when checked.
            UaLlUiPlatform.Image checkmark = checked ?
                                       this.lowLevelUiPlatform.loadImage(imageNameSet.getCheckmarkFileName(hasFocus, disabled)) :
                                       null;

            if (checkmark != null)
            {
                context.drawImage(checkmark, padH, padV);
            }

            prepDrawableForText(context, attrs.getFontAttrs());

            if (disabled)
            {
                context.setColor(0xFFD0D0D0);
            }

            // Text starts after the padding plus the box-and-spacing width from the attributes.
            multiLineText.paint(context, padH + attrs.getBoxAndSpacingWidth(), padTextV);
        }

        public void drawDropDown(UaGraphicsContext context,
                                 UaThemeAttrs.ForDropDown attrs,
                                 int width,
                                 int height,
                                 String selectedItemText,
                                 boolean hasFocus,
                                 boolean pressedDown,
                                 boolean disabled,
                                 boolean hasVerticalPadding)
        {
            int padH = attrs.getHorizPadding();
            // Vertical padding can be switched off, for example when the dropdown is placed
            // without its own vertical margins.
            int padVTop = hasVerticalPadding ? attrs.getVerticalPaddingTop() : 0;
            int padVBottom = hasVerticalPadding ? attrs.getVerticalPaddingBottom() : 0;
            int padHInner = attrs.getHorizontalInnerPadding();

            // Both arrow variants are loaded every call; the disabled flag chooses the disabled
            // versions of both.
            UaLlUiPlatform.Image arrow = this.lowLevelUiPlatform.loadImage(imageNameSet.getDropdownFileName(false, disabled));
            UaLlUiPlatform.Image arrowHighlighted = this.lowLevelUiPlatform.loadImage(imageNameSet.getDropdownFileName(true, disabled));

            int arrowWidth = arrow.getWidth();

            // Width 200, padding 4, inner 6 and arrow 32 give innerWidth 200 - 8 - 12 - 32 - 6 =
            // 142, and the arrow sits at x 158.
            int innerWidth = width - padH * 2 - padHInner * 2 - arrowWidth - padHInner;
            int arrowX = width - padH - arrowWidth - padHInner;
            int arrowY = padVTop;

            // Reuses the button strips; the disabled, pressed and focused states draw the
            // highlighted arrow, and only the normal state draws the plain one.
            if (disabled)
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-disabled-left-"),
                                     imageNameSet.getButtonFileName("button-disabled-middle-"),
                                     imageNameSet.getButtonFileName("button-disabled-right-"),
                                     padH,
                                     padVTop,
                                     width - padH - padH);
                context.drawImage(arrowHighlighted, arrowX, arrowY);
            }
            else if (pressedDown)
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-down-highlight-left-"),
                                     imageNameSet.getButtonFileName("button-down-highlight-middle-"),
                                     imageNameSet.getButtonFileName("button-down-highlight-right-"),
                                     padH,
                                     padVTop,
                                     width - padH - padH);
                context.drawImage(arrowHighlighted, arrowX, arrowY);
            }
            else if (hasFocus)
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-highlight-left-"),
                                     imageNameSet.getButtonFileName("button-highlight-middle-"),
                                     imageNameSet.getButtonFileName("button-highlight-right-"),
                                     padH,
                                     padVTop,
                                     width - padH - padH);
                context.drawImage(arrowHighlighted, arrowX, arrowY);
            }
            else
            {
                drawThreeImageRegion(context,
                                     imageNameSet.getButtonFileName("button-left-"),
                                     imageNameSet.getButtonFileName("button-middle-"),
                                     imageNameSet.getButtonFileName("button-right-"),
                                     padH,
                                     padVTop,
                                     width - padH - padH);
                context.drawImage(arrow, arrowX, arrowY);
            }

            UaThemeAttrs.ForFont labelAttrs = attrs.getFontAttrs();
            UaLlUiPlatform.Font font = labelAttrs.getFont();
            // The selected text must be non-null, since truncation reads its length.
            String fittedText = UaTheme.truncateTextToFit(selectedItemText, font, innerWidth);

            UaTheme.prepDrawableForText(context, labelAttrs);

            if (disabled)
            {
                context.setColor(0xFFD0D0D0);
            }

            int textHeight = font.getHeight();
            int boxHeight = height - padVTop - padVBottom;
            // The same centring as the button label, but without an x or y offset, so the dropdown
            // is drawn at the context origin.
            int y1 = padVTop + (boxHeight / 2 - textHeight / 2);
            // Drawn without clipping; the earlier truncation is what keeps the text inside
            // innerWidth.
            context.drawText(fittedText, padH + padHInner, y1, this.lowLevelUiPlatform.getTextAnchorTopLeft());
        }

        public void drawTableHeaderBackground(UaGraphicsContext context,
                                              int width,
                                              int height,
                                              boolean hasFocus,
                                              UaThemeAttrs.ForTableHeader headerAttrs,
                                              boolean leftHeader,
                                              boolean rightHeader)
        {
            int padHHeader = headerAttrs.getHorizPadding();
            int padVTop = headerAttrs.getVerticalPaddingTop();

            // Only a leftmost header is shifted right by the padding; the width is passed on
            // unchanged.
            int x = leftHeader ? padHHeader : 0;
            int y = padVTop;

            drawTableHeaderBackground(context, x, y, width, height, hasFocus,
                                      headerAttrs, leftHeader, rightHeader);
        }

        public void drawTableHeaderBackground(UaGraphicsContext context,
                                              int x,
                                              int y,
                                              int width,
                                              int height,
                                              boolean hasFocus,
                                              UaThemeAttrs.ForTableHeader headerAttrs,
                                              boolean leftHeader,
                                              boolean rightHeader)
        {
            // The focused state uses the highlight variants of all fifteen pieces.
            String prefix;
            if (hasFocus)
            {
                prefix = "table-head-highlight-";
            }
            else
            {
                prefix = "table-head-";
            }

            // Names are built row by row, x 0 to 2 for each y 0 to 4, in the order
            // drawFifteenImageRegion expects: corners, upper edge row, middle row, lower edge row,
            // then bottom corners.
            drawFifteenImageRegion(context,
                                   computeTableHeaderFilename(0, 0, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(1, 0, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(2, 0, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(0, 1, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(1, 1, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(2, 1, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(0, 2, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(1, 2, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(2, 2, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(0, 3, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(1, 3, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(2, 3, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(0, 4, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(1, 4, prefix, leftHeader, rightHeader),
                                   computeTableHeaderFilename(2, 4, prefix, leftHeader, rightHeader),
                                   x, y, width, height);
        }

        public void drawTableHeader(UaGraphicsContext context,
                                    UaThemeAttrs.ForTable tableAttrs,
                                    UaThemeAttrs.ForTableHeader headerAttrs,
                                    UaContentAlignment.Horizontal horizontalAlignment,
                                    UaMultiLineText multiLineText,
                                    Boolean isSortUpIfSorted)
        {
            // Font and colour are set before the clip so the text block paints with the header's
            // font attributes.
            prepDrawableForText(context, headerAttrs.getFontAttrs());

            int width = context.getWidth();
            int height = context.getHeight();

            // Clips to the context so text taller than the header cannot spill; popped after
            // painting.
            context.pushClip(0, 0, width, height);

            int multiLineHeight = multiLineText.getRequiredHeight();
            int yOffset;
            // Text shorter than the header is centred (height 30 and text 20 give offset 5);
            // taller text starts at the top and is clipped at the bottom.
            if (multiLineHeight < height)
            {
                yOffset = (height - multiLineHeight) / 2;
            }
            else
            {
                yOffset = 0;
            }

            multiLineText.paint(context, 0, yOffset, horizontalAlignment);
            context.popClip();
        }

        public int computeTableHeaderHeight(String text,
                                            int labelWidth,
                                            Boolean isSortUpIfSorted,
                                            UaMultiLineText multiLineText,
                                            int maxHeaderLines,
                                            UaThemeAttrs.ForTableHeader attrs,
                                            int horizontalCellPadding)
        {
            if (isSortUpIfSorted != null)
            {
                // A non-null value means the column is sorted and the arrow's width must be
                // reserved.
                String sortIconName = imageNameSet.getTableHeaderSortArrowFileName(isSortUpIfSorted.booleanValue());
                UaLlUiPlatform.Image sortIcon = this.lowLevelUiPlatform.loadImage(sortIconName);
                // Width 100, arrow 10 and cell padding 4 leave 86 for the label.
                labelWidth -= sortIcon.getWidth() + horizontalCellPadding;
            }

            // Height of the label wrapped to the reduced width and capped at maxHeaderLines; the
            // attributes then add the header's own chrome.
            int labelHeight = multiLineText.getPreferredHeight(labelWidth, 0, text, maxHeaderLines, false);
            int height = attrs.computeHeight(labelHeight);
            return height;
        }

        public void drawLabel(UaGraphicsContext context,
                              String text,
                              UaThemeAttrs.ForFont attrs)
        {
            prepDrawableForText(context, attrs);
            // Drawn at the context origin, anchored at its top-left.
            context.drawText(text, 0, 0, this.lowLevelUiPlatform.getTextAnchorTopLeft());
        }

        /**
         * Left image at x, right image flush with x + width, and the middle tiled between them at
         * its own height. Width 100 with 10-pixel ends tiles the middle 80 wide from x + 10.
         * Returns the tallest of the three heights.
         */
        private final int drawThreeImageRegion(UaGraphicsContext context,
                                               String leftFilename,
                                               String middleFilename,
                                               String rightFilename,
                                               int x,
                                               int y,
                                               int width)
        {
            UaLlUiPlatform.Image left = this.lowLevelUiPlatform.loadImage(leftFilename);
            int leftW = left.getWidth();
            int leftH = left.getHeight();
            context.drawImage(left, x, y);

            UaLlUiPlatform.Image right = this.lowLevelUiPlatform.loadImage(rightFilename);
            int rightW = right.getWidth();
            int rightH = right.getHeight();
            context.drawImage(right, x + width - rightW, y);

            UaLlUiPlatform.Image middle = this.lowLevelUiPlatform.loadImage(middleFilename);
            int middleH = middle.getHeight();
            context.tileImage(middle, x + leftW, y, width - leftW - rightW, middleH);

            int maxHeight = Math.max(leftH, Math.max(middleH, rightH));

            return maxHeight;
        }

        /**
         * Draws a nine-piece frame inside x, y, width, height: edges tiled between the corners, an
         * optional tiled middle, and the corners on top. When the box is smaller than its corners,
         * each corner is clipped to its share.
         */
        private final void drawNineImageRegion(UaGraphicsContext context,
                                               String topLeftFilename,
                                               String topFilename,
                                               String topRightFilename,
                                               String rightFilename,
                                               String bottomRightFilename,
                                               String bottomFilename,
                                               String bottomLeftFilename,
                                               String leftFilename,
                                               String middleFilenameIfAny,
                                               int x,
                                               int y,
                                               int width,
                                               int height)
        {
            // Corners are loaded first so the size check below can fail before anything is drawn.
            UaLlUiPlatform.Image topLeft = this.lowLevelUiPlatform.loadImage(topLeftFilename);
            UaLlUiPlatform.Image topRight = this.lowLevelUiPlatform.loadImage(topRightFilename);
            UaLlUiPlatform.Image bottomRight = this.lowLevelUiPlatform.loadImage(bottomRightFilename);
            UaLlUiPlatform.Image bottomLeft = this.lowLevelUiPlatform.loadImage(bottomLeftFilename);

            int topLeftWidth = topLeft.getWidth();
            int topLeftHeight = topLeft.getHeight();
            int topRightWidth = topRight.getWidth();
            int topRightHeight = topRight.getHeight();
            int bottomRightWidth = bottomRight.getWidth();
            int bottomRightHeight = bottomRight.getHeight();
            int bottomLeftWidth = bottomLeft.getWidth();
            int bottomLeftHeight = bottomLeft.getHeight();

            // Corners must agree in width and height along each side.
            if (topLeftHeight != topRightHeight ||
                bottomLeftHeight != bottomRightHeight ||
                topLeftWidth != bottomLeftWidth ||
                topRightWidth != bottomRightWidth)
            {
                // For example, a top-left 8 pixels tall with a top-right 10 pixels tall throws,
                // because the top edge would have no single height.
                throw new IllegalArgumentException();
            }

            int topH = topLeftHeight;   // Top corner height
            int bottomH = bottomLeftHeight;   // Bottom corner height
            int leftW = topLeftWidth;    // Left corner width
            int rightW = topRightWidth;   // Right corner width
            // Width 50 with 8-pixel corners leaves 34 for the edges; width 12 gives -4, which the
            // overlap branch below handles.
            int middleW = width - leftW - rightW; // Open side edge area width
            int middleH = height - topH - bottomH; // Open top \ bottom edge area height


            // Coordinates below are relative to the region's top-left, and the clip keeps tiles
            // and corners inside it. Both are popped at the end in reverse order.
            context.pushBounds(x, y, width, height);
            context.pushClip(0, 0, width, height);

            // Stays 0 when there is no horizontal space, so a middle would start at the top; the
            // middle is only drawn when middleW is positive, though.
            int middleY = 0;
            // Top and bottom edges are tiled only when there is horizontal space between the
            // corners.
            if (middleW > 0)
            {
                UaLlUiPlatform.Image top = this.lowLevelUiPlatform.loadImage(topFilename);
                middleY = top.getHeight();
                context.tileImage(top,
                                  leftW,
                                  0,
                                  middleW,
                                  middleY);

                // Bottom layered on top of top.
                UaLlUiPlatform.Image bottom = this.lowLevelUiPlatform.loadImage(bottomFilename);
                // Placed by its own height, so a bottom edge shorter than the corners still sits
                // flush with the bottom.
                int bottomEdgeH = bottom.getHeight();
                context.tileImage(bottom,
                                  leftW,
                                  height - bottomEdgeH,
                                  middleW,
                                  bottomEdgeH);
            }

            // Side edges and the middle need vertical space between the corners.
            if (middleH > 0)
            {
                // Left layer on top of top \ bottom edges.
                UaLlUiPlatform.Image left = this.lowLevelUiPlatform.loadImage(leftFilename);
                // Edge widths come from the edge images, not the corner widths.
                int leftEdgeW = left.getWidth();
                context.tileImage(left,
                                  0,
                                  topH,
                                  leftEdgeW,
                                  middleH);

                // Right layered on top of top \ bottom edges.
                UaLlUiPlatform.Image right = this.lowLevelUiPlatform.loadImage(rightFilename);
                int rightEdgeW = right.getWidth();

                context.tileImage(right,
                                  width - rightEdgeW,
                                  topH,
                                  rightEdgeW,
                                  middleH);

                // If the middle is present and not zero width, then
                // middle layered on all (so, on top of top \ bottom edges,
                // and on top of the left and right edges).
                if (middleW > 0 &&
                    middleFilenameIfAny != null)
                {
                    // The middle is laid over all four edges.
                    UaLlUiPlatform.Image middle = this.lowLevelUiPlatform.loadImage(middleFilenameIfAny);
                    context.tileImage(middle,
                                      leftEdgeW,
                                      middleY,
                                      middleW,
                                      middleH);
                }
            }

            // middleW and middleH are negative when the region is smaller
            // than its corners; each corner is then clipped to its share
            // of the overlap.
            if (middleW >= 0 &&
                middleH >= 0)
            {
                // Corners are drawn last so they cover the edge ends; this is the case where every
                // corner fits whole.
                context.drawImage(topLeft, 0, 0);
                context.drawImage(topRight, width - rightW, 0);
                context.drawImage(bottomLeft, 0, height - bottomH);
                context.drawImage(bottomRight, width - rightW, height - bottomH);
            }
            else
            {
                int hOverlapLower;
                int hOverlapUpper;

                // Horizontal overlap exists only when the corners are wider than the box. middleW
                // 0 also gives 0 through the formula below.
                if (middleW > 0)
                {
                    hOverlapLower = 0;
                    hOverlapUpper = 0;
                }
                else
                {
                    // The overlap is split so the two halves add up exactly: middleW -5 gives 2
                    // and 3, and -4 gives 2 and 2.
                    hOverlapLower = -middleW / 2;
                    hOverlapUpper = (1 - middleW) / 2;
                }

                int vOverlapLower;
                int vOverlapUpper;
                if (middleH > 0)
                {
                    vOverlapLower = 0;
                    vOverlapUpper = 0;
                }
                else
                {
                    vOverlapLower = -middleH / 2;
                    vOverlapUpper = (1 - middleH) / 2;
                }

                // Left corners are clipped by the "top" sizes and right corners by the "bottom"
                // ones. With middleW -5, leftW - 3 plus rightW - 2 equals the box width, so the
                // corners meet without gap or overlap.
                int topClipW = leftW - hOverlapUpper;
                int topClipH = topH - vOverlapUpper;

                int bottomClipW = rightW - hOverlapLower;
                int bottomClipH = bottomH - vOverlapLower;

                // Upper left corner
                context.pushClip(0, 0, topClipW, topClipH);
                // Each corner is still drawn at its normal position; only the clip removes the
                // part that would overlap the opposite corner.
                context.drawImage(topLeft, 0, 0);
                context.popClip();

                // Upper right corner
                context.pushClip(width - bottomClipW, 0, bottomClipW, topClipH);
                context.drawImage(topRight, width - rightW, 0);
                context.popClip();

                // Lower left corner
                context.pushClip(0, height - bottomClipH, topClipW, bottomClipH);
                context.drawImage(bottomLeft, 0, height - bottomH);
                context.popClip();

                // Lower right corner
                context.pushClip(width - bottomClipW, height - bottomClipH, bottomClipW, bottomClipH);
                context.drawImage(bottomRight, width - rightW, height - bottomH);
                context.popClip();
            }

            // Undoes the clip and bounds pushed at the start, in reverse order, so the caller's
            // context is restored.
            context.popClip();
            context.popBounds();
        }

        /**
         * Draws a frame of four corners, a top and a bottom edge, and three rows of side and
         * middle pieces. The middle row is centred vertically with a fixed-height piece, and the
         * rows above and below it stretch. Coordinates are absolute, with no bounds or clip pushed
         * here.
         */
        private final void drawFifteenImageRegion(UaGraphicsContext context,
                                                  String topLeftCornerFilename,
                                                  String topEdgeFilename,
                                                  String topRightCornerFilename,
                                                  String topLeftEdgeFilename,
                                                  String topMiddleFilename,
                                                  String topRightEdgeFilename,
                                                  String middleLeftEdgeFilename,
                                                  String middleFilename,
                                                  String middleRightEdgeFilename,
                                                  String bottomLeftEdgeFilename,
                                                  String bottomMiddleFilename,
                                                  String bottomRightEdgeFilename,
                                                  String bottomLeftCornerFilename,
                                                  String bottomEdgeFilename,
                                                  String bottomRightCornerFilename,
                                                  int x,
                                                  int y,
                                                  int width,
                                                  int height)
        {
            // paint corners of table header
            UaLlUiPlatform.Image topLeftCorner = this.lowLevelUiPlatform.loadImage(topLeftCornerFilename);
            // Each corner is drawn as soon as it is loaded, at its own corner of the box.
            int topLeftX = topLeftCorner.getWidth(); // width of top left corner
            int topLeftY = topLeftCorner.getHeight(); // height of top left corner
            context.drawImage(topLeftCorner, x, y);

            UaLlUiPlatform.Image topRightCorner = this.lowLevelUiPlatform.loadImage(topRightCornerFilename);
            int topRightX = topRightCorner.getWidth(); // width of top right corner
            int topRightY = topRightCorner.getHeight(); // height of top right corner
            context.drawImage(topRightCorner, x + width - topRightX, y);

            UaLlUiPlatform.Image bottomRightCorner = this.lowLevelUiPlatform.loadImage(bottomRightCornerFilename);
            int bottomRightX = bottomRightCorner.getWidth(); // width of bottom right corner
            int bottomRightY = bottomRightCorner.getHeight(); // height of bottom right corner
            context.drawImage(bottomRightCorner, x + width - bottomRightX, y + height - bottomRightY);

            UaLlUiPlatform.Image bottomLeftCorner = this.lowLevelUiPlatform.loadImage(bottomLeftCornerFilename);
            int bottomLeftX = bottomLeftCorner.getWidth(); // width of bottom left corner
            int bottomLeftY = bottomLeftCorner.getHeight(); // height of bottom left corner
            context.drawImage(bottomLeftCorner, x, y + height - bottomLeftY);

            // paint top edge, width reduced by top left and right corner width
            UaLlUiPlatform.Image topEdge = this.lowLevelUiPlatform.loadImage(topEdgeFilename);
            // Spans the width minus both top corners at the top edge image's own height.
            context.tileImage(topEdge, x + topLeftX, y, width - topLeftX - topRightX, topEdge.getHeight());

            // paint bottom edge, width reduced by bottom left and right corner width
            UaLlUiPlatform.Image bottomEdge = this.lowLevelUiPlatform.loadImage(bottomEdgeFilename);
            int bottomEdgeY = bottomEdge.getHeight(); // height of bottom edge
            // Placed by its own height so it sits flush with the bottom of the box.
            context.tileImage(bottomEdge, x + bottomLeftX, y + height - bottomEdgeY, width - bottomLeftX - bottomRightX, bottomEdgeY);

            // left edges: the middle part is centered, top and bottom parts fill the rest
            UaLlUiPlatform.Image topLeftEdge = this.lowLevelUiPlatform.loadImage(topLeftEdgeFilename);
            UaLlUiPlatform.Image middleLeftEdge = this.lowLevelUiPlatform.loadImage(middleLeftEdgeFilename);
            UaLlUiPlatform.Image bottomLeftEdge = this.lowLevelUiPlatform.loadImage(bottomLeftEdgeFilename);
            int middleLeftY = middleLeftEdge.getHeight(); // height of left edge of middle part
            // Height 40, 6-pixel corners and a 10-pixel middle piece give 9 for the upper stretch
            // and a middle at y + 15. With height 41, the division drops the remainder, so the
            // lower stretch gets 10.
            int topLeftEdgeY = (height - topLeftY - bottomLeftY - middleLeftY) / 2; // height of top left edge
            int middleLeftEdgeY = y + topLeftY + topLeftEdgeY; // y position of left edge of middle part

            context.tileImage(topLeftEdge, x, y + topLeftY, topLeftEdge.getWidth(), topLeftEdgeY);
            context.drawImage(middleLeftEdge, x, middleLeftEdgeY);
            // The lower stretch takes whatever height is left, which is why it absorbs the odd
            // pixel.
            context.tileImage(bottomLeftEdge, x, middleLeftEdgeY + middleLeftY, bottomLeftEdge.getWidth(), height - topLeftY - topLeftEdgeY - middleLeftY - bottomLeftY);

            // right edges, laid out the same way
            UaLlUiPlatform.Image topRightEdge = this.lowLevelUiPlatform.loadImage(topRightEdgeFilename);
            UaLlUiPlatform.Image middleRightEdge = this.lowLevelUiPlatform.loadImage(middleRightEdgeFilename);
            UaLlUiPlatform.Image bottomRightEdge = this.lowLevelUiPlatform.loadImage(bottomRightEdgeFilename);
            int middleRightY = middleRightEdge.getHeight();
            int topRightEdgeY = (height - topRightY - bottomRightY - middleRightY) / 2;
            int middleRightEdgeY = y + topRightY + topRightEdgeY;

            // The right column is positioned by the top-right corner's width for all three pieces.
            context.tileImage(topRightEdge, x + width - topRightX, y + topRightY, topRightEdge.getWidth(), topRightEdgeY);
            context.drawImage(middleRightEdge, x + width - topRightX, middleRightEdgeY);
            context.tileImage(bottomRightEdge, x + width - topRightX, middleRightEdgeY + middleRightY, bottomRightEdge.getWidth(), height - topRightY - topRightEdgeY - middleRightY - bottomRightY);

            // paint top, middle and bottom middle parts
            UaLlUiPlatform.Image topMiddle = this.lowLevelUiPlatform.loadImage(topMiddleFilename);
            UaLlUiPlatform.Image middle = this.lowLevelUiPlatform.loadImage(middleFilename);
            UaLlUiPlatform.Image bottomMiddle = this.lowLevelUiPlatform.loadImage(bottomMiddleFilename);
            // The middle row takes the middle image's height, while its top comes from the left
            // column's computed position.
            int middleHeight = middle.getHeight();

            // Rows follow the left column's layout, the upper stretch height and the middle
            // position, so the centre pieces line up with the left edge pieces.
            context.tileImage(topMiddle, x + topLeftX, y + topLeftY, width - topLeftX - topRightX, topLeftEdgeY);
            context.tileImage(middle, x + topLeftX, middleLeftEdgeY, width - topLeftX - topRightX, middleHeight);
            context.tileImage(bottomMiddle, x + bottomLeftX, middleLeftEdgeY + middleHeight, width - bottomLeftX - bottomRightX, height - topLeftY - topLeftEdgeY - middleLeftY - bottomLeftY);
        }

        private String computeTableHeaderFilename(int x, int y, String prefix, boolean leftHeader, boolean rightHeader)
        {
            // Example: focused, leftmost header, piece (0, 0), size 7 gives
            // "table-header/table-header-7px/table-head-highlight-top-left-corner-round-7px.png".
            return imageNameSet.getTableHeaderFileName(new StringBuffer(prefix).append(computeTableHeaderFilename(x, y, leftHeader, rightHeader)).toString());
        }

        private String computeTableHeaderFilename(int x, int y, boolean leftHeader, boolean rightHeader)
        {
            // Edge pieces are chosen only for the outer side of the leftmost and rightmost
            // headers. A header that is both uses left pieces in column 0 and right pieces in
            // column 2; any other column gets the middle names.
            if (leftHeader && x == 0)
            {
                switch (y)
                {
                    case 0: return "top-left-corner-round-";
                    case 1: return "top-left-edge-";
                    case 2: return "middle-left-edge-";
                    case 3: return "bottom-left-edge-";
                    case 4: return "bottom-left-corner-";
                }
            }
            else
            {
                if (rightHeader && x == 2)
                {
                    switch (y)
                    {
                        case 0: return "top-right-corner-round-";
                        case 1: return "top-right-edge-";
                        case 2: return "middle-right-edge-";
                        case 3: return "bottom-right-edge-";
                        case 4: return "bottom-right-corner-";
                    }
                }
                else
                {
                    switch (y)
                    {
                        case 0: return "top-middle-edge-";
                        case 1: return "top-middle-";
                        case 2: return "middle-middle-";
                        case 3: return "bottom-middle-";
                        case 4: return "bottom-middle-edge-";
                    }
                }
            }

            // Reached only for a y outside 0..4; the calls in this class pass 0 to 4.
            return null;
        }
    }
}
