/*
 * Builds the sizes, colors and fonts that the UI widgets draw with, picked to suit the screen
 * density of the current device. createDefault asks the Platform singleton's device for its tablet
 * flag and DPI, and turns them into a density index from 0 to 3. That index picks one entry from
 * every per-density table below: font sizes, spacing, paddings and separator sizes. It then loads
 * the checkbox and dropdown images to measure them, and assembles one ForHierarchyLevel bundle for
 * each of three nesting levels, plus title and backdrop fonts and chart font bounds. Callers query
 * widget attributes by nesting level, and levels beyond the second share one bundle. The nested
 * holders keep only final fields, except FontSizeComputation and HighlightArea.
 */
package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;

public final class UaThemeAttrs {
    /**
     * Nesting-level keys read by getForHierarchyLevel. 1 selects the top bundle and 2 selects the
     * second. Any other value, 3 included, falls to the shared third-and-deeper bundle.
     */
    public static final int TOP_LEVEL = 1;
    public static final int FIRST_NESTING_LEVEL = 2;
    public static final int SECOND_NESTING_LEVEL = 3;
    /**
     * Border thickness handed to every ForContainer that createHierarchyLevelAttrs builds.
     * getTableWidth subtracts it twice per nesting level, once for each side.
     */
    public static final int WIDTH_BORDER_CONTAINER = 1;

    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_RED   = 0xFFFF0000;
    public static final int COLOR_DARK_GRAY_PART_TRANSPARENT = 0xFF999999;
    public static final int COLOR_DARK_GRAY = 0xFF323232;
    public static final int COLOR_DISABLED_WIDGET = 0xFFD0D0D0;
    
    /**
     * Used as the color of both separator holders built in createDefault. Through the horizontal
     * separator it also becomes every table's separator color, and it is returned as-is by
     * getDefaultSeparatorColor.
     */
    public static final int COLOR_DEFAULT_SEPARATOR = 0xFFA6A6A6; 
    /**
     * Fill color passed to the container of all three hierarchy levels.
     */
    public static final int COLOR_BACKGROUND = 0xFFF8F8F8;
    /**
     * The highlight color and its two gradient ends are stored as the theme-wide highlight colors.
     * They are also passed as the focus colors of the containers, text fields, tables, images and
     * home screens of every level.
     */
    public static final int COLOR_HIGHLIGHT = 0xFFFF8D34;
    public static final int COLOR_HIGHLIGHT_GRAD_TOP    = 0xFFFFA250;
    public static final int COLOR_HIGHLIGHT_GRAD_BOTTOM = 0xFFF07D24;  
    
    // Colors for text and text fields 
    public static final int COLOR_FIELD_VALUE = 0xFF005D88;

    
    /**
     * Font sizes for density index 0. The arguments are, in order, the first, second and third
     * level bundles, then the title size, the backdrop size, and the chart minimum and maximum.
     * Inside each level bundle the seven values follow the order of the
     * ForHierarchyLevel.FontSizes constructor. The single KPI entry serves both the KPI label and
     * the KPI value.
     */
    public static final FontSizes FONT_SIZES__MEDIUM =
        new FontSizes(
            new ForHierarchyLevel.FontSizes(
               8 // labels
              ,8 // values
              ,7 // tables
              ,8 // buttons
              ,7 // home screen item titles
              ,4 // home screen item status
              ,4 // home screen KPI labels & values
            ),
            new ForHierarchyLevel.FontSizes(
               8 // labels
              ,8 // values
              ,7 // tables
              ,8 // buttons
              ,7 // home screen item titles
              ,4 // home screen item status
              ,4 // home screen KPI labels & values
            ),
            new ForHierarchyLevel.FontSizes(
               7 // labels
              ,7 // values
              ,6 // tables
              ,8 // buttons
              ,7 // home screen item titles
              ,4 // home screen item status
              ,4 // home screen KPI labels & values
            ),
            // title
            8,
            // backdrop
            6,
            // chart min/max
            10,14
        );

    /**
     * Font sizes for density index 1, in the same argument order as the medium table. For example,
     * the title font here is built at size 10 and the chart bounds are 15 and 21.
     */
    public static final FontSizes FONT_SIZES__HIGH =
        new FontSizes(
            new ForHierarchyLevel.FontSizes(
               8 // labels
              ,8 // values
              ,8 // tables
              ,7 // buttons
              ,7 // home screen item titles
              ,5 // home screen item status
              ,5 // home screen KPI labels & values
            ),
            new ForHierarchyLevel.FontSizes(
               8 // labels
              ,8 // values
              ,7 // tables
              ,7 // buttons
              ,7 // home screen item titles
              ,5 // home screen item status
              ,5 // home screen KPI labels & values
            ),
            new ForHierarchyLevel.FontSizes(
               7 // labels
              ,7 // values
              ,6 // tables
              ,7 // buttons
              ,7 // home screen item titles
              ,5 // home screen item status
              ,5 // home screen KPI labels & values
            ),
            // title
            10,
            // backdrop
            8,
            // chart min/max
            15,21
        );

    /**
     * Font sizes for density index 2, used for non-tablet devices at 280 DPI or more.
     */
    public static final FontSizes FONT_SIZES__XHIGH =
        new FontSizes(
            new ForHierarchyLevel.FontSizes(
               11 // labels
              ,11 // values
              ,10 // tables
              ,11 // buttons
              ,11 // home screen item titles
              ,8 // home screen item status
              ,8 // home screen KPI labels & values
            ),
            new ForHierarchyLevel.FontSizes(
               11 // labels
              ,11 // values
              ,9 // tables
              ,11 // buttons
              ,11 // home screen item titles
              ,8 // home screen item status
              ,8  // home screen KPI labels & values
            ),
            new ForHierarchyLevel.FontSizes(
               10 // labels
              ,10 // values
              ,8 // tables
              ,11 // buttons
              ,11 // home screen item titles
              ,8 // home screen item status
              ,8  // home screen KPI labels & values
            ),
            // title
            12,
            // backdrop
            10,
            // chart min/max
            18,25
        );

	/**
	 * Refers to the very same FontSizes object as the XHIGH table, so tablets get the XHIGH sizes.
	 */
	public static final FontSizes FONT_SIZES__TABLET = FONT_SIZES__XHIGH;

    /**
     * Indexed directly by the density index from createDefault. The order medium, high, xhigh,
     * tablet must match indices 0 to 3 and the order of every other per-density table.
     */
    public static final FontSizes[] FONT_SIZES = {
        FONT_SIZES__MEDIUM,
        FONT_SIZES__HIGH,
        FONT_SIZES__XHIGH,
        FONT_SIZES__TABLET
    };

	/**
	 * Spacing for density index 0. The internal spacing is reused as the label-to-value gap, the
	 * value-to-icon gap, the enum field separator width and height, and the table column padding.
	 * The horizontal padding feeds containers, text fields and enum fields, and, reduced by one,
	 * tables. The first vertical padding applies to level one only. The nested value applies to
	 * levels two and three.
	 */
	private static final Spacing SPACING__MEDIUM = new Spacing(
	//	int internalFieldSpacing
		4,
		//	int horizontalFieldPadding
		8,
	// First level
		//	int firstLevelVertFieldPadding
		4,
		// Recursively nested level
		//	int nestedLevelVertFieldPadding
		3
	);

	/**
	 * Spacing for density index 1. Level one gets vertical padding 6, and levels two and three get
	 * 5.
	 */
	private static final Spacing SPACING__HIGH = new Spacing(
	//	int internalFieldSpacing
		6,
		//	int horizontalFieldPadding
		12,
	// First level
		//	int firstLevelVertFieldPadding
		6,
		// Recursively nested level
		//	int nestedLevelVertFieldPadding
		5
	);

	private static final Spacing SPACING__XHIGH = new Spacing(
	//	int internalFieldSpacing
		8,
		//	int horizontalFieldPadding
		16,
	// First level
		//	int firstLevelVertFieldPadding
		6,
		// Recursively nested level
		//	int nestedLevelVertFieldPadding
		5
	);

	/**
	 * Holds the same four values as SPACING__XHIGH but is a separate instance, so the tablet
	 * spacing can change on its own.
	 */
	private static final Spacing SPACING__TABLET = new Spacing(
		//	int internalFieldSpacing
			8,
		//	int horizontalFieldPadding
			16,
		// First level
			//	int firstLevelVertFieldPadding
			6,
			// Recursively nested level
			//	int nestedLevelVertFieldPadding
			5
		);
	
	/**
	 * Indexed by the density index in the same medium, high, xhigh, tablet order as FONT_SIZES.
	 */
	public static final Spacing[] SPACING = {
		SPACING__MEDIUM,
		SPACING__HIGH,
		SPACING__XHIGH,
		SPACING__TABLET
	};

    /**
     * Each int array below holds exactly four entries, one per density index in the order medium,
     * high, xhigh, tablet. They are read with a plain array index, so a fifth density index would
     * need a new entry in every one of them. For example, a non-tablet device at 240 DPI gets
     * index 1 and therefore a width margin of 16.
     */
    private static final int[] WIDTH_MARGIN    = {  8,  16,  16,  16 };
    private static final int[] HEIGHT_MARGIN   = {  7,   7,   7,   7 };
    /**
     * Passed unchanged to the theme constructor and returned by getCornerRadius.
     */
    private static final int[] CORNER_RADIUS   = {  6,  12,  12,  12 }; 
    
    /**
     * The label/value separator width and height do not vary with density, since all four entries
     * are equal.
     */
    private static final int[] LABEL_VALUE_SEPARATOR_WIDTH   = {  7,   7,   7,   7 };
    private static final int[] LABEL_VALUE_SEPARATOR_HEIGHT  = {  4,   4,   4,   4 };

    /**
     * Alternate-row background passed to the ForTable of every level.
     */
    private static final int COLOR_TABLE_ALT_ROW = 0xFFEAF2F9;

    // Spacing attributes
    private static final int[] CONTAINER_ROW_BG_MIN_HEIGHT = { 24, 32, 48, 48 };
    /**
     * The dropdown paddings, inner paddings and minimum width go into ForDropDown. computeWidth
     * adds the horizontal padding twice and the inner padding three times.
     */
    private static final int[] DROPDOWN_HPADDING = { 1, 2, 2, 2 };
    private static final int[] DROPDOWN_VPADDING_TOP = { 4, 4, 6, 8 };
    private static final int[] DROPDOWN_VPADDING_BOTTOM = { 4, 4, 6, 8 };
    private static final int[] DROPDOWN_HINNER_PADDING = { 16, 24, 32, 32 };
    private static final int[] DROPDOWN_VINNER_PADDING_TOP = { 7, 10, 13, 13 };
    private static final int[] DROPDOWN_VINNER_PADDING_BOTTOM = { 12, 18, 24, 24 };
    private static final int[] DROPDOWN_MIN_WIDTH = { 52, 68, 84, 84 };
    /**
     * Checkbox paddings go into ForCheckboxField. Its width and text-offset helpers use the
     * horizontal padding several times over.
     */
    private static final int[] CHECKBOX_HPADDING = { 8, 16, 16, 16 };
    private static final int[] CHECKBOX_VPADDING_TOP = { 5, 10, 10, 10 };
    private static final int[] CHECKBOX_VPADDING_BOTTOM = { 5, 10, 10, 10 };
    private static final int[] IMAGE_HPADDING = { 8, 16, 16, 16 };
    private static final int[] IMAGE_VPADDING = { 6, 10, 10, 10 };
    /**
     * Button paddings go into ForButtonField. The button's minimum height is not in these tables;
     * it comes from the image name set's button size.
     */
    private static final int[] BUTTON_HPADDING = { 4, 4, 6, 8 };
    private static final int[] BUTTON_VPADDING_TOP = { 4, 4, 6, 8 };
    private static final int[] BUTTON_VPADDING_BOTTOM = { 5, 5, 8, 10 };
    private static final int[] BUTTON_HINNER_PADDING = { 18, 24, 32, 32 };
    private static final int[] BUTTON_VINNER_PADDING_TOP = { 7, 10, 13, 13 };
    private static final int[] BUTTON_VINNER_PADDING_BOTTOM = { 7, 10, 13, 13 };
    private static final int[] BUTTON_MIN_WIDTH = { 32, 48, 64, 64 };
    /**
     * Table row padding and label/table separator height are the same for every density.
     */
    private static final int[] TABLE_ROW_PADDING = { 2, 2, 2, 2 };
    private static final int[] TABLE_LABEL_SEPARATOR_HEIGHT = { 9, 9, 9, 9 };
    /**
     * The table header outer paddings are all zero, so at present ForTableHeader.computeHeight
     * depends only on the content, the inner paddings and the minimum height.
     */
    private static final int[] TABLEHEADER_HPADDING = { 0, 0, 0, 0 };
    private static final int[] TABLEHEADER_VPADDING_TOP = { 0, 0, 0, 0 };
    private static final int[] TABLEHEADER_VPADDING_BOTTOM = { 0, 0, 0, 0 };
    private static final int[] TABLEHEADER_HINNER_PADDING = { 8, 12, 16, 16 };
    private static final int[] TABLEHEADER_VINNER_PADDING_TOP = { 5, 7, 10, 10 };
    private static final int[] TABLEHEADER_VINNER_PADDING_BOTTOM = { 5, 7, 10, 10 };
    /**
     * Minimum table header height per density. computeHeight never returns less than this plus the
     * outer vertical paddings.
     */
    private static final int[] TABLEHEADER_MIN_HEIGHT = { 32, 64, 64, 64 };

