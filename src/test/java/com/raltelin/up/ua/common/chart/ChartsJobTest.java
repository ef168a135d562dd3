package com.raltelin.up.ua.common.chart;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The MDD's bar chart; a chart edited (an empty name offers no Save), a pie chart added,
 * a transition back to the bar chart, which drills down into the pie; the line chart's 3D path
 * (to the host's GL stand-in); a chart removed; a chart made on a table, kept for the task's next
 * interaction.
 */
public class ChartsJobTest {

    @Test
    public void chartsAddEditDrillDownRemoveAndKeep() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Reports", "wait", "tap \"Sales Chart\"", "wait",
                "menu \"Chart: Amount by Region and Quarter\"", "wait", "screenshot chart-bar",
                "menu \"Edit Chart\"", "wait", "type \"Chart Name\" \"\"", "menu",
                "type \"Chart Name\" \"By Quarter\"", "menu \"Save Chart\"", "wait",
                "menu \"Add Chart\"", "wait", "type \"Chart Name\" Regions", "tap Bar", "wait 1", "tap Pie", "wait 1",
                "menu \"Save Chart\"", "wait", "screenshot chart-pie",
                "menu \"Bar: By Quarter\"", "wait", "menu \"Edit Chart\"", "wait", "tap None", "wait 1",
                "tap \"Pie: Regions\"", "wait 1", "menu \"Save Chart\"", "wait", "tap 1750", "wait",
                "screenshot chart-drilled", "menu \"Add Chart\"", "wait", "type \"Chart Name\" Trend", "tap Bar",
                "wait 1", "tap Line", "wait 1", "menu \"Save Chart\"", "wait", "screenshot chart-line",
                "menu \"Remove Chart\"", "wait", "menu",
                "back", "wait", "back", "wait", "back", "wait", "tap Sales", "wait", "tap \"All Orders\"", "wait",
                "menu \"Add Chart\"", "wait", "type \"Chart Name\" \"Per Customer\"", "tap Save", "wait",
                "screenshot chart-table", "menu \"Back to Data\"", "wait", "menu \"New All Orders\"", "wait",
                "menu"));
        String bar = screen(played, "chart-bar");
        assertTrue(bar, bar.contains("  Q1  Q2  Q3  Q4\n  1750\n  1200\n"));
        assertTrue(played, played.contains("> menu\nmenu: Cancel\n"));
        String pie = screen(played, "chart-pie");
        assertTrue(pie, pie.contains("Region  North") && pie.contains("  Q1\n  1200\n"));
        String drilled = screen(played, "chart-drilled");
        assertTrue(drilled, drilled.contains("  Regions\n  Region  North\n"));
        String line = screen(played, "chart-line");
        assertTrue(line, line.contains("[MainActivity]\n  Trend\n") && !line.contains("Could not display data."));
        assertTrue(played, played.contains("> menu \"Remove Chart\"\nmenu: Back to Data | Bar: By Quarter | Pie: Regions |"));
        assertTrue(played, played.contains("> menu\nmenu: Back to Data | Pie: Regions | Add Chart | Edit Chart | Remove Chart\n"));
        String table = screen(played, "chart-table");
        assertTrue(table, table.contains("  1840  1830\n  Acme Corp  Birch Ltd\n"));
        String kept = JobSteps.lastScreen(played);
        assertTrue(kept, kept.contains("View List") && kept.contains("| Chart: Per Customer |"));
    }

    /** What the screen showed at the screenshot NAME. */
    private static String screen(String played, String name) {
        int at = played.indexOf("\n> screenshot " + name + "\n");
        int end = played.indexOf("\n> ", at + 3);
        return played.substring(at, end);
    }
}
