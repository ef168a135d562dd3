package com.raltelin.up.ua.common.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.JobSteps;

/**
 * Steps that reach the stand-in data server as a user does: the launch gate, then on the Login
 * frame the advanced options (server "Other" at ${data.server}, a protocol), the credentials and
 * the Login menu item.
 */
public final class ConnectSteps {

    private ConnectSteps() {
    }

    /** Gate and options up to (not including) the Login menu item. */
    public static List<String> options(String protocol, String user, String password) {
        List<String> steps = new ArrayList<>(Arrays.asList(JobSteps.GATE));
        steps.addAll(Arrays.asList("menu \"Show Advanced Options\"", "tap service.raltelin.com", "tap Other",
                "type \"Server Name\" ${data.server}", "tap \"HTTPS + TCP\"", "tap \"" + protocol + "\"",
                "type Username " + user, "type Password " + password));
        return steps;
    }

    /** Logs in as demo over TCP, then plays the further steps. */
    public static String[] demo(String... then) {
        List<String> steps = options("HTTP + TCP", "demo", "demo123");
        steps.addAll(Arrays.asList("menu Login", "wait"));
        steps.addAll(Arrays.asList(then));
        return steps.toArray(new String[0]);
    }
}
