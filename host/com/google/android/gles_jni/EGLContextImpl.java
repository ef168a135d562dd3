/*
 * Stand-in for the device (the host's part): an EGL context of the device's GL library, in place of
 * android-all's, whose GL is native code a host lacks (see javax.microedition.khronos.egl.EGLContext
 * of the host). Its GL accepts every call and draws nothing: glGen* hand out names 1, 2, 3...,
 * other calls answer 0 (so glGetError is GL_NO_ERROR).
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class EGLContextImpl extends EGLContext {
    /**
     * Built on the first getGL call and kept, so each later call on this context returns the same
     * proxy and continues its name counter.
     */
    private GL mGLContext;
    /**
     * The context's handle; equals and hashCode look only at it.
     */
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        if (mGLContext == null) {
            mGLContext = createGl();
        }
        return mGLContext;
    }

    @Override
    public boolean equals(Object o) {
        // Two objects wrapping the same handle are equal, e.g. two new EGLContextImpl(3).
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }

    private static GL createGl() {
        // A one-element array lets the handler advance the counter; each proxy has its own, so
        // each context's names start at 1.
        final int[] nextName = {1};
        return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
                (proxy, method, args) -> {
                    // The first argument is the count and the second is where the names go.
                    if (method.getName().startsWith("glGen") && args != null && args.length >= 2) {
                        int n = (Integer) args[0];
                        for (int i = 0; i < n; i++) {
                            if (args[1] instanceof int[]) {
                                ((int[]) args[1])[(Integer) args[2] + i] = nextName[0]++;
                            } else {
                                IntBuffer names = (IntBuffer) args[1];
                                // An absolute put leaves the buffer's position where it was.
                                names.put(names.position() + i, nextName[0]++);
                            }
                        }
                    }
                    // equals, hashCode and toString on the proxy reach this handler too, and
                    // answer with the proxy's identity.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy)
                                : "GL stand-in";
                    }
                    // int, boolean and float returns need a boxed value, because a null return for
                    // a primitive throws; other return types get null.
                    Class<?> r = method.getReturnType();
                    return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false
                            : r == float.class ? (Object) 0f : null;
                });
    }
}
