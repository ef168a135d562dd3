package com.raltelin.up.ua.common.app.ixn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * Job 10: a task started from the home screen shows its interaction's frame with the server's
 * rows; a second run makes the task's interaction list (display, start new, dismiss all).
 */
public class TaskJobTest {

    @Test
    public void taskRunsShowFramesAndTheInteractionList() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "tap \"All Orders\"", "wait",
                "menu \"New All Orders\"", "wait", "menu \"View List\"", "tap \"Start New\"", "wait",
                "menu \"View List\"", "screenshot task-list", "tap \"Dismiss All\"", "wait"));
        assertTrue(played, played.contains("  1001  Acme Corp  North"));
        int at = played.indexOf("> screenshot task-list");
        String list = played.substring(at, played.indexOf("\n> ", at));
        assertTrue(list, list.split("Received ").length == 4 && list.contains("Start New  Dismiss All"));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("Start New  Dismiss All"));
        assertFalse(screen, screen.contains("Received "));
    }
}
