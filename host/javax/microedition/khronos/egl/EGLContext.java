/*
 * Stand-in for the device (the host's part): its EGL and GL. Robolectric loads javax.* outside its
 * sandbox, so android-all's EGLContext would reach the device's native EGL library, which a host
 * lacks; this class takes its place on the host's class path (same members). Its EGL answers as a
 * device's does for one display, one RGBA 8888 config with a 16-bit depth buffer, contexts and
 * window surfaces; its contexts are com.google.android.gles_jni.EGLContextImpl, the host's too. A
 * 3D view's own code thus runs to the point where a device's GPU takes over. The host gives
 * SurfaceViews their surface (standin.host.GlSurfaces).
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

import com.google.android.gles_jni.EGLContextImpl;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = createEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static EGL createEgl() {
        final EGLDisplay display = new EGLDisplay() {
        };
        final EGLConfig config = new EGLConfig() {
        };
        final Object[] current = {EGL10.EGL_NO_DISPLAY, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT};
        final int[] error = {EGL10.EGL_SUCCESS};
        final long[] contexts = {0};
        return (EGL) Proxy.newProxyInstance(EGL.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "eglGetDisplay":
                            return display;
                        case "eglInitialize":
                            if (args[1] != null) {
                                ((int[]) args[1])[0] = 1;
                                ((int[]) args[1])[1] = 4;
                            }
                            return args[0] == display;
                        case "eglChooseConfig":
                        case "eglGetConfigs":
                            EGLConfig[] configs = (EGLConfig[]) args[method.getName().equals("eglChooseConfig") ? 2 : 1];
                            if (configs != null && configs.length > 0) {
                                configs[0] = config;
                            }
                            ((int[]) args[args.length - 1])[0] = 1;
                            return true;
                        case "eglGetConfigAttrib":
                            int attribute = (Integer) args[2];
                            ((int[]) args[3])[0] = attribute == EGL10.EGL_DEPTH_SIZE ? 16
                                    : attribute >= EGL10.EGL_ALPHA_SIZE && attribute <= EGL10.EGL_RED_SIZE ? 8 : 0;
                            return args[1] == config;
                        case "eglCreateContext":
                            return new EGLContextImpl(++contexts[0]);
                        case "eglCreateWindowSurface":
                            if (args[2] == null || args[1] != config) {
                                error[0] = args[2] == null ? EGL10.EGL_BAD_NATIVE_WINDOW : EGL10.EGL_BAD_CONFIG;
                                return EGL10.EGL_NO_SURFACE;
                            }
                            return new EGLSurface() {
                            };
                        case "eglCreatePbufferSurface":
                        case "eglCreatePixmapSurface":
                            return new EGLSurface() {
                            };
                        case "eglMakeCurrent":
                            current[0] = args[0];
                            current[1] = args[1];
                            current[2] = args[3];
                            return true;
                        case "eglGetCurrentDisplay":
                            return current[0];
                        case "eglGetCurrentSurface":
                            return current[1];
                        case "eglGetCurrentContext":
                            return current[2];
                        case "eglGetError":
                            int e = error[0];
                            error[0] = EGL10.EGL_SUCCESS;
                            return e;
                        case "eglQueryString":
                            return "";
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "EGL stand-in";
                        default:
                            // eglSwapBuffers, eglDestroy*, eglQuery*, eglTerminate, eglWait*, ...
                            return true;
                    }
                });
    }
}
