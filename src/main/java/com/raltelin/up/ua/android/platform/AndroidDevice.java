/*
 * Gives the shared UA code its view of an Android device: it starts calls, email and the browser
 * through intents, reports screen size, density and tablet status, builds a device id, and
 * describes network and radio state. Most answers are read fresh from the application's resources
 * and system services on each call. Two pieces of state are kept: a telephony listener registered
 * in the constructor stores the newest signal reading, which getRadioLevel formats, and the
 * maximum content size holds only what the setters last stored.
 */
package com.raltelin.up.ua.android.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.UaGeoLocationProvider;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.util.location.WlLngLat;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Android implementation for device.
 */
public final class AndroidDevice implements Device {

    /**
     * Prepended to every id getUniqueId returns, whether the id comes from the system setting or
     * from a random UUID.
     */
    private static final String UNIQUE_ID_PREFIX = "Wl-Android-";

    private final AbstractMainApplication mainApplication;

    /**
     * Zero until setMaxContentWidth or setMaxContentHeight is called; the getters return whatever
     * was last stored, with no range check.
     */
    private int maxContentWidth;
    private int maxContentHeight;

    /**
     * One shared Paint at default settings, used only for text measurement in getWidthFor.
     */
    private final Paint paint;

    private final UaGeoLocationProvider locationProvider;

