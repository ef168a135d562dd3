/*
 * Runs under Robolectric with the app's SspMainApplication so Android-backed widgets can be built,
 * and checks three separate input rules that share no state. The first is the range check of an
 * editable int widget made through the toolkit; the second is rounding and grouping in a fixed
 * decimal format; the third is how a barcode special IO type keeps only the barcode types it
 * knows.
 */
package com.raltelin.up.ua.common.widget.hl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidUaHlWidgetToolkit;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.android.ssp.SspMainApplication;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.uit.api.SpecialIoTypeModel;

/**
 * The rules of the form inputs that the New Order form rests on: the int box's range, the fixed
 * decimal format of read-only values, and the barcode types a field accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SspMainApplication.class)
public final class FormInputRulesTest {

    @Test
    public void intBoxKeepsItsValueAgainstOutOfRangeAndNonNumericText() {
        // Platform, toolkit and theme are wired up together before the widget is created.
        AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        AndroidUaLlUiPlatform llUiPlatform = new AndroidUaLlUiPlatform(app);
        AndroidUaHlWidgetToolkit toolkit = new AndroidUaHlWidgetToolkit(app, llUiPlatform);
        toolkit.setTheme(new UaTheme(llUiPlatform));
        // The assertions below show the accepted range to be 1 to 99, the last two arguments.
        EditableIntUaHlWidget quantity = (EditableIntUaHlWidget) new Toolkit.Utils(toolkit).createInt("Quantity", true, true, 1, 1, 99);

        // Surrounding spaces are trimmed, so the stored text is "12".
        assertTrue(quantity.setText(" 12 ", true));
        // Each refused text returns false and leaves the earlier value in place, as the getText
        // check after them shows.
        assertFalse(quantity.setText("0", true));
        assertFalse(quantity.setText("100", true));
        assertFalse(quantity.setText("x", true));
        assertEquals("12", quantity.getText());
        // Clearing the box is accepted even though zero is not.
        assertTrue(quantity.setText("", true));
    }

    @Test
    public void decimalFormatRoundsHalfUpAcrossTheGrouping() {
        UaFieldFixedFormatter formatter = new UaFieldFixedFormatter();
        formatter.setFormatTypeAndPattern("decimal", "#,##0.00");
        // 999.995 rounds half up to 1000.00, which adds a digit and so a grouping separator.
        assertEquals("1,000.00", formatter.format("999.995"));
        assertEquals("-1,234.50", formatter.format("-1234.5"));
        // Empty input formats to empty output rather than to 0.00.
        assertEquals("", formatter.format(""));
    }

    @Test
    public void barcodeFieldAcceptsOnlyTheKnownTypesItNames() {
        // The unknown Foo is dropped, the known types keep their order, and toString lists only
        // what was kept.
        SpecialIoTypeModel.Barcode some = (SpecialIoTypeModel.Barcode) SpecialIoTypeModel.fromString("barcode+QR,EAN13,Foo");
        assertArrayEquals(new String[] {"QR", "EAN13"}, some.getAcceptedBarcodeTypes());
        assertEquals("barcode+QR,EAN13", some.toString());
        SpecialIoTypeModel.Barcode none = (SpecialIoTypeModel.Barcode) SpecialIoTypeModel.fromString("barcode+Foo");
        // When no named type is known, the bit vector is null, meaning the default set.
        assertNull(none.getAcceptedTypesBitVectorOrNullIfDefault());
        assertTrue(SpecialIoTypeModel.fromString("signature") instanceof SpecialIoTypeModel.Signature);
    }
}