    /**
     * Home screen paddings per density. ForHomeScreen also reports the vertical padding as its
     * separator spacing.
     */
    private static final int[] HOME_SCREEN_HPADDING = { 8, 16, 16, 16 };
    private static final int[] HOME_SCREEN_VPADDING = { 8, 16, 16, 16 };
    /**
     * Home screen column counts per density. Only the tablet entry differs, giving 3 columns in
     * portrait and 4 in landscape against 2 and 3 elsewhere.
     */
    private static final int[] HOME_SCREEN_COLS_PORTRAIT = { 2, 2, 2, 3 };
    private static final int[] HOME_SCREEN_COLS_LANDSCAPE = { 3, 3, 3, 4 };

    /**
     * The effective height, image height and top padding feed ForHorizontalSeparator. For example,
     * at index 1 the separator has an effective height of 1, an image height of 8 and a top
     * padding of -3.
     */
    private static final int[] SEPARATOR_LINE_EFFECTIVE_HEIGHT = { 1, 1, 1, 1 };
    private static final int[] SEPARATOR_LINE_IMAGE_HEIGHT     = { 3, 8, 8, 8 };
    /**
     * These top paddings are negative, unlike the other paddings.
     */
    private static final int[] SEPARATOR_LINE_VPADDING_TOP = { -1, -3, -3, -3 };


    /**
     * The vertical separator mirrors the horizontal one, using widths and a left padding in place
     * of heights and a top padding.
     */
    private static final int[] SEPARATOR_COL_EFFECTIVE_WIDTH = { 1, 1, 1, 1 };
    private static final int[] SEPARATOR_COL_IMAGE_WIDTH     = { 3, 8, 8, 8 };
    private static final int[] SEPARATOR_COL_HPADDING_LEFT = { -1, -3, -3, -3 };

    // --------------------------------------------------------------------

    private static final int HOME_SCREEN_ITEM_TITLE_FONT_STYLE = 1;
    /**
     * The home screen title color and shadow constants are fed into the title font's
     * ShadowParameters inside createHierarchyLevelAttrs.
     */
    private static final int HOME_SCREEN_ITEM_TITLE_FONT_COLOR = COLOR_BLACK;
    private static final int HOME_SCREEN_ITEM_TITLE_SHADOW_OFFSET = 1;
    private static final int HOME_SCREEN_ITEM_TITLE_SHADOW_COLOR = 
        COLOR_DARK_GRAY_PART_TRANSPARENT;
    /**
     * The shadow radius is the only float among these constants, matching the float slot of the
     * ShadowParameters constructor as it is called here.
     */
    private static final float HOME_SCREEN_ITEM_TITLE_SHADOW_RADIUS = 2.0f;
    private static final int HOME_SCREEN_ITEM_STATUS_FONT_STYLE = 
        1;
    private static final int HOME_SCREEN_ITEM_STATUS_FONT_COLOR = COLOR_FIELD_VALUE;
    /**
     * The KPI label and KPI value differ only in font style; they share one point size and one
     * color.
     */
    private static final int HOME_SCREEN_KPI_LABEL_FONT_STYLE = 1;
    private static final int HOME_SCREEN_KPI_VALUE_FONT_STYLE = 0;
    private static final int HOME_SCREEN_KPI_LABEL_FONT_COLOR = 
        COLOR_DARK_GRAY;
    private static final int HOME_SCREEN_KPI_VALUE_FONT_COLOR = 
        COLOR_DARK_GRAY;
    
    // static factory method
    public static UaThemeAttrs createDefault(final UaLlUiPlatform llPlatform) {
        // The device is read from the Platform singleton rather than from llPlatform, so the
        // singleton must be set up before this call. llPlatform is used afterwards to load the
        // images and fonts.
        final Device device = Platform.getInstance().getDevice();

        final int dpi = device.getDensityDpi();
        int densityIndex;

        // The tablet check comes first, so a tablet gets index 3 whatever its DPI. Otherwise the
        // DPI picks the index. For example, 320 gives 2, 240 gives 1 and 160 gives 0. Because the
        // thresholds are inclusive, exactly 280 already gives 2.
        if (device.getIsTablet()) {
        	densityIndex = 3;
        } else if (dpi >= 280) {
			densityIndex = 2;
		}
        else if (dpi >= 200) {
			densityIndex = 1;
		}
        else {
			densityIndex = 0;
		}
       
        Log.info("Screen DPI: " + dpi + ", density index: " + densityIndex);
        
        // The per-density tables are indexed directly. The branch above keeps the index within 0
        // to 3, which matches their four entries.
        final FontSizes fontSizes = FONT_SIZES[densityIndex];
        final Spacing spacing = SPACING[densityIndex];
        
        // One horizontal and one vertical separator instance are built here and shared by the
        // containers of all three levels. The horizontal one also supplies the tables' separator
        // color.
        final ForHorizontalSeparator hSeparatorAttrs = new ForHorizontalSeparator(
        		SEPARATOR_LINE_EFFECTIVE_HEIGHT[densityIndex],
        		SEPARATOR_LINE_IMAGE_HEIGHT[densityIndex],
        		SEPARATOR_LINE_VPADDING_TOP[densityIndex],
        		COLOR_DEFAULT_SEPARATOR
        );
        
        final ForVerticalSeparator vSeparatorAttrs = new ForVerticalSeparator(
        		SEPARATOR_COL_EFFECTIVE_WIDTH[densityIndex], 
        		SEPARATOR_COL_IMAGE_WIDTH[densityIndex],
        		SEPARATOR_COL_HPADDING_LEFT[densityIndex],
        		COLOR_DEFAULT_SEPARATOR);
        
        // Both values are read once and reused for all three levels. Only the vertical padding
        // differs between the first level and the nested ones.
        final int internalFieldSpacing = spacing.getInternalFieldSpacing();
        
        final int horizontalFieldPadding = spacing.getHorizontalFieldPadding();
        
        // The image name set is chosen by the same density index. The checkbox and dropdown images
        // are loaded once, both with both flags false, only to measure their sizes. Those sizes
        // are then passed to every level's checkbox and dropdown attributes.
        UaTheme.ImageNameSet imageNameSet = UaTheme.getImageNameSet(densityIndex);

        UaLlUiPlatform.Image checkboxImage = llPlatform.loadImage(
                imageNameSet.getCheckboxFileName(false,false));
        UaLlUiPlatform.Image arrowImage = llPlatform.loadImage(
                imageNameSet.getDropdownFileName(false,false));

        int checkboxWidth = checkboxImage.getWidth();
        int checkboxHeight = checkboxImage.getHeight();
        int arrowWidth = arrowImage.getWidth();
        int arrowHeight = arrowImage.getHeight();
        // The button size becomes the minimum height of both buttons and dropdowns in
        // createHierarchyLevelAttrs.
        int buttonSize = imageNameSet.getButtonSize();

        // A single FontUtils, and with it a single resolved font family, serves every font created
        // in this method and in the three createHierarchyLevelAttrs calls.
        final FontUtils fontUtils = new FontUtils(llPlatform);
        // The three levels receive the same colors and styles. They differ only in their font size
        // bundle and in vertical padding: level one uses the first-level value, and levels two and
        // three use the nested value.
        final ForHierarchyLevel levelOne = createHierarchyLevelAttrs
            (
                hSeparatorAttrs, vSeparatorAttrs, fontUtils,
    
                fontSizes.getForFirstLevel(),
                // label
                COLOR_BLACK,
                1,
                // value
                COLOR_FIELD_VALUE,
                0,
                1,
                // button
                COLOR_WHITE,
                1,
                // table header
                COLOR_WHITE,
                1,
    
                COLOR_BACKGROUND,
                COLOR_HIGHLIGHT,
                COLOR_HIGHLIGHT_GRAD_TOP,
                COLOR_HIGHLIGHT_GRAD_BOTTOM,
                horizontalFieldPadding,
                spacing.getFirstLevelVertFieldPadding(),
                internalFieldSpacing,
                checkboxWidth, checkboxHeight,
                arrowWidth, arrowHeight,
                buttonSize,
                densityIndex
            );
    
        // The second level uses the second font size bundle and the nested vertical padding.
        final ForHierarchyLevel levelTwo = createHierarchyLevelAttrs
              (
                 hSeparatorAttrs, vSeparatorAttrs, fontUtils,
    
                 fontSizes.getForSecondLevel(),
    
                 // label
                 COLOR_BLACK,
                 1,
                 // value
                 COLOR_FIELD_VALUE,
                 0,
                 1,
                 // button
                 COLOR_WHITE,
                 1,
                 // table header
                 COLOR_WHITE,
                 1,
                 COLOR_BACKGROUND,
    
                 COLOR_HIGHLIGHT,
                 COLOR_HIGHLIGHT_GRAD_TOP,
                 COLOR_HIGHLIGHT_GRAD_BOTTOM,
    
                 horizontalFieldPadding,
                 spacing.getNestedLevelVertFieldPadding(),
                 internalFieldSpacing,
                 checkboxWidth, checkboxHeight,
                 arrowWidth, arrowHeight,
                 buttonSize,
                 densityIndex
              );
    
    
        // The third bundle is returned for nesting level 3 and for every other value that
        // getForHierarchyLevel does not map to the first two.
        final ForHierarchyLevel levelThree = createHierarchyLevelAttrs
              (
                 hSeparatorAttrs, vSeparatorAttrs, fontUtils,
    
                 fontSizes.getForThirdLevel(),
    
                 // label
                 COLOR_BLACK,
                 1,
                 // value
                 COLOR_FIELD_VALUE,
                 0,
                 1,
                 // button
                 COLOR_WHITE,
                 1,
                 // table header
                 COLOR_WHITE,
                 1,
    
                 COLOR_BACKGROUND,
    
                 COLOR_HIGHLIGHT,
                 COLOR_HIGHLIGHT_GRAD_TOP,
                 COLOR_HIGHLIGHT_GRAD_BOTTOM,
    
                 horizontalFieldPadding,
                 spacing.getNestedLevelVertFieldPadding(),
                 internalFieldSpacing,
                 checkboxWidth, checkboxHeight,
                 arrowWidth, arrowHeight,
                 buttonSize,
                 densityIndex
              );
    
        // The title font uses style 1 and white. The backdrop font below uses style 0 and black.
        // Both take their sizes from the density's FontSizes, for example 10 and 8 at index 1.
        final ForFont titleFont = createFontAttrs(
              fontUtils,
              fontSizes.getForTitle(),
              1,
              COLOR_WHITE
        );
    
        final ForFont backdropFont = createFontAttrs(
              fontUtils,
              fontSizes.getForBackdrop(),
              0,
              COLOR_BLACK
        );
    
        // The chart holder keeps the density's minimum and maximum chart font sizes unchanged, for
        // example 18 and 25 at index 2.
        final ForChart forChart = new ForChart(
              fontSizes.getForChartMin(),
              fontSizes.getForChartMax()
        );


        // ---------------------------------
    
        return new UaThemeAttrs(
           COLOR_HIGHLIGHT,
           COLOR_HIGHLIGHT_GRAD_TOP,
           COLOR_HIGHLIGHT_GRAD_BOTTOM,

           WIDTH_MARGIN[densityIndex],
           HEIGHT_MARGIN[densityIndex],
           CORNER_RADIUS[densityIndex],

           LABEL_VALUE_SEPARATOR_WIDTH[densityIndex],
           LABEL_VALUE_SEPARATOR_HEIGHT[densityIndex],
                      
           levelOne,
           
           levelTwo,
           levelThree,
           titleFont,
           backdropFont,
           forChart,
           densityIndex
        );
     }
    
