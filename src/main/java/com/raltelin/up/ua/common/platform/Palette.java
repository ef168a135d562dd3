package com.raltelin.up.ua.common.platform;

/**
 * The Palette interface maps from logical color names, such as "animation highlight red" or 
 * "top menu level edge yellow", to a set of colors that are on-brand for a given device,
 * display, or advertiser.  If the concept of banding was meaningful within a toolkit, this
 * could just be a band color.  The current need of color mapping is probably really just a 
 * sub-configuration of this interface.  The following is an example list of string color names
 * from the k2 animations:
 * 	
 * "green", "yellow", "red"
 */

public interface Palette {
    
    /**
     * Logical color keys for rgbForColorName. The values are the lookup strings, so editing one
     * changes which palette entry callers get.
     */
    static final String RED = "red";
    static final String GREEN = "green";
    static final String YELLOW = "yellow";
    
    
    /**
     * Indicates whether this platforms supports colors or if the toolkit should treat this
     * as a black and white platform.
     */
    boolean supportsColor();
    
    /**
     * Returns the rgb triple for a given color name.
     * If this is not a color platform, it will return 0xRRGGBB values that map to black and white
     * If a color name is asked for that this device does not support, the default color will result
     * @param colorName the logical color name
     */
    int rgbForColorName(String colorName);

    
    /**
     * Returns the default color, used as background for screens and as foreground when text is 
     * placed directly on background.
     */
	public int getDefaultColor();
}
