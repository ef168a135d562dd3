/*
 * Shows a full-screen, non-cancelable dialog with a live camera preview and a Cancel button, and
 * passes each preview frame to a CameraFrameReceiver until it reports that it is done. show()
 * builds a CameraDialogFragment, whose onCreateDialog creates a CameraPreview. The preview opens a
 * back-facing camera in its constructor, sets size and focus mode when its surface changes, and
 * releases the camera when the surface is destroyed. The dialog is removed by the Cancel button,
 * by the receiver returning true, or right after creation when no camera could be opened.
 */
package com.raltelin.up.ua.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.up.ua.android.platform.AndroidPlatform;
import com.raltelin.up.ua.common.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Renders a camera.
 */
@SuppressWarnings("deprecation")
public final class CameraFragment {

    /**
     * Gap between one finished focus pass and the next on older platforms, and before the first
     * pass on platforms before Honeycomb.
     */
    private static final int AUTO_FOCUS_DELAY_IN_MILLISECONDS = 100;
    private static final String FRAGMENT_TAG = "CAMERA_FRAGMENT";
    private static final int PADDING = 10;
    /**
     * Read once; every platform-version branch below compares against this value.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private static final int LINEAR_LAYOUT_MATCH_PARENT;
    private static final int WINDOW_MANAGER_MATCH_PARENT;

    static {
        LINEAR_LAYOUT_MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
        WINDOW_MANAGER_MATCH_PARENT = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Tried in this order by setAutoFocus, and the first mode the camera supports wins.
     */
    private static final String[] preferredModes = { Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_EDOF, "continuous-video" };
    /**
     * Index-aligned with preferredModes: true means the mode only sharpens when autoFocus is
     * called, so CameraPreview must start focus passes itself.
     */
    private static final boolean[] preferredModesRequireFocus = { true, false, false };

    private final FragmentActivity mainActivity;
    private final CameraFrameReceiver cameraFrameReceiver;

    static {
        System.loadLibrary("iconv");
    }

    /**
     * Constructor.
     *
     * @param cameraFrameReceiver
     *          the object to which video frames should be sent
     *
     * @param mainActivity
     *          the app's main activity
     */
    public CameraFragment(CameraFrameReceiver cameraFrameReceiver, FragmentActivity mainActivity) {
        // The inner classes use both: the activity supplies fragment managers, the window and a
        // context, and the receiver gets every preview frame.
        this.cameraFrameReceiver = cameraFrameReceiver;
        this.mainActivity = mainActivity;
    }

    /**
     * Start the camera.
     */
    public void show() {
        // Any earlier dialog under the same tag is removed in the same transaction that adds the
        // new one, so repeated calls do not stack camera dialogs.
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = fm.findFragmentByTag(FRAGMENT_TAG);
        if (f != null) {
            ft.remove(f);
        }

        DialogFragment df = new CameraDialogFragment();
        // DialogFragment.show commits the transaction itself.
        df.show(ft, FRAGMENT_TAG);
    }

    /**
     * Removes the dialog by tag and is reached from the preview callback; when nothing is found,
     * the transaction is never committed.
     */
    private void hideFragment() {
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = fm.findFragmentByTag(FRAGMENT_TAG);
        if (f != null) {
            ft.remove(f);
            ft.commit();
        }
    }

    private final class CameraDialogFragment extends DialogFragment {

        /**
         * The back key and outside touches do not close it, so only the paths that call a
         * hideFragment do.
         */
        CameraDialogFragment() {
            this.setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(mainActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LINEAR_LAYOUT_MATCH_PARENT, LINEAR_LAYOUT_MATCH_PARENT);

            // With weights 0.9 and 0.1 in a vertical layout, the preview takes most of the height
            // and the button takes the rest.
            LinearLayout.LayoutParams preview = new LinearLayout.LayoutParams(LINEAR_LAYOUT_MATCH_PARENT, LINEAR_LAYOUT_MATCH_PARENT, 0.9f);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    LINEAR_LAYOUT_MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.1f);

