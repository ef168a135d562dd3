package com.raltelin.up.ua.common.widget.parser;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The New Order form from the start: several inputs, a confirmed callback that first
 * refuses a customer against its pattern, then posts the inputs back; the answer shows in the
 * read-only formatted values.
 */
public class FormsJobTest {

    @Test
    public void orderFormIsCheckedConfirmedAndAnswered() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "wait 1", "tap \"New Order\"", "wait",
                "type Customer acme", "type Email ann@acme.example", "type PIN 1234", "type Quantity 3",
                "tap \"Gift wrap\"", "wait 1", "tap \"Place order\"", "wait 1", "tap Yes", "wait 1", "tap Ok",
                "type Customer \"Acme Corp\"", "wait 1", "tap \"Place order\"", "wait 1", "tap Yes", "wait"));
        assertTrue(played, played.contains("Their total:11,240.00"));
        assertTrue(played, played.contains("Are you sure you want to proceed\n  with \"Place order\"?"));
        assertTrue(played, played.contains("Correct the following:\n  The input, Customer, is not valid."));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("Customer  Acme Corp\n  Email  ann@acme.example\n  PIN  ••••\n  Quantity  3"));
        assertTrue(screen, screen.contains("Orders of the customer:2\n  Their total:1,840.00"));
    }
}
