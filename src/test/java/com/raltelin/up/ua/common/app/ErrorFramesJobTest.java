package com.raltelin.up.ua.common.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * A request the server refuses (the stand-in refuses a Check in that comes without the
 * device's location) shows the server's error message in an alert; a report the server sent without
 * data (its filter selects no orders) shows the no-data alert when opened.
 */
public class ErrorFramesJobTest {

    @Test
    public void serverErrorMessageAndNoDataAreShown() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo(
                "tap Sales", "tap \"Sales Office\"", "wait", "tap \"Check in\"", "wait",
                "tap Ok", "back", "back", "tap Reports", "tap \"Large Orders\"", "wait"));

        assertTrue(played, played.contains("Server\n  could not process request. Server\n  error message:  Checking in needs"));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("[dialog]") && screen.contains("No data available for this activity."));
    }
}