    /**
     * Builds every widget attribute holder for one nesting level from the given font sizes, colors
     * and spacing, then wraps them in a ForHierarchyLevel. Several holders share the same ForFont
     * instances. The label font serves the container, the text field, the enum field and the
     * checkbox. The button font serves both buttons and dropdowns. The per-density table entries
     * are read with densityIndex, which must lie within 0 to 3.
     */
    private static ForHierarchyLevel createHierarchyLevelAttrs(
    		ForHorizontalSeparator hSeparatorAttrs,
    		ForVerticalSeparator vSeparatorAttrs,
            final FontUtils fontUtils,
            final ForHierarchyLevel.FontSizes fontSizes, 
            final int labelFontColor,
            final int labelFontStyle,
            
            final int valueFontColor,
            final int valueFontStyle,
            final int emphValueFontStyle,
            
            final int buttonFontColor,
            final int buttonFontStyle,
            final int tableHeaderFontColor,

            final int tableHeaderFontStyle, //in case we want to keep a font style
            //different than the rest of the fonts (table and button)
            
            final int containerFillColor,
            final int focusHighlightColor,
            final int focusColorGradientTop,
            final int focusColorGradientBottom,            
            final int horizontalFieldPadding,
            final int verticalFieldPadding,
            final int internalFieldSpacing,
            final int checkboxWidth,
            final int checkboxHeight,
            final int arrowWidth,
            final int arrowHeight,
            final int buttonSize, 
            final int densityIndex
    )
    {
        final int labelFontPointSize = fontSizes.getForLabels();
        final int valueFontPointSize = fontSizes.getForValues();
        final int tableFontPointSize = fontSizes.getForTables();

        final int buttonFontPointSize = fontSizes.getForButtons();

        // Create container
        final ForFont labelFontAttrs = createFontAttrs(
              fontUtils,
              labelFontPointSize,
              labelFontStyle,
              labelFontColor
        );
        
        // The container row minimum height is taken from the per-density table, for example 32 at
        // index 1.
        final ForContainerRow containerRowAttrs = new ForContainerRow(
        		CONTAINER_ROW_BG_MIN_HEIGHT[densityIndex]);

        // horizontalFieldPadding goes into the constructor's hMargin slot and is stored as the
        // container's horizontal padding, which getTableWidth subtracts twice per level. The
        // constructor rejects a null label font or a null horizontal separator.
        final ForContainer containerAttrs = new ForContainer(
              WIDTH_BORDER_CONTAINER,
              verticalFieldPadding,
              horizontalFieldPadding,
              labelFontAttrs,
              containerFillColor,
              hSeparatorAttrs,
              vSeparatorAttrs,
              containerRowAttrs,
              focusHighlightColor,
              focusColorGradientTop,
              focusColorGradientBottom
        );

        // Create text field
        final ForFont valueFontAttrs = createFontAttrs
              (
                 fontUtils,
                 valueFontPointSize,
                 valueFontStyle,
                 valueFontColor
              );

        final ForFont buttonFontAttrs = createFontAttrs
              (
                 fontUtils,
                 buttonFontPointSize,
                 buttonFontStyle,
                 buttonFontColor
              );

        // internalFieldSpacing fills both the label-to-value and the value-to-icon spacing. The
        // ForTextField constructor also derives the level's annotation font from the value font
        // created just above.
        final ForTextField textFieldAttrs = new ForTextField
              (
                 labelFontAttrs,
                 valueFontAttrs,
                 focusHighlightColor,
                 focusColorGradientTop,
                 focusColorGradientBottom,
                 horizontalFieldPadding,
                 verticalFieldPadding,
                 internalFieldSpacing,
                 internalFieldSpacing
              );

        // Drop down
        final ForDropDown dropDownAttrs = new ForDropDown(
              buttonFontAttrs,
              DROPDOWN_HPADDING[densityIndex],
              DROPDOWN_VPADDING_TOP[densityIndex],
              DROPDOWN_VPADDING_BOTTOM[densityIndex],
              DROPDOWN_HINNER_PADDING[densityIndex],
              DROPDOWN_VINNER_PADDING_TOP[densityIndex],
              DROPDOWN_VINNER_PADDING_BOTTOM[densityIndex],
              DROPDOWN_MIN_WIDTH[densityIndex],
              buttonSize,
              arrowWidth,
              arrowHeight
        );

        // The enum field wraps the dropdown and uses internalFieldSpacing for both its horizontal
        // separator width and its vertical separator height.
        final ForEnumField enumFieldAttrs = new ForEnumField(
              dropDownAttrs,
              labelFontAttrs,
              horizontalFieldPadding,
              verticalFieldPadding,
              internalFieldSpacing,
              internalFieldSpacing
        );

        // Checkbox
        final ForCheckboxField checkboxAttrs = new ForCheckboxField(
              labelFontAttrs,
              focusHighlightColor,
              CHECKBOX_HPADDING[densityIndex],
              CHECKBOX_VPADDING_TOP[densityIndex],
              CHECKBOX_VPADDING_BOTTOM[densityIndex],
              checkboxWidth,
              checkboxHeight
        );

        // Buttons
        final ForButtonField buttonAttrs = new ForButtonField(
              buttonFontAttrs,
              BUTTON_HPADDING[densityIndex],
              BUTTON_VPADDING_TOP[densityIndex],
              BUTTON_VPADDING_BOTTOM[densityIndex],
              BUTTON_HINNER_PADDING[densityIndex],
              BUTTON_VINNER_PADDING_TOP[densityIndex],
              BUTTON_VINNER_PADDING_BOTTOM[densityIndex],
              BUTTON_MIN_WIDTH[densityIndex],
              buttonSize
        );

        // Table
        final ForFont tableHeaderFontAttrs = createFontAttrs
        (
            fontUtils,
            tableFontPointSize,
            tableHeaderFontStyle,
            tableHeaderFontColor
        );

        // Normal table cells use the table point size. The emphasized cells and the expanded-row
        // fonts below use the larger value point size instead; for example, at index 0 on level
        // one that is 8 against 7.
        final ForFont tableNormValueFontAttrs = createFontAttrs
        (
            fontUtils,
            tableFontPointSize,
            valueFontStyle,
            valueFontColor
        );

        final ForFont tableEmphValueFontAttrs = createFontAttrs
        (
            fontUtils,
            valueFontPointSize,
            emphValueFontStyle,
            valueFontColor
        );
        // The two expanded-row header fonts are built from identical arguments but are separate
        // ForFont instances. Like the expanded-row value font, they use the label color rather
        // than the value color.
        final ForFont expandedRowHeaderFontAttrs = createFontAttrs
        (
            fontUtils,
            valueFontPointSize,
            emphValueFontStyle,
            labelFontColor
        );
        final ForFont expandedRowColumnHeaderFontAttrs = createFontAttrs
        (
            fontUtils,
            valueFontPointSize,
            emphValueFontStyle,
            labelFontColor
        );
        
        final ForFont expandedRowValueFontAttrs = createFontAttrs
        (
            fontUtils,
            valueFontPointSize,
            valueFontStyle,
            labelFontColor
        );

        final ForTableHeader tableHeaderAttrs = new ForTableHeader
        (
            tableHeaderFontAttrs,
            TABLEHEADER_HPADDING[densityIndex],
            TABLEHEADER_VPADDING_TOP[densityIndex],
            TABLEHEADER_VPADDING_BOTTOM[densityIndex],
            TABLEHEADER_HINNER_PADDING[densityIndex],
            TABLEHEADER_VINNER_PADDING_TOP[densityIndex],
            TABLEHEADER_VINNER_PADDING_BOTTOM[densityIndex],
            TABLEHEADER_MIN_HEIGHT[densityIndex]
        );                

        // The table's horizontal padding is one less than the field padding, for example 11 at
        // index 1. internalFieldSpacing becomes the column padding, and the separator color is
        // read back from the shared horizontal separator.
        final ForTable tableAttrs = new ForTable
        (
        	tableHeaderAttrs,
            tableNormValueFontAttrs,
        	tableEmphValueFontAttrs,
            expandedRowHeaderFontAttrs,
            expandedRowColumnHeaderFontAttrs,
            expandedRowValueFontAttrs,
            focusHighlightColor,
            focusColorGradientTop,
            focusColorGradientBottom,
            horizontalFieldPadding - 1,
            verticalFieldPadding,
            internalFieldSpacing,
            TABLE_ROW_PADDING[densityIndex],
            TABLE_LABEL_SEPARATOR_HEIGHT[densityIndex],
            hSeparatorAttrs.getColor(),
            COLOR_TABLE_ALT_ROW
        );

        // Image
        final ForImage imageAttrs = new ForImage(
              IMAGE_HPADDING[densityIndex],
              IMAGE_VPADDING[densityIndex],
              focusHighlightColor,
              focusColorGradientTop,
              focusColorGradientBottom
        );

        // Home screen
        final int homeScreenItemTitleFontPointSize = fontSizes.getForHomeScreenItemTitle();
        // getForHomeScreenKpiLabel and getForHomeScreenKpiValue return the same stored size, so
        // the KPI label and value fonts always share a point size.
        final int homeScreenItemStatusFontPointSize = fontSizes.getForHomeScreenItemStatus();
        final int homeScreenKpiLabelFontPointSize = fontSizes.getForHomeScreenKpiLabel();
        final int homeScreenKpiValueFontPointSize = fontSizes.getForHomeScreenKpiValue();
                
        // Only the home screen item title gets a shadow. It is built from the title shadow color
        // and radius, with 0 and the title shadow offset as the last two arguments.
        final UaLlUiPlatform.ShadowParameters homeScreenItemTitleShadowParams =
                new UaLlUiPlatform.ShadowParameters(
                    HOME_SCREEN_ITEM_TITLE_SHADOW_COLOR,
                    HOME_SCREEN_ITEM_TITLE_SHADOW_RADIUS,
                    0,
                    HOME_SCREEN_ITEM_TITLE_SHADOW_OFFSET
                );

        final ForFont homeScreenItemTitleAttrs = createFontAttrs
              (
                 fontUtils,
                 homeScreenItemTitleFontPointSize,
                 HOME_SCREEN_ITEM_TITLE_FONT_STYLE,
                 HOME_SCREEN_ITEM_TITLE_FONT_COLOR,
                 homeScreenItemTitleShadowParams
              );

        // The remaining home screen fonts go through the shadow overload with null shadow
        // parameters, so they are resolved by the same FontFamily.getFont call as the title.
        final ForFont homeScreenItemStatusAttrs = createFontAttrs
              (
                 fontUtils,
                 homeScreenItemStatusFontPointSize,
                 HOME_SCREEN_ITEM_STATUS_FONT_STYLE,
                 HOME_SCREEN_ITEM_STATUS_FONT_COLOR,
                 null
              );

        final ForFont homeScreenKpiLabelAttrs = createFontAttrs
              (
                 fontUtils,
                 homeScreenKpiLabelFontPointSize,
                 HOME_SCREEN_KPI_LABEL_FONT_STYLE,
                 HOME_SCREEN_KPI_LABEL_FONT_COLOR,
                 null
              );
        final ForFont homeScreenKpiValueAttrs = createFontAttrs
              (
                 fontUtils,
                 homeScreenKpiValueFontPointSize,
                 HOME_SCREEN_KPI_VALUE_FONT_STYLE,
                 HOME_SCREEN_KPI_VALUE_FONT_COLOR,
                 null
              );

        // The home screen column counts come from the per-density tables, for example 3 in
        // portrait and 4 in landscape at index 3.
        final ForHomeScreen homeScreenAttrs = new ForHomeScreen(
              HOME_SCREEN_COLS_PORTRAIT[densityIndex],
              HOME_SCREEN_COLS_LANDSCAPE[densityIndex],
              homeScreenItemTitleAttrs,
              homeScreenItemStatusAttrs,
              homeScreenKpiLabelAttrs,
              homeScreenKpiValueAttrs,
              HOME_SCREEN_HPADDING[densityIndex],
              HOME_SCREEN_VPADDING[densityIndex],
              focusHighlightColor,
              focusColorGradientTop,
              focusColorGradientBottom
        );

        // The ForHierarchyLevel constructor rejects a null for any of these nine holders and takes
        // its annotation font from the text field.
        return new ForHierarchyLevel(
              containerAttrs,
              textFieldAttrs,
              enumFieldAttrs,
              checkboxAttrs,
              buttonAttrs,
              tableAttrs,
              tableHeaderAttrs,
              imageAttrs, 
              homeScreenAttrs
        );
    }

