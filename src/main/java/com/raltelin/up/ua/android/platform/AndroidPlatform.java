package com.raltelin.up.ua.android.platform;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.collection.AndroidCollectionFactory;
import com.raltelin.up.ua.android.view.AndroidUiPlatformDialog;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.OptionsUiModelImpl;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.platform.ConnectionFactory;
import com.raltelin.up.ua.common.platform.ManagedDeviceContext;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.PlatformBase;
import com.raltelin.up.ua.common.platform.SpecialInputTypeReadingAction;
import com.raltelin.up.ua.common.platform.SpecialInputTypeReadingActionFactory;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.up.uit.api.SpecialIoTypeModel;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Hashtable;

/**
 * The Android platform. It provides access to a number of platform resources, like
 * Persistor, Device, WidgetToolkit, etc.
 */
public final class AndroidPlatform extends J2mePlatformBase {

    /**
     * Order is kept as returned; the first entry equals the "networkProtocol" default in
     * AndroidOptions. The array itself is returned, not a copy.
     */
    private static final String[] NETWORK_PROTOCOL_OPTIONS = {
            "HTTPS + TCP", "HTTP + TCP", "HTTPS Only", "HTTP Only"
    };

    public static final class AndroidBackgroundState implements PlatformBase.BackgroundState {

        /*
         * {@inheritDoc}
         */
        public void setBackgroundStateListener(final PlatformBase.BackgroundStateListener listenerIfAny) {
            // Setting a listener does not report the current state to it; passing null stops
            // notifications.
            listenerIfAny_ = listenerIfAny;

        }

        /**
         * Changes the background state of the Android platform.
         *
         * @param isInBackground The new background state.
         */
        public void setIsInBackground(final boolean isInBackground) {
            // Listeners hear only real changes. The initial state is false, so an early
            // setIsInBackground(false) notifies nobody.
            if (isInBackground_ != isInBackground) {
                isInBackground_ = isInBackground;
                if (listenerIfAny_ != null) {
                    listenerIfAny_.setIsInBackground(isInBackground);
                }
            }
        }

        private boolean isInBackground_ = false;
        private PlatformBase.BackgroundStateListener listenerIfAny_ = null;
    }

    private final AndroidBackgroundState androidBackgroundState;
    private final AndroidUaUiPlatform uiPlatform;
    private final AbstractMainApplication mainApplication;

    /**
     * Creates barcode scanners when a camera is available.
     */
    private static final class AndroidSpecialInputTypeReadingActionFactory extends SpecialInputTypeReadingActionFactory {

        @Override
        public SpecialInputTypeReadingAction.BarcodeScanner createBarcodeScannerIfAny(
                SpecialIoTypeModel.Barcode barcodeModel, Action.Context actionContext) {
            // With no camera, no barcode scanner is offered (null).
            if ( AndroidScanner.isCameraAvailable() ) {
                // This assumes the platform singleton is an AndroidPlatform; any other type makes
                // this cast throw.
                return new AndroidScanner(actionContext, ((AndroidPlatform) Platform.getInstance()).getMainApplication());
            }
            return null;
        }
    }

    private final SpecialInputTypeReadingActionFactory specialInputTypeReadingActionFactory;
    private final MediaPlayer mediaPlayerIfAny;

    /** The version string of this app (as defined by the Android manifest) */
    private String versionStringIfAny;

