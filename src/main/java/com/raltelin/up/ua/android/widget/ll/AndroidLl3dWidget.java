/*
 * Adapts an Android SurfaceView into the platform's low-level 3D widget. An inner SurfaceView sets
 * up an EGL display, context and window surface, then drives an Ll3dRenderer through init,
 * sizeChanged and draw before swapping buffers. Render requests are merged through a flag and run
 * later on the platform's event thread. Surface lifecycle callbacks drop the window surface so the
 * next render re-creates it at the current size. Touch, tap, D-pad and key events from the view
 * become numeric codes or calls on whichever input listeners are set, and the window's
 * hardware-acceleration bit is set at construction and cleared on dispose.
 */
package com.raltelin.up.ua.android.widget.ll;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.ll3d.AndroidLl3dContext;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dRenderer;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ll.Ll3dWidget;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * Android implementation of the Ll3dWidget.
 */
public final class AndroidLl3dWidget implements Ll3dWidget, AndroidUaLlWidget {
    private final AbstractMainApplication application;
    private final Activity mainActivity;
    private final EventThreadManager eventThreadManager;
    /**
     * True from the moment a render task is posted until that task starts, so repeated
     * requestRender calls in between post only one task.
     */
    private boolean renderQueued;
    private final Canvas canvas;
    private final UaLlUiPlatform lluiPlatform;

    /**
     * The three listener fields stay null until a setter is called; every input handler below
     * checks for null before forwarding.
     */
    private UaInputMechanism.TouchInputListener touchListenerIfSet;
    private UaInputMechanism.FiveWayNavInputListener fiveWayNavListenerIfSet;
    private UaInputMechanism.KeyInputListener keyListenerIfSet;

