package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.AbstractUaMediaInfoUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A hl widget for displaying images whose source is a URL.
 */
public final class UrlImageUaHlWidget extends ImageUaHlWidget implements Toolkit.Image {
    
    // ------------------------------------------------------
    // Fields
    private final UaLlUiPlatform lowLevelUiPlatform;
    private final Toolkit.SimpleWidgetSpec spec;
    /**
     * Cleared when a load starts and then set by the event thread; stays null until a load finishes,
     * and is replaced by the theme's red X when a non-null URL yields no image.
     */
    private volatile UaLlUiPlatform.Image imageIfAny;
    /** Number of the most recently started load; only that load may set the image. */
    private final AtomicInteger latestLoad = new AtomicInteger();

    //---------------------------------------------------------
    // Construction

    public UrlImageUaHlWidget(Toolkit.SimpleWidgetSpec spec, UaTheme uaTheme,
            UaLlUiPlatform lowLevelUiPlatform) {
        super(spec, uaTheme);
        this.lowLevelUiPlatform = lowLevelUiPlatform;
        this.spec = spec;
    }

    // ------------------------------------------------------
    // Formatting
    @Override
    public void loadImageFromUrl(final String urlString) {
        // The formatter is applied only for a "media" display type whose spec is a RuleSequence in
        // "replace" mode; any other spec, or none, loads the URL unchanged.
        UiFieldFormatSpec uiFormatSpecIfAny = spec.getFormatSpecIfAny();
        // Apply the format's replace rule to the URL of a media field
        if (uiFormatSpecIfAny != null 
                && uiFormatSpecIfAny.getDisplayType().equals("media")
                && uiFormatSpecIfAny instanceof UiFieldFormatSpec.RuleSequence
                && ((UiFieldFormatSpec.RuleSequence) uiFormatSpecIfAny)
                        .getMode().equals("replace")) {
            loadImage(getFormatterIfAny().format(urlString));
        } else {
            loadImage(urlString);
        }
    }

    // ------------------------------------------------------
    // AbstractHlUaWidget

    @Override
    public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
        getActionProvider().addActionsToList(actionList, descendantWithFocus);
    }

    @Override
    public boolean executeDefaultAction() {
        return getActionProvider().executeDefaultAction();
    }

    @Override
    public UaLlUiPlatform.Image getImageIfAny() {
        return imageIfAny;
    }

    // ------------------------------------------------------
    // Helper methods

    private void loadImage(final String urlString) {
        // Each call starts its own loader thread, so the caller never waits for the image to be
        // read.
        final int load = latestLoad.incrementAndGet();
        // Cleared first so a URL that is neither relative nor an image URL leaves no stale
        // image and ends up as the red X below.
        imageIfAny = null;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // A null URL returns before the event-thread step, so the image stays null, no red
                // X is set and no change event fires.
                if (urlString == null) {
                    // This is ok.  It corresponds to the case of no url.
                    return;
                }
                UaLlUiPlatform.Image loaded = null;
                if (AbstractUaMediaInfoUtils.getIsRelativeUrl(urlString)) {
                    UaTheme.ImageSet imageSet = getUaTheme().getImageSet();
                    // Relative URLs go through the theme's image set, with the red X passed as the
                    // fallback.
                    loaded = imageSet.loadHomeScreenImage(urlString,
                            32,
                            imageSet.loadRedX());
                } else if (AbstractUaMediaInfoUtils.getIsImageUrl(urlString)) {
                    loaded = UaTheme.loadImageIfAny(lowLevelUiPlatform, urlString);
                }
                final UaLlUiPlatform.Image loadedImage = loaded;
                
                // The change event and invalidation run on the event thread, never on the loader
                // thread.
                Platform.getInstance().getEventThreadManager().invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (load != latestLoad.get()) {
                            // A newer load has started; its result takes precedence.
                            return;
                        }
                        imageIfAny = loadedImage;
                        if (imageIfAny == null) {
                            // The image is messed up somehow.  Use a red "X".
                            imageIfAny = getUaTheme().getImageSet().loadRedX();
                        }
                        fireLeafLabeledValueChangedEvent();
                        AbstractUaHlWidget.WidgetOnScreenComponent onScreenComponentIfAny =
                            getOnScreenComponentIfAny();
                        // The widget may be off screen by the time the load completes; only an
                        // on-screen component is invalidated.
                        if (onScreenComponentIfAny != null) {
                            onScreenComponentIfAny.invalidate();
                        }
                    }}, "ImageUaHlWidgetReadImageFromUrlEnd");
            }
            
        }, "ImageUaHlWidgetReadImageFromUrl");
        t.start();
    }

    
}
