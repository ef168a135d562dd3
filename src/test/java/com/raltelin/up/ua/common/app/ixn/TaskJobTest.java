/*
 * Plays one long demo covering task runs, the interaction list and an earlier interaction. It then
 * slices the log either before the first `back` step or at the screen following a named step.
 * `screenAfter` returns the text from a step up to the next step marker. The slices are checked
 * for rows, list entries and each interaction's own values.
 */
package com.raltelin.up.ua.common.app.ixn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * A task started from the home screen shows its interaction's frame with the server's
 * rows; more runs make the task's interaction list (start new, display, dismiss all); an earlier
 * interaction displayed from the list shows and searches with its own values.
 */
public class TaskJobTest {

    @Test
    public void taskRunsShowFramesAndTheInteractionList() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "tap \"All Orders\"", "wait",
                "menu \"New All Orders\"", "wait", "menu \"View List\"", "tap \"Start New\"", "wait",
                "menu \"View List\"", "screenshot task-list", "tap Output", "wait", "menu \"View List\"",
                "tap \"Dismiss All\"", "wait", "back", "tap \"Order Search\"", "wait", "type Customer Acme", "tap Search",
                "wait", "menu \"New Order Search\"", "wait", "type Customer Cobalt", "tap Search", "wait", "menu \"View List\"",
                "tap \"Customer: Acme\"", "wait", "tap \"(No Selection)\"", "tap West", "tap Search", "wait", "menu \"View List\""));
        // Everything before the first `back` belongs to the task started from All Orders.
        String tasks = played.substring(0, played.indexOf("\n> back"));
        assertTrue(tasks, tasks.contains("  1001  Acme Corp  North"));
        String list = screenAfter(played, "> screenshot task-list");
        // `split` yields 4 pieces for 3 occurrences of "Received ", e.g. "a Received b Received c
        // Received d". If the text ended with "Received ", the trailing empty piece would be
        // dropped.
        assertTrue(list, list.split("Received ").length == 4 && list.contains("Start New  Dismiss All"));
        assertTrue(played, screenAfter(played, "> tap Output").contains("All Orders\n  Orders:8\n"));
        // The last screen of that part comes after Dismiss All, which leaves no received entry.
        String screen = JobSteps.lastScreen(tasks);
        assertTrue(screen, screen.contains("Start New  Dismiss All"));
        assertFalse(screen, screen.contains("Received "));
        String earlier = screenAfter(played, "> tap \"Customer: Acme\"");
        assertTrue(earlier, earlier.contains("Customer  Acme") && earlier.contains("Total amount:1840"));
        String ixns = JobSteps.lastScreen(played);
        assertTrue(ixns, ixns.contains("Customer: Acme, Region: West") && ixns.contains("Total amount: 4400"));
    }

    /**
     * The step must be found and be followed by another step. If `at` is -1, or no "\n> " follows,
     * `substring` throws.
     */
    private static String screenAfter(String played, String step) {
        int at = played.indexOf(step);
        return played.substring(at, played.indexOf("\n> ", at));
    }
}