    /**
     * Resolves a font of the given point size and style from the shared family and pairs it with a
     * color. ForFont throws IllegalArgumentException if the family returns null.
     */
    public static ForFont createFontAttrs(
            final FontUtils fontUtils, final int pointSize, final int style,
            final int color
         )
         {
            final UaLlUiPlatform.Font font = fontUtils.getFont(pointSize,style);

            return new ForFont(
               font,
               color
            );
         }

    /**
     * Same as the three-argument overload but passes the shadow parameters through to the font
     * family. This method itself does not check them for null, and the home screen fonts pass
     * null.
     */
    public static ForFont createFontAttrs(
         final FontUtils fontUtils, final int pointSize, final int style,
         final int color,
         final UaLlUiPlatform.ShadowParameters shadowParamsIfAny
      )
      {
         final UaLlUiPlatform.Font font =
            fontUtils.getFont(pointSize,style,shadowParamsIfAny);

         return new ForFont(
            font,
            color
         );
      }

    
    /**
     * Picks a column cap from the available table width. Tablets and landscape screens get 3 up to
     * 600, 4 up to 800 and 5 above that; for example, 700 gives 4 and 801 gives 5. A non-tablet in
     * portrait always gets 3, whatever the width. Both thresholds are inclusive.
     */
    public static int getMaxNumColumnsForWidth(
    		final int availableTableWidth, 
    		final boolean isPortrait,
    		final boolean isTablet) {
		return isTablet || !isPortrait
				? availableTableWidth <= 600
					? 3	// Too narrow, 3 columns
					: availableTableWidth <= 800
						? 4	// Medium, 4 columns
						: 5 // Big, 5 columns
				: 3;	// Smartphone portrait screens: 3 columns
    }


    /**
     * A helper class to compute font size change of a label, assigned 
     * to an object, until the label width reaches the specified 
     * value.
     */
    public static final class FontSizeComputation {
    	/**
    	 * The smallest font height the shrinking loop may reach. The loop stops once the height is
    	 * no longer above this value.
    	 */
    	private final int minFontHeight;
        /**
         * Replaced after each computeFontSizeAttrs call, so a later call starts from the already
         * shrunk font. Sizes only ever go down and are never restored.
         */
        private ForFont currentFontAttrs;

        /**
         * Rejects a null initial font with IllegalArgumentException; the minimum height is not
         * checked.
         */
        public FontSizeComputation(final ForFont initFontAttrs,
                                final int minFontHeight) {
            if (initFontAttrs == null) {
                throw new IllegalArgumentException();
            }
            currentFontAttrs = initFontAttrs;
            this.minFontHeight = minFontHeight;
        }

        public ForFont getFontAttrs() {
            return currentFontAttrs;
        }

        /**
         * Shrinks the current font one height unit at a time until the label fits availableWidth
         * or the height reaches minFontHeight. For example, starting at height 20 with a minimum
         * of 12, if the label stays wider than the space until height 16, the loop stops at 16. If
         * nothing fits, it stops at 12 and leaves the label too wide. A null label returns the
         * current attributes untouched. Otherwise a new ForFont with the original color always
         * replaces the current one, even when no shrinking was needed.
         */
        public ForFont computeFontSizeAttrs(
                final String label,
                final int availableWidth) {
            if (label == null) {
                return currentFontAttrs;
            }
            UaLlUiPlatform.Font font = currentFontAttrs.getFont();

            int width = font.getTextWidth(label);
            while ((width > availableWidth) && (font.getHeight() > minFontHeight)) {
                font = font.deriveByHeight(font.getHeight() - 1);
                width = font.getTextWidth(label);
            }

            currentFontAttrs =
                new ForFont(
                        font, currentFontAttrs.getColor());

            return currentFontAttrs;
        }
    }

    /**
     * The objects implementing this interface must be able to
     * provide their nesting level.
     */
    public interface LevelProvider {
        /** Get the nesting level. */
        int getNestingLevel();
    }

    /**
     * A mutable description of how a field's focus highlight is shaped at its top and bottom
     * edges, plus extra padding at each edge. A Provider fills it in for a given ContainedField.
     */
    public static final class HighlightArea {
        public static final int RECT = 0;
		public static final int EXCLUDE_CORNERS = 1;
        
        /**
         * The two style fields are package-private rather than private, so code in this package
         * can also read or write them directly.
         */
        int topHighlightStyle, bottomHighlightStyle;
        private int extraTopPadding, extraBottomPadding;

		public int getTopHighlightStyle() {
			return topHighlightStyle;
		}
		
		public int getBottomHighlightStyle() {
			return bottomHighlightStyle;
		}
		
        public int getBottomPadding() {
            return extraBottomPadding;
        }

        public int getTopPadding() {
            return extraTopPadding;
        }

        // corners refinement, like not highlighting corners
        public void set(int topHighlightStyle, int bottomHighlightStyle,
        		int extraTopPadding, int extraBottomPadding) {
        	// Overwrites all four values at once. Each style is expected to be RECT or
        	// EXCLUDE_CORNERS, but the values are stored without any check.
        	this.topHighlightStyle = topHighlightStyle;
        	this.bottomHighlightStyle = bottomHighlightStyle;
            this.extraTopPadding = extraTopPadding;
            this.extraBottomPadding = extraBottomPadding;
        }

        // not refined, just the rect
		public void setToRect() {
			// Resets both edges to RECT and clears the extra paddings, giving the same state as
			// createRect.
			this.topHighlightStyle = RECT;
			this.bottomHighlightStyle = RECT;
			this.extraTopPadding = 0;
            this.extraBottomPadding = 0;
		}

        public static HighlightArea createRect() {
            final HighlightArea result = new HighlightArea();
            result.set(RECT, RECT, 0, 0);
            return result;
        }
        
        // Rectangular at the top, corners excluded at the bottom.
        public static HighlightArea createCurvedAtBottom() {
            // Top edge RECT, bottom edge EXCLUDE_CORNERS, and no extra padding at either edge.
            final HighlightArea result = new HighlightArea();
            result.set(RECT, EXCLUDE_CORNERS, 0, 0);
            return result;
        }

        /**
         * Implemented by whatever hands highlight shapes to contained fields.
         * ContainedField.setHighlightAndPaddingProvider receives one of these.
         */
        public interface Provider {
            /**
             * Fill in the highlight style for the specified contained field.
             * @param containedField container contained field
             * @param highlightRefinement the highlight area to set up
             */
        	void provideHighlightStyle(
                final ContainedField containedField, 
                final HighlightArea highlightRefinement
            );        
        }
    }
    
    /**
     * Horizontal and vertical padding source. ForTextField implements it directly, and
     * TextPaddingProvider implements it by delegation.
     */
    public interface PaddingProvider {
        public int getHorizontalPadding();
        public int getVerticalPadding();
    }

    /**
     * Reads the text field attributes through the given provider on every call instead of caching
     * them. The paddings therefore follow whatever attributes the provider currently returns.
     */
    public static final class TextPaddingProvider implements PaddingProvider {
        private final ForTextField.Provider textFieldAttrsProvider;

        /**
         * Rejects a null provider with IllegalArgumentException.
         */
        public TextPaddingProvider(final ForTextField.Provider textFieldAttrsProvider) {
            if (textFieldAttrsProvider == null) {
                throw new IllegalArgumentException();
            }

            this.textFieldAttrsProvider = textFieldAttrsProvider;
        }

        @Override
		public int getHorizontalPadding() {
            return textFieldAttrsProvider.getAttrs().getHorizontalPadding();
        }

        @Override
        public int getVerticalPadding() {
            return textFieldAttrsProvider.getAttrs().getVerticalPadding();
        }
    }

    /**
     * Supplies the value font of the text field attributes, looked up through the provider on each
     * call.
     */
    public static final class TextWidgetFontAttrsProvider implements ForFont.Provider {
        private final ForTextField.Provider textFieldAttProvider;

        public TextWidgetFontAttrsProvider(final ForTextField.Provider textFieldAttProvider) {
            if (textFieldAttProvider == null) {
                throw new IllegalArgumentException();
            }

            this.textFieldAttProvider = textFieldAttProvider;
        }

        @Override
        public ForFont getAttrs() {
            return textFieldAttProvider.getAttrs().getValueFont();
        }
    }

    /**
     * A field placed in a container, which receives the parent's highlight provider through this
     * method.
     */
    public interface ContainedField {
        public void setHighlightAndPaddingProvider(
            final HighlightArea.Provider parentHighlightProvider
        );
    }

    /**
     * Resolves one font family when constructed and serves every getFont call from it.
     * createDefault builds one instance and shares it across all fonts of the theme.
     */
    private static final class FontUtils {

        private final UaLlUiPlatform platform;
        private final UaLlUiPlatform.FontFamily fontFamily;


        /**
         * Uses the platform's default font family name as the preferred name.
         */
        public FontUtils(final UaLlUiPlatform platform) {
            this(platform, platform.getDefaultFontFamilyName());
        }

        public FontUtils(
                final UaLlUiPlatform platform, final String preferredFontFamilyName)
        {
            // A null platform or a null name is rejected with IllegalArgumentException before any
            // lookup takes place.
            if ((platform == null) || (preferredFontFamilyName == null)) {
                throw new IllegalArgumentException();
            }
            this.platform = platform;
            this.fontFamily = getFontFamily(preferredFontFamilyName);
        }

        public UaLlUiPlatform.Font getFont(
                final int sizeInPoints, final int style
             )
        {
            return fontFamily.getFont(sizeInPoints, style);
        }

        public UaLlUiPlatform.Font getFont(
              final int sizeInPoints, final int style,
              final UaLlUiPlatform.ShadowParameters shadowParamsIfAny
        )
        {
              return fontFamily.getFont(sizeInPoints, style, shadowParamsIfAny);
        }

