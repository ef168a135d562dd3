/*
 * Checks that an email send with text, launched from BrivefenActivityv11, is replaced by
 * WarningActivity: exactly one activity is recorded as started, and building the warning from that
 * intent shows the doc_share_blocked text as its first label. The policy is cleared first because
 * it is static and would carry over from other tests.
 */
package com.brivefen.wrap.hotswap.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.WarningActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sharing policy wrapper. JStylet puts BrivefenActivityv11 in place of every activity's
 * launch; the stand-in cannot, so the wrapper activity stands for the app's own activity here.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyWrappersJobTest {

    @Before
    public void setUp() {
        Policy.clearPolicy();
    }

    @Test
    public void mailingTextOutIsBlockedWithTheWarning() {
        BrivefenActivityv11 app = Robolectric.buildActivity(BrivefenActivityv11.class).setup().get();
        // The intent AndroidDevice.launchEmailClient builds for "Contact Us".
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"})
                .putExtra(Intent.EXTRA_SUBJECT, "Orders").putExtra(Intent.EXTRA_TEXT, "Order 17 is late");

        app.startActivity(mail);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), started.getComponent().getClassName());
        // Null here shows the mail intent itself was never started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, started).setup().get();
        assertEquals(Utility.getString("doc_share_blocked"), firstText(warning));
    }

    private static String firstText(WarningActivity warning) {
        android.view.ViewGroup content = warning.findViewById(android.R.id.content);
        // The message is read by position, as the first child of the content view's first child,
        // so a change in the warning's layout would break these casts.
        return ((TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
