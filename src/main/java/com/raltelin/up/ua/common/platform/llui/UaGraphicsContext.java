package com.raltelin.up.ua.common.platform.llui;

/**
 * Drawing surface for platform-independent rendering. Colors are int rgb values, and setColor sets
 * both stroke and fill. Clip, bounds and scale changes each come as push and pop pairs. Each push
 * is meant to be undone by its own kind of pop, in reverse order of pushing, before the caller
 * returns.
 */
public interface UaGraphicsContext {
	/** @return the low-level UI platform this graphics context belongs to */
	public UaLlUiPlatform getLowLevelUiPlatform();

	/** @return the current width of the rendering destination */
	public int getWidth();

	/** @return the current height of the rendering destination */
	public int getHeight();

	/** @return the object's current font */
	public UaLlUiPlatform.Font getFont();

	/** sets the object's font */
	public void setFont(UaLlUiPlatform.Font font);

	/** sets the object's stroking and fill color */
	public void setColor(int rgb);

	/** sets the stroke width to be used for drawing outlined shapes */
	public void setStrokeWidth(float width);

	/** sets a gradient */
	public void setLinearGradient(int x0, int y0, int x1, int y1, int rgb0, int rgb1);

	/** draws a line */
	public void drawLine(int x0, int y0, int x1, int y1);

	/** fills a rectangle */
	public void fillRect(int x, int y, int width, int height);

	/** draws a rectangle */
	public void drawRect(int x, int y, int width, int height);

	/** Filled triangle convenience method.
	 *  @param x0 x coordinate of first triangle point
	 *  @param y0 y coordinate of first triangle point
	 *  @param x1 x coordinate of second triangle point
	 *  @param y1 y coordinate of second triangle point
	 *  @param x2 x coordinate of third triangle point
	 *  @param y2 y coordinate of third triangle point
	 **/
	public void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2);

	/**
	 * fills a rectangle with rounded corners
	 * @param x the x value of the rectangle's left edge
	 * @param y the y value of the rectangle's top edge
	 * @param width the rectangle's width
	 * @param height the rectangle height
	 * @param arcWidth the horizontal diameter of the corner oval
	 * @param arcHeight the vertical diameter of the corner oval
	 */
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

	/**
	 * draws a rectangle with rounded corners
	 * @param x the x value of the rectangle's left edge
	 * @param y the y value of the rectangle's top edge
	 * @param width the rectangle's width
	 * @param height the rectangle height
	 * @param arcWidth the horizontal diameter of the corner oval
	 * @param arcHeight the vertical diameter of the corner oval
	 */
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

	/**
	 * Draws a path outline using the point arrays provided.
	 * @param xPoints the coordinates’ x values, one per point
	 * @param yPoints the coordinates’ y values, one per point
	 * @param autoclose If true, the path is closed between its
	 * last and first point.
	 */
	public void drawPathOutline(int[] xPoints, int[] yPoints, boolean autoclose);

	/**
	 * Paints a filled path using the point arrays provided.
	 * @param xPoints the coordinates’ x values, one per point
	 * @param yPoints the coordinates’ y values, one per point
	 */
	public void fillPathOutline(int[] xPoints, int[] yPoints);

	/**
	 * Draws a rectilinearly oriented arc using the rectangle given
	 * as part of its specification.
	 * @param x the x value of the outlining rectangle's left edge
	 * @param y the y value of the outlining rectangle's top edge
	 * @param width the outlining rectangle's width
	 * @param height the outlining rectangle's height
	 * @param startAngle the arc's start angle
	 * @param arcAngle the arc's extent
	 */
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

	/**
	 * Fills a rectilinearly oriented arc using the rectangle given
	 * as part of its specification.
	 * @param x the x value of the outlining rectangle's left edge
	 * @param y the y value of the outlining rectangle's top edge
	 * @param width the outlining rectangle's width
	 * @param height the outlining rectangle's height
	 * @param startAngle the arc's start angle
	 * @param arcAngle the arc's extent
	 */
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

	/**
	 * Draws an already-loaded image at its origin point, in its own size.
	 * To fill a region of a different size, use tileImage().
	 * @param image platform-independent image data
	 * @param x the x value of the image's origin
	 * @param y the y value of the image's origin
	 */
	public void drawImage(UaLlUiPlatform.Image image, int x, int y);

	/**
	 * Tiles image data over a region.
	 * @param image platform-independent image data
	 * @param x the x value of the filled region's left edge
	 * @param y the y value of the filled region's top edge
	 * @param w the filled region's width
	 * @param h the filled region's height
	 */
	public void tileImage(UaLlUiPlatform.Image image, int x, int y, int w, int h);

	/** draws single-line text anchored at the given point */
	public void drawText(String s, int x, int y, int textOriginAnchorFlag);

	/**
	 * Draws text within a given width.
	 * @param text the text to draw
	 * @param x destination rectangle's left-most coordinate
	 * @param y destination rectangle's top-most coordinate
	 * @param w destination rectangle's width
	 * @param textOriginAnchorFlag where to anchor the text block
	 */
	public void drawText(String text, int x, int y, int w, int textOriginAnchorFlag);

	/**
	 * Draws a single line of text clipped to the maximum width specified.
	 * @param text the text to draw
	 * @param x left-most coordinate
	 * @param y top-most coordinate
	 * @param maxWSubIndicator maximum text extent from x coordinate, excluding
	 * the overflow indicator
	 */
	public void drawAndClipText(String text, int x, int y, int maxWSubIndicator);

	/** pushes a new rectilinearly aligned clip rectangle onto the clip stack */
	public void pushClip(int x, int y, int w, int h);

	/**
	 * Pushes a new rounded rect clip area onto the clip stack.
	 * @param x the x value of the rectangle's left edge
	 * @param y the y value of the rectangle's top edge
	 * @param width the rectangle's width
	 * @param height the rectangle height
	 * @param arcWidth the horizontal diameter of the corner oval
	 * @param arcHeight the vertical diameter of the corner oval
	 */
	public void pushRoundedClip(int x, int y, int width, int height, int arcWidth, int arcHeight);

	/** pops and restores the head of the clip stack */
	public void popClip();

	/**
	 * Undoes the latest pushBounds. It is separate from popClip and popScale, so mixing the pairs
	 * leaves one of them unbalanced.
	 */
	public void popBounds();
	/**
	 * Pair every call with popBounds once drawing inside the region is done.
	 */
	public void pushBounds(int x, int y, int width, int height);
	/**
	 * Pair every call with popScale. Nested scales are undone in reverse order.
	 */
	public void pushScale(float scaleX, float scaleY);
	/**
	 * Undoes the latest pushScale.
	 */
	public void popScale();
}
