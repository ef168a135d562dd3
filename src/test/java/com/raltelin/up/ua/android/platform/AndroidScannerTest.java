/*
 * Drives barcode input from a camera frame to a form field under Robolectric. The test builds a
 * toolkit root container holding one text field, registers a back-facing camera, and starts
 * AndroidScanner with a callback that writes the scanned text into the field. It then plays the
 * device's part: the preview's surface callbacks get a holder with a real Surface, the camera the
 * preview opened is read through reflection, and one NV21 frame holding a QR code goes into its
 * preview callback. Both the toolkit field and the EditText behind it must then show the code.
 */
package com.raltelin.up.ua.android.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.widget.ll.AndroidUaLlWidget;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.SpecialInputTypeReadingAction;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Barcode input: a camera frame goes through the scanner into a form field.
 */
@RunWith(RobolectricTestRunner.class)
public final class AndroidScannerTest {

    @Test
    public void barcodeInACameraFrameBecomesTheFieldsText() throws Exception {
        AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        // A set-up FragmentActivity is registered as the main activity before the toolkit and
        // scanner are built from the app.
        app.setMainActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        AndroidUaLlUiPlatform llUiPlatform = new AndroidUaLlUiPlatform(app);
        AndroidUaHlWidgetToolkit toolkit = new AndroidUaHlWidgetToolkit(app, llUiPlatform);
        toolkit.setTheme(new UaTheme(llUiPlatform));
        final Toolkit.Text field = new Toolkit.Utils(toolkit).createString("Item", true, false, "", true, false, 40);
        Toolkit.RootContainer root = toolkit.createRootContainer(new Toolkit.ContainerWidgetSpec() {
            public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() { return null; }
            public NativeActionCallback getContextActionProvider() { return NativeActionCallback.FixedActionProvider.NO_ACTIONS; }
            public boolean getIsEditable() { return true; }
            public String getLabel() { return null; }
        });
        root.addWidget(field);
        root.setOnScreen(true);
        // Gives the root a 480 by 800 area so the field is laid out before the scan starts.
        root.setBounds(0, 0, 480, 800);

        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, giving the scanner a camera to open.
        ShadowCamera.addCameraInfo(0, backCamera);

        new AndroidScanner(new NoContext(), app).scanBarcode(new SpecialInputTypeReadingAction.Callback() {
            public void scanCompleted(String data) {
                field.setText(data);
            }
        });
        // Idling runs the posted work that shows the scanner dialog searched for next.
        shadowOf(Looper.getMainLooper()).idle();

        // The device's part: the preview gets a surface, which is then sized.
        SurfaceView preview = find(SurfaceView.class, ShadowDialog.getLatestDialog().getWindow().getDecorView());
        final ShadowSurfaceView.FakeSurfaceHolder fakeHolder = shadowOf(preview).getFakeSurfaceHolder();
        final Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy answers getSurface with a Surface backed by a SurfaceTexture and passes every
        // other call on to Robolectric's fake holder, so the preview sees the fake holder's state
        // but a real Surface object.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return method.getName().equals("getSurface") ? surface : method.invoke(fakeHolder, args);
                    }
                });
        // Each callback gets created before changed, the order a real SurfaceView reports them,
        // with 640 by 480 as the surface size.
        for (SurfaceHolder.Callback callback : fakeHolder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        }

        // The preview keeps its camera in a private field named cameraIfAny; reading it sends the
        // frame to the same camera whose parameters give its size.
        Field cameraField = preview.getClass().getDeclaredField("cameraIfAny");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(preview);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the preview size read from the camera, so its layout matches what
        // the scanner reads.
        shadowOf(camera).invokePreviewCallback(nv21FrameWithQrCode("ITEM-4711", size.width, size.height));

        // The first check reads the toolkit field set by the callback; the second finds the
        // EditText under the root's Android view, showing the text reached the widget on screen.
        assertEquals("ITEM-4711", field.getText());
        assertEquals("ITEM-4711", find(EditText.class,
                ((AndroidUaLlWidget) root.getLlContainerWidget()).getAndroidView()).getText().toString());
    }

    /**
     * A white frame with the code in its top left corner; the colour half of the frame is grey.
     */
    private static byte[] nv21FrameWithQrCode(String text, int width, int height) throws Exception {
        // The code is requested at half the frame height per side, so at 640 by 480 it is 240 by
        // 240 and fits in the corner.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        // NV21 holds width*height luma bytes followed by a half-size interleaved chroma plane; 640
        // by 480 gives 307200 plus 153600, 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 0xFF everywhere makes the frame white.
        Arrays.fill(frame, (byte) 0xFF);
        // Chroma bytes of 0x80 are the neutral value, so the frame carries no colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each set module becomes a black luma byte; row y starts at y*width.
                    frame[y * width + x] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * Depth-first search returning the first view of the given type, the view itself before its
     * children, or null when there is none.
     */
    private static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An action context whose three methods all do nothing, so the scanner's alerts and questions
     * are dropped.
     */
    private static final class NoContext implements Action.Context {
        public void showAlert(String message, int severity, Action[] actionsIfAny) { }
        public void showAlert(String message, int severity) { }
        public void askYesNoQuestion(String question, AnswerReceiver answerReceiver) { }
    }
}
