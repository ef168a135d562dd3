package com.raltelin.up.ua.common.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The menu offers Refresh, Settings and Logout; after an order was placed, Refresh brings
 * the orders' new data, without an error, and the new-data alert (a notification); a slow task's
 * progress can be cancelled, and its frame then does not come; Logout asks first: No keeps the user
 * logged in, Yes logs out to the Login frame.
 */
public class RefreshLogoutJobTest {

    @Test
    public void newDataAlertCancelThenLogoutAfterConfirming() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "tap \"All Orders\"", "wait", "back",
                "tap \"New Order\"", "wait", "type Customer \"Acme Corp\"", "type Email ann@acme.com", "type PIN 1234",
                "tap \"Place order\"", "wait 1", "tap Yes", "wait", "back", "menu Refresh", "wait",
                "tap \"All Orders\"", "wait", "tap \"Order Summary\"", "menu Cancel", "back", "back",
                "menu Logout", "tap No", "menu Logout", "tap Yes", "wait"));

        assertTrue(played, played.contains("menu: Refresh | Settings | Logout"));
        String refreshed = played.substring(played.indexOf("> menu Refresh"), played.indexOf("> tap \"All Orders\"",
                played.indexOf("> menu Refresh")));
        assertTrue(refreshed, refreshed.contains("notification: ExampleApp: New data available"));
        assertTrue(refreshed, refreshed.contains("Orders:\u00a09"));
        assertFalse(refreshed, refreshed.contains("[dialog]"));
        String slow = played.substring(played.indexOf("> tap \"Order Summary\""), played.indexOf("> menu Cancel"));
        assertTrue(slow, slow.contains("[dialog]\n  Sending"));
        String cancelled = played.substring(played.indexOf("> menu Cancel"), played.indexOf("\n> back", played.indexOf("> menu Cancel")));
        assertTrue(cancelled, cancelled.contains("menu: Cancel") && cancelled.contains("All Orders"));
        assertFalse(cancelled, cancelled.contains("[dialog]"));
        String kept = played.substring(played.indexOf("> tap No"), played.lastIndexOf("> menu Logout"));
        assertTrue(kept, kept.contains("Home"));
        String confirm = played.substring(played.lastIndexOf("> menu Logout"), played.lastIndexOf("> tap Yes"));
        assertTrue(confirm, confirm.contains("Are you sure you want to logout?"));
        String out = JobSteps.lastScreen(played);
        assertTrue(out, out.contains("ExampleApp - Login"));
        assertFalse(out, out.contains("Home"));
    }
}
