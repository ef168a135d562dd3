/*
 * Sandbox redirects calls to framework classes (clipboard, activity, context wrapper, pending
 * intent, URL, WebView, download manager, HTTP client, callback proxy) into wrapper classes
 * through JStylet. Each wrapper's @JStyletWrapper gives the wrapped class by name, and each
 * @JStyletWrapMethod gives the framework method to replace and a wrapper method passed on as the
 * original. injection does this wiring once per process, whatever it logs along the way. One
 * shared Sandbox instance records the application and the current activity through its setters.
 */
package com.brivefen.wrap.sandbox;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.brivefen.wrap.BrivefenClipboardExManager;
import com.brivefen.wrap.BrivefenClipboardManagerv1;
import com.brivefen.wrap.BrivefenClipboardManagerv11;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.hotswap.android.BrivefenActivityv1;
import com.brivefen.wrap.hotswap.android.BrivefenActivityv11;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv1;
import com.brivefen.wrap.hotswap.android.BrivefenContextWrapperv11;
import com.brivefen.wrap.hotswap.android.BrivefenPendingIntent;
import com.brivefen.wrap.hotswap.android.CallbackProxyWrapper;
import com.brivefen.wrap.hotswap.android.DefaultHttpClientWrapper;
import com.brivefen.wrap.hotswap.android.DownloadManagerWrapper;
import com.brivefen.wrap.hotswap.android.URLWrapper;
import com.brivefen.wrap.hotswap.android.WebViewWrapper;
import com.symantec.eme.jstylet.JStylet;
import com.symantec.eme.jstylet.JStyletException;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.lang.reflect.Method;

/**
 * The wrapped app's sandbox: wires the policy wrappers onto the framework classes they name, and
 * knows the application and its current activity.
 */
public class Sandbox {
    private static final String LOG_TAG = "Sandbox";

    private static Sandbox sDefault = null;
    private static boolean sInjected = false;

    private Application mApplication;
    private Activity mCurrentActivity;

    public static synchronized Sandbox getDefault() {
        if (sDefault == null) {
            sDefault = new Sandbox();
        }
        return sDefault;
    }

    /**
     * Asks JStylet, once per process, to route each @JStyletWrapMethod of the wrappers for this
     * platform level onto the method it wraps. A wiring JStylet refuses is logged, and the
     * framework method then keeps its own code.
     */
    public static synchronized void injection() {
        if (sInjected) {
            return;
        }
        // Set before any wiring, so a run that logged failures is not retried: later calls return
        // at the check above.
        sInjected = true;

        // HONEYCOMB is API level 11. On SDK_INT 10 the v1 clipboard, activity and context wrappers
        // are picked; from 11 up the v11 ones.
        boolean v11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        Class<?>[] wrappers = {
                v11 ? BrivefenClipboardManagerv11.class : BrivefenClipboardManagerv1.class,
                v11 ? BrivefenActivityv11.class : BrivefenActivityv1.class,
                v11 ? BrivefenContextWrapperv11.class : BrivefenContextWrapperv1.class,
                BrivefenPendingIntent.class, URLWrapper.class, WebViewWrapper.class,
                DownloadManagerWrapper.class, DefaultHttpClientWrapper.class, CallbackProxyWrapper.class };

        // One injector serves every wrapper here and the ClipboardExManager wiring below.
        JStylet injector = new JStylet();
        for (Class<?> wrapper : wrappers) {
            wire(injector, wrapper);
        }
        try {
            BrivefenClipboardExManager.injection(injector);
        } catch (JStyletException e) {
            CCAPI.w(LOG_TAG, "ClipboardExManager not wrapped", e);
        }
    }

    private static void wire(JStylet injector, Class<?> wrapper) {
        JStyletWrapper target = wrapper.getAnnotation(JStyletWrapper.class);
        Class<?> wrapped;
        try {
            // The class is looked up by name, so a wrapper may name a class this platform lacks;
            // then that whole wrapper is skipped.
            wrapped = Class.forName(target.wrappedClass());
        } catch (ClassNotFoundException e) {
            CCAPI.w(LOG_TAG, target.wrappedClass() + " is not on this platform; " + wrapper.getSimpleName() + " not wired");
            return;
        }
        for (Method destination : wrapper.getDeclaredMethods()) {
            JStyletWrapMethod wm = destination.getAnnotation(JStyletWrapMethod.class);
            if (wm == null) {
                continue;
            }
            // The destination's parameter types are used for all three lookups, so the wrapped
            // method and the original method must take exactly these types.
            Class<?>[] params = destination.getParameterTypes();
            try {
                Method source = findMethod(wrapped, wm.wrappedMethod(), params);
                Method original = findMethod(wrapper, wm.originalMethod(), params);
                injector.hotswap(source, destination, original);
            } catch (NoSuchMethodException e) {
                CCAPI.w(LOG_TAG, wrapper.getSimpleName() + "." + destination.getName() + " not wired: " + e.getMessage());
            } catch (JStyletException e) {
                CCAPI.w(LOG_TAG, wrapper.getSimpleName() + "." + destination.getName() + " not wired: " + e.getMessage());
            }
        }
    }

    private static Method findMethod(Class<?> c, String name, Class<?>[] params) throws NoSuchMethodException {
        // getDeclaredMethod sees only one class's own methods, private ones included, so the
        // search climbs the superclasses. An inherited method fails on the first class and is
        // found on a later one.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached after the climb passes the top of the class chain without a match.
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    public void registerApplication(Application app) {
        mApplication = app;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
