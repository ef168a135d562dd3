package com.raltelin.up.ua.common.net;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.host.JobSteps;

/**
 * Connect and sync. A wrong password is refused over the dispatcher and TCP session; the
 * right one over the HTTP-only protocol syncs up and brings the server's menu.
 */
public class ConnectJobTest {

    @Test
    public void wrongPasswordIsRefusedThenHttpOnlyLoginSyncsTheMenu() throws Exception {
        List<String> steps = ConnectSteps.options("HTTP + TCP", "demo", "demo12");
        steps.addAll(Arrays.asList("menu Login", "wait", "tap Ok", "tap \"HTTP + TCP\"", "tap \"HTTP Only\"",
                "type Password demo123", "menu Login", "wait"));
        String played = JobSteps.play(steps.toArray(new String[0]));
        assertTrue(played, played.contains("Invalid\n  username or password."));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("Home") && screen.contains("Sales  Reports"));
    }
}
