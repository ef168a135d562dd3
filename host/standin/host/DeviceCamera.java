/*
 * Stand-in for the device (the host's part): its back camera. Robolectric's camera stands in; this
 * notes the camera the app opens, and for the step "scan TEXT" gives the app's preview its surface
 * and then shows the camera one preview frame (NV21) with TEXT as a QR code in it ("scan" alone:
 * a frame with no code).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

final class DeviceCamera {

    private static Camera lastOpened;

    private DeviceCamera() {
    }

    /** The device has one camera, facing back. */
    static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Robolectric's camera, noting the one the app opened last. */
    @Implements(value = Camera.class, isInAndroidSdk = false)
    public static final class CameraShadow extends ShadowCamera {

        @Implementation
        protected static Camera open(int cameraId) {
            lastOpened = ShadowCamera.open(cameraId);
            return lastOpened;
        }
    }

    /** The camera preview shown in one of the windows gets its surface, then a frame showing text. */
    static void scan(List<View> windowRoots, String text) throws Exception {
        SurfaceView preview = null;
        for (View root : windowRoots) {
            SurfaceView found = find(root);
            preview = found != null ? found : preview;
        }
        if (preview == null || lastOpened == null) {
            throw new IllegalArgumentException("no camera preview on the screen");
        }
        final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(preview).getFakeSurfaceHolder();
        final Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(DeviceCamera.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        Camera.Size size = lastOpened.getParameters().getPreviewSize();
        shadowOf(lastOpened).invokePreviewCallback(frameShowing(text, size.width, size.height));
    }

    /** A white NV21 frame with the QR code (if any) in its top left corner; the colour half is grey. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        if (text.isEmpty()) {
            return frame;
        }
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[y * width + x] = 0;
                }
            }
        }
        return frame;
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView && view.getVisibility() == View.VISIBLE) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
