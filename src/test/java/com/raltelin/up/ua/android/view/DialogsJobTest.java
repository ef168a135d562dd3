package com.raltelin.up.ua.android.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The app's dialogs from the start: a message with an extra action (the details of the
 * inputs a callback refused), and a Yes/No question whose No sends nothing.
 */
public class DialogsJobTest {

    @Test
    public void messageDetailsAndQuestionAnswers() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "wait 1", "tap \"New Order\"", "wait",
                "type Customer acme", "tap \"Place order\"", "wait 1", "tap Yes", "wait 1", "tap Details", "wait 1",
                "tap Ok", "type Customer \"Acme Corp\"", "wait 1", "tap \"Place order\"", "wait 1", "tap No", "wait"));
        assertTrue(played, played.contains("The input, Customer, is not valid.\n  The input, Email, cannot be empty."));
        assertTrue(played, played.contains("\"Customer\" must match a specific\n  pattern ([A-Z][A-Za-z .]*)."));
        String screen = JobSteps.lastScreen(played);
        assertFalse(screen, screen.contains("[dialog]"));
        assertTrue(screen, screen.contains("Customer  Acme Corp") && screen.contains("Orders of the customer:8"));
    }
}
