/*
 * Shows an image whose text value is base64-encoded image data. The constructor and setText both
 * store the text and call updateImage, which decodes it, loads an image through the low-level
 * platform, and asks any on-screen component to repaint. getImageIfAny supplies the loaded image
 * to the image widget code.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.encode.Base64;

public final class DataImageUaHlWidget extends ImageUaHlWidget implements Toolkit.Text {

    private final UaLlUiPlatform lowLevelUiPlatform;

    /**
     * Returned unchanged by getText, whether or not it decoded into an image.
     */
    private String  encodedData;
    private UaLlUiPlatform.Image          imageIfAny;

    public DataImageUaHlWidget(Toolkit.StringWidgetSpec widgetSpec,
            UaTheme uaTheme, UaLlUiPlatform lowLevelUiPlatform)
    {
        super(widgetSpec, uaTheme);
        this.lowLevelUiPlatform = lowLevelUiPlatform;

        this.encodedData = widgetSpec.getDefaultValue();
        updateImage();
    }

    //
    // Toolkit.Text methods
    //

    public String getText() {
        return encodedData;
    }

    public void setText(String text) {
        encodedData = text;
        updateImage();
    }

    //
    // Overrides
    //

    public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
        getActionProvider().addActionsToList(actionList, descendantWithFocus);
    }

    public boolean executeDefaultAction() {
        return getActionProvider().executeDefaultAction();
    }

    public UaLlUiPlatform.Image getImageIfAny() {
        return imageIfAny;
    }

    //
    // Private methods
    //

    private void updateImage() {
        // When decoding or loading throws, the error is logged and imageIfAny keeps whatever image
        // was loaded before.
        try {
            // The encoded string is passed along with the decoded bytes.
            imageIfAny = lowLevelUiPlatform.loadImage(encodedData, Base64.decodeToBytes(encodedData));
        } catch(Throwable t) {
            Log.error("Error while loading image from server.", t);
        }
        // if component is on screen, notify about change
        WidgetOnScreenComponent onScreenComponentIfAny = getOnScreenComponentIfAny();
        // An off-screen widget needs no repaint; the new image is picked up when the widget is
        // next shown.
        if(onScreenComponentIfAny != null) {
            onScreenComponentIfAny.invalidate();
        }
    }
}
