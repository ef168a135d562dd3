package com.raltelin.up.ua.common.platform.llui;

public interface UaCanvas {
	//
	// PUBLIC API
	//

	/**
	 * Sets the callback that paints this canvas.
	 *
	 * @param painter A callback that will manipulate a graphics
	 * context as desired.
	 */
	public void setPainter(UaLlUiPlatform.Painter painter);

	/**
	 * Takes the same arguments as UaLlUiPlatform.Painter.paint.
	 */
	public void paint(UaGraphicsContext gc, int absX, int absY, int screenW, int screenH);

	public int getWidth();

	public int getHeight();

	public void setSize(int size, int size2);
}