            try {
                LinearLayout main = new LinearLayout(mainActivity);
                main.setOrientation(LinearLayout.VERTICAL);
                main.setPadding(PADDING, PADDING, PADDING, PADDING);

                // The camera is opened here; an IOException skips the rest of the block and builds
                // the error view instead.
                CameraPreview cameraPreview = new CameraPreview(mainActivity.getApplicationContext());
                main.addView(cameraPreview, preview);

                Button button = new Button(mainActivity);
                // Resolves to CameraDialogFragment.hideFragment, which removes this fragment
                // instance directly rather than looking it up by tag.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideFragment();
                    }
                });
                button.setText("Cancel");

                main.addView(button, buttonLayoutParams);

                dialog.addContentView(main, fill);
            } catch (IOException e) {
                Log.error("Failed to create camera.");

                // The dialog still gets a content view so it can be shown, and the zero-delay task
                // scheduled below removes it at once.
                TextView tv = new TextView(mainActivity);
                tv.setText("Camera was in use.");
                dialog.addContentView(tv, fill);

                // Schedule removal of the dialog right after it has been created.
                AndroidPlatform.getJ2meTimer().scheduleTask(new Runnable() {
                    @Override
                    public void run() {
                        hideFragment();
                    }
                }, "hideFragment", 0);
            }

            // Copies the window's current attributes and changes only width and height, so the
            // dialog fills the screen.
            WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
            windowLayoutParams.copyFrom(dialog.getWindow().getAttributes());
            windowLayoutParams.width = WINDOW_MANAGER_MATCH_PARENT;
            windowLayoutParams.height = WINDOW_MANAGER_MATCH_PARENT;
            dialog.getWindow().setAttributes(windowLayoutParams);

            return dialog;
        }

        /**
         * Hides the outer hideFragment inside this class; it always commits, and it removes this
         * exact instance.
         */
        private void hideFragment() {
            FragmentManager fm = mainActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    /**
     * receive gets the raw preview bytes and the preview size in pixels; returning true marks the
     * capture complete and closes the dialog.
     */
    public interface CameraFrameReceiver extends Serializable {
        boolean receive(byte[] imageBytes, int previewWidth, int previewHeight);
    }

    /**
     * Owns the opened camera for the life of its surface: the constructor opens it and attaches
     * the holder, surfaceCreated starts the preview and sets orientation, surfaceChanged applies
     * size and focus settings, and surfaceDestroyed releases it.
     */
    private final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        private final PreviewCallback previewCallback = new PreviewCallback();
        private final Handler autoFocusHandler = new Handler();
        private final Runnable doAutoFocus = new Runnable() {
            public void run() {
                autoFocus();
            }
        };
        private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
            // Before Ice Cream Sandwich, each finished focus pass schedules the next one 100 ms
            // later, giving a repeating loop; newer platforms focus only when surfaceChanged or a
            // touch starts a pass.
            public void onAutoFocus(boolean success, Camera camera) {
                if (SDK < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    autoFocusHandler.postDelayed(doAutoFocus, AUTO_FOCUS_DELAY_IN_MILLISECONDS);
                }
            }
        };

        /**
         * Null until a camera opens, and null again after surfaceDestroyed releases it; every
         * method checks it first.
         */
        private Camera cameraIfAny;
        /**
         * Defaults for platforms before Gingerbread, where no CameraInfo is read; otherwise both
         * are overwritten from the opened camera's info.
         */
        private int cameraOrientation = 90;
        private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        /**
         * Set by setAutoFocus; it stays false when no preferred mode is supported, and autoFocus
         * then does nothing.
         */
        private boolean cameraModeRequiresAutoFocus = false;

        public CameraPreview(Context context) throws IOException {
            super(context);

            SurfaceHolder holder = getHolder();
            // Older platforms need push buffers declared for a camera preview surface;
            // surfaceChanged does the same again.
            if (SDK < Build.VERSION_CODES.HONEYCOMB) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            holder.addCallback(this);

            // Before Gingerbread only the default camera can be opened. Later platforms scan
            // cameras in index order and use the first back-facing one that opens; a
            // RuntimeException moves the scan on to the next camera.
            if (SDK < Build.VERSION_CODES.GINGERBREAD) {
                cameraIfAny = Camera.open();
            } else {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        try {
                            cameraIfAny = Camera.open(i);
                            cameraOrientation = cameraInfo.orientation;
                            cameraFacing = cameraInfo.facing;
                            break;
                        } catch (RuntimeException e) {
                            continue;
                        }
                    }
                }
            }

            // Having no back-facing camera, or none that opened, becomes an IOException that
            // onCreateDialog turns into the "Camera was in use." view.
            if (cameraIfAny == null) {
                throw new IOException("Unable to open camera.");
            }

            // If the holder cannot be attached, the camera is released before rethrowing so it is
            // not left open.
            try {
                cameraIfAny.setPreviewDisplay(holder);
            } catch (IOException e) {
                cameraIfAny.release();
                cameraIfAny = null;
                throw e;
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            Camera camera = cameraIfAny;
            if (camera != null && SDK >= Build.VERSION_CODES.FROYO) {
                try {
                    // Before Ice Cream Sandwich the preview is stopped around
                    // setDisplayOrientation, then restarted below with the holder and frame
                    // callback attached again.
                    if (SDK < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        camera.stopPreview();
                    }

                    int displayOrientation;
                    Display display = mainActivity.getWindowManager().getDefaultDisplay();
                    if (SDK >= Build.VERSION_CODES.FROYO) {
                        displayOrientation = display.getOrientation();
                    } else {
                        displayOrientation = display.getRotation();
                    }

                    int angle;
                    switch (displayOrientation) {
                        case Surface.ROTATION_90:
                            angle = 90;
                            break;
                        case Surface.ROTATION_180:
                            angle = 180;
                            break;
                        case Surface.ROTATION_270:
                            angle = 270;
                            break;
                        default:
                            angle = 0;
                            break;
                    }

                    // Back cameras add the sensor orientation and front ones subtract it; the
                    // screen angle is then taken off, and 720 is added so the value stays
                    // non-negative before the modulo. Example: a back sensor at 90 with the screen
                    // at ROTATION_90 gives (90 - 90 + 720) % 360 = 0, and a front sensor at 270
                    // with the screen at 0 gives (-270 + 720) % 360 = 90.
                    int degrees = ((cameraOrientation * (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : -1)) - angle + 360 + 360) % 360;
                    camera.setDisplayOrientation(degrees);

                    if (SDK < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        camera.setPreviewDisplay(getHolder());
                        camera.setPreviewCallback(previewCallback);
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    com.raltelin.up.ua.common.util.Log.error("Failed change camera configuration.", e);
                }
            }
        }

        /**
         * Touches are consumed only while a camera is open; each one asks for a focus pass, which
         * autoFocus skips unless the current mode needs it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean ret = false;

            if (cameraIfAny != null) {
                autoFocus();
                ret = true;
            }

            return ret;
        }

        // Implements SurfaceHolder.Callback.

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Camera camera = cameraIfAny;

            // Runs on each size or format change: the preview is stopped, the parameters are
            // rebuilt for the new dimensions, and the preview restarts with the frame callback.
            if (camera != null && holder.getSurface() != null) {
                if (SDK < Build.VERSION_CODES.HONEYCOMB) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }

                try {
                    // A failed stop is only logged and does not block the reconfiguration that
                    // follows.
                    camera.stopPreview();
                } catch (Exception e) {
                    com.raltelin.up.ua.common.util.Log.error("Failed to stop the camera preview.", e);
                }

                try {
                    // Size and focus mode are set on one Parameters object and applied together
                    // with a single setParameters call.
                    Camera.Parameters parameters = camera.getParameters();
                    setPreviewSize(parameters, width, height);
                    setAutoFocus(parameters);
                    camera.setParameters(parameters);

                    camera.setPreviewDisplay(holder);
                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();

                    // Focusing starts only for modes that need explicit passes; before Honeycomb
                    // the first pass is delayed by AUTO_FOCUS_DELAY_IN_MILLISECONDS.
                    if (cameraModeRequiresAutoFocus) {
                        if (SDK < Build.VERSION_CODES.HONEYCOMB) {
                            autoFocusHandler.postDelayed(doAutoFocus, AUTO_FOCUS_DELAY_IN_MILLISECONDS);
                        } else {
                            camera.autoFocus(autoFocusCallback);
                        }
                    }
                } catch (Exception e) {
                    com.raltelin.up.ua.common.util.Log.error("Failed to start the camera preview.", e);
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Camera camera = cameraIfAny;
            if (camera != null) {
                // The preview starts first, then the display orientation for the current
                // configuration is applied through onConfigurationChanged.
                camera.startPreview();
                onConfigurationChanged(getResources().getConfiguration());
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (cameraIfAny != null) {
                // The frame callback is cleared before release so no more frames reach the
                // receiver once the camera is gone.
                cameraIfAny.setPreviewCallback(null);
                cameraIfAny.release();
                cameraIfAny = null;
            }
        }

        /**
         * Shared by touch events and the delayed doAutoFocus task; each call runs one focus pass,
         * whose callback may schedule the next.
         */
        private void autoFocus() {
            Camera camera = cameraIfAny;

            if (camera != null && cameraModeRequiresAutoFocus) {
                camera.autoFocus(autoFocusCallback);
            }
        }

        private void setPreviewSize(Camera.Parameters parameters, int width, int height) {
            // The longer side is matched against width and the shorter against height, so portrait
            // and landscape surfaces ask for the same size.
            int desiredWidth = (width > height) ? width : height;
            int desiredHeight = (width > height) ? height : width;

            Camera.Size recommendedPreviewSize = null;
            List<Camera.Size> prevSize = parameters.getSupportedPreviewSizes();
            // Walks the supported sizes in the order the camera lists them and stops at the first
            // one that is at least as large as wanted on both sides; if none is, the last listed
            // size stays chosen. Example: a 480x800 surface wants 800x480, and from [640x480,
            // 1280x720] it picks 1280x720.
            for (Camera.Size size : prevSize) {
                recommendedPreviewSize = size;
                if (size.width >= desiredWidth && size.height >= desiredHeight) {
                    break;
                }
            }

            // Null only when the supported list is empty, and then the camera keeps its current
            // preview size.
            if (recommendedPreviewSize != null) {
                parameters.setPreviewSize(
                        recommendedPreviewSize.width,
                        recommendedPreviewSize.height);
            }
        }

        private void setAutoFocus(Camera.Parameters parameters) {
            String focusMode = null;
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();

            for (int i = 0; i < preferredModes.length; i++) {
                String candidate = preferredModes[i];
                if (supportedFocusModes.contains(candidate)) {
                    focusMode = candidate;
                    cameraModeRequiresAutoFocus = preferredModesRequireFocus[i];
                    break;
                }
            }

            // When no preferred mode is supported, the camera keeps its existing focus mode.
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }
        }

        private final class PreviewCallback implements Camera.PreviewCallback {
            public void onPreviewFrame(byte[] data, Camera cam) {
                // The size is read back from the camera so the receiver gets the dimensions
                // actually in use, not the surface size.
                Camera.Parameters parameters = cam.getParameters();
                Camera.Size previewSize = parameters.getPreviewSize();

                // A true result removes the dialog through CameraFragment.hideFragment, which
                // finds it by tag.
                boolean complete = cameraFrameReceiver.receive(data, previewSize.width, previewSize.height);
                if (complete) {
                    hideFragment();
                }
            }
        }
    }
}
