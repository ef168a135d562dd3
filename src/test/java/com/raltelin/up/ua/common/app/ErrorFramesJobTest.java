package com.raltelin.up.ua.common.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * Job 20: a request the server refuses (the stand-in refuses a Check in that comes without the
 * device's location) shows the server's error message in an alert.
 */
public class ErrorFramesJobTest {

    @Test
    public void serverErrorMessageIsShown() throws Exception {
        String screen = JobSteps.lastScreen(JobSteps.play(ConnectSteps.demo(
                "tap Sales", "tap \"Sales Office\"", "wait", "tap \"Check in\"", "wait")));

        assertTrue(screen, screen.contains("[dialog]"));
        assertTrue(screen, screen.contains("Server\n  could not process request. Server\n  error message:  Checking in needs"));
    }
}