        /**
         * Looks the name up on the platform. If that lookup throws any Exception, it falls back to
         * the platform's default family, so a bad name does not stop the theme from being built.
         */
        private UaLlUiPlatform.FontFamily getFontFamily(
                final String preferredFontFamilyName)
        {
            UaLlUiPlatform.FontFamily result = null;
            try {
                result = platform.getFontFamilyForName(preferredFontFamilyName);
            }
            catch (final Exception e) {
                result = platform.getDefaultFontFamily();
            }
            return result;
        }

    } // ~ static final class FontUtils


    /**
     * Holds the four spacing values of one density. createDefault reads them and spreads them over
     * every level's containers, text fields, enum fields and tables.
     */
    private static final class Spacing {
        private final int internalFieldSpacing;
        private final int horizontalFieldPadding;

        // Top level 
        private final int firstLevelVertFieldPadding;
        // Recursively nested level
        private final int nestedLevelVertFieldPadding;

        public Spacing(final int internalFieldSpacing,
                       final int horizontalFieldPadding,
                       final int firstLevelVertFieldPadding,
                       final int nestedLevelVertFieldPadding)
        {
            this.internalFieldSpacing = internalFieldSpacing;
            this.horizontalFieldPadding = horizontalFieldPadding;
            this.firstLevelVertFieldPadding = firstLevelVertFieldPadding;
            this.nestedLevelVertFieldPadding = nestedLevelVertFieldPadding;
        }

        public int getInternalFieldSpacing() {
            return internalFieldSpacing;
        }

        public int getHorizontalFieldPadding() {
            return horizontalFieldPadding;
        }

        public int getFirstLevelVertFieldPadding() {
            return firstLevelVertFieldPadding;
        }

        public int getNestedLevelVertFieldPadding() {
            return nestedLevelVertFieldPadding;
        }
    }    
    
    /**
     * Holds the font sizes of one density: one per-level bundle for each of the three hierarchy
     * levels, plus the title, backdrop and chart bounds. createDefault passes these values on to
     * FontUtils and ForChart.
     */
    public static final class FontSizes {
        private final ForHierarchyLevel.FontSizes forFirstLevel;
        private final ForHierarchyLevel.FontSizes forSecondLevel;
        private final ForHierarchyLevel.FontSizes forThirdLevel;

        private final int forTitle;
        private final int forBackdrop;

        private final int forChartMin;
        private final int forChartMax;

        public FontSizes(
              final ForHierarchyLevel.FontSizes forFirstLevel,
              final ForHierarchyLevel.FontSizes forSecondLevel,
              final ForHierarchyLevel.FontSizes forThirdLevel,
              final int forTitle, final int forBackdrop,
              final int forChartMin,final int forChartMax
        )
        {
            this.forFirstLevel = forFirstLevel;
            this.forSecondLevel = forSecondLevel;
            this.forThirdLevel = forThirdLevel;

            this.forTitle = forTitle;
            this.forBackdrop = forBackdrop;

            this.forChartMin = forChartMin;
            this.forChartMax = forChartMax;
        }

        public ForHierarchyLevel.FontSizes getForFirstLevel() {
            return forFirstLevel;
        }

        public ForHierarchyLevel.FontSizes getForSecondLevel() {
            return forSecondLevel;
        }

        public ForHierarchyLevel.FontSizes getForThirdLevel() {
            return forThirdLevel;
        }

        public int getForTitle() {
            return forTitle;
        }

        public int getForBackdrop() {
            return forBackdrop;
        }

        public int getForChartMin() {
            return forChartMin;
        }

        public int getForChartMax() {
            return forChartMax;
        }
    }

    // -----------------------------------------------------------------------
    private final int highlightColor;
    /**
     * Theme-wide values copied from the constants chosen in createDefault, such as the highlight
     * colors and the margins for the density.
     */
    private final int highlightColorGradientTop;
    private final int highlightColorGradientBottom;
    private final int widthMargin;
    private final int heightMargin;
    private final int cornerRadius;

    private final int labelValueSeparatorWidth;
    private final int labelValueSeparatorHeight;    

    /**
     * Returned by getForHierarchyLevel for level 1, for level 2 and for every other level
     * respectively.
     */
    private final ForHierarchyLevel topLevel;
    private final ForHierarchyLevel secondLevel;
    private final ForHierarchyLevel thirdLevelAndBeyond;

    private final ForFont titleFont;
    private final ForFont backdropFont;

    private final ForChart forChart;
    
    /**
     * The index from 0 to 3 chosen in createDefault, kept so callers can pick matching
     * density-specific resources.
     */
    private final int densityIndex;

    public UaThemeAttrs(
        final int highlightColor,
        final int highlightColorGradientTop,
        final int highlightColorGradientBottom,
        
        final int widthMargin,
        final int heightMargin,
        final int cornerRadius,
        
        final int labelValueSeparatorWidth,        
        final int labelValueSeparatorHeight,

        final ForHierarchyLevel topLevel,
        final ForHierarchyLevel secondLevel,
        final ForHierarchyLevel thirdLevelAndBeyond,
        final ForFont titleFont,
        final ForFont backdropFont,
        final ForChart forChart,
        final int densityIndex
    ) {
        // Throws IllegalArgumentException when any of the three level bundles or the title font is
        // null. The backdrop font and chart holder are stored as given.
        if ((topLevel == null) || (secondLevel==null)
            ||(thirdLevelAndBeyond ==null)
            || (titleFont == null))
        {
            throw new IllegalArgumentException();
        }

        this.highlightColor = highlightColor;

        this.highlightColorGradientTop = highlightColorGradientTop;
        this.highlightColorGradientBottom = highlightColorGradientBottom;

        this.widthMargin = widthMargin;
        this.heightMargin = heightMargin;
        this.cornerRadius = cornerRadius;
        this.labelValueSeparatorWidth = labelValueSeparatorWidth;
        this.labelValueSeparatorHeight = labelValueSeparatorHeight;

        this.topLevel = topLevel;
        this.secondLevel = secondLevel;
        this.thirdLevelAndBeyond = thirdLevelAndBeyond;

        this.titleFont = titleFont;
        this.backdropFont = backdropFont;

        this.forChart = forChart;
	    this.densityIndex = densityIndex;
    }

    /** Get the color used to highlight the current selection (focus). */
    public int getHighlightColor() {
        return highlightColor;
    }
    
    public int getHighlightColorGradientTop() {
		return highlightColorGradientTop;
	}

	public int getHighlightColorGradientBottom() {
		return highlightColorGradientBottom;
	}

    /**
     * Returns the class constant, not a per-instance value, so it is the same for every density.
     */
    public int getDefaultSeparatorColor() {
    	return COLOR_DEFAULT_SEPARATOR;
    }    
    
    public int getWidthMargin()
    {
        return widthMargin;
    }

    /** Get the height margin. */
    public int getHeightMargin() {
        return heightMargin;
    }

    public int getCornerRadius() {
    	return cornerRadius;
    }
    
    public int getLabelValueSeparatorWidth()
    {
        return labelValueSeparatorWidth;
    }

    /** Get the label/value separator height. */
    public int getLabelValueSeparatorHeight() {
        return labelValueSeparatorHeight;
    }    

    public ForFont getTitleFont() {
        return titleFont;
    }

    public ForFont getBackdropFont() {
        return backdropFont;
    }

    public int getDensityIndex() {
        return densityIndex;
    }
    
    public ForChart getForChart() {
        return forChart;
    }

    /**
     * getTableWidth uses this to read each level's border thickness and horizontal padding.
     */
    public ForContainer getForNestedContainer(final int level) {
        return getForHierarchyLevel(level).getContainer();
    }

    public ForHomeScreen getForHomeScreen(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getHomeScreen();
    }

    public ForTextField getForTextField(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getTextField();
    }

    public ForButtonField getForButton(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getButtonField();
    }

    public ForCheckboxField getForCheckbox(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getCheckboxField();
    }

    /**
     * Reaches the dropdown through the enum field, so it returns the very instance the enum field
     * holds.
     */
    public ForDropDown getForDropDown(final int nestingLevel) {
        return getForEnumField(nestingLevel).getDropDownAttrs();
    }

    public ForEnumField getForEnumField(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getEnumField();
    }

    public ForTable getForTable(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getForTable();
    }

    public ForImage getForImage(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getForImage();
    }
    
    
    public ForTableHeader getForTableHeader(final int nestingLevel) {
        return getForHierarchyLevel(nestingLevel).getForTableHeader();
    }
    

    /**
     * Maps level 1 to the top bundle and level 2 to the second. Every other value, including 3,
     * deeper levels, zero and negatives, gets the third bundle.
     */
    public ForHierarchyLevel getForHierarchyLevel(final int nestingLevel) {
        ForHierarchyLevel result;
        switch (nestingLevel) {
            case TOP_LEVEL:
                result = topLevel;
                break;
            case FIRST_NESTING_LEVEL:
                result = secondLevel;
                break;
            default: // all deeper levels share the same attributes
                result = thirdLevelAndBeyond;
        }
        return result;
    }

    /**
     * Get the amount of non-padding
     * horizontal space available for a table, once margin
     * and indentations required for the specific nesting level
     * have been deduced from <code>containerWidth</code>.
     */
    public int getTableWidth(
            final int containerWidth,
            final int roundRectNestingLevel)
    {
        // Subtracts two borders and two horizontal paddings for each level from 1 up to
        // roundRectNestingLevel, using each level's own container. For example, at density index 1
        // with nesting level 2, a width of 480 becomes 480 - 2 - 24 - 2 - 24 = 428. A nesting
        // level of 0 or less returns containerWidth unchanged, and the result is not clamped at
        // zero.
        int result = containerWidth;

        for (int level = 1; level <= roundRectNestingLevel; ++level) {
            final ForContainer attrs = getForNestedContainer(level);
            result -= (attrs.getBorderThickness() << 1); // BORDER

            result -= (attrs.getHorizontalPadding() << 1); // MARGIN
        }

        return result;
    }

    /**
     * Pairs a platform font with a color. The font must not be null; the color is stored as given.
     */
    public static final class ForFont {
        private final UaLlUiPlatform.Font font;
        private final int color;

        public ForFont(
                final UaLlUiPlatform.Font font,
                final int color)
        {
            if (font == null) {
                throw new IllegalArgumentException();
            }

            this.font = font;
            this.color = color;
        }

        public UaLlUiPlatform.Font getFont() {
            return font;
        }

        public int getColor() {
            return color;
        }
        
        /**
         * Lets a widget fetch its font attributes when needed rather than holding them.
         * TextWidgetFontAttrsProvider is one implementation.
         */
        public static interface Provider {
        	public ForFont getAttrs();
        }
    } // ~ final static class ForFont
    

    /**
     * Holds the minimum background height of a container row, taken from
     * CONTAINER_ROW_BG_MIN_HEIGHT for the density.
     */
    public static final class ForContainerRow {
    	private final int minHeight;
    	
    	public ForContainerRow(final int minHeight) {
    		this.minHeight = minHeight;
    	}
    	
    	public int getMinHeight() {
    		return minHeight;
    	}
    }
    
    /**
     * Holds a nesting level's container look: border, fill, label font, paddings, the shared
     * separators, the row minimum height and the focus colors.
     */
    public static final class ForContainer {
            private final int borderThickness;
            private final int fillColor;
            private final ForFont labelAttrs;
            
            private final int horizontalPadding;
            private final int verticalPadding;
            
            private final ForHorizontalSeparator hSeparatorAttrs; 
            private final ForVerticalSeparator vSeparatorAttrs;
            private final ForContainerRow containerRowAttrs;
            
            private final int focusColor;
            private final int focusColorGradientTop, focusColorGradientBottom;
            
