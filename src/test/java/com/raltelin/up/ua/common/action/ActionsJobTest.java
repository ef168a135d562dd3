package com.raltelin.up.ua.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.net.ConnectSteps;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

import standin.host.JobSteps;

/**
 * The sign-up page opens in the browser from the Login frame; in the stand-in's "Sales
 * Office" the icon beside the phone number offers the call, which goes to the dialer, the one
 * beside the e-mail address then the e-mail, which goes to the mail app, and the frame's menu links
 * to the interaction's second frame. The browser, the dialer and the mail app are the device's: the
 * host reports the intent the app started.
 */
public class ActionsJobTest {

    @Test
    public void signUpCallAndFrameLink() throws Exception {
        String[] demo = ConnectSteps.demo("tap Sales", "tap \"Sales Office\"", "wait",
                "tap 672,80", "tap \"Call 555-010-0199\"", "tap 672,146", "tap \"Email sales@example.com\"",
                "menu \"Office Orders\"", "wait");
        List<String> steps = new ArrayList<>(Arrays.asList(JobSteps.GATE));
        steps.add("tap \"Sign Up\"");
        steps.addAll(Arrays.asList(demo).subList(JobSteps.GATE.length, demo.length));
        String played = JobSteps.play(steps.toArray(new String[0]));

        assertTrue(played, played.contains(
                "no activity here handles Intent { act=android.intent.action.VIEW dat=https://account.service.vendor.example/"));
        assertTrue(played, played.contains("no activity here handles Intent { act=android.intent.action.CALL dat=tel:"));
        assertTrue(played, played.contains(
                "no activity here handles Intent { act=android.intent.action.SEND typ=message/rfc822"));
        String linked = JobSteps.lastScreen(played);
        assertTrue(linked, linked.contains("Office Orders"));
        assertTrue(linked, linked.contains("Orders:8"));
    }

    @Test
    public void frameMenuIsTheSameOnEveryQuery() {
        final UaMenuActionList global = new UaMenuActionList(new AbstractUpUaAction("About") {
            public void execute() {
            }
        });
        WidgetUaFrameUiModel.Container container = new WidgetUaFrameUiModel.Container() {
            public UaMenuActionList getMenuActionListIfAny(UaUiPlatformFrame frame, Toolkit.Widget focus) {
                return global;
            }
            public Action.IxnContext getActionContext() {
                return null;
            }
            public Action.WithImage[] getNavActionsIfAny() {
                return null;
            }
            public String getTitleIconNameIfAny() {
                return null;
            }
            public UaTheme getTheme() {
                return null;
            }
            public void handleBackPressed() {
            }
        };
        UaMenuActionList own = new UaMenuActionList(new AbstractUpUaAction("Login") {
            public void execute() {
            }
        });
        WidgetUaFrameUiModel model = new WidgetUaFrameUiModel.Default(container, "Login", own);
        assertEquals(3, model.getContextMenuIfAny().getNumActions());
        assertEquals(3, model.getContextMenuIfAny().getNumActions());
        assertEquals(1, own.getNumActions());
    }
}
