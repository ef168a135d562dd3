package com.raltelin.up.ua.android.platform;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * A barcode field from the start: focusing the empty field opens the camera; a frame with
 * no code leaves the camera open, a frame with a QR code fills the field, which is posted with the
 * order and comes back from the server.
 */
public class BarcodeJobTest {

    @Test
    public void cameraFrameFillsTheItemCode() throws Exception {
        String played = JobSteps.play(ConnectSteps.demo("tap Sales", "wait 1", "tap \"New Order\"", "wait",
                "type \"Item code\" \"\"", "wait 1", "scan", "wait 1", "scan ITEM-4711", "wait 1",
                "type Customer \"Acme Corp\"", "type Email ann@acme.example", "type PIN 1234", "wait 1",
                "tap \"Place order\"", "wait 1", "tap Yes", "wait"));
        String afterBlankFrame = played.substring(played.indexOf("\n> scan\n"), played.indexOf("\n> scan ITEM-4711"));
        assertTrue(afterBlankFrame, afterBlankFrame.contains("[dialog]\n  Cancel"));
        String screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("Item code  ITEM-4711") && screen.contains("Orders of the customer:2"));
    }
}
