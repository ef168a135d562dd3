package com.raltelin.up.ua.common.app.link;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * Links given to the app's activity run as the link command executor joins them: a
 * start-activity link refreshes first, starts the task once the syncup completes and fills the
 * task's input named in the link; an open-report link opens the server's report of that name, one
 * for a report the server does not have shows the error.
 */
public class DeepLinkJobTest {

    @Test
    public void linksStartTasksAfterTheRefreshAndReportErrors() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo(
            "link webalolink?start-activity&task-name=Order%20Search&Customer=Birch", "wait",
            "link webalolink?open-report&report-name=Priority%20Orders&refresh-first=no", "wait",
            "link webalolink?open-report&report-name=Sales&refresh-first=no", "wait"));

        String task = screenAfter(played, "> link webalolink?start-activity");
        assertTrue(task, task.contains("Order Search"));
        assertTrue(task, task.contains("Customer  Birch"));
        String opened = screenAfter(played, "> link webalolink?open-report&report-name=Priority");
        assertTrue(opened, opened.contains("Orders:4") && opened.contains("1003  Cobalt Inc  2300"));
        String report = JobSteps.lastScreen(played);
        assertTrue(report, report.contains("No report found with the name"));
    }

    /** The screens printed from the given step up to the next one. */
    private static String screenAfter(String played, String step) {
        int from = played.indexOf(step);
        int to = played.indexOf("\n> ", played.indexOf("\n> ", from + 1) + 1);
        return played.substring(from, to < 0 ? played.length() : to);
    }
}