    /**
     * @param uiPlatform The top-level Android ui implementation.
     * @param mainApplication The top-level application instance.
     */
    public AndroidPlatform(final ConnectionFactory connectionFactory,
            final UaUiPlatform.UiFactory frameFactory, final AndroidEventThreadManager eventThreadManager,
            final Persistor persistor, final AndroidPalette palette, final AndroidDevice device,
            final AndroidCollectionFactory collectionFactory, final AndroidI18n i18nUtils,
            final UaMathUtils mathUtils, final Hashtable defaults,
            final AndroidBackgroundState androidBackgroundState,
            final AndroidUaUiPlatform uiPlatform, final AbstractMainApplication mainApplication,
            final ManagedDeviceContext managedDeviceContext) {
        // Arguments passed to the base constructor are not checked here; only uiPlatform and
        // mainApplication are rejected when null.
        super(connectionFactory, frameFactory, eventThreadManager, persistor, palette, device,
                collectionFactory, i18nUtils, mathUtils, defaults, androidBackgroundState,
                managedDeviceContext);
        if (uiPlatform == null || mainApplication == null) {
            throw new IllegalArgumentException();
        }
        // else
        this.uiPlatform = uiPlatform;
        this.mainApplication = mainApplication;
        // androidBackgroundState is stored without a null check; getAndroidBackgroundState returns
        // whatever was passed.
        this.androidBackgroundState = androidBackgroundState;

        specialInputTypeReadingActionFactory = new AndroidSpecialInputTypeReadingActionFactory();

        // Create a media player for generating the alert sound.
        this.mediaPlayerIfAny = MediaPlayer.create(mainApplication,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // MediaPlayer.create returns null when the notification sound cannot be prepared; the
        // alert is then silent.
        if (this.mediaPlayerIfAny != null) {
            // Each start plays the sound once.
            this.mediaPlayerIfAny.setLooping(false);
        }

        // Save the version string
        try {
            // versionName can be null here too; getVersionString reports both cases as "unknown".
            versionStringIfAny = mainApplication.getPackageManager().getPackageInfo(
                mainApplication.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException err) {
            // Should never get here.
            versionStringIfAny = null;
        }

        Log.setExceptionLogger(new AndroidExceptionLogger());
    }

    /**
     * Creates the Android platform.
     *
     * @param mainApplication The top-level application instance.
     * @param uiTheadHandler - The {@link Handler} on which UA UI tasks should be posted.
     * @param connectionFactory The connection factory to be used by this platform.
     * @param persistor The persistance provider to be used by this platform.
     *
     * @return The new instance of AndroidPlatform.
     */
    public static AndroidPlatform create(final AbstractMainApplication mainApplication,
            final Handler uiTheadHandler, final ConnectionFactory connectionFactory,
            final Persistor persistor, final ManagedDeviceContext managedDeviceContext) {
        // Instantiate a widget toolkit.
        final AndroidUaHlWidgetToolkit widgetToolkit =
            new AndroidUaHlWidgetToolkit(mainApplication,
                new AndroidUaLlUiPlatform(mainApplication));

        // Instantiate the UA factory, with the specific classes that understand UI.
        final UaUiPlatform.UiFactory frameFactory = new AndroidFrameFactory(mainApplication, widgetToolkit);

        // Instantiate the Android platform.
        final AndroidPlatform platform = new AndroidPlatform(connectionFactory,
                frameFactory,
                new AndroidEventThreadManager(uiTheadHandler),
                persistor,
                new AndroidPalette(mainApplication),
                new AndroidDevice(mainApplication),
                new AndroidCollectionFactory(),
                new AndroidI18n(),
                new AndroidUaMathUtils(),
                AndroidOptions.getDefaults(),
                new AndroidBackgroundState(),
                new AndroidUaUiPlatform(mainApplication),
                mainApplication, managedDeviceContext);

         // The UaApp's UI platform is still unset at this point; callers must follow up with
         // setUiPlatform.
         return platform;
     }

    /**
     * Sets the ui platform of the UaApp of the given platform.
     * <p>This method is needed because the UaApp's ui platform cannot be set until the platform
     * creation is complete.
     *
     * @param platform The platform whose UaApp's ui platform is to be set.
     */
    public static void setUiPlatform(final AndroidPlatform platform) {
        // This must run only after create has returned, because the UaApp's UI platform cannot be
        // set during construction.
        platform.getUaApp().setUiPlatform(platform.uiPlatform);
    }

    /** Hands a link command (the launching intent's data) to the app. */
    public void runCommand(final String commandString) {
        getUaApp().runCommand(commandString);
    }

    public AbstractMainApplication getMainApplication() {
        return mainApplication;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.PlatformBase#getSupportedNetworkProtocols()
     */
    @Override
    public String[] getSupportedNetworkProtocols() {
        return NETWORK_PROTOCOL_OPTIONS;
    }

    /**
     * Tidies up the UI platform and any modal dialog when the application is destroyed.
     */
    public void onDestroy() {
        // The UI platform is torn down before any open modal dialog is cancelled.
        this.uiPlatform.onDestroy();

        // Cancel the modal dialog if there is one.
        final UaUiPlatformFrame.ForDialog modalDialogIfAny = controller.getModalDialogIfAny();
        // Any modal dialog is assumed to be an AndroidUiPlatformDialog; other types would make the
        // cast throw.
        if (modalDialogIfAny != null) {
            ((AndroidUiPlatformDialog) modalDialogIfAny).cancel();
        }
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.PlatformBase#getImageNameSetIfAny(
     * com.raltelin.up.ua.common.widget.theme.UaTheme.ImageNameSet)
     */
    @Override
    public UaTheme.ImageNameSet getImageNameSetIfAny(final UaTheme.ImageNameSet defaultSupportedImageNameSet) {
        // No override of the default image name set.
        return null;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void addPlatformOptionsToList(Toolkit.Utils toolkitUtils, Options
        options, WlArrayList widgets) {
        // Nop for Android
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.PlatformBase#isSelectGestureDistinctFromMenuGesture()
     */
    @Override
    public boolean isSelectGestureDistinctFromMenuGesture() {
        // On Android, select and menu share one gesture.
        return false;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.PlatformBase#getSupportsHorizontalScrolling()
     */
    @Override
    public boolean getSupportsHorizontalScrolling() {
        // A screen wider than the device screen is not supported.
        return false;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.PlatformBase#setPlatformOptions(
     * com.raltelin.up.ua.common.platform.Options)
     */
    @Override
    public void setPlatformOptions(final Options platformOptions) {
        // Nop for Android.
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.platform.PlatformBase#getPlatformOptionsFrameActionsIfAny(
     * com.raltelin.up.ua.common.app.OptionsUiModelImpl, com.raltelin.up.ua.common.platform.Toolkit.Text,
     * com.raltelin.up.ua.common.widget.theme.UaTheme)
     */
    @Override
    public Action[] getPlatformOptionsFrameActionsIfAny(
            final OptionsUiModelImpl uiModel, final Toolkit.Text usernameTextWidget,
            final UaTheme theme) {
        // Nop for Android.
        return null;
    }

    /**
     * @return The BackgroundState instance for Android.
     */
    public AndroidBackgroundState getAndroidBackgroundState() {
        return androidBackgroundState;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public SpecialInputTypeReadingActionFactory getSpecialInputTypeReadingActionFactory() {
        return specialInputTypeReadingActionFactory;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public Platform.TouchProperties getTouchPropertiesIfAny() {
        // Android supplies no touch properties (null).
        return null;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void generateAlertToAnnounceNewData() {
        playAlertSound();
    }

    @Override
    protected void shutdown(boolean allowMoveToBackground) {
        if (allowMoveToBackground) {
            // The process is kept alive and the task only leaves the foreground.
            mainApplication.moveTaskToBack(true);
        } else {
            // This ends the process with status 0; no further lifecycle callbacks run.
            System.exit(0);
        }
    }

    @Override
    public String getVersionString() {
        // The result is never null.
        return versionStringIfAny == null ? "unknown" : versionStringIfAny;
    }

    /**
     * Plays the notification sound, if a media player is available.
     */
    private void playAlertSound() {
        // Without a media player, new-data alerts do nothing.
        if (mediaPlayerIfAny != null) {
            try {
                // Failures are caught and logged as warnings, so a sound problem never stops the
                // alert path.
                mediaPlayerIfAny.start();
            } catch (final Exception err) {
                android.util.Log.w(AndroidPlatform.class.getSimpleName() + ".playAlertSound",
                        "Could not play alert sound.", err);
            }
        }
    }
}
