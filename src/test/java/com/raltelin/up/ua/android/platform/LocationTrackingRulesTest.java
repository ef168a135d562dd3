/*
 * Checks that a `Device` reports a GPS fix only while tracking is on, feeding fixes through
 * Robolectric's shadow `LocationManager` for the app's location service. The test works in three
 * phases on the same device: before tracking, during tracking and after it stops. The expected
 * strings show the location's `toString` puts longitude before latitude, so `fix(48.5, 2.25)`
 * reads "2.25:48.5".
 */
package com.raltelin.up.ua.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Which GPS fix the device gives a callback: none before tracking starts, the last known one as
 * soon as it starts, each new one while it runs, and none once it stops (a late fix is not kept).
 */
@RunWith(RobolectricTestRunner.class)
public final class LocationTrackingRulesTest {

    @Test
    public void fixesCountOnlyWhileTracking() {
        AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Device device = Platform.getInstance().getDevice();

        gps.simulateLocation(fix(48.5, 2.25));
        // The fix simulated above exists before tracking starts, yet nothing is reported.
        assertNull(device.getGpsLocationIfAny());

        device.setGpsLocationTracking(true);
        // No looper idle is needed here: the fix simulated before tracking is already reported the
        // moment tracking is switched on.
        assertEquals("2.25:48.5", device.getGpsLocationIfAny().toString());
        gps.simulateLocation(fix(51.5, -0.125));
        // Runs the main looper's pending work so the update for the newly simulated fix is
        // delivered before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-0.125:51.5", device.getGpsLocationIfAny().toString());

        device.setGpsLocationTracking(false);
        gps.simulateLocation(fix(40.75, -74.0));
        // Idles here too, so that a fix still pending on the looper would have been delivered
        // before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(device.getGpsLocationIfAny());
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A `Location` carries time 0 until set, so each fix is stamped with the current
        // wall-clock time.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
