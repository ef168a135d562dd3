package com.raltelin.up.ua.common.app.ixn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * Job 10: a task started from the home screen shows its interaction's frame with the server's
 * rows; more runs make the task's interaction list (start new, display, dismiss all).
 */
public class TaskJobTest {

    @Test
    public void taskRunsShowFramesAndTheInteractionList() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "tap \"All Orders\"", "wait",
                "menu \"New All Orders\"", "wait", "menu \"View List\"", "tap \"Start New\"", "wait",
                "menu \"View List\"", "screenshot task-list", "tap Output", "wait", "menu \"View List\"",
                "tap \"Dismiss All\"", "wait"));
        assertTrue(played, played.contains("  1001  Acme Corp  North"));
        String list = screenAfter(played, "> screenshot task-list");
        assertTrue(list, list.split("Received ").length == 4 && list.contains("Start New  Dismiss All"));
        assertTrue(played, screenAfter(played, "> tap Output").contains("All Orders\n  Orders:8\n"));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("Start New  Dismiss All"));
        assertFalse(screen, screen.contains("Received "));
    }

    private static String screenAfter(String played, String step) {
        int at = played.indexOf(step);
        return played.substring(at, played.indexOf("\n> ", at));
    }
}
