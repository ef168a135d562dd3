package com.raltelin.up.ua.common.app.home;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The home screen shows the server's menu as tiles (folders with their item counts, the
 * Contact Us item for a cloud account), KPIs of tasks that ran, the Current Activities folder for
 * an interaction of a task on no menu, and the list style chosen in the settings.
 */
public class HomeScreenJobTest {

    @Test
    public void menuFoldersKpisCurrentActivitiesContactUsAndListStyle() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "tap \"All Orders\"", "wait",
                "tap \"Order Summary\"", "wait", "back", "back", "back", "tap Activities", "back", "tap \"Contact Us\"",
                "menu Settings", "menu \"Hide Advanced Options\"", "tap \"Tile View\"", "tap \"List View\"", "back",
                "wait"));
        assertTrue(played, played.matches("(?s).*  Sales  Reports\n  \\d items  3 items\n  Contact Us.*"));
        assertTrue(played, played.contains("Orders:\u00a08"));
        assertTrue(played, played.contains("Home - Current Activities\n  Order \n  Summary"));
        assertTrue(played, played.contains("act=android.intent.action.SEND typ=message/rfc822"));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("  Sales\n  All Orders\n  Updated ") && screen.contains("  Reports\n  Sales Chart"));
    }
}