            /**
             * The hMargin parameter is stored as horizontalPadding. The label font and horizontal
             * separator are required; the vertical separator and row attributes are stored without
             * a check.
             */
            public ForContainer(
                    final int borderThickness, 
                    final int vPadding, 
                    final int hMargin, 
                    final ForFont labelFontAttrs,
                    final int fillColor,
                    final ForHorizontalSeparator hSeparatorAttrs,
                    final ForVerticalSeparator vSeparatorAttrs,
                    final ForContainerRow containerRowAttrs,
                    final int focusColor,
                    final int focusColorGradientTop,
                    final int focusColorGradientBottom
            )
            {
                if ((labelFontAttrs == null) || (hSeparatorAttrs == null)) {
                    throw new IllegalArgumentException();
                }

                this.borderThickness = borderThickness;
                this.verticalPadding = vPadding;
                this.fillColor = fillColor;
                this.labelAttrs = labelFontAttrs;
                this.horizontalPadding = hMargin;
                this.hSeparatorAttrs = hSeparatorAttrs;
                this.vSeparatorAttrs = vSeparatorAttrs;
                this.containerRowAttrs = containerRowAttrs;
                this.focusColor = focusColor;
                this.focusColorGradientTop = focusColorGradientTop;
                this.focusColorGradientBottom = focusColorGradientBottom;
            }
            
            /** Get the container's border thickness. */
            public int getBorderThickness() {
                return borderThickness;
            }
            
            /** Get the vertical padding value for the container. */
            public int getVerticalPadding() {
                return verticalPadding;
            }            

            public ForFont getLabelAttrs() {
                return labelAttrs;
            }
            
            public int getHorizontalPadding() {
                return horizontalPadding;
            }

            public ForHorizontalSeparator getHorizontalSeparatorAttrs() {
            	return hSeparatorAttrs;
            }
            
            public ForVerticalSeparator getVerticalSeparatorAttrs() {
            	return vSeparatorAttrs;
            }
            
            public ForContainerRow getContainerRowAttrs() {
            	return containerRowAttrs;
            }
            
            public int getFillColor() {
                return fillColor;
            }
            
            public int getFocusColor() {
                return focusColor;
            }
            
            public int getFocusColorGradientTop() {
    			return this.focusColorGradientTop;
    		}

    		public int getFocusColorGradientBottom() {
    			return this.focusColorGradientBottom;
    		}

            public static interface Provider {
                public ForContainer getAttrs();
            }
    } 

    /**
     * Holds text field fonts, focus colors and spacing, and derives an annotation font once at
     * construction. It implements PaddingProvider, so it can be handed directly to code that needs
     * paddings.
     */
    public static final class ForTextField implements PaddingProvider {
        private final ForFont labelFontAttrs;
        private final ForFont valueFontAttrs;
        
        private final int focusColor;
        private final int focusColorGradientTop, focusColorGradientBottom;
         	
        private final int hPadding, verticalPadding;
        private final int spaceBetweenLableAndValue;
        private final int spaceBetweenValueAndIcon;

        private final ForFont forAnnotaionAttrs;

        public ForTextField(
                final ForFont labelFontAttrs,
                final ForFont valueFontAttrs,
                final int focusColor,
                final int focusColorGradientTop,
                final int focusColorGradientBottom,                
                final int hPadding,
                final int vPadding,
                final int lableAndTextSpace,
                final int textAndImageSpace) {
            if ((labelFontAttrs == null) || (valueFontAttrs == null)) {
                throw new IllegalArgumentException();
            }

            this.labelFontAttrs = labelFontAttrs;
            this.valueFontAttrs = valueFontAttrs;
            this.focusColor = focusColor;

            this.focusColorGradientTop = focusColorGradientTop;
            this.focusColorGradientBottom = focusColorGradientBottom;            

            this.hPadding = hPadding;
            this.verticalPadding = vPadding;
            this.spaceBetweenLableAndValue = lableAndTextSpace;
            this.spaceBetweenValueAndIcon = textAndImageSpace;

            // For example, a value font 13 high gives ceil(7.8) = 8 for the annotation font. The
            // annotation is drawn in the label color, not the value color.
            final UaLlUiPlatform.Font valueFont = valueFontAttrs.getFont();

            // annotations use 60% of the value font height
            final int annotationsHeight = (int) Math.ceil(valueFont.getHeight() * 0.6);
            final UaLlUiPlatform.Font annotationFont = valueFont.deriveByHeight(annotationsHeight);

            this.forAnnotaionAttrs = new ForFont(
                    annotationFont,
                    labelFontAttrs.getColor());
        }
        
        public ForFont getAnnotationAttrs() {
            return forAnnotaionAttrs;
        }

        public ForFont getLabelFont() {
            return labelFontAttrs;
        }

        public ForFont getValueFont() {
            return valueFontAttrs;
        }

        public int getFocusColor() {
            return this.focusColor;
        }
        
		public int getFocusColorGradientTop() {
			return focusColorGradientTop;
		}

		public int getFocusColorGradientBottom() {
			return focusColorGradientBottom;
		}
       
        @Override
		public int getHorizontalPadding() {
            return hPadding;
        }
        
        @Override
        public int getVerticalPadding() {
            return verticalPadding;
        }

        public int getSpaceBetweenLableAndValue() {
            return spaceBetweenLableAndValue;
        }

        public int getSpaceBetweenValueAndIcon() {
            return spaceBetweenValueAndIcon;
        }

        public static interface Provider {
        	public ForTextField getAttrs();

            /**
             * Looks up the theme's current attributes on every call, so a theme whose attributes
             * change is followed automatically. The level goes through getForTextField, so levels
             * 3 and deeper share one result.
             */
            final class ForLevel implements Provider {
                private final UaTheme theme;
                private final int level;

                public ForLevel(
                    final UaTheme theme, final int level)
                {
                    // Rejects a null theme. The level is not checked, since every int maps to some
                    // bundle.
                    if (theme == null) {
                        throw new IllegalArgumentException();
                    }
                    this.theme = theme;
                    this.level = level;
                }
                
                @Override
    			public ForTextField getAttrs() {
                    return theme.getAttrs().getForTextField(level);
                }
            }
        }
    } // ~ final static class ForTextField
    
    /**
     * Base of the two separator holders, sharing only their color.
     */
    public static abstract class ForSeparator {
        private final int color;

