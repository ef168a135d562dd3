/*
 * Stand-in for the device (the host's part): its window manager gives each SurfaceView on screen
 * its surface (surfaceCreated, then surfaceChanged with the view's size), which Robolectric does
 * not. What the app then draws goes to the device's GL, whose stand-in is the host's
 * javax.microedition.khronos.egl.EGLContext.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

final class GlSurfaces {

    /** The SurfaceViews that have their surface already. */
    private static final Set<SurfaceView> SURFACED = Collections.newSetFromMap(new WeakHashMap<>());

    private GlSurfaces() {
    }

    /** Gives each laid-out SurfaceView under root that has none yet its surface. */
    static void give(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof SurfaceView && root.isAttachedToWindow() && root.getWidth() > 0
                && root.getHeight() > 0 && SURFACED.add((SurfaceView) root)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(root)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, root.getWidth(), root.getHeight());
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                give(g.getChildAt(i));
            }
        }
    }
}
