package com.raltelin.up.ua.common.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * Job 15: on the home screen the menu offers Refresh, Settings and Logout; Refresh syncs with the
 * server and the home screen stays, without an error; Logout asks first: No keeps the user logged in, Yes logs out to the Login frame.
 */
public class RefreshLogoutJobTest {

    @Test
    public void refreshThenLogoutAfterConfirming() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("menu Refresh", "wait",
                "menu Logout", "tap No", "menu Logout", "tap Yes", "wait"));

        assertTrue(played, played.contains("menu: Refresh | Settings | Logout"));
        String refreshed = played.substring(played.indexOf("> wait", played.indexOf("> menu Refresh")),
                played.indexOf("> menu Logout"));
        assertTrue(refreshed, refreshed.contains("Sales  Reports"));
        assertFalse(refreshed, refreshed.contains("[dialog]"));
        String kept = played.substring(played.indexOf("> tap No"), played.lastIndexOf("> menu Logout"));
        assertTrue(kept, kept.contains("Home"));
        String confirm = played.substring(played.lastIndexOf("> menu Logout"), played.indexOf("> tap Yes"));
        assertTrue(confirm, confirm.contains("Are you sure you want to logout?"));
        String out = JobSteps.lastScreen(played);
        assertTrue(out, out.contains("ExampleApp - Login"));
        assertFalse(out, out.contains("Home"));
    }
}
