package com.raltelin.up.ua.android.view;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.JobSteps;

/** Job 1: the app starts from its launcher, passes the launch gate and shows its first frame. */
public class StartJobTest {

    @Test
    public void launcherReachesTheLoginFrame() throws Exception {
        String screen = JobSteps.lastScreen(JobSteps.play(JobSteps.GATE));
        assertTrue(screen, screen.contains("[MainActivity]"));
        assertTrue(screen, screen.contains("ExampleApp - Login"));
    }
}
