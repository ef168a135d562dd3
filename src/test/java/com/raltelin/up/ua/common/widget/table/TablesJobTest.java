package com.raltelin.up.ua.common.widget.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The rows of a task's table sorted from a column header (ascending, descending, off),
 * another column chosen into a place (a dismissed choice changes nothing), bars toggled on a
 * numeric column by a double tap on its header and off by another, a row's details from a tap,
 * and an MDD pivot whose fixed dimension is chosen in a combo. (The header's second menu is
 * picked through the options menu: the host shows the panel the app opens only once.)
 */
public class TablesJobTest {

    @Test
    public void tableRowsSortColumnsDetailsAndPivot() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "wait", "tap \"All Orders\"", "wait",
                "tap Customer", "wait 1", "tap \"Sort Ascending\"", "wait 1", "screenshot table-asc",
                "tap Customer", "wait 1", "menu \"Sort Descending\"", "wait 1", "screenshot table-desc",
                "tap Customer", "wait 1", "menu \"Remove Sort\"", "wait 1", "screenshot table-unsorted",
                "tap Region", "wait 1", "menu \"Select Column\"", "wait 1", "back", "wait 1", "screenshot table-kept",
                "tap Region", "wait 1", "menu \"Select Column\"", "wait 1", "tap Amount", "wait 1",
                "doubletap Amount", "wait 1", "screenshot table-bars", "doubletap Amount", "wait 1",
                "screenshot table-nobars", "tap 1003", "wait",
                "screenshot table-details", "back", "wait", "back", "wait", "back", "wait", "tap Reports", "wait",
                "tap \"Sales Chart\"", "wait", "screenshot table-pivot", "tap Q1", "wait 1", "tap Q3", "wait 1"));
        assertTrue(played, screen(played, "table-asc").contains(
                "  1001  Acme Corp  North\n  1004  Acme Corp  West\n  1006  Birch Ltd  East\n  1002  Birch Ltd  South\n"));
        assertTrue(played, screen(played, "table-desc").contains(
                "  1007  Evergreen Co  South\n  1005  Delta Foods  North\n  1008  Cobalt Inc  West\n"));
        assertTrue(played, screen(played, "table-unsorted").contains(
                "  Order  Customer  Region\n  1001  Acme Corp  North\n  1002  Birch Ltd  South\n"));
        assertTrue(played, screen(played, "table-kept").contains("  Order  Customer  Region\n"));
        String bars = screen(played, "table-bars");
        assertTrue(bars, bars.contains("  Order  Customer  Amount\n  1001  Acme Corp  1200\n"));
        assertFalse(bars, bars.contains("[dialog]"));
        assertTrue("bar pixels in table-bars.png", barPixels("table-bars") > 1000);
        assertEquals("bar pixels in table-nobars.png", 0, barPixels("table-nobars"));
        assertTrue(played, screen(played, "table-details").contains(
                "Row Details\n  Order:1003\n  Customer:Cobalt Inc\n  Region:East\n  Amount:2300\n"));
        String pivot = screen(played, "table-pivot");
        assertTrue(pivot, pivot.contains("Quarter  Q1") && pivot.contains("  North  1200\n  South  850\n"));
        pivot = JobSteps.lastScreen(played);
        assertTrue(pivot, pivot.contains("Quarter  Q3") && pivot.contains("  North  1750\n  East  980\n"));
    }

    /**
     * The pixels of the screenshot NAME in bar colours (saturated, not the theme's blues) in the
     * right half of the screen, where the table's Amount column is.
     */
    private static int barPixels(String name) throws IOException {
        BufferedImage img = ImageIO.read(new File("target", name + ".png"));
        float[] hsb = new float[3];
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = img.getWidth() / 2; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                Color.RGBtoHSB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, hsb);
                if (hsb[1] > 0.5f && hsb[2] > 0.3f && (hsb[0] < 0.45f || hsb[0] > 0.75f)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** What the screen showed at the screenshot NAME. */
    private static String screen(String played, String name) {
        int at = played.indexOf("\n> screenshot " + name + "\n");
        int end = played.indexOf("\n> ", at + 3);
        return played.substring(at, end);
    }
}
