package com.raltelin.up.ua.common.request;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * With "Enable location tracking" on, a callback carries the device's last GPS fix; the
 * stand-in's "Sales Office" shows where its Check in came from.
 */
public class LocationJobTest {

    @Test
    public void checkInCarriesTheDevicesLocation() throws Exception {
        List<String> steps = ConnectSteps.options("HTTP + TCP", "demo", "demo123");
        steps.add("tap \"Enable location tracking\"");
        steps.add("menu Login");
        steps.add("wait");
        steps.add("location 48.8583 2.2945");
        steps.add("tap Sales");
        steps.add("tap \"Sales Office\"");
        steps.add("wait");
        steps.add("tap \"Check in\"");
        steps.add("wait");
        String screen = JobSteps.lastScreen(JobSteps.play(steps.toArray(new String[0])));

        assertTrue(screen, screen.contains("Last check-in:\n  lat 48.8583, lng 2.2945"));
    }
}
