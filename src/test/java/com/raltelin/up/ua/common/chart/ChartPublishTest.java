/*
 * Logs in as an admin account and switches the Sales Chart report's chart from bar to pie. It sets
 * charts to show before the table, saves and publishes those settings, then logs out. It then logs
 * in as the demo user and checks that user's screens and menu.
 */
package com.raltelin.up.ua.common.chart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * Chart settings an admin publishes as the default: they reach another user at the next login,
 * charts first; that user is offered no publishing.
 */
public class ChartPublishTest {

    @Test
    public void publishedChartsAreAnotherUsersDefault() throws Exception {
        // Settings are edited and saved before Publish Charts, so what is published carries both
        // the pie type and the charts-first choice.
        List<String> steps = new ArrayList<>(ConnectSteps.options("HTTP + TCP", "analyst", "charts42"));
        steps.addAll(Arrays.asList("menu Login", "wait", "tap Reports", "wait", "tap \"Sales Chart\"", "wait",
                "menu \"Chart: Amount by Region and Quarter\"", "wait", "menu \"Edit Chart\"", "wait",
                "tap Bar", "wait 1", "tap Pie", "wait 1", "tap \"Charts, rather than table,\"", "wait 1",
                "menu \"Save Chart\"", "wait", "menu \"Publish Charts\"", "wait",
                "back", "wait", "back", "wait", "back", "wait", "back", "wait", "menu Logout", "tap Yes", "wait",
                "type Username demo", "type Password demo123", "menu Login", "wait",
                "tap Reports", "wait", "tap \"Sales Chart\"", "wait", "screenshot demo-data", "back", "wait",
                "tap \"Sales Chart\"", "wait", "screenshot demo-chart", "menu"));
        String played = JobSteps.play(steps.toArray(new String[0]));
        // The admin's chart menu offers Publish Charts right after Remove Chart.
        assertTrue(played, played.contains("| Edit Chart | Remove Chart | Publish Charts\n"));
        // The first opening shows the data, with North at 1200; reopening the report shows the
        // published pie chart.
        String data = screen(played, "demo-data");
        assertTrue(data, data.contains("  North  1200\n"));
        String chart = screen(played, "demo-chart");
        assertTrue(chart, chart.contains("  Sales Chart\n  Region  North\n  Q1\n  1200\n"));
        // With a chart on screen, the menu leads with View Table, and the non-admin user is
        // offered no publishing.
        String menu = JobSteps.lastScreen(played);
        assertTrue(menu, menu.contains("menu: View Table |"));
        assertFalse(menu, menu.contains("Publish"));
    }

    /** What the screen showed at the screenshot NAME. */
    private static String screen(String played, String name) {
        // The search starts at the newline before the screenshot step, and searching from at + 3
        // skips that step's own prompt. The screenshot therefore needs a following step, or end is
        // -1 and substring throws.
        int at = played.indexOf("\n> screenshot " + name + "\n");
        int end = played.indexOf("\n> ", at + 3);
        return played.substring(at, end);
    }
}
