package com.raltelin.up.ua.common.widget.hl.layout;

/**
 * This class is a simple structure for storing alignment values for the y-axis and x-axis. 
 */
public final class UaContentAlignment {
    
    
    /**
     * Each constant is a shared instance, but equals compares by axis values, so a newly built
     * pair with the same axes is equal to the matching constant.
     */
    public static final UaContentAlignment TOP_LEFT = new UaContentAlignment(Horizontal.LEFT, Vertical.TOP);
    
    public static final UaContentAlignment TOP_CENTER = new UaContentAlignment(Horizontal.CENTER, Vertical.TOP);
    
    public static final UaContentAlignment TOP_RIGHT = new UaContentAlignment(Horizontal.RIGHT, Vertical.TOP);
    
    public static final UaContentAlignment MIDDLE_LEFT = new UaContentAlignment(Horizontal.LEFT, Vertical.MIDDLE);
    
    public static final UaContentAlignment MIDDLE_CENTER = new UaContentAlignment(Horizontal.CENTER, Vertical.MIDDLE);
    
    public static final UaContentAlignment MIDDLE_RIGHT = new UaContentAlignment(Horizontal.RIGHT, Vertical.MIDDLE);
    
    public static final UaContentAlignment BOTTOM_LEFT = new UaContentAlignment(Horizontal.LEFT, Vertical.BOTTOM);
    
    public static final UaContentAlignment BOTTOM_CENTER = new UaContentAlignment(Horizontal.CENTER, Vertical.BOTTOM);
    
    public static final UaContentAlignment BOTTOM_RIGHT = new UaContentAlignment(Horizontal.RIGHT, Vertical.BOTTOM);
    
    //^^^ Convenience definitions for common combinations for Y and X
    
    private final Horizontal horizontalAlignment;
    
    private final Vertical verticalAlignment;
    
    /**
     * Both axes are required, so the getters never return null.
     */
    public UaContentAlignment(Horizontal forHorizontal, Vertical forVertical) {
        if (forHorizontal == null || forVertical == null) {
            throw new IllegalArgumentException();
        }
        
        horizontalAlignment = forHorizontal;
        verticalAlignment = forVertical;
    }
    
    public Vertical getVertical() {
        return verticalAlignment;
    }
    
    public Horizontal getHorizontal() {
        return horizontalAlignment;
    }
    
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        
        if (other instanceof UaContentAlignment) {
            UaContentAlignment otherContentAlignment = (UaContentAlignment) other;
            // Fields cannot be null after construction, so equals can be called on them without a
            // null check.
            result = verticalAlignment.equals(otherContentAlignment.verticalAlignment) && 
                    horizontalAlignment.equals(otherContentAlignment.horizontalAlignment);
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        return verticalAlignment.alignment * 3 + horizontalAlignment.alignment;
    }
    
    /**
     * Gets the y-offset between a top, middle, or bottom alignment of a thing and another.
     * 
     * @param forVertical The alignment.
     * @param containerHeight The height of the full container.
     * @param thingHeight The height of the thing to be aligned.
     * @return The offset required to align the thing from the top left corner of its container. 
     */
    public static int getHeightOffset(Vertical forVertical, int containerHeight, int thingHeight) {
        // TOP gives 0, MIDDLE gives half the spare height and anything else (BOTTOM or null) gives
        // all of it. Example: container 101, thing 30 gives TOP 0, MIDDLE 35 (71/2 truncated),
        // BOTTOM 71. A thing taller than its container gives a negative offset.
        int result = 0;
        
        if (!Vertical.TOP.equals(forVertical)) {
            result = containerHeight - thingHeight;
            if (Vertical.MIDDLE.equals(forVertical)) {
                result = result / 2;
            }
        }
        
        return result;
    }
    
    /**
     * Gets the x-offset between a right, center, or left alignment of a thing and another.
     * 
     * @param forHorizontal The alignment.
     * @param containerWidth The width of the full container.
     * @param thingWidth The width of the thing to be aligned.
     * @return The offset required to align the thing from the top left corner of its container. 
     */
    public static int getWidthOffset(Horizontal forHorizontal, int containerWidth, int thingWidth) {
        // LEFT gives 0, CENTER gives half the spare width and anything else (RIGHT or null) gives
        // all of it. Example: container 50, thing 21 gives CENTER 14, RIGHT 29. A thing wider than
        // its container gives a negative offset.
        int result = 0;
        if (!Horizontal.LEFT.equals(forHorizontal)) {
            result = containerWidth - thingWidth;
            if (Horizontal.CENTER.equals(forHorizontal)) {
                result = result / 2;
            }
        }
        
        return result;
    }
    
    /**
     * Fixed set of three values. The constructor is private, so TOP, MIDDLE and BOTTOM are the
     * only instances, and equals compares their codes.
     */
    public static final class Vertical {
        
        private static final int VERT_TOP = 0;
        
        private static final int VERT_MIDDLE = 1;
        
        private static final int VERT_BOTTOM = 2;
        
        public static final Vertical TOP = new Vertical(VERT_TOP);
        
        public static final Vertical MIDDLE = new Vertical(VERT_MIDDLE);
        
        public static final Vertical BOTTOM = new Vertical(VERT_BOTTOM);
        
        /**
         * This can be 0, 1, or 2, depending on the alignment.
         */
        private int alignment;

        private Vertical(int align) {
            // Only the codes 0 to 2 are accepted.
            if (align < VERT_TOP || align > VERT_BOTTOM) {
                throw new IllegalArgumentException("Invalid alignment value.");
            }
            alignment = align;
        }
        
        @Override
        public boolean equals(Object other) {
            boolean result = false;
            
            if (other instanceof Vertical) {
                result = alignment == ((Vertical) other).alignment;
            }
            
            return result;
        }
    } // End Y-Axis Inner Enumeration
    
    /**
     * Fixed set of three values. The constructor is private, so LEFT, CENTER and RIGHT are the
     * only instances, and equals compares their codes.
     */
    public static final class Horizontal {
        
        private static final int HORIZ_LEFT = 0;
        
        private static final int HORIZ_CENTER = 1;
        
        private static final int HORIZ_RIGHT = 2;
        
        public static final Horizontal LEFT = new Horizontal(HORIZ_LEFT);
        
        public static final Horizontal CENTER = new Horizontal(HORIZ_CENTER);
        
        public static final Horizontal RIGHT = new Horizontal(HORIZ_RIGHT);
        
        /**
         * This can be 0, 1, or 2, depending on the alignment.
         */
        private int alignment;

        private Horizontal(int align) {
            // Only the codes 0 to 2 are accepted.
            if (align < HORIZ_LEFT || align > HORIZ_RIGHT) {
                throw new IllegalArgumentException("Invalid alignment value.");
            }
            alignment = align;
        }
        
        @Override
        public boolean equals(Object other) {
            boolean result = false;
            
            if (other instanceof Horizontal) {
                result = alignment == ((Horizontal) other).alignment;
            }
            
            return result;
        }
        
    } // End X-Axis Inner Enumeration

} //end UaContentAlignment Class
