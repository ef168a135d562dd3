package com.raltelin.up.ua.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resource package built by aapt joins the code: the app name comes from R.string.app_name and
 * the images the theme asks for by name open as the drawables that R.drawable names.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidResourcesTest {

    @Test
    public void appNameAndThemeImagesComeFromTheBuiltResources() {
        AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        assertEquals("ExampleApp", app.getAppName());

        UaTheme.ImageSet images = new UaTheme(new AndroidUaLlUiPlatform(app)).getImageSet();
        // 12 items at 24 px: "icon/home-screen/decorator/icon-decorator-9-plus-24px.png".
        UaLlUiPlatform.Image badge = images.loadHomeScreenDecoratorIcon(12, 24);
        assertEquals(24, badge.getWidth());
        assertEquals(24, badge.getHeight());
        // A size no drawable has gives no image.
        assertNull(images.loadHomeScreenDecoratorIcon(12, 25));
    }
}
