/*
 * Drives frame-based animations. Callers add Animation objects with optional completion listeners,
 * and a single Runnable, queued through the Context, updates every pending animation each frame
 * and queues itself again until the list is empty. The isActive flag keeps more than one such
 * frame loop from being queued; adding during a running loop only appends to the list. An optional
 * FrameListener is called before and after each frame's updates. LinearInterpolation and
 * ColorInterpolation compute values from elapsed wall-clock time for use inside update.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class UaAnimator {

    /**
     * A shared instance whose frames are queued on the platform event thread.
     */
    public static final UaAnimator DEFAULT = new UaAnimator(new DefaultContext());

    /**
     * <p>Interface used to describe the context in which an animation runs for a UaAnimator.</p>
     * 
     */
    public interface Context {
        /**
         * Invokes animate either immediately or at some later time as required by the implementation and context.
         */
        void queueAnimation(Runnable animate);
    }

    /**
     * <p>Interface that must be implemented by respective Widget specific classes providing the animation updating logic.</p>
     * 
     */
    public interface Animation {
        /**
         * @return true if the animation is ongoing and update should continue to be invoked, false otherwise.
         */
        boolean update();
    }

    /**
     * <p>Interface used to listen for completion of an animation</p>
     * 
     */
    public interface CompletionListener {
        /**
         * Called on the frame in which the animation's update returns false, just before the
         * animation is removed.
         */
        void animationCompleted();
    }

    /**
     * <p>Interface used to receive callbacks before and after frame context updates</p>
     * 
     */

    public interface FrameListener {
        /**
         * <p>invoked before the frame animation update begins</p>
         */
        void frameStarted();

        /**
         * <p>invoked after the frame animation has been updated</p>
         */
        void frameFinished();
    }

    private final AnimationList animationList;
    private final Context context;
    private FrameListener frameListenerIfAny;
    /**
     * Set when a frame loop is queued and cleared only when a frame finds no animations left.
     */
    private boolean isActive;

    /**
     * <p>Constructs an UaAnimator to animate within the given context.</p>
     * 
     * @param animationContext
     */
    public UaAnimator(Context animationContext) {
        this.animationList = new AnimationList();
        this.frameListenerIfAny = null;
        this.isActive = false;
        // A null context is rejected with IllegalArgumentException.
        if (animationContext == null) {
            throw new IllegalArgumentException();
        }
        this.context = animationContext;
    }

    /**
     * <p>sets a frame listener to receive callbacks before frames are animated</p>
     * 
     * @param frameListener
     */
    public void setFrameListener(FrameListener frameListener) {
        this.frameListenerIfAny = frameListener;
    }

    /**
     * <p>Adds an animation to the list of animations to update for each frame until one reports it is done animating. When an animation completes, its given
     * animationCompleted method (if any) will be called.</p>
     * 
     * @param animation
     * @param completionListenerIfAny
     */
    public void addAnimation(Animation animation, CompletionListener completionListenerIfAny) {
        // The animation is appended even when a loop is running; that loop picks it up on a
        // following frame.
        animationList.addAnimation(animation, completionListenerIfAny);
        // Starts a loop only when none is pending, so each frame updates each animation once.
        if (!isActive) {
            this.isActive = true;
            context.queueAnimation(new Runnable() {
                public void run() {
                    // The listener field is read on every frame, so setFrameListener takes effect
                    // from the next frame; null turns the callbacks off.
                    if (frameListenerIfAny != null) {
                        frameListenerIfAny.frameStarted();
                    }
                    boolean shouldKeepAnimating = animationList.updateAnimations();
                    if (frameListenerIfAny != null) {
                        frameListenerIfAny.frameFinished();
                    }
                    if (shouldKeepAnimating) {
                        // The same Runnable is queued again. With DefaultContext this goes through
                        // invokeLater, so each frame runs as a separate event.
                        context.queueAnimation(this);
                    } else {
                        // The next addAnimation starts a new loop.
                        isActive = false;
                    }
                }
            });
        }
    }

    private static final class DefaultContext implements Context {

        public void queueAnimation(Runnable animate) {
            // The event thread manager is fetched on the first queued frame and cached after that.
            if (eventThreadManagerIfSet == null) {
                eventThreadManagerIfSet = Platform.getInstance().getEventThreadManager();
            }
            eventThreadManagerIfSet.invokeLater(animate, "Animation");
        }

        private EventThreadManager eventThreadManagerIfSet;

    }

    /**
     * Holds animation and listener pairs in insertion order; updateAnimations is called once per
     * frame.
     */
    static final class AnimationList {
        public void addAnimation(Animation animation, CompletionListener completionListenerIfAny) {
            animationPairList.add(new AnimationCompletionListenerPair(animation, completionListenerIfAny));
        }

        private static final class AnimationCompletionListenerPair {
            private Animation animation;
            private CompletionListener completionListenerIfAny;

            public AnimationCompletionListenerPair(Animation animation, CompletionListener completionListenerIfAny) {
                super();
                this.animation = animation;
                this.completionListenerIfAny = completionListenerIfAny;
            }

            public Animation getAnimation() {
                return animation;
            }

            public CompletionListener getCompletionListenerIfAny() {
                return completionListenerIfAny;
            }

        }

        public boolean updateAnimations() {

            // The size is re-read on every pass because removals shrink the list. An animation
            // appended by a completion listener during this loop is therefore updated in the same
            // frame.
            for (int i = 0; i < animationPairList.getSize(); i++) {
                AnimationCompletionListenerPair pair = (AnimationCompletionListenerPair) animationPairList.get(i);
                Animation animation = pair.getAnimation();
                CompletionListener completionListener = pair.getCompletionListenerIfAny();
                boolean keepAnimating = animation.update();
                if (!keepAnimating) {
                    if (completionListener != null) {
                        completionListener.animationCompleted();
                    }
                    // remove(i--) steps the index back so the element that shifts into slot i is
                    // not skipped. For example, with A, B and C and A finished, B moves to index 0
                    // and is updated next.
                    animationPairList.remove(i--);
                }
            }
            // Returns false once every animation has finished, which ends the frame loop.
            final boolean keepAnimating = animationPairList.getSize() > 0;
            return keepAnimating;
        }

        /**
         * Starts with room for one pair.
         */
        WlArrayList animationPairList = new WlArrayList(1);
    }

    /**
     * Moves from startValue to endValue over duration milliseconds, counted from construction.
     */
    public static final class LinearInterpolation {
        private long startTime;
        private long duration;
        private int startValue;
        private int endValue;
        private boolean done;

        public LinearInterpolation(int startValue, int endValue, long duration) {
            this.done = false;
            this.startTime = System.currentTimeMillis();
            this.duration = duration;
            this.startValue = startValue;
            this.endValue = endValue;
        }

        public int getInterpolatedValue() {
            long currentTime = System.currentTimeMillis();
            long dt = currentTime - startTime;
            // For example, start 0, end 100, duration 200: at dt 50 the ratio is 0.25 and the
            // value is 25; at dt 250 the ratio is clamped to 1, done is set and the value is 100.
            // done only becomes true on a call made after the duration has passed.
            float positionRatio = ((float) dt) / duration;
            if (positionRatio > 1.0f) {
                positionRatio = 1.0f;
                done = true;
            }
            float endRatio = positionRatio;
            float startRatio = 1.0f - endRatio;
            // The cast truncates toward zero, so 12.9 becomes 12.
            int value = (int) (startRatio * startValue + endRatio * endValue);
            return value;
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * Interpolates an ARGB color by blending each 8-bit channel separately over duration
     * milliseconds.
     */
    public static final class ColorInterpolation {
        private long startTime;
        private int duration;
        private short startAlpha;
        private short startRed;
        private short startGreen;
        private short startBlue;
        private short endAlpha;
        private short endRed;
        private short endGreen;
        private short endBlue;
        private boolean done;

        public ColorInterpolation(int startColor, int endColor, int duration) {
            this.done = false;
            this.startTime = System.currentTimeMillis();
            this.duration = duration;
            // The unsigned shift puts each channel in the range 0 to 255. For example, 0x80FF0000
            // gives alpha 128 and red 255.
            this.startAlpha = (short) ((startColor & 0xff000000) >>> 24);
            this.startRed = (short) ((startColor & 0x00ff0000) >>> 16);
            this.startGreen = (short) ((startColor & 0x0000ff00) >>> 8);
            this.startBlue = (short) ((startColor & 0x000000ff) >>> 0);
            this.endAlpha = (short) ((endColor & 0xff000000) >>> 24);
            this.endRed = (short) ((endColor & 0x00ff0000) >>> 16);
            this.endGreen = (short) ((endColor & 0x0000ff00) >>> 8);
            this.endBlue = (short) ((endColor & 0x000000ff) >>> 0);
        }

        public int getInterpolatedValue() {
            long currentTime = System.currentTimeMillis();
            long dt = currentTime - startTime;
            // Uses the same clamp and done rule as LinearInterpolation.
            float positionRatio = (float) dt / duration;
            if (positionRatio > 1.0f) {
                positionRatio = 1.0f;
                done = true;
            }
            float endRatio = positionRatio;
            float startRatio = 1.0f - endRatio;
            short alpha = (short) (startRatio * startAlpha + endRatio * endAlpha);
            short red = (short) (startRatio * startRed + endRatio * endRed);
            short green = (short) (startRatio * startGreen + endRatio * endGreen);
            short blue = (short) (startRatio * startBlue + endRatio * endBlue);
            // The channels are packed back into ARGB order. For example, halfway from 0xFF000000
            // to 0xFFFFFFFF each color channel is 127.5, truncated to 127, giving 0xFF7F7F7F. When
            // alpha is 128 or more, the result is a negative int, with the same bit layout as the
            // input colors.
            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        }

        public boolean isDone() {
            return done;
        }
    }

}
