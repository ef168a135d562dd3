package com.raltelin.up.ua.common.frame.widget;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The options screen (server profile "Other", server name, protocol, credentials) refuses
 * a missing password, then logs in; the settings show what was saved, also after the activity
 * is created again.
 */
public class OptionsJobTest {

    @Test
    public void optionsAreCheckedSavedAndShownInTheSettings() throws Exception {
        List<String> steps = ConnectSteps.options("HTTP + TCP", "demo", "\"\"");
        steps.addAll(Arrays.asList("menu Login", "tap Ok", "type Password demo123", "menu Login", "wait",
                "menu Settings", "restart"));
        String played = JobSteps.play(steps.toArray(new String[0]));
        assertTrue(played, played.contains("Enter your username and password."));
        String screen = JobSteps.lastScreen(played).replaceAll("\\s+", " ");
        assertTrue(screen, screen.contains("ExampleApp - Settings Username demo Password •••••••"));
        assertTrue(screen, screen.contains("Server Other Server Name " + System.getProperty("data.server")
                + " Connect via HTTP + TCP"));
    }
}
