/*
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner (a native library served nowhere), with
 * only what AndroidScanner calls. It finds every barcode of every kind zxing reads in the grey
 * levels of an Image, using com.google.zxing:core.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

public class ImageScanner {
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * Only grey-level images ("Y800" or its other name "GREY") are read, as with ZBar, which
     * wants other formats converted first.
     *
     * @return the number of symbols found, 0 when none
     */
    public int scanImage(Image image) {
        if (!"Y800".equals(image.getFormat()) && !"GREY".equals(image.getFormat())) {
            throw new UnsupportedOperationException("unsupported image format " + image.getFormat());
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        List<Symbol> symbols = new ArrayList<Symbol>();
        try {
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result result : found) {
                symbols.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // No symbol in this image.
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    /**
     * The symbols of the last scanned image.
     */
    public SymbolSet getResults() {
        return results;
    }
}
