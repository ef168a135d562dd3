/*
 * Stand-in for ZBar's net.sourceforge.zbar.Image (a native library served nowhere), with only what
 * AndroidScanner calls: a camera frame of the given size whose first width*height bytes are the
 * grey levels ("Y800"; the Y plane of an NV21 camera frame is the same). Decoding is done by
 * ImageScanner with zxing.
 */
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