        public ForSeparator(final int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
    
    /**
     * Keeps both an effective height and a separate rendered height, plus a top padding that can
     * be negative. For example, at index 1 these are 1, 8 and -3.
     */
    public static final class ForHorizontalSeparator extends ForSeparator {
    	private final int effectiveHeight;
    	private final int renderedHeight;
    	
    	private final int verticalPaddingTop;
    	
    	public ForHorizontalSeparator(
    			final int effectiveHeight, final int renderedHeight, 
    			final int verticalPaddingTop, final int color) {
    		super(color);
    		
    		this.effectiveHeight = effectiveHeight;
    		this.renderedHeight = renderedHeight;
    		this.verticalPaddingTop = verticalPaddingTop;
    	}

    	public int getEffectiveHeight() {
    		return effectiveHeight;
    	}
    	
    	public int getRenderedHeight() {
    		return renderedHeight;
    	}
    	
    	public int getVerticalPaddingTop() {
    		return verticalPaddingTop;
    	}
    }
    
    /**
     * Width-based counterpart of the horizontal separator, with a left padding in place of a top
     * padding. At index 1 its values are 1, 8 and -3.
     */
    public static final class ForVerticalSeparator extends ForSeparator {
    	private final int effectiveWidth;
    	private final int renderedWidth;
    	
    	private final int horizontalPaddingLeft;
    	
    	public ForVerticalSeparator(
    			final int effectiveWidth, final int renderedWidth, 
    			final int horizontalPaddingLeft, final int color) {
    		super(color);
    		
    		this.effectiveWidth = effectiveWidth;
    		this.renderedWidth = renderedWidth;
    		this.horizontalPaddingLeft = horizontalPaddingLeft;
    	}

    	public int getEffectiveWidth() {
    		return effectiveWidth;
    	}
    	
    	public int getRenderedWidth() {
    		return renderedWidth;
    	}
    	
    	public int getHorizontalPaddingLeft() {
    		return horizontalPaddingLeft;
    	}
    }
    
    /**
     * Common base holding a font, the focus colors and two paddings. The font field is protected
     * so that subclasses such as ForTable can read it directly. A null font is rejected.
     */
    public static abstract class ForWidget {
            protected final ForFont fontAttrs;

            private final int focusColor;
            private final int focusColorGradientTop, focusColorGradientBottom;
            private final int horizPadding, verticalPadding;
            
            public ForWidget(
                    final ForFont valueFontAttrs,
                    final int focusColor,
                    final int focusColorGradientTop,
                    final int focusColorGradientBottom,                    
                    final int horizPadding,
                    final int verticalPadding) {
                if (valueFontAttrs == null) {
                    throw new IllegalArgumentException();
                }

                this.fontAttrs = valueFontAttrs;
                this.focusColor = focusColor;
                this.focusColorGradientTop = focusColorGradientTop;
                this.focusColorGradientBottom = focusColorGradientBottom;                
                this.horizPadding = horizPadding;
                this.verticalPadding = verticalPadding;
            }

            public ForFont getFontAttrs() {
                return fontAttrs;
            }
            
            public int getFocusColor() {
            	return this.focusColor;
            }
            
            public int getFocusColorGradientTop() {
    			return focusColorGradientTop;
    		}

    		public int getFocusColorGradientBottom() {
    			return focusColorGradientBottom;
    		}
            
            public int getHorizPadding() {
                return horizPadding;
            }

            public int getVerticalPadding() {
                return verticalPadding;
            }            
        } // ~ final static class ForWidget
        
    
    /**
     * Holds button fonts and paddings and computes button sizes. minHeight receives the image
     * set's button size in createHierarchyLevelAttrs.
     */
    public static final class ForButtonField {
        private final ForFont fontAttrs;
        private final int hPadding, vPaddingTop, vPaddingBottom;
        private final int hInnerPadding, vInnerPaddingTop, vInnerPaddingBottom;
		private final int minWidth, minHeight;
        

        public ForButtonField(
                final ForFont labelFont,
                final int hPadding,
                final int vPaddingTop,
                final int vPaddingBottom,
                final int hInnerPadding,
                final int vInnerPaddingTop,
                final int vInnerPaddingBottom,
                final int minWidth,
                final int minHeight
        ) {
            if (labelFont == null) {
                throw new IllegalArgumentException();
            }
            this.fontAttrs = labelFont;
            this.hPadding = hPadding;
            this.vPaddingTop = vPaddingTop;
            this.vPaddingBottom = vPaddingBottom;
            this.hInnerPadding = hInnerPadding;
            this.vInnerPaddingTop = vInnerPaddingTop;
            this.vInnerPaddingBottom = vInnerPaddingBottom;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        public ForFont getFontAttrs() {
            return fontAttrs;
        }

        public int getHorizPadding() {
            return hPadding;
        }

        public int getVerticalPaddingTop() {
			return vPaddingTop;
		}

		public int getVerticalPaddingBottom() {
			return vPaddingBottom;
		}

		public int getHorizontalInnerPadding() {
			return hInnerPadding;
		}

		public int getVerticalInnerPaddingTop() {
			return vInnerPaddingTop;
		}

		public int getVerticalInnerPaddingBottom() {
			return vInnerPaddingBottom;
		}
		
        /**
         * Adds the outer vertical paddings to the minimum height and ignores the inner paddings
         * and the font. For example, at index 1 the result is 4 + 5 + the button size.
         */
        public int computeHeight() {
        	return vPaddingTop + vPaddingBottom
        			+ minHeight;
        }
		
        /**
         * Adds two outer and two inner horizontal paddings to the text width, then takes at least
         * minWidth. For example, at index 1 a text 30 wide gives 30 + 8 + 48 = 86, which is above
         * the 48 minimum.
         */
        public int computeWidth(final String text) {
            return Math.max(
            		fontAttrs.getFont().getTextWidth(text) + (hPadding << 1) +
            		(hInnerPadding << 1),
            		minWidth);
        }
    } // ~ static final class ForButtonField

    /**
     * Holds checkbox label font, focus color, paddings and the measured box size, and derives
     * widths, height and the text offset from them.
     */
    public static final class ForCheckboxField {
        private final ForFont fontAttrs;
        private final int focusColor;

        private final int hPadding, vPaddingTop, vPaddingBottom;
		private final int checkboxWidth, checkboxHeight;

        public ForCheckboxField(
                final ForFont labelFont,
                final int focusColor,
                final int hPadding,
                final int vPaddingTop,
                final int vPaddingBottom,
                final int checkboxWidth, 
                final int checkboxHeight
        ) {
            if (labelFont == null) {
                throw new IllegalArgumentException();
            }
            this.fontAttrs = labelFont;
            this.focusColor = focusColor;
            this.hPadding = hPadding;
            this.vPaddingTop = vPaddingTop;
            this.vPaddingBottom = vPaddingBottom;
            this.checkboxWidth = checkboxWidth;
			this.checkboxHeight = checkboxHeight;
        }

        public ForFont getFontAttrs() {
            return fontAttrs;
        }

        public int getFocusColor() {
            return focusColor;
        }

        public int getHorizPadding() {
            return hPadding;
        }

        public int getVerticalPaddingTop() {
			return vPaddingTop;
		}

		public int getVerticalPaddingBottom() {
			return vPaddingBottom;
		}

		public int getCheckboxHeight() {
			return checkboxHeight;
		}

		public int getCheckboxWidth() {
			return checkboxWidth;
		}	
		
        /**
         * Uses the box height only, not the label font height. For example, at index 1 with a box
         * 20 high the result is 10 + 10 + 20 = 40.
         */
        public int computeHeight() {
        	return getTotalVertPaddings() + this.getCheckboxHeight();
        }
        
        public int getTotalVertPaddings() {
        	return vPaddingTop + vPaddingBottom;
        }

        /**
         * The horizontal padding appears three times in total: twice here and once inside
         * getBoxAndSpacingWidth. For example, at index 1 with a box 20 wide and text 50 wide the
         * width is 50 + 32 + 36 = 118.
         */
        public int computeWidth(final String text) {
            return this.fontAttrs.getFont().getTextWidth(text) + (hPadding << 1)
                + getBoxAndSpacingWidth();
        }
        
        public int getBoxAndSpacingWidth() {
        	return this.hPadding + this.checkboxWidth;
        }
        
        /**
         * Text starts after one padding, the box and a second padding. At index 1 with a box 20
         * wide that is 16 + 16 + 20 = 52.
         */
        public int getTextHorizOffset() {
        	return this.hPadding + getBoxAndSpacingWidth();
        }

        public static interface Provider {

            public ForCheckboxField getAttrs();
            
         }
        
    } // ~ static final class ForCheckboxField

    /**
     * Holds dropdown font, paddings, minimum size and the measured arrow image size. Both
     * computeWidth and computeHeight fall back to the minimums.
     */
    public static final class ForDropDown {
        private final ForFont fontAttrs;
        private final int hPadding, vPaddingTop, vPaddingBottom;
		private final int hInnerPadding, vInnerPaddingTop, vInnerPaddingBottom;
		private final int minWidth, minHeight; 
		private final int arrowWidth, arrowHeight;

        public ForDropDown(
                final ForFont valueFont,
                final int hPadding,
                final int vPaddingTop,
                final int vPaddingBottom,
                final int hInnerPadding,
                final int vInnerPaddingTop,
                final int vInnerPaddingBottom,
                final int minWidth,
                final int minHeight,
                final int arrowWidth, 
                final int arrowHeight
        ) {
            if (valueFont == null) {
                throw new IllegalArgumentException();
            }
            this.fontAttrs = valueFont;
            this.hPadding = hPadding;
            this.vPaddingTop = vPaddingTop;
            this.vPaddingBottom = vPaddingBottom;
            this.hInnerPadding = hInnerPadding;
            this.vInnerPaddingTop = vInnerPaddingTop;
            this.vInnerPaddingBottom = vInnerPaddingBottom;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.arrowWidth = arrowWidth; 
            this.arrowHeight = arrowHeight;
        }

        public ForFont getFontAttrs() {
            return fontAttrs;
        }

        public int getHorizPadding() {
            return hPadding;
        }

        public int getVerticalPaddingTop() {
			return vPaddingTop;
		}

		public int getVerticalPaddingBottom() {
			return vPaddingBottom;
		}

		public int getHorizontalInnerPadding() {
			return hInnerPadding;
		}

		public int getVerticalInnerPaddingTop() {
			return vInnerPaddingTop;
		}

		public int getVerticalInnerPaddingBottom() {
			return vInnerPaddingBottom;
		}

		public int getArrowHeight() {
			return arrowHeight;
		}

		public int getArrowWidth() {
			return arrowWidth;
		}
		
        /**
         * With padding, the result is top padding plus bottom padding plus minHeight; without it,
         * it is minHeight alone. The font height plays no part.
         */
        public int computeHeight(final boolean includeVerticalPadding) {
        	return includeVerticalPadding
        			? vPaddingTop + vPaddingBottom
        				+ minHeight
        			: minHeight;
        }

        /**
         * The inner padding is added three times in total: twice around the text and once more
         * beside the arrow. For example, at index 0 with text 40 wide and an arrow 10 wide the
         * width is 40 + 2 + 32 + 10 + 16 = 100, above the 52 minimum.
         */
        public int computeWidth(final String text) {
            return Math.max(
            		fontAttrs.getFont().getTextWidth(text) + 
            		(hPadding << 1) + (hInnerPadding << 1) 
            		+ arrowWidth + hInnerPadding, minWidth);
        }

        public static interface Provider {

            public ForDropDown getAttrs();
         }

    }

    /**
     * Combines a label and a dropdown on one line. Its width is computed from the dropdown's own
     * width.
     */
    public static final class ForEnumField {
        private final ForDropDown dropDownAttrs;
        private final ForFont labelFont;
        private final int horizPadding;
        private final int verticalPadding;
        private final int horizSeparatorWidth;
        private final int vertSeparatorHeight;

        public ForEnumField(
                final ForDropDown dropDownAttrs,
                final ForFont labelFont,
                final int horizPadding,
                final int verticalPadding,
                final int internalSeparatorWidth,
                final int vertSeparatorHeight
        ) {
            if ((dropDownAttrs == null) || (labelFont == null)) {
                throw new IllegalArgumentException();
            }

            this.dropDownAttrs = dropDownAttrs;
            this.labelFont = labelFont;
            this.horizPadding = horizPadding;
            this.verticalPadding = verticalPadding;
            this.horizSeparatorWidth = internalSeparatorWidth;
            this.vertSeparatorHeight = vertSeparatorHeight;
        }

        public ForDropDown getDropDownAttrs() {
            return dropDownAttrs;
        }

        public ForFont getLabelFont() {
            return labelFont;
        }

        public int getHorizPadding() {
            return horizPadding;
        }

        public int getVerticalPadding() {
            return verticalPadding;
        }

        public int getHorizSeparatorWidth() {
            return horizSeparatorWidth;
        }

        public int getVertSeparatorHeight() {
            return vertSeparatorHeight;
        }

        /**
         * Padding, label width, separator, dropdown width and padding again. The dropdown part
         * already includes its own minimum-width rule.
         */
        public int computeWidth(final String label, final String selectedText) {
            return horizPadding + labelFont.getFont().getTextWidth(label) +
                horizSeparatorWidth + dropDownAttrs.computeWidth(selectedText) +
                horizPadding;
        }
        
        public static interface Provider {

            public ForEnumField getAttrs();
            public ForDropDown.Provider getDropDownAttrsProvider();
         }

    } // ~ static final class ForEnumField

    /**
     * Table attributes built on ForWidget. The inherited font is the normal cell value font,
     * alongside the emphasized, expanded-row and header fonts and the row and column spacing.
     */
    public static final class ForTable extends ForWidget {
		private final ForTableHeader headerAttrs;
		private final ForFont emphValueFontAttrs;
		private final ForFont expandedRowHeaderFontAttrs;
		private final ForFont expandedRowColumnHeaderFontAttrs;
        private final ForFont expandedRowValueFontAttrs;
		
		private final int columnPadding;
		private final int rowPadding;
		private final int labelTableSeparatorHeight;
        private final int separatorColor;

		private final int altRowColor;
        
        public ForTable(
            final ForTableHeader headerAttrs,
            final ForFont normValueFontAttrs,
            final ForFont emphValueFontAttrs,
			final ForFont expandedRowHeaderFontAttrs,
			final ForFont expandedRowColumnHeaderFontAttrs,
            final ForFont expandedRowValueFontAttrs,
            final int focusColor,
            final int focusColorGradientTop,
            final int focusColorGradientBottom,                
            final int horizPadding,
            final int verticalPadding,
            final int columnPadding,
            final int rowPadding,
            final int labelTableSeparatorHeight,
            final int separatorColor,
            final int altRowColor) {

			// The normal value font goes to ForWidget, which rejects it if null. The constructor
			// then also rejects a null emphasized font.
			super(normValueFontAttrs,
            focusColor,
            focusColorGradientTop,
            focusColorGradientBottom,
            horizPadding,
            verticalPadding);  

            if (emphValueFontAttrs == null) {
                throw new IllegalArgumentException();
            }

			this.headerAttrs = headerAttrs;
			
            this.emphValueFontAttrs = emphValueFontAttrs;
			this.expandedRowHeaderFontAttrs = expandedRowHeaderFontAttrs;
			this.expandedRowColumnHeaderFontAttrs =
				expandedRowColumnHeaderFontAttrs;
			this.expandedRowValueFontAttrs = expandedRowValueFontAttrs;
			
			this.columnPadding = columnPadding;
			this.rowPadding = rowPadding;
			this.labelTableSeparatorHeight = labelTableSeparatorHeight;
            this.separatorColor = separatorColor;
			this.altRowColor = altRowColor;
        }
        
        public ForTableHeader getHeaderAttrs() {
        	return this.headerAttrs;
        }
		                
		public ForFont getNormValueFontAttrs() {
			return getFontAttrs();
		}	

		public ForFont getEmphValueFontAttrs() {
			return emphValueFontAttrs;
		}

		public ForFont getExpandedRowHeaderFontAttrs() {
			return expandedRowHeaderFontAttrs;
		}

		public ForFont getExpandedRowColumnHeaderFontAttrs() {
			return expandedRowColumnHeaderFontAttrs;
		}		

        /**
         * Get the value font attributes for expanded rows.
         * @return value font attributes
         */
        public ForFont getExpandedRowValueFontAttrs() {
            return expandedRowValueFontAttrs;
        }        

        /**
         * Returns 0 for a null, empty or whitespace-only value. Otherwise it measures the
         * untrimmed string, so surrounding spaces count toward the width, using the emphasized or
         * the normal font as requested.
         */
        public int getCellValueTextWidth(final String valueIfAny,
            final boolean emphasizeValue)
        {
        	return valueIfAny != null && valueIfAny.trim().length() != 0
        		? (emphasizeValue
        			? emphValueFontAttrs
        			: this.fontAttrs).getFont().getTextWidth(valueIfAny)
        		: 0;
        }

		public int getColumnPadding() {
			return this.columnPadding;
		}

		public int getRowPadding() {
			return this.rowPadding;			
		}
		
        public int getSeparatorColor() {
            return separatorColor;
        }

		public int getAltRowColor() {
			return altRowColor;
		}

		/**
		 * The column separator width is fixed at 1 for every density and is not stored in the
		 * instance.
		 */
		public int getColumnSeparatorWidth() {
			return 1;
		}

		public int getLabelTableSeparatorHeight() {
			return labelTableSeparatorHeight;
		}        

        public static interface Provider {

            public ForTable getAttrs();
            public ForTableHeader getHeaderAttrs();
            
		}
    }
    
    /**
     * Holds table header font, outer and inner paddings and minimum height. computeHeight combines
     * them.
     */
    public static final class ForTableHeader {
        private final int hPadding, vPaddingTop, vPaddingBottom;
        private final int hInnerPadding, vInnerPaddingTop, vInnerPaddingBottom;
        private final int minHeight;
        private final ForFont fontAttrs;

        public ForTableHeader(
        	final ForFont headerFont,
            final int hPadding,
            final int vPaddingTop,
            final int vPaddingBottom,
            final int hInnerPadding,
            final int vInnerPaddingTop,
            final int vInnerPaddingBottom,
            final int minHeight ) {

            if (headerFont == null) {
                throw new IllegalArgumentException();
            }
            this.fontAttrs = headerFont;
            this.hPadding = hPadding;
            this.vPaddingTop = vPaddingTop;
            this.vPaddingBottom = vPaddingBottom;
            this.hInnerPadding = hInnerPadding;
            this.vInnerPaddingTop = vInnerPaddingTop;
            this.vInnerPaddingBottom = vInnerPaddingBottom;
            this.minHeight = minHeight;
		}
		
		public ForFont getFontAttrs() {
        	return this.fontAttrs;
        }

        public int getHorizPadding() {
        	return this.hPadding;
        }

        public int getVerticalPaddingTop() {
        	return this.vPaddingTop;
        }

        public int getVerticalPaddingBottom() {
        	return this.vPaddingBottom;
        }

        public int getHorizontalInnerPadding() {
        	return this.hInnerPadding;
        }

        public int getVerticalInnerPaddingTop() {
        	return this.vInnerPaddingTop;
        }

        public int getVerticalInnerPaddingBottom() {
        	return this.vInnerPaddingBottom;
        }
        
        /**
         * Takes the larger of the content plus all four vertical paddings and the minimum height
         * plus the outer paddings. For example, at index 1, where the outer paddings are 0 and the
         * inner ones 7 each, content 20 gives max(34, 64) = 64 and content 60 gives 74.
         */
        public int computeHeight(final int contentHeight) {
        	return Math.max(
        		vPaddingTop + contentHeight + vPaddingBottom 
        			+ vInnerPaddingTop + vInnerPaddingBottom,
        		minHeight + vPaddingTop + vPaddingBottom);
        }

        public static interface Provider {
    	    public ForTableHeader getAttrs();
	    }    
    }
    
    /**
     * Holds home screen column counts, the four item and KPI fonts, paddings and focus colors. All
     * four fonts are required.
     */
    public static final class ForHomeScreen {
    	
    	private final int numColumnsPortrait;
    	private final int numColumnsLandscape;
    	
    	private final ForFont itemTitleAttrs;
    	private final ForFont itemStatusAttrs;    	
    	private final ForFont kpiLabelAttrs;
    	private final ForFont kpiValueAttrs;
    	
        private final int horizontalPadding;
        private final int verticalPadding;
        
        private final int focusColor;
        private final int focusGradientColorTop, focusGradientColorBottom;

        public ForHomeScreen(
        	final int numColumnsPortrait,
        	final int numColumnsLandscape,
        	final ForFont itemTitleAttrs,
        	final ForFont itemStatusAttrs,
        	final ForFont kpiLabelAttrs,
        	final ForFont kpiValueAttrs,
            final int horizontalPadding,
            final int verticalPadding,
            final int focusColor,
            final int focusGradientColorTop,
            final int focusGradientColorBottom
        )
        {
        	if ((itemTitleAttrs == null)
        		|| (itemStatusAttrs == null)
            	|| (kpiLabelAttrs == null)
            	|| (kpiValueAttrs == null)
                )
            {
                throw new IllegalArgumentException();
            }
        	
        	this.numColumnsPortrait = numColumnsPortrait;
        	this.numColumnsLandscape = numColumnsLandscape;

            this.itemTitleAttrs = itemTitleAttrs;
            this.itemStatusAttrs = itemStatusAttrs;
            this.kpiLabelAttrs = kpiLabelAttrs;
        	this.kpiValueAttrs = kpiValueAttrs;
        	
        	this.horizontalPadding = horizontalPadding;
        	this.verticalPadding = verticalPadding;

        	this.focusColor = focusColor;
        	this.focusGradientColorTop = focusGradientColorTop;
        	this.focusGradientColorBottom = focusGradientColorBottom;
        }

        public int getNumColumnsPortrait() {
        	return this.numColumnsPortrait;
        }

        public int getNumColumnsLandscape() {
        	return this.numColumnsLandscape;
        }

        public ForFont getItemTitleFont() {
            return itemTitleAttrs;
        }

        public ForFont getItemStatusFont() {
            return itemStatusAttrs;
        }

        public ForFont getKpiLabelFont() {
            return kpiLabelAttrs;
        }

        public ForFont getKpiValueFont() {
            return kpiValueAttrs;
        }

        public int getHorizontalPadding() {
        	return horizontalPadding;
        }
        
        public int getVerticalPadding() {
        	return verticalPadding;
        }
        
        /**
         * The separator spacing is the vertical padding itself, not a separate value.
         */
        public int getVerticalSepSpacing() {
        	return this.verticalPadding;
        }

        public int getFocusColor() {
            return this.focusColor;
        }

		public int getFocusGradientColorTop() {
			return focusGradientColorTop;
		}

		public int getFocusGradientColorBottom() {
			return focusGradientColorBottom;
		}

        public static interface Provider {
        	public ForHomeScreen getAttrs();
        }
    }

    /**
     * Holds image paddings and focus colors. Nothing is checked, since it holds only ints.
     */
    public static final class ForImage {
    	
        private final int horizontalPadding;
        private final int verticalPadding;
        
        private final int focusColor;
        private final int focusColorGradientTop, focusColorGradientBottom;    	

        public ForImage(
                final int horizontalPadding,
                final int verticalPadding,
                final int focusColor,
                final int focusColorGradientTop,
                final int focusColorGradientBottom
            )
        {
        	this.horizontalPadding = horizontalPadding;
        	this.verticalPadding = verticalPadding;

        	this.focusColor = focusColor;
        	this.focusColorGradientTop = focusColorGradientTop;
        	this.focusColorGradientBottom = focusColorGradientBottom;
        }

        public int getHorizontalPadding() {
        	return horizontalPadding;
        }
        
        public int getVerticalPadding() {
        	return verticalPadding;
        }

        public int getFocusColor() {
            return this.focusColor;
        }

        public int getFocusColorGradientTop() {
			return focusColorGradientTop;
		}

		public int getFocusColorGradientBottom() {
			return focusColorGradientBottom;
		}
    }


    /**
     * Pairs a container with text field attributes and rejects null for either.
     */
    public static final class ForLevel {
        private final ForContainer containerAttrs;
        private final ForTextField textFieldAttrs;

        public ForLevel(
            final ForContainer containerAttrs,
            final ForTextField textFieldAttrs
        ) {
            if ((containerAttrs == null) || (textFieldAttrs == null)) {
                throw new IllegalArgumentException();
            }

            this.containerAttrs = containerAttrs;
            this.textFieldAttrs = textFieldAttrs;
        }

        public ForContainer getContainerAttrs() {
            return containerAttrs;
        }

        public ForTextField getTextFieldAttrs() {
            return textFieldAttrs;
        }
    }

    /**
     * Bundles every widget's attributes for one nesting level. The constructor requires all nine
     * holders, and the annotation font is not passed in but taken from the text field.
     */
    public static final class ForHierarchyLevel {
        private final ForContainer container;
        private final ForTextField textField;
        private final ForEnumField enumField;
        private final ForCheckboxField checkboxField;
        private final ForButtonField buttonField;
		private final ForTable tableField;
		private final ForTableHeader tableHeaderField;
        private final ForFont annotation;
        private final ForImage image;
        private final ForHomeScreen homeScreen;

        public ForHierarchyLevel(

            final ForContainer container,
            final ForTextField textField,
            final ForEnumField enumField,
            final ForCheckboxField checkboxField,
            final ForButtonField buttonField,
            final ForTable tableField,
			final ForTableHeader tableHeaderField,
            final ForImage image, 
            final ForHomeScreen homeScreen
        ) {
            if ((container == null) || 
            	(textField == null) || 
            	(enumField == null) ||
            	(checkboxField == null) ||
            	(buttonField == null) ||
            	(tableField == null) ||
            	(tableHeaderField == null) || 
            	(image == null) ||
            	(homeScreen == null)
            ) 
            {
                throw new IllegalArgumentException();
            }
            
			this.container = container;
            this.textField = textField;
            this.enumField = enumField;
            this.checkboxField = checkboxField;
            this.buttonField = buttonField;
			this.tableField = tableField;
			this.tableHeaderField = tableHeaderField;
            // The text field's annotation font is cached here so that getForAnnotation returns the
            // very instance the text field holds.
            this.annotation = textField.getAnnotationAttrs();
            this.image = image;
            this.homeScreen = homeScreen;
        }
        
        public ForHomeScreen getHomeScreen() {
        	return homeScreen;
        }

        public ForButtonField getButtonField() {
            return buttonField;
        }

        public ForCheckboxField getCheckboxField() {
            return checkboxField;
        }

        public ForEnumField getEnumField() {
            return enumField;
        }

        public ForContainer getContainer() {
            return container;
        }

        public ForTextField getTextField() {
            return textField;
        }

        public ForTable getForTable() {
            return tableField;
        }
        
        public ForImage getForImage() {
            return image;
        }
        
        public ForTableHeader getForTableHeader() {
            return tableHeaderField;
        }        
        
        public ForFont getForAnnotation() {
            return annotation;
        }

        /**
         * Point sizes for the widgets of one level, in the constructor order labels, values,
         * tables, buttons, item title, item status and KPI. createHierarchyLevelAttrs turns each
         * into fonts through FontUtils.
         */
        public static final class FontSizes { // per level
            private final int forLabels;
            private final int forValues;
            private final int forTables;
            private final int forButtons;

            // Home screen dedicated sizes
            private final int forHomeScreenItemTitle; // size of home screen item's title
            private final int forHomeScreenItemStatus; // size of home screen item status
            private final int forHomeScreenKpi; // KPI label & value sizes

            public FontSizes(
                    final int forLabels,
                    final int forValues,
                    final int forTables,
                    final int forButtons,
                    final int forHomeScreenItemTitle,
                    final int forHomeScreenItemStatus,
                    final int forHomeScreenKpi
                ) {
                this.forLabels = forLabels;
                this.forValues = forValues;
                this.forTables = forTables;
                this.forButtons = forButtons;
                this.forHomeScreenItemTitle = forHomeScreenItemTitle;
                this.forHomeScreenItemStatus = forHomeScreenItemStatus;
                this.forHomeScreenKpi = forHomeScreenKpi;
            }

            public int getForLabels() {
                return forLabels;
            }

            public int getForValues() {
                return forValues;
            }

            public int getForTables() {
                return forTables;
            }

            public int getForButtons() {
                return forButtons;
            }

            public int getForHomeScreenItemTitle() {
                return forHomeScreenItemTitle;
            }

            public int getForHomeScreenItemStatus() {
                return forHomeScreenItemStatus;
            }

            /**
             * Both KPI getters return the one stored KPI size, so the label and the value cannot
             * be sized apart.
             */
            public int getForHomeScreenKpiLabel() {
                return forHomeScreenKpi;
            }
            public int getForHomeScreenKpiValue() {
                return forHomeScreenKpi;
            }
        } // ~ final class FontSizes
    }

    /**
     * Holds the lower and upper chart font size bounds taken from the density's FontSizes; the
     * pair is not checked for order.
     */
    public static final class ForChart {
        private final int minFontSize, maxFontSize;

        public ForChart(final int minFontSize, final int maxFontSize) {
            this.minFontSize = minFontSize;
            this.maxFontSize = maxFontSize;
        }

        public int getMinFontSize() {
            return minFontSize;
        }

        public int getMaxFontSize() {
            return maxFontSize;
        }
    } // ~ static final class ForChart

}
