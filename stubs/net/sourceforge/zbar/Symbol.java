/*
 * Stand-in for ZBar's net.sourceforge.zbar.Symbol (a native library served nowhere), with only
 * what AndroidScanner calls: a decoded barcode's text and its quality.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * zxing tells no confidence, so every symbol found counts once, as ZBar counts a symbol
     * decoded in one pass.
     */
    public int getQuality() {
        return 1;
    }
}