    public AndroidLl3dWidget(AbstractMainApplication application, Activity mainActivity, UaLlUiPlatform lluiPlatform) {
        this.application = application;
        this.mainActivity = mainActivity;
        this.canvas = new Canvas(mainActivity);
        this.lluiPlatform = lluiPlatform;
        this.eventThreadManager = Platform.getInstance().getEventThreadManager();
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 14) {
            // FLAG_HARDWARE_ACCELERATED is only applied from API level 14 on.
            flag = 0x01000000;
        }
        // setFlags takes the new bits and a mask, so with the mask fixed to 0x01000000 this sets
        // that bit on API 14 and later and clears it on older releases, leaving all other window
        // flags untouched.
        mainActivity.getWindow().setFlags(0x01000000, flag);
    }
    
    @Override
    public void invalidate(int x, int y, int width, int height) {
        // The interface passes a size while the view expects a far corner, so x=10, width=100
        // becomes left 10, right 110.
        canvas.invalidate(x, y, x + width, y + height);
    }

    @Override
    public void setFrame(int x, int y, int width, int height) {
        canvas.layout(x, y, x + width, y + height);
    }

    @Override
    public void dispose() {
        // The canvas tears down its EGL objects and renderer first; then the hardware-acceleration
        // bit is cleared by passing 0 under the same mask.
        canvas.dispose();
        mainActivity.getWindow().setFlags(0, 0x01000000);
    }

    @Override
    public void setRenderer(Ll3dRenderer renderer) {
        canvas.setRenderer(renderer);
    }

    @Override
    public View getAndroidView() {
        return canvas;
    }

    @Override
    public void requestRender() {
        // The flag is cleared before canvas.render runs, so a request made during a render still
        // queues one more frame instead of being lost.
        if (!renderQueued) {
            renderQueued = true;
            eventThreadManager.invokeLater(new Runnable() {
                @Override
                public void run() {
                    renderQueued = false;
                    canvas.render();
                }
            }, "Render LL3D Canvas");
        }
    }

    @Override
    public boolean getHasTouchInput() {
        // Only touch is reported as available, yet the five-way and key listeners set below are
        // still used by the canvas key handlers.
        return true;
    }

    @Override
    public boolean getHasGestureInput() {
        return false;
    }

    @Override
    public boolean getHasMouseInput() {
        return false;
    }

    @Override
    public boolean getHasFiveWayInput() {
        return false;
    }

    @Override
    public boolean getHasKeyInput() {
        return false;
    }

    @Override
    public void setTouchListener(UaInputMechanism.TouchInputListener touchListener) {
        touchListenerIfSet = touchListener;
    }

    @Override
    public void setGestureListener(UaInputMechanism.GestureInputListener gestureListener) {
        // ignored at the moment
    }

    @Override
    public void setMouseListener(UaInputMechanism.MouseInputListener mouseListener) {
        // ignored at the moment
    }

    @Override
    public void setFiveWayListener(UaInputMechanism.FiveWayNavInputListener fiveWayListener) {
        fiveWayNavListenerIfSet = fiveWayListener;
    }

    @Override
    public void setKeyListener(UaInputMechanism.KeyInputListener keyListener) {
        keyListenerIfSet = keyListener;
    }

    @Override
    public UaLlUiPlatform getLowLevelUiPlatform() {
        return lluiPlatform;
    }
    
    /**
     * Owns the EGL state: init runs on surface creation and sets isReady, render builds the window
     * surface lazily, and destroyContext clears isReady, so render does nothing between disposal
     * and the next surfaceCreated.
     */
    private class Canvas 
        extends SurfaceView
        implements SurfaceHolder.Callback
    {
        private EGL10 egl;
        private EGLDisplay display;
        private EGLContext eglContextIfAny;
        /**
         * Null or EGL_NO_SURFACE both mean render must create a new window surface before drawing.
         */
        private EGLSurface surfaceIfAny;
        
        /**
         * A single context object is handed to every renderer call; its GL reference is refreshed
         * on each render after the surface is made current.
         */
        private AndroidLl3dContext context = new AndroidLl3dContext();
        private boolean isReady = false;
        private Ll3dRenderer rendererIfSet;
        private final GestureDetector gestureDetector;
        private boolean rendererIsInitialized = false;
        /**
         * Starts true so the first frame with a renderer sets the viewport and reports the size.
         */
        private boolean sizeChanged = true;

        public Canvas(Activity activity) {
            super(activity);
            getHolder().addCallback(this);
            final GestureListener gestureListener = new GestureListener();
            gestureDetector = new GestureDetector(application, gestureListener);
            gestureDetector.setOnDoubleTapListener(gestureListener);

            getHolder().setFormat(PixelFormat.RGBA_8888);
        }

        /**
         * Returns silently until init has run. The window surface is created on demand here, which
         * is how surfaces dropped by surfaceChanged, surfaceDestroyed or a failed swap get
         * rebuilt.
         */
        public void render() {
            if (!isReady) {
                return;
            }
            
            if (surfaceIfAny == null || surfaceIfAny == EGL10.EGL_NO_SURFACE) {
                // chooseConfig is evaluated again here, repeating the same attribute query and
                // scoring used when the context was created.
                surfaceIfAny = egl.eglCreateWindowSurface(display, chooseConfig(), getHolder(), null);
                if (surfaceIfAny == null || surfaceIfAny == EGL10.EGL_NO_SURFACE) {
                    throw new RuntimeException("Couldn't create GL surface.");
                }
            }

            // The surface and context must be current on this thread before any GL call below is
            // made.
            if (!egl.eglMakeCurrent(display, surfaceIfAny, surfaceIfAny, eglContextIfAny)) {
                throw new RuntimeException("Couldn't make GL surface active");
            }

            final GL11 gl = (GL11)eglContextIfAny.getGL();
            context.setGl(gl);
            
            if (rendererIfSet != null) {
                if (!rendererIsInitialized) {
                    // The flag is set before calling init so that if it is reset during init
                    // (setRenderer clears it), the check below notices and skips the rest of this
                    // frame.
                    rendererIsInitialized = true;
                    rendererIfSet.init(context);
                    
                    if (!rendererIsInitialized) {
                        // Abort rendering
                        return;
                    }
                }

                if (sizeChanged) {
                    sizeChanged = false;
                    // The viewport is only reset when the size is flagged, on the first frame of a
                    // renderer or after surfaceChanged.
                    gl.glViewport(0, 0, getWidth(), getHeight());
                    rendererIfSet.sizeChanged(context, getWidth(), getHeight());
                    
                    if (!rendererIsInitialized) {
                        // Abort rendering
                        return;
                    }
                }

                rendererIfSet.draw(context);
            }

            // Buffers are swapped even when no renderer is set.
            swapBuffers();
        }

        /**
         * Called from surfaceCreated. An existing context is kept and reused, and any leftover
         * window surface is destroyed so render builds a fresh one for the new native window.
         */
        public void init() {
            egl = (EGL10)EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            if (display == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }

            final int[] version = new int[2];
            if (!egl.eglInitialize(display, version)) {
                throw new RuntimeException("eglInitialize failed");
            }

            if (eglContextIfAny == null) {
                eglContextIfAny = egl.eglCreateContext(display, chooseConfig(), EGL10.EGL_NO_CONTEXT, null);
            }
            // Resetting the field to null means a later init will try to create the context again
            // instead of reusing a failed handle.
            if (eglContextIfAny == null || eglContextIfAny == EGL10.EGL_NO_CONTEXT) {
                eglContextIfAny = null;
                throw new RuntimeException("Failed to create EGL context.");
            }

            context.setGl((GL11)eglContextIfAny.getGL());

            if (surfaceIfAny != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surfaceIfAny);
            }
            // Set only after a valid context exists, which is the condition render checks first.
            isReady = true;
        }
        
        /**
         * The old renderer is disposed before the new one is stored, and the reset flags make the
         * next frame call init and sizeChanged on the new renderer.
         */
        public void setRenderer(Ll3dRenderer renderer) {
            disposeRenderer();
            rendererIfSet = renderer;
            rendererIsInitialized = false;
            sizeChanged = true;
            requestRender();
        }

        /**
         * Runs eglChooseConfig twice, first with no array to learn the count, then to fetch the
         * matches, and scores each one. An exact 8-bit red, green, blue or alpha adds 1 each,
         * depth of 8 or more adds 128, one sample buffer adds 32 and two samples add 32. Example:
         * RGBA8888 with 16-bit depth and no multisampling scores 4+128=132, while RGB565 with
         * 8-bit alpha, 16-bit depth and 2x multisampling scores 1+128+32+32=193 and wins. Returns
         * null when nothing matches.
         */
        public EGLConfig chooseConfig() {
            final int[] numConfigs = new int[1];
            final int[] desiredConfig = new int[] {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 8,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
            };
            
            egl.eglChooseConfig(display, desiredConfig, null, 0, numConfigs);
            
            final EGLConfig result;
            final int numberOfConfigs = numConfigs[0];
            
            if (numberOfConfigs == 0) {
                result = null;
            } else {
                final EGLConfig[] configs = new EGLConfig[numberOfConfigs];
                egl.eglChooseConfig(display, desiredConfig, configs, numberOfConfigs, numConfigs);

                // Starting below zero guarantees the first config is taken, since every score is
                // at least 0.
                int bestConfigScoreSoFar = -1;
                EGLConfig bestConfigSoFar = null;
                final int[] tmpArray = new int[1];
                
                // Consider all of the options and pick the one with the best score
                for (int i = 0; i < numberOfConfigs; i++) {
                    final EGLConfig curConfig = configs[i];
                    int currentScore = 0;
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_RED_SIZE, tmpArray);
                    if (tmpArray[0] == 8) {
                        currentScore++;
                    }
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_GREEN_SIZE, tmpArray);
                    if (tmpArray[0] == 8) {
                        currentScore++;
                    }
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_BLUE_SIZE, tmpArray);
                    if (tmpArray[0] == 8) {
                        currentScore++;
                    }
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_ALPHA_SIZE, tmpArray);
                    if (tmpArray[0] == 8) {
                        currentScore++;
                    }
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_DEPTH_SIZE, tmpArray);
                    if (tmpArray[0] >= 8) {
                        currentScore += 128; // Make depth very influential.
                    }
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_SAMPLE_BUFFERS, tmpArray);
                    if (tmpArray[0] == 1) {
                        currentScore += 32; // Make multisampling influential
                    }
                    egl.eglGetConfigAttrib(display, curConfig, EGL10.EGL_SAMPLES, tmpArray);
                    if (tmpArray[0] == 2) {
                        currentScore += 32; // Make two samples influential
                    }
                    
                    // Strictly greater keeps the earliest config among equal scores.
                    if (currentScore > bestConfigScoreSoFar) {
                        bestConfigScoreSoFar = currentScore;
                        bestConfigSoFar = curConfig;
                    }
                }
                
                result = bestConfigSoFar;
            }
            
            return result;
        }

        /**
         * Does nothing when no surface exists. A bad native window or lost context only drops the
         * surface so the next render re-creates it; any other swap error is thrown.
         */
        public void swapBuffers() {
            if (surfaceIfAny != null) {
                if (!egl.eglSwapBuffers(display, surfaceIfAny)) {
                    final int error = egl.eglGetError();
                    switch (error) {
                        case EGL10.EGL_BAD_NATIVE_WINDOW:
                        case EGL11.EGL_CONTEXT_LOST:
                            // The surface is no longer usable; it is re-created on the next render.
                            destroySurface();
                            break;

                        default:
                            throw new RuntimeException("Failed to swap GL buffers.");
                    }
                }
            }
        }

        /**
         * The EGL surface and context go first, then the renderer; isReady becomes false so later
         * render calls return early.
         */
        public void dispose() {
            destroyContext();
            disposeRenderer();
        }

        /**
         * Maps actions to codes for the touch listener: 0 cancel, 1 down, 2 up, 3 one-finger move,
         * 6 second finger down, 7 multi-finger move, 8 second finger up. Single-pointer codes pass
         * -1,-1 as the second point. Always returns true so the view keeps receiving the rest of
         * the gesture, and the gesture detector then adds codes 4 and 5.
         */
        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            if (touchListenerIfSet != null) {
                final int action = event.getAction();
                
                // Masking drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match
                // whichever finger triggered them.
                switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: touchListenerIfSet.handleTouchEvent(1, (int)event.getX(), (int)event.getY(), -1, -1, event.getEventTime()); break;
                case MotionEvent.ACTION_UP: touchListenerIfSet.handleTouchEvent(2, (int)event.getX(), (int)event.getY(), -1, -1, event.getEventTime()); break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) {
                        touchListenerIfSet.handleTouchEvent(3, (int)event.getX(), (int)event.getY(), -1, -1, event.getEventTime());
                    } else {
                        // With three or more fingers only pointer indices 0 and 1 are reported.
                        touchListenerIfSet.handleTouchEvent(7, (int)event.getX(), (int)event.getY(), (int)event.getX(1), (int)event.getY(1), event.getEventTime());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL: touchListenerIfSet.handleTouchEvent(0, (int)event.getX(), (int)event.getY(), -1, -1, event.getEventTime()); break;
                case MotionEvent.ACTION_POINTER_UP: 
                    // During POINTER_UP the lifting finger is still counted, so a count of 2 means
                    // going from two fingers to one; lifts from three or more fingers are ignored.
                    if (event.getPointerCount() == 2) {
                        touchListenerIfSet.handleTouchEvent(8, (int)event.getX(), (int)event.getY(), (int)event.getX(1), (int)event.getY(1), event.getEventTime()); 
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: 
                    if (event.getPointerCount() == 2) {
                        touchListenerIfSet.handleTouchEvent(6, (int)event.getX(), (int)event.getY(), (int)event.getX(1), (int)event.getY(1), event.getEventTime()); 
                    }
                    break;
                }
            }

            if (event != null) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }

        /**
         * Back is consumed even without a key listener and becomes an ESC key-down only when one
         * is set. D-pad calls pass the vertical step first and the horizontal step second, so left
         * is (0,-1) and down is (1,0). Without a five-way listener every key except back is left
         * unconsumed.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean consumed = true;
            
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyListenerIfSet != null) {
                    keyListenerIfSet.handleKeyDown(UaInputUtils.KEY__ESC);
                }
            } else if (fiveWayNavListenerIfSet != null) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: fiveWayNavListenerIfSet.handleNavigation(0, -1); break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: fiveWayNavListenerIfSet.handleNavigation(0, 1); break;
                case KeyEvent.KEYCODE_DPAD_UP: fiveWayNavListenerIfSet.handleNavigation(-1, 0); break;
                case KeyEvent.KEYCODE_DPAD_DOWN: fiveWayNavListenerIfSet.handleNavigation(1, 0); break;
                case KeyEvent.KEYCODE_DPAD_CENTER: 
                case KeyEvent.KEYCODE_ENTER: 
                    fiveWayNavListenerIfSet.handleSelection(); 
                    break;
                // Menu is swallowed on key up because onKeyDown already forwards it.
                case KeyEvent.KEYCODE_MENU: break; // consumed without further action
                default:
                    consumed = false; // only handle things we support.
                    break;
                }
            } else {
                consumed = false;
            }
            
            return consumed;
        }

        /**
         * Only the menu key is handled here, and only when a key listener is set; all other keys
         * go back to the view's default handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean processed = false;

            if (keyListenerIfSet != null) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU: keyListenerIfSet.handleKeyDown(UaInputUtils.KEY__MENU); processed = true; break;
                }
            }

            return processed;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // init must run first so render finds isReady set and a context to bind the new
            // surface to.
            init();
            requestRender();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The old surface is dropped so render rebuilds it for the new dimensions, and
            // sizeChanged makes that frame reset the viewport and notify the renderer.
            destroySurface();
            sizeChanged = true;
            requestRender();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the window surface is released; the context survives and is reused by the next
            // init.
            destroySurface();
        }

        /**
         * Nulling the field after dispose means calling this again, as setRenderer and dispose
         * both do, never disposes the same renderer twice.
         */
        private void disposeRenderer() {
            if (rendererIfSet != null) {
                rendererIfSet.dispose();
                rendererIfSet = null;
            }
        }

        private void destroySurface() {
            if (surfaceIfAny != null) {
                // The surface is unbound from the current context before it is destroyed.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surfaceIfAny);
                surfaceIfAny = null;
            }
        }

        private void destroyContext() {
            destroySurface();
            if (eglContextIfAny != null) {
                egl.eglDestroyContext(display, eglContextIfAny);
                eglContextIfAny = null;
            }
            isReady = false;
        }
    }

    /**
     * Attached in the Canvas constructor as both the gesture and double-tap listener, it sends
     * code 4 for a single tap and 5 for a double tap; both methods return false whether or not a
     * listener is set.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            final boolean processed;
            
            if (touchListenerIfSet != null) {
                touchListenerIfSet.handleTouchEvent(4, (int)event.getX(), (int)event.getY(), -1, -1, event.getEventTime());
                processed = false;
            } else {
                processed = false;
            }
            
            return processed;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            final boolean processed;
            
            if (touchListenerIfSet != null) {
                touchListenerIfSet.handleTouchEvent(5, (int)event.getX(), (int)event.getY(), -1, -1, event.getEventTime());
                processed = false;
            } else {
                processed = false;
            }
            
            return processed;
        }
    }
}