    public AndroidDevice(final AbstractMainApplication mainApplication) {

        paint = new Paint();

        if (mainApplication == null) {
            throw new IllegalArgumentException();
        }
        // else

        this.mainApplication = mainApplication;

        // Built once here; getGpsLocationIfAny and setGpsLocationTracking both go through this one
        // provider.
        locationProvider = new AndroidUaGeoLocationProvider(mainApplication);

        // register for signal strength changes
        PhoneStateListener callStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Runs on each signal report from the telephony service and keeps only the newest;
                // until the first report arrives the field stays null and getRadioLevel reports
                // Unknown.
                signalStrengthIfAny = signalStrength;
            }
        };

        TelephonyManager tm =
                (TelephonyManager) mainApplication.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.Device#callPhoneNumber(java.lang.String)
     */
    public void callPhoneNumber(final String number) {
        // The number is appended as is after the tel: scheme; ACTION_CALL places the call directly
        // rather than opening the dialer.
        final Intent phoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        mainApplication.getFragmentActivity().startActivity(phoneCallIntent);
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.Device#getSupportsLowLevelGraphics()
     */
    public boolean getSupportsLowLevelGraphics() {
        return true;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.Device#getUniqueId()
     */
    public final String getUniqueId() {
        // ANDROID_ID can come back null, which the next branch handles.
        String theId = Settings.System.getString(mainApplication.getContentResolver(),
                android.provider.Settings.System.ANDROID_ID);
        if (theId == null) {
            // The fallback is a new random UUID on each call, so without a system id two calls
            // return different ids.
            theId = UUID.randomUUID().toString();
        }
        // For example, a system id abc123 yields Wl-Android-abc123.
        return (UNIQUE_ID_PREFIX + theId);
    }

    /**
     * Measures the width of the given string in pixels.
     */
    public int getWidthFor(final WidgetAdapter widget, final String baseString) {
        // Measured with the shared default Paint and truncated toward zero, so a width of 42.8
        // pixels gives 42.
        return (int)paint.measureText(baseString);
    }

    /*
     * {@inheritDoc}
     */
    public void launchEmailClient(final String emailAddressTo,
            final String subject, final String bodyIfAny) throws Exception {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The rfc822 MIME type narrows the offered apps to those that handle email messages.
        emailIntent.setType("message/rfc822");

        final String[] toEmails = new String[] { emailAddressTo };
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toEmails);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The subject is always attached, even when null, but the body extra is left off entirely
        // when no body is given.
        if (bodyIfAny != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyIfAny);
        }

        mainApplication.getFragmentActivity().startActivity(emailIntent);
    }

    /*
     * {@inheritDoc}
     */
    public void loadUrl(String url) {
        // Open the default browser.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The URL is parsed as given, and whichever app the system resolves for ACTION_VIEW on
        // that URI opens it.
        mainApplication.getFragmentActivity().startActivity(browserIntent);
    }

    /*
     * {@inheritDoc}
     */
    public boolean getSupportsBrowserLaunch() {
        return true;
    }

    /*
     * {@inheritDoc}
     */
    public boolean getSupportsEmail() {
        return true;
    }

    public boolean getSupportsPhoneCalls() {
        // True only when the device declares the telephony feature; unlike the email and browser
        // checks, this answer varies by device.
        return (mainApplication.getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }

    /*
     * {@inheritDoc}
     */
    public int getMaxContentWidth() {
        return maxContentWidth;
    }

    /*
     * {@inheritDoc}
     */
    public int getMaxContentHeight() {
        return maxContentHeight;
    }

    public int getScreenHeight() {
        final WindowManager wm = (WindowManager) mainApplication.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    public int getScreenWidth() {
        final WindowManager wm = (WindowManager)mainApplication.getSystemService(
            Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /*
     * {@inheritDoc}
     */
    public int getDensityDpi() {
        return mainApplication.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Converts density-independent pixels to pixels.
     */
    public int getInPixels(int dips) {
        final Resources resources = mainApplication.getResources();
        // density is the scale relative to a 160 dpi screen; for example 10 dips at density 1.5
        // give 15 pixels, and 3 dips give 4.5, truncated to 4.
        float scale = resources.getDisplayMetrics().density;
        return  (int) (dips * scale);
    }

    /*
     * {@inheritDoc}
     */
    public boolean getIsTablet() {
        // Check in the following way:
        // Compute the physical size of the screen via the DisplayMetrics class. The
        // metrics include the actual height and width in pixels, as well as the "dots
        // per inch" (dpi) of the screen. Using these values, we apply simple geometry
        // to compute the diagonal length of the screen in inches. If the size is >= 6 inches
        // then we are dealing with a tablet.
        boolean isTablet = false;
        // Any failure reading the metrics is swallowed and leaves the result false, so non-tablet
        // is the fallback.
        try {
            final DisplayMetrics dm = mainApplication.getResources().getDisplayMetrics();
            final double widthInches = dm.widthPixels / dm.xdpi;
            final double heightInches = dm.heightPixels / dm.ydpi;
            // For example, 1080 by 1920 pixels at 480 dpi both ways gives 2.25 and 4 inches, a
            // diagonal of about 4.59, which is below 6 and so not a tablet.
            final double screenInches = Math.sqrt(
                Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

            isTablet = screenInches >= 6.0;
        }
        catch (final Throwable err) {
            // Proceed with the default values.
        }

        return isTablet;
    }

    public void setMaxContentWidth(final int newMaxContentWidth) {
        maxContentWidth = newMaxContentWidth;
    }

    public void setMaxContentHeight(final int newMaxContentHeight) {
        maxContentHeight = newMaxContentHeight;
    }

    /*
     * {@inheritDoc}
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE + ", API Level - " + Build.VERSION.SDK_INT;
    }

    /*
     * {@inheritDoc}
     */
    public String getRadioLevel() {
        final String radioLevel;
        if (signalStrengthIfAny == null) {
            radioLevel = "Unknown";
        }
        else {
            // GSM readings use a 0 to 31 strength scale and a 0 to 7 bit error rate scale, with 99
            // meaning unknown on each; any other reading goes to the CDMA and EVDO branch.
            if (signalStrengthIfAny.isGsm()) {
                final int gsmSignalStrength = signalStrengthIfAny.getGsmSignalStrength();
                final int gsmBitErrorRate = signalStrengthIfAny.getGsmBitErrorRate();

                // For example, strength 20 with bit error rate 99 gives "GSM signal strength: 20 /
                // 31, bit error rate: Unknown", while a strength of 99 drops the error rate
                // altogether.
                radioLevel = (gsmSignalStrength == 99) ? "Unknown GSM signal strength" :
                    ("GSM signal strength: " + gsmSignalStrength + " / 31, " +

                    "bit error rate: " +
                    ((gsmBitErrorRate != 99) ? (gsmBitErrorRate + " / 7") : "Unknown"));
            }
            else {
                radioLevel =
                    "CdmaDbm: " + signalStrengthIfAny.getCdmaDbm()
                    + ", CdmaEcio: " + signalStrengthIfAny.getCdmaEcio()
                    + ", EvdoDbm: " + signalStrengthIfAny.getEvdoDbm()
                    + ", EvdoEcio: " + signalStrengthIfAny.getEvdoEcio()
                    + ", EvdoSnr: " + signalStrengthIfAny.getEvdoSnr() + " / 8";
            }
        }

        return radioLevel;
    }

    /*
     * {@inheritDoc}
     */
    public String getDeviceModel() {
        return Build.MANUFACTURER + ",  model: " + Build.MODEL;
    }

    /**
     * Written from the telephony callback and read by getRadioLevel; holds the most recent
     * reading, or null before any has arrived.
     */
    private SignalStrength signalStrengthIfAny = null;

    /*
     * {@inheritDoc}
     */
    public void getRandomBytes(byte[] outBytes) {
        // A new SecureRandom per call fills every byte of the caller's array; an empty array is
        // left unchanged.
        final SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(outBytes);
    }

    /*
     * {@inheritDoc}
     */
    public boolean getHasNetworkCoverage() {
        boolean result = false;
        final ConnectivityManager connMgr = (ConnectivityManager)
            mainApplication.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network and a present but unconnected one both count as no coverage.
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            result = true;
        }
        return result;
    }

    /*
     * {@inheritDoc}
     */
    public WlLngLat getGpsLocationIfAny() {
        return locationProvider.getLngLatIfAny();
    }

    /*
     * {@inheritDoc}
     */
    public void setGpsLocationTracking(final boolean enable) {
        locationProvider.setLocationTrackingEnablement(enable);
    }

    /**
     * @return Whether the device has a camera.
     */
    public boolean getHasCamera() {
        return mainApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
