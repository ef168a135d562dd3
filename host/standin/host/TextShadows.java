/*
 * Stand-in for the device (the host's part): the screen reader of the host. Robolectric shadows of
 * Canvas and Picture that note each text drawn, with its place, on the canvases the host watches:
 * its own screen canvases and the pictures the app records and plays back (the app draws its
 * frames into Pictures, whose playback is native). They draw exactly as before.
 */
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;

final class TextShadows {

    /** A text as drawn, in the coordinates of the canvas's target (window or picture). */
    static final class Text {
        final String s;
        final float x;
        final float y;
        final float w;
        final float size;

        Text(String s, float x, float y, float w, float size) {
            this.s = s;
            this.x = x;
            this.y = y;
            this.w = w;
            this.size = size;
        }
    }

    /** The canvases watched (the host's and the pictures' recording canvases), with their texts. */
    static final Map<Canvas, List<Text>> WATCHED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Each picture maps to the same list as the canvas that recorded it, so texts noted while
     * recording are the ones replayed by draw. Weak keys drop the entries once a picture or canvas
     * is unreachable.
     */
    private static final Map<Picture, List<Text>> PICTURES = Collections.synchronizedMap(new WeakHashMap<>());

    private TextShadows() {
    }

    /** Notes a text drawn at (x, y) in the canvas's current coordinates, if it is watched and visible. */
    static void note(Canvas c, CharSequence s, float x, float y, float w, float size, Paint.Align align) {
        List<Text> out = WATCHED.get(c);
        if (out == null || s == null || s.length() == 0) {
            return;
        }
        // The left edge comes from the paint's alignment. For example, with x = 100 and w = 40,
        // CENTER gives 80, RIGHT gives 60 and LEFT keeps 100.
        float left = align == Paint.Align.CENTER ? x - w / 2 : align == Paint.Align.RIGHT ? x - w : x;
        Rect clip = new Rect();
        // Skips the text when the clip is empty (getClipBounds returns false) or when the text
        // lies wholly outside the clip. Here y is the baseline, so y - size roughly marks the top.
        if (!c.getClipBounds(clip)
                || left + w < clip.left || left > clip.right || y < clip.top || y - size > clip.bottom) {
            return;
        }
        // Only the baseline's two ends are mapped. For example, left 80, y 50 and w 40 under a
        // scale of 2 become (160, 100) and (240, 100), so w is 80. A 12-pixel size becomes 24
        // through mapRadius(1).
        float[] pt = {left, y, left + w, y};
        Matrix m = c.getMatrix();
        m.mapPoints(pt);
        out.add(new Text(s.toString(), pt[0], pt[1], pt[2] - pt[0], size * m.mapRadius(1f)));
    }

    private static void note(Canvas c, CharSequence s, float x, float y, Paint p) {
        // Measuring runs only for watched canvases, and the text's size and alignment come from
        // the same Paint used for drawing.
        if (WATCHED.containsKey(c) && s != null) {
            note(c, s, x, y, p.measureText(s, 0, s.length()), p.getTextSize(), p.getTextAlign());
        }
    }

    @Implements(value = Canvas.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
    public static class CanvasShadow {
        @RealObject
        private Canvas real;

        @Implementation
        public void drawText(char[] t, int i, int n, float x, float y, Paint p) {
            note(real, new String(t, i, n), x, y, p);
            reflector(CanvasReflector.class, real).drawText(t, i, n, x, y, p);
        }

        @Implementation
        public void drawText(String t, float x, float y, Paint p) {
            note(real, t, x, y, p);
            reflector(CanvasReflector.class, real).drawText(t, x, y, p);
        }

        @Implementation
        public void drawText(String t, int s, int e, float x, float y, Paint p) {
            note(real, t.substring(s, e), x, y, p);
            reflector(CanvasReflector.class, real).drawText(t, s, e, x, y, p);
        }

        @Implementation
        public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) {
            note(real, t.subSequence(s, e), x, y, p);
            reflector(CanvasReflector.class, real).drawText(t, s, e, x, y, p);
        }

        /**
         * Only the drawn range is noted. The context range (ci, cn) shapes the glyphs but is not
         * itself drawn.
         */
        @Implementation
        public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) {
            note(real, new String(t, i, n), x, y, p);
            reflector(CanvasReflector.class, real).drawTextRun(t, i, n, ci, cn, x, y, rtl, p);
        }

        @Implementation
        public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl,
                Paint p) {
            note(real, t.subSequence(s, e), x, y, p);
            reflector(CanvasReflector.class, real).drawTextRun(t, s, e, cs, ce, x, y, rtl, p);
        }

        /**
         * The text is noted as if laid straight at the offsets (h, v). The path's shape and
         * position are not applied.
         */
        @Implementation
        public void drawTextOnPath(String t, Path path, float h, float v, Paint p) {
            note(real, t, h, v, p);
            reflector(CanvasReflector.class, real).drawTextOnPath(t, path, h, v, p);
        }
    }

    @Implements(value = Picture.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
    public static class PictureShadow {
        @RealObject
        private Picture real;

        /**
         * Calling beginRecording again on the same picture gives it a fresh list, so texts from an
         * earlier recording are not replayed.
         */
        @Implementation
        protected Canvas beginRecording(int width, int height) {
            Canvas c = reflector(PictureReflector.class, real).beginRecording(width, height);
            List<Text> texts = Collections.synchronizedList(new ArrayList<>());
            PICTURES.put(real, texts);
            WATCHED.put(c, texts);
            return c;
        }

        /** Playback: the picture's texts are drawn where the target canvas draws it. */
        @Implementation
        protected void draw(Canvas canvas) {
            // Stored texts are already in picture coordinates with their left edge fixed. Passing
            // LEFT keeps them in place, while the target canvas's matrix and clip are applied
            // again. For example, a picture drawn at a 10-pixel offset shifts every noted x by 10.
            List<Text> texts = PICTURES.get(real);
            if (texts != null && WATCHED.containsKey(canvas)) {
                // Iterating a synchronized list requires holding its lock. Without it, a
                // concurrent recording could fail the loop.
                synchronized (texts) {
                    for (Text t : texts) {
                        note(canvas, t.s, t.x, t.y, t.w, t.size, Paint.Align.LEFT);
                    }
                }
            }
            // The real playback runs after the texts are noted. A target canvas that is not
            // watched only gets the drawing.
            reflector(PictureReflector.class, real).draw(canvas);
        }
    }

    @ForType(Canvas.class)
    interface CanvasReflector {
        @Direct
        void drawText(char[] t, int i, int n, float x, float y, Paint p);

        @Direct
        void drawText(String t, float x, float y, Paint p);

        @Direct
        void drawText(String t, int s, int e, float x, float y, Paint p);

        @Direct
        void drawText(CharSequence t, int s, int e, float x, float y, Paint p);

        @Direct
        void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p);

        @Direct
        void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p);

        @Direct
        void drawTextOnPath(String t, Path path, float h, float v, Paint p);
    }

    /**
     * PictureShadow uses this to record and play back through the real Picture code.
     */
    @ForType(Picture.class)
    interface PictureReflector {
        @Direct
        Canvas beginRecording(int width, int height);

        @Direct
        void draw(Canvas canvas);
    }
}
