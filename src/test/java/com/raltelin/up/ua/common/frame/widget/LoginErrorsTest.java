package com.raltelin.up.ua.common.frame.widget;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.host.JobSteps;

/**
 * The checks between the options screen and a session: "Other" without a server name is refused,
 * the refresh interval field keeps its value when given one below its minimum, and a server that
 * does not answer is reported.
 */
public class LoginErrorsTest {

    @Test
    public void missingServerOutOfRangeIntervalAndUnreachableServer() throws Exception {
        List<String> steps = new ArrayList<>(Arrays.asList(JobSteps.GATE));
        steps.addAll(Arrays.asList("menu \"Show Advanced Options\"", "tap service.raltelin.com", "tap Other",
                "type Username demo", "type Password demo123", "menu Login", "tap Ok",
                "type \"Server Name\" 127.0.0.1:9", "wait 1", "type 4 10", "tap \"HTTPS + TCP\"", "tap \"HTTP + TCP\"",
                "menu Login", "wait"));
        String played = JobSteps.play(steps.toArray(new String[0]));
        assertTrue(played, played.contains("[dialog]\n  Enter a valid server name."));
        int at = played.indexOf("> type 4 10");
        assertTrue(played, played.substring(at, played.indexOf("\n> ", at + 1)).contains("(mins)\n  60\n"));
        assertTrue(played, JobSteps.lastScreen(played).contains("Problem communicating with server."));
    }
}
