/*
 * Lets the shared barcode-reading action scan codes with the Android camera. scanBarcode shows a
 * CameraFragment that passes preview frames to a private receiver. The receiver decodes each frame
 * with the ZBar ImageScanner and hands the best symbol's text to the caller's callback.
 * isCameraAvailable is a separate probe that opens the camera and releases it at once.
 */
package com.raltelin.up.ua.android.platform;

import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.view.CameraFragment;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.SpecialInputTypeReadingAction;
import com.raltelin.up.ua.common.util.Log;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public final class AndroidScanner extends SpecialInputTypeReadingAction.BarcodeScanner {

    /**
     * Supplies the FragmentActivity on which the camera fragment is shown, looked up each time a
     * scan starts.
     */
    private final AbstractMainApplication mainApplication;

    //-------------------------------------------------------------------------
    public AndroidScanner(final Action.Context cxt,
                          final AbstractMainApplication mainApp)
    {
        super(cxt);
        mainApplication = mainApp;
    }

    //-------------------------------------------------------------------------
    public AndroidScanner(final Action.Context cxt,
                          final ScanType[] acceptedTypes,
                          final AbstractMainApplication mainApp)
    {
        super(cxt, acceptedTypes);
        mainApplication = mainApp;
    }

    //-------------------------------------------------------------------------
    @Override
    public void scanBarcode(final SpecialInputTypeReadingAction.Callback delegate) {
        FragmentActivity mainActivity = mainApplication.getFragmentActivity();
        // Present one of our fragments and then handle the barcode callback:
        CameraFragment fragment = new CameraFragment(new BarCodeCameraFrameReceiver(delegate), mainActivity);
        // No result comes back from this method; the delegate hears of a scan only when a frame
        // receiver call finds a symbol.
        fragment.show();
    }

    //-------------------------------------------------------------------------
    public static boolean isCameraAvailable() {
        boolean returnValue = false;
        try {
            // Opening the camera is the test itself; the camera is released at once so it can be
            // opened again for scanning, and any exception is logged and yields false.
            Camera camera = Camera.open();
            if (camera != null) {
                camera.release();
                returnValue = true;
            }
        } catch (Exception ex) {
            Log.warn("Couldn't create camera.", ex);
        }

        return returnValue;
    }

    //=========================================================================
    private static final class BarCodeCameraFrameReceiver implements CameraFragment.CameraFrameReceiver {

        private static final long serialVersionUID = -3221813246807216661L;

        /**
         * ZBar's four-character code for 8-bit greyscale, so the frame bytes are read as one
         * luminance value per pixel.
         */
        private static final String IMAGE_COLOR_FORMAT = "Y800";

        private final SpecialInputTypeReadingAction.Callback callback;

        public BarCodeCameraFrameReceiver(final SpecialInputTypeReadingAction.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean receive(byte[] data, int width, int height) {
            // True only when a symbol was decoded and passed to the callback; a frame with nothing
            // readable returns false.
            boolean returnValue = false;

            /* Scan for barcodes */
            Image image = new Image(width, height, IMAGE_COLOR_FORMAT);
            image.setData(data);

            // A fresh scanner is built for each frame, so no scanner state carries over from one
            // frame to the next.
            ImageScanner imageScanner = new ImageScanner();
            int result = imageScanner.scanImage(image);

            if (result != 0) {
                SymbolSet syms = imageScanner.getResults();

                // Picks the symbol with the highest quality; the strict comparison keeps the first
                // of equal values, so qualities 3, 5, 5 select the second symbol, and the starting
                // value of -1 lets any symbol of quality 0 or more win.
                int bestMatchQuality = -1;
                Symbol bestMatchIfAny = null;
                for (Symbol sym : syms) {
                    final int quality = sym.getQuality();
                    if (quality > bestMatchQuality) {
                        bestMatchQuality = quality;
                        bestMatchIfAny = sym;
                    }
                }
                if (bestMatchIfAny != null) {
                    callback.scanCompleted(bestMatchIfAny.getData());
                    returnValue = true;
                }
            }

            return returnValue;
        }

    }

}
