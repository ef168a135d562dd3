/*
 * Gates every wrapped activity behind a chain of checks, and carries out the wipe, lock and block
 * actions those checks can trigger. The native library is loaded when the class loads;
 * initializeMe then sets up the sandbox, external storage and the whitelist handler. authenticate
 * runs these checks in order: platform, poison pill, time bomb, compliance and root. It then
 * processes any CCAPI return object and either lets the activity run or sends it to Authenticator
 * or SecureCheckIn. doAssertionCheck and the isAlive queries read an encrypted directory from a
 * content provider in the ADA package, which fills ekMsgList and appList before authenticate runs.
 * State is shared through static flags and through marker files under getBaseDirectory, whose
 * existence or modification time carries lock, wipe, time-bomb and auth-timeout state.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.brivefen.wrap.assertion.ADAListView;
import com.brivefen.wrap.assertion.AssertionHelper;
import com.brivefen.wrap.assertion.KeyManager;
import com.brivefen.wrap.auth.Authenticator;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.brivefen.wrap.sandbox.Sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so all activities of the process share the same
 * flags, timer, lists and marker-file paths.
 */
public class Auth {
    private static final String LOG_TAG = "brivefen-wrap";

    /**
     * Used as Message.what by showWhitelistNotification, and matched in the handler built by
     * initializeMe.
     */
    public static final int    WHITELIST_NOTIFICATION_TAG   = 1;
    public static final String CONTENT_PROVIDER_TAG   = "content provider";

    private static final String TAG_EKMSGLIST        = "ekmsglist";
    private static final String TAG_APPLIST     = "applist";
    private static final String TAG_ENTAPPLIST = "entapplist";

    /**
     * These two extras carry this app's package and calling class to activities in the ADA
     * package, so that package can tell which app and activity started it.
     */
    private static final String EXTRA_INSTALLER_PACKAGE_NAME = "com.brivefen.wrap.INSTALLER_PACKAGE_NAME";
    private static final String EXTRA_INSTALLER_CLASS_NAME   = "com.brivefen.wrap.INSTALLER_CLASS_NAME";
    private static final String TAG_POLICYBLOCK = "policyBlock";
    /**
     * Intent extra read by authenticate; its value is a JSON string that is handed to
     * CCAPI.ccapiProcessObject.
     */
    public static final String EXTRA_CCAPI_RETURN = "com.brivefen.wrap.ccapi_return";

    public static final String LAUNCH_MODE = "launchMode";
    /**
     * Re-entrancy guard for authenticate. While it is true, authenticate returns the current
     * authenticated value without running any checks. Only the safe-intent, CCAPI-failure and
     * already-authenticated paths and finishAuthenticate clear it, so after a block it stays set
     * until onDestroy.
     */
    protected static boolean authenticating         = false;
    /**
     * Set through setAuthenticated, and reset by authenticate when authentication_expired is found
     * true.
     */
    protected static boolean authenticated          = false;
    /**
     * Computed in onStart from the auth file's age, and consumed once by authenticate, which
     * clears it together with authenticated.
     */
    protected static boolean authentication_expired = false;
    /**
     * When true, isOfflineSaltInitialized reports true without touching the file system; it is
     * forced false whenever policy disallows offline auth.
     */
    protected static boolean offlineSaltFileExist = false;

    // Fallback context used when no Activity has set me.
    public static Context meContext = null;
    /**
     * Only the first non-null call takes effect; later calls are ignored even if they pass a
     * different context.
     */
    public static void setApplicationContext(Context appContext) {
        if (meContext == null) meContext = appContext;
    }

    /**
     * Synchronized, so the static initializer and any explicit call cannot both load the library.
     * On a processor rejected by supportedProcessor nothing is loaded, and any native method
     * called afterwards fails with UnsatisfiedLinkError.
     */
    public static synchronized void initializeLib() {
        if (isInitJNILib == false && supportedProcessor()) {
            System.loadLibrary("wrap");
            isInitJNILib = true;
        }
    }
    static private byte[] key;
    /**
     * Only one heartbeat timer is kept; configurePolicyHeartbeat cancels the previous one before
     * replacing it.
     */
    static protected Timer timer;
    /**
     * Set by deny. Once it is true, any authenticate call that gets past the re-entrancy guard
     * returns true at once and skips every other check.
     */
    static protected boolean safeIntent             = false;

    /**
     * Caches the parsed processor name. It stays null when /proc/cpuinfo could not be read, so in
     * that case every getCpuArch call reads the file again.
     */
    private static String cpuArch = null;

    private static boolean TRACE_AUTHENTICATE = true; // log which code path authenticate() takes

    /**
     * isEnterpriseApp computes this value once and then serves it from these two fields.
     */
    private static boolean isEnterpriseApp = false;
    private static boolean isAppTypeChecked = false;

    /**
     * Both lists are filled by initDirectoryStr. ekMsgList is joined by getEKMsgList, and
     * isRevokedByServer searches appList.
     */
    private static ArrayList<String> ekMsgList = new ArrayList<String>();
    private static ArrayList<String> appList = new ArrayList<String>();

    public static boolean isInitJNILib = false;

    static {
        // Runs when the class is first touched, so the first reference to Auth reads /proc/cpuinfo
        // and may load the native library.
        initializeLib();
    }

    public static Application me;

    /**
     * Prefers the Application captured from an activity. It returns null if neither initializeMe
     * nor setApplicationContext has run, and getPackageName below would then throw
     * NullPointerException.
     */
    public static Context getApplicationContext() {
        if (me != null)
            return me;  // Set by last Activity
        else
            return meContext;   // Set via setApplicationContext
    }
    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    private static boolean _isInitialize = false;
    private static Thread readApkThread = null;
    /**
     * Guarded by _isInitialize, so only the first call does any work. authenticate calls this
     * after the platform check, which means the sandbox, storage manager and whitelistHandler
     * exist only after the first successful pass through that point.
     */
    public static void initializeMe(android.app.Activity activity) {
        if (_isInitialize) return;

        if (me == null) {
            me = activity.getApplication();
        }

        // Sandbox.injection is called before Sandbox.getDefault() is used, and the application is
        // registered before the current activity is set.
        Sandbox.injection();

        Sandbox.getDefault().registerApplication(me);
        Sandbox.getDefault().setCurrentActivity(activity);

        // The APK path is resolved only when policy both requires authentication and marks the
        // bundle as encrypted.
        if (Policy.AuthRequired() && Policy.IsBundleEncrypted()) {
            readApkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Utility.setApkPath(getPackageName());
                }
            });

            // Lowers the worker's priority one step below the caller's, but never below 1: a
            // caller at priority 5 gives the worker 4, and a caller at 1 leaves the worker's
            // priority unchanged.
            int mypriority = Thread.currentThread().getPriority();
            if(readApkThread.getPriority() >= mypriority && mypriority > 1)
                readApkThread.setPriority(mypriority - 1);

            readApkThread.run();
        }

        ExternalStorageManager.initialize();

        // Set before the handler is built. authenticate's platform-problem path sets it too, so
        // initializeMe then never runs for that process.
        _isInitialize = true;

        // new Handler() binds to the Looper of the thread running initializeMe, normally the
        // activity's main thread. handleMessage therefore runs there, whichever thread called
        // showWhitelistNotification.
        whitelistHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case WHITELIST_NOTIFICATION_TAG:
                        // A process whose importance is background gets a status-bar notification;
                        // any other process gets a toast.
                        if (isBackground()) {
                            showWhitelistNotificationStatusBar();
                        } else {
                            showWhitelistNotificationToast();
                        }
                        break;
                }
            }
        };
    }


    /**
     * Runs CCAPI.checkin off the calling thread. It is started from onStart and from each
     * heartbeat tick, and it always returns null.
     */
    protected static class CheckinTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Static, so it is shared by every CheckinTask instance. compareAndSet lets exactly one
         * check-in run at a time, and a task that starts while another is in flight returns
         * without checking in.
         */
        protected static AtomicBoolean mInFlight = new AtomicBoolean(false);

        @Override
        protected Integer doInBackground(Void... params)
        {
            CCAPI.i(LOG_TAG, "CheckinTask: checking semaphore\n");

            if (mInFlight.compareAndSet(false, true)) {
                CCAPI.checkin(null, null);
                mInFlight.set(false);

                CCAPI.i(LOG_TAG, "CheckinTask: cleared semaphore: *checkLocks*");
            }

            return null;
        }
    }

    /**
     * Builds the base directory by appending "/files" to the native home directory; for example, a
     * home of /data/data/pkg gives /data/data/pkg/files. It returns null only when the native call
     * returns null; a null context is reported but does not stop the method.
     */
    public static String getBaseDirectory() {
        if (getApplicationContext() == null) {
            CCAPI.e(LOG_TAG, "getBaseDirectory: me is null");
        }

        String filesDir = NativeUtility.getHomeDir();

        if (filesDir == null) {
            CCAPI.e(LOG_TAG, "getBaseDirectory: filesDir is null");
            return null;
        }

        return filesDir + "/files";
    }

    /**
     * Each marker-file path below is the base directory plus a fixed file name, so all of them
     * move together if getBaseDirectory changes.
     */
    private static String getOnlineKeyFile() {
        return getBaseDirectory() + "/" + "Brivefen.dat";
    }

    private static String getOfflineKeyFile() {
        return getBaseDirectory() + "/" + "BrivefenOffline.dat";
    }

    private static String getOfflineKeySaltFile() {
        return getBaseDirectory() + "/" + "BrivefenOfflineSalt.dat";
    }

    /**
     * Existence of this file is what tookPoisonPill treats as "already wiped".
     */
    private static String getPillFile() {
        return getBaseDirectory() + "/" + "BrivefenPill.dat";
    }
    /**
     * Only the modification time of this file matters: checkBomb measures the time bomb from it,
     * and updateTimebomb resets it.
     */
    private static String getBombFile() {
        return getBaseDirectory() + "/" + "BrivefenBomb.dat";
    }
    /**
     * Existence of this file means locked; lockCommand creates it, unlockCommand deletes it and
     * checkLock tests it.
     */
    private static String getLockFile() {
        return getBaseDirectory() + "/" + "BrivefenLock.dat";
    }
    protected static String getPolicyFile() {
        return getBaseDirectory() + "/" + "BrivefenPolicy.dat";
    }
    protected static String getLockoutPolicyFile() {
        return getBaseDirectory() + "/" + "BrivefenLockoutPolicy.dat";
    }
    /**
     * The modification time of this file drives the auth timeout; updateAuth touches it, and
     * authExpired measures its age.
     */
    protected static String getAuthFile() {
        return getBaseDirectory() + "/" + "BrivefenAuth.dat";
    }

    public static void finishAuthenticate() {
        authenticating = false;
    }
    /**
     * Setting true also touches the auth file, which restarts the auth-timeout clock; setting
     * false leaves the file unchanged.
     */
    public static void setAuthenticated(boolean _authenticated) {
        authenticated = _authenticated;
        if (authenticated) updateAuth();
    }
    public static boolean isAuthenticated() { return authenticated; }

    /**
     * The result is fixed by the first call: if Policy.getPolicy() is null at that moment, the app
     * counts as non-enterprise for the rest of the process.
     */
    public static boolean isEnterpriseApp(){
        if(!isAppTypeChecked) {
            isEnterpriseApp = Policy.getPolicy() != null;
            isAppTypeChecked = true;
        }
        return isEnterpriseApp;
    }

    /**
     * Returns true as soon as any one of the listed su paths exists, and false when none does.
     */
    public static boolean isRootAvailable() {
        boolean ok = true;
        String paths[] = {
                "/system/bin/su",
                "system/xbin/su",
                "/sbin/su" };

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return ok;
            }
        }

        ok = false;

        return ok;
    }

    /**
     * Ignores its argument and ends the process with exit status 0, so nothing after a call to die
     * runs.
     */
    protected static void die(Activity ctx) {
        CCAPI.e(LOG_TAG, "die die die die");
        System.exit(0);
    }

    protected static boolean tookPoisonPill() {
        File f = new File(getPillFile());
        return f.exists();
    }

    /**
     * The wipe runs first and the pill file is created afterwards, so the wipe cannot delete the
     * marker. Non-enterprise apps are wiped but get no pill file, so tookPoisonPill stays false
     * for them.
     */
    public static void takePoisonPill() {
        wipeCommand();
        if(isEnterpriseApp()) {
            File f = new File(getPillFile());
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void removeOnlineK0() {
        new File(getOnlineKeyFile()).delete();
    }

    /**
     * The offline key and its salt are removed together; once the salt is gone,
     * isOfflineSaltInitialized finds no salt file.
     */
    static void removeOfflineK0() {
        new File(getOfflineKeyFile()).delete();
        new File(getOfflineKeySaltFile()).delete();
    }


    /**
     * Depth-first: each subdirectory is emptied and deleted before the next entry is handled, and
     * the starting directory itself is deleted last. A null path is a no-op, which covers
     * getExternalCacheDir and getExternalFilesDir returning null when external storage is
     * unavailable.
     */
    public static void deleteRecursive(File path) {
        if ( path != null ) {
            File c[] = path.listFiles();
            CCAPI.i(LOG_TAG, "Cleaning out folder:" + path.toString());
            for (File file : c) {

                if (file.isDirectory()) {
                    deleteRecursive(file);
                    CCAPI.i(LOG_TAG, "Deleting folder:"+file.toString());
                    file.delete();
                } else {
                    CCAPI.i(LOG_TAG, "Deleting file:"+file.toString());
                    file.delete();
                }
            }
            path.delete();
        }
    }
    /**
     * Deletes the key files first, then the cache, the external cache, external files and every
     * database, and calls the native wipe last. Each step has its own try block, so a failure in
     * one step does not stop the later ones.
     */
    public static void wipeCommand() {
        CCAPI.i(LOG_TAG, "wipeCommand");

        removeOnlineK0();
        removeOfflineK0();

        try {
            deleteRecursive(getApplicationContext().getCacheDir());
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "getCacheDir " + e.toString());
            e.printStackTrace();
        }

        try {
            deleteRecursive(getApplicationContext().getExternalCacheDir());
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "getExternalCacheDir " + e.toString());
            e.printStackTrace();
        }

        try {
            deleteRecursive(getApplicationContext().getExternalFilesDir(null));
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "getExternalFilesDir " + e.toString());
            e.printStackTrace();
        }

        try {
            // Each database is deleted by the name databaseList reports for it; a false result is
            // reported and the loop moves on to the next name.
            for (String db : getApplicationContext().databaseList()) {
                if (getApplicationContext().deleteDatabase(db)) {
                    CCAPI.i(LOG_TAG, "Deleting database: " + db);
                } else {
                    CCAPI.e(LOG_TAG, "Error deleting database: " + db);
                }
            }
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "databaseList " + e.toString());
            e.printStackTrace();
        }

        NativeUtility.wipeFiles();
    }

    /**
     * These natives take the key material; keys decoded from the CCAPI return object are passed
     * here, missing ones as null. They need the library loaded by initializeLib.
     */
    public static native void setOnlineKek(byte[] key);
    public static native void setOfflineKek(byte[] key);
    public static native void setGroupKek(byte[] key);
    public static native void setGroupEk(byte[] key);
    public static native void setBundleEk(byte[] key);
    public static native void createOnlineKeyCallback();
    /**
     * decodeOfflineK0 treats any nonzero return value as success.
     */
    public static native int createOfflineKeyCallback(byte[] password);
    public static native void createEphemeralKeyCallback();
    public static native void setPkcs5Params(int iterations, byte[] salt);

    /**
     * Creates the lock marker and drops the offline key. After a lock, offline unlock has no key
     * material until new keys arrive; a failure to create the marker is reported but does not stop
     * the key removal.
     */
    public static void lockCommand() {
        File f = new File(getLockFile());
        try {
            f.createNewFile();
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "lockCommand " + e.toString());
        }
        removeOfflineK0();
    }
    protected static void unlockCommand() {
        File f = new File(getLockFile());
        if ( f.exists() )
        {
            f.delete();
        }
    }

    /**
     * Unlike lockCommand, suspend removes only the offline key and writes no lock marker.
     */
    public static void suspendCommand() {
        removeOfflineK0();
    }
    protected static boolean checkLock() {
        File lockFile = new File(getLockFile());
        return lockFile.exists();
    }
    /**
     * Returns true once the time bomb has fused. With the time bomb enabled, the first call only
     * creates the file and returns false. After that, max is the lifetime in milliseconds; for a
     * lifetime of 30 minutes, max is 1,800,000. A file last touched 40 minutes ago has an age of
     * 2,400,000, which is greater than max, so the method returns true.
     */
    protected static boolean checkBomb() {
        boolean ok = false;

        if (Policy.TimebombEnabled()) {
            File bombFile = new File(getBombFile());
            if (!bombFile.exists()) {
                try {
                    bombFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                long max = Policy.TimebombLifetime() * 1000 * 60;
                long lastTouched = bombFile.lastModified();
                long now = new Date().getTime();
                long age = now - lastTouched;
                CCAPI.i(LOG_TAG, "checkbomb: " + now + " - " + lastTouched + " = " + age + " limit=" + max );
                if (age > max) {
                    ok = true;
                }
            }
        }

        return ok;
    }
    /**
     * Resets the time-bomb clock by setting the file's modification time to now, or creates the
     * file if it is missing.
     */
    protected static void updateTimebomb() {
        File bombFile = new File(getBombFile());
        if (!bombFile.exists()) {
            try {
                bombFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            long now = new Date().getTime();
            bombFile.setLastModified(now);
        }
    }

    /**
     * Works the same way as checkBomb, with the auth file and Policy.AuthTimeout. With a timeout
     * of 5 minutes, max is 300,000 ms; a file last touched 4 minutes ago (240,000 ms) is not
     * expired. Returns false when the timeout is disabled or the file had to be created.
     */
    public static boolean authExpired() {
        boolean ok = false;

        if (Policy.AuthTimeoutEnabled()) {
            File authFile = new File(getAuthFile());
            if (!authFile.exists()) {
                try {
                    authFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                long max = Policy.AuthTimeout() * 1000 * 60;
                long lastTouched = authFile.lastModified();
                long now = new Date().getTime();
                long age = now - lastTouched;
                CCAPI.i(LOG_TAG, "authExpired: " + now + " - " + lastTouched + " = " + age + " limit=" + max);
                if (age > max) {
                    ok = true;
                }
            }
        }
        return ok;
    }
    protected static void updateAuth() {
        File authFile = new File(getAuthFile());
        if (!authFile.exists()) {
            try {
                authFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            long now = new Date().getTime();
            authFile.setLastModified(now);
        }
    }

    /**
     * The frequency comes from policy in minutes. Zero or less only cancels the old timer, which
     * turns the heartbeat off. For 15 minutes, msFrequency is 900,000, and the first check-in runs
     * one full interval after scheduling, not at once.
     */
    protected static void configurePolicyHeartbeat() {
        int frequency = Policy.CheckinPollingFrequency(); // minutes

        if (timer != null) {
            timer.cancel();
        }

        if (frequency > 0) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handleHeartbeat();
                }
            };

            timer = new Timer();
            int msFrequency = 1000 * 60 * frequency;
            timer.schedule(task, msFrequency, msFrequency);
        }
    }

    /**
     * Called on the Timer's thread; it starts a CheckinTask, whose shared flag stops overlapping
     * check-ins.
     */
    private static void handleHeartbeat() {
        new CheckinTask().execute();
    }

    /**
     * A missing package makes getApplicationInfo throw NameNotFoundException, which is caught and
     * reported as not installed. A null baked-in package name also returns false.
     */
    public static synchronized boolean isAdaInstalled() {
        boolean ok = false;

        String packageName = Policy.bakedInAdaPackageName();
        if (packageName != null) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                if (ai != null) {
                    return true;
                }
            } catch (Exception e) {
                CCAPI.e(LOG_TAG, "isAdaInstalled: exception: " + e.toString());
            }
            CCAPI.e(LOG_TAG, "isAdaInstalled: ADA is not installed");
        }

        return ok;
    }

    /**
     * The fields nest as strings: "update-info" holds a JSON string, whose "app-policy" field is
     * another JSON string containing a "policy" object, while "lockout-policy" is a plain object.
     * Missing parts are reported and skipped. The method returns false only when canPolicyUpdate
     * rejects the new policy, and it shows the block screen before returning.
     */
    protected static boolean updatePolicyFromReturnObject(Activity ctx, JSONObject returnObject) {
        boolean ok = true;

        String updateInfoString = Utility.jsonSafeGetString(returnObject, "update-info", null);
        JSONObject updateInfo = Utility.jsonSafeGetObject(updateInfoString, null);
        if (updateInfo == null) {
            CCAPI.e(LOG_TAG, "no update info in ccapi return object");
        } else {
            String policyString = Utility.jsonSafeGetString(updateInfo, "app-policy", null);
            JSONObject policyContainer = Utility.jsonSafeGetObject(policyString, null);
            if (policyContainer == null) {
                CCAPI.e(LOG_TAG, "no policy in ccapi return object");
            } else {
                JSONObject policy = Utility.jsonSafeGetObject(policyContainer, "policy", null);
                if (!Policy.canPolicyUpdate(policy)) {
                    administrativeBlock(ctx, Utility.getString("checkin_fail_policy_cannot_update"));
                    return false;
                }
                Policy.updatePolicyObject(policy);
            }

            JSONObject lockoutPolicy = Utility.jsonSafeGetObject(updateInfo, "lockout-policy", null);
            if (lockoutPolicy == null) {
                CCAPI.e(LOG_TAG, "no lockout policy in ccapi return object");
            } else {
                CCAPI.i(LOG_TAG, "lockout-policy : " + lockoutPolicy.toString());
                Policy.updateLockoutPolicyObject(lockoutPolicy);
            }
        }
        return ok;
    }

    /**
     * Decodes the keys from the return object and hands them to native code, sets the PKCS#5
     * parameters and derives the online key. For enterprise apps it also loads the app certificate
     * and the ADA certificate, and it finally saves the ADA certificate and writes the policy.
     */
    private static void extractKeysFromReturnObject(JSONObject returnObject) {
        Temp keys = new Temp();
        String akekapp=null;

        String updateInfoString = Utility.jsonSafeGetString(returnObject, "update-info", null);
        JSONObject updateInfo = Utility.jsonSafeGetObject(updateInfoString, null);
        if (updateInfo == null) {
            CCAPI.e(LOG_TAG, "no update info in ccapi return object");
        }

        String keysString = Utility.jsonSafeGetString(updateInfo,"keys",null);
        JSONObject keysJSON = Utility.jsonSafeGetObject(keysString,null);
        if ( keysJSON == null ) {
            CCAPI.e(LOG_TAG, "no keys in ccapi return object");
        } else {
            // kek-online
            String encoded_kek_online = Utility.jsonSafeGetString(keysJSON,"kek-online", null);
            if ( encoded_kek_online == null) {
                keys.kek_online = null;
            } else {
                // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and
                // nothing here catches it.
                keys.kek_online = Base64.decode(encoded_kek_online, Base64.DEFAULT);
                // The online KEK is kept on SSOConstant in its Base64 form, which is set before
                // SSOConstant.encryptSSOCookie is called below.
                SSOConstant.kekOnline = encoded_kek_online;
            }

            // kek-offline
            String encoded_kek_offline = Utility.jsonSafeGetString(keysJSON, "kek-offline", null);
            if (encoded_kek_offline == null) {
                keys.kek_offline = null;
            } else {
                keys.kek_offline = Base64.decode(encoded_kek_offline, Base64.DEFAULT);
            }

            // ek_bundle
            String encoded_ek_bundle = Utility.jsonSafeGetString(keysJSON, "ek_bundle", null);
            if (encoded_ek_bundle == null) {
                keys.ek_bundle = null;
            } else {
                keys.ek_bundle = Base64.decode(encoded_ek_bundle, Base64.DEFAULT);
            }


            // The akekapp value stays Base64 text; it is used later for the PKCS#12 parse.
            akekapp = Utility.jsonSafeGetString(keysJSON,"akekapp",null);
            // The bundle key reaches native code only when present, while the four keys below are
            // always passed on, as null if absent.
            if (keys.ek_bundle != null) {
                setBundleEk(keys.ek_bundle);
            }

            // kek-group
            String encoded_kek_group = Utility.jsonSafeGetString(keysJSON, "kek-group", null);
            if (encoded_kek_group == null) {
                keys.kek_group = null;
            } else {
                keys.kek_group = Base64.decode(encoded_kek_group, Base64.DEFAULT);
            }

            // ek-group
            String encoded_ek_group = Utility.jsonSafeGetString(keysJSON, "ek-group", null);
            if (encoded_ek_group == null) {
                keys.ek_group = null;
            } else {
                keys.ek_group = Base64.decode(encoded_ek_group, Base64.DEFAULT);
            }

            // save the keys in memory
            setOnlineKek(keys.kek_online);
            setOfflineKek(keys.kek_offline);
            setGroupEk(keys.ek_group);
            setGroupKek(keys.kek_group);
            SSOConstant.encryptSSOCookie();

            // clear in-memory copy
            keys.clear();
        }

        // Iterations default to 0 when absent. The salt string is converted with the platform
        // default charset before it reaches native code.
        String pkcs5String = Utility.jsonSafeGetString(updateInfo, "pkcs5", null);
        JSONObject pkcs5 = Utility.jsonSafeGetObject(pkcs5String,null);
        if (pkcs5 == null) {
            CCAPI.e(LOG_TAG, "no pkcs5 in ccapi return object");
        } else {
            String saltString = Utility.jsonSafeGetString(pkcs5, "salt", null);
            int saltIterations = Utility.jsonSafeGetInteger(pkcs5,"iterations",0);

            setPkcs5Params(saltIterations, saltString.getBytes());
        }

        // Runs only after the KEKs and the PKCS#5 parameters have been handed to native code, so
        // the online key is derived from the values just set.
        if ( keysJSON != null )
        {
            // create the k0-online key
            createOnlineKeyCallback();
        }

        // Runs only for enterprise apps that received akekapp. KeyManager is cleared, the PKCS#12
        // data is split into KeyManager's cert and key files, and the ADA certificate is taken
        // from "ecosystem.agentcert".
        if (isEnterpriseApp() && akekapp != null) {
            KeyManager.clearKeys();

            // parse pkcs12
            NativeUtility.pkcs12Parse(
                    Utility.formatBase64Str(akekapp), KeyManager.cert_file_name, KeyManager.key_file_name);

            // get agent cert from ada info
            JSONObject ecosystem = Utility.jsonSafeGetObject(returnObject, "ecosystem", null);
            if(ecosystem != null) {
                String adacert = Utility.jsonSafeGetString(ecosystem, "agentcert", null);
                if(adacert != null) {
                    KeyManager.setADACertInMemory(adacert);
                    // Called with a null activity, so no authentication is started. If the
                    // directory then fails to verify, deny receives null and the process exits.
                    queryAliveByEntApp(null);
                }
            }
        }

        // These two calls run on every path, including when no keys or update-info were found.
        KeyManager.saveADACert();
        AssertionHelper.writePolicyFromADA(getApplicationContext());
    }

    /**
     * All three key-creation entry points lock on the LOG_TAG string constant, so extraction,
     * offline decoding and ephemeral key creation never run at the same time.
     */
    protected static void initializeK0(JSONObject ccapiReturnObject) {
        synchronized (LOG_TAG) {
            extractKeysFromReturnObject(ccapiReturnObject);
        }
    }

    public static boolean decodeOfflineK0(byte[] password) {
        boolean ok = false;

        synchronized (LOG_TAG) {
            if (0 != createOfflineKeyCallback(password)) {
                ok = true;
            }
        }

        return ok;
    }

    static void createEphemeralK0() {
        synchronized (LOG_TAG) {
            createEphemeralKeyCallback();
        }
    }

    /**
     * Always false when policy disallows offline auth. Otherwise it is true if the cached flag is
     * set or the salt path exists as a regular file; any exception from the file check leaves it
     * false.
     */
    public static boolean isOfflineSaltInitialized() {
        boolean ok = false;

        if (!Policy.OfflineAuthAllowed()) {
            offlineSaltFileExist = false;
        } else {
            if(offlineSaltFileExist){
                ok = true;
            } else {
                try {
                    File f = new File(getOfflineKeySaltFile());
                    if (f.exists() && f.isFile()) {
                        ok = true;
                    }
                } catch (Exception e) {
                    // Swallow.
                }
            }
        }
        return ok;
    }

    /**
     * Starts SecureSignOn in the ADA package in a new task, so a non-Activity context works too. A
     * null package name or a missing activity is reported, and nothing is started.
     */
    protected static void initiateUpgrade(Context ctx) {
        String adaPackageName = Policy.bakedInAdaPackageName();
        if (adaPackageName == null) {
            CCAPI.e(LOG_TAG, "baked-in ada package name is null");
        } else {
            try {
                Intent sso = new Intent(Intent.ACTION_VIEW);
                sso.setComponent(new ComponentName(adaPackageName,"com.brivefen.installer.SecureSignOn"));
                sso.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                sso.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                sso.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(sso);
            } catch (ActivityNotFoundException e) {
                CCAPI.e(LOG_TAG, "baked-in ada package name not found: " + adaPackageName);
            }
        }
    }

    /**
     * Starts SingleSignOn in the ADA package. The caller extras are added only when ctx is an
     * Activity, "isACR" is always the string "false", and "isWipeDirectory" is added only when it
     * is requested.
     */
    protected static void initiateADALogin(Context ctx, boolean isWipeDirectory){
        String adaPackageName = Policy.bakedInAdaPackageName();
        if (adaPackageName == null) {
            CCAPI.e(LOG_TAG, "baked-in ada package name is null");
        } else {
            try {
                Intent sso = new Intent(Intent.ACTION_VIEW);
                sso.setComponent(new ComponentName(adaPackageName,"com.brivefen.installer.SingleSignOn"));
                if (ctx instanceof Activity) {
                    sso.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                    sso.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                }
                sso.putExtra("isACR", "false");
                if (isWipeDirectory) {
                    sso.putExtra("isWipeDirectory", true);
                }
                sso.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(sso);
            } catch (ActivityNotFoundException e) {
                CCAPI.e(LOG_TAG, "baked-in ada package name not found: " + adaPackageName);
            }
        }
    }

    /**
     * Yes sends SecureSignOn in the ADA package through a PendingIntent and then exits the process
     * through die. No dismisses the dialog, and when pi is non-null it finishes the activity and
     * fires pi.
     */
    public static void showUpgradeDialog(final Activity ctx, final PendingIntent pi) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(Utility.getString("upgrade_recommendation"));
        builder.setPositiveButton(Utility.getString("dialog_yes"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent iSSO = new Intent(Intent.ACTION_VIEW);

                iSSO.setComponent(new ComponentName(Policy.bakedInAdaPackageName(),"com.brivefen.installer.SecureSignOn"));
                iSSO.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                iSSO.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                iSSO.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one
                // is created.
                PendingIntent p = PendingIntent.getActivity(ctx, 0, iSSO, PendingIntent.FLAG_CANCEL_CURRENT);

                try {
                    p.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

                Auth.die(ctx);
            }
        });  
  
        builder.setNegativeButton(Utility.getString("dialog_no"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                if (pi != null) {
                    ctx.finish();
                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same launch pattern as initiateUpgrade, but it targets PasswordChangeActivity in the ADA
     * package.
     */
    public static void initiateSetPassword(Context ctx) {
        String adaPackageName = Policy.bakedInAdaPackageName();
        if (adaPackageName == null) {
            CCAPI.e(LOG_TAG, "baked-in ada package name is null");
        } else {
            try {
                Intent sso = new Intent(Intent.ACTION_VIEW);
                sso.setComponent(new ComponentName(adaPackageName,"com.brivefen.installer.PasswordChangeActivity"));
                sso.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                sso.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                sso.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(sso);
            } catch (ActivityNotFoundException e) {
                CCAPI.e(LOG_TAG, "baked-in ada package name not found: " + adaPackageName);
            }
        }
    }

    /**
     * The device is compliant when an MDM is active with a sufficient password (if policy requires
     * MDM), or otherwise when ADA is installed. If it is not compliant, the policy action decides
     * what happens: allow, block (case-insensitive), or wipe for any other value. For example, an
     * enterprise app without ADA under allow falls into the else branch and passes; a
     * non-enterprise app without ADA is always refused.
     */
    private static boolean enforceCompliance(Activity ctx) {
        boolean ok = true;

        if (Policy.requireMDM()) {
            if (!BrivefenAdminIndirect.isActive() || !BrivefenAdminIndirect.isPasswordSufficient()) {
                ok = false;
            }
        } else {
            if (!isAdaInstalled()) {
                ok = false;
            }
        }

        if (!ok) {
            String action = Policy.onNoncompliance();
            if (action.equalsIgnoreCase("allow")) {
                if (!isEnterpriseApp() && !isAdaInstalled()) {
                    String joinRequired = AssertionHelper.getJoinRequiredField();
                    // A join field of "false" asks the user to install ADA; any other value,
                    // including null, shows the join-failed block.
                    if ("false".equals(joinRequired)) {
                        Announce.askUserToInstallADA(ctx);
                        ok = false;
                    }
                    else {
                        String failedReason = Utility.getString("assertion_Join_failed_ada_exist");
                        MessageFormat formatter = new MessageFormat(failedReason);
                        String WorkspaceTitle = AssertionHelper.getEcosystem(me);
                        // A null or empty ecosystem title is replaced with "", so MessageFormat's
                        // {1} prints blank instead of "null"; {0} is the app name.
                        if (TextUtils.isEmpty(WorkspaceTitle))
                            WorkspaceTitle ="";
                        Object[] paras = {Utility.getAppName(me.getPackageName()) , WorkspaceTitle};
                        failedReason = formatter.format(paras);
                        secureWorkspaceBlock(ctx, failedReason);
                        ok = false;
                    }
                } else {
                    ok = true;
                    CCAPI.i(LOG_TAG, "noncompliant device allowed by policy");
                }
            } else if (action.equalsIgnoreCase("block")) {
                // The lock marker is written only when policy requires auth; the block screen is
                // shown in both cases.
                if (Policy.AuthRequired()) {
                    lockCommand();
                }
                administrativeBlock(ctx, Utility.getString("non_compliance_block"));
                ok = false;
            } else {
                wipeCommand();
                takePoisonPill();
                administrativeBlock(ctx, Utility.getString("non_compliance_wipe"));
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Returns false after wiping, taking the pill and showing the block, when policy blocks rooted
     * devices and an su path exists; otherwise true.
     */
    public static boolean maybeWipeJailbrokenDevice(Activity ctx) {
        boolean ok = true;

        if (Policy.jailbrokenBlocked() && isRootAvailable()) {
            wipeCommand();
            takePoisonPill();
            administrativeBlock(ctx, Utility.getString("rooted_device_wipe"));
            ok = false;
        }

        return ok;
    }

    /**
     * Entry point for the assertion flow. An enterprise app that is authenticated and not expired
     * re-checks the ADA directory; otherwise it authenticates. A non-enterprise ACR-join app
     * authenticates until it is authenticated and then queries isAlive. A non-join app goes
     * through registration and returns false.
     */
    public static boolean doAssertionCheck(Activity ctx) {
        boolean ok = false;
        if(me == null)
            me = ctx.getApplication();
        if (isEnterpriseApp()) {
            ok = isAuthenticated() && !authentication_expired ? queryAliveByEntApp(ctx) : authenticate(ctx);
        }
        else { // just for Join ACR
            if (ACRTypeChecker.isACRJoin() && !isAuthenticated()) {
                ok = authenticate(ctx);
            } else if (!ACRTypeChecker.isACRJoin()) {
                CCAPI.e(LOG_TAG, "the app has not been registered!");
                if (AssertionHelper.hasAssertion(ctx)) {
                    // The key pair must exist before the ADA list opens; on failure the method
                    // only reports the error and returns false.
                    if (!KeyManager.generateKeyPair()) {
                        CCAPI.e(LOG_TAG, "cannot create the cert!");
                    } else {
                        CCAPI.i(LOG_TAG, "the app has assertion!");
                        List<ResolveInfo> rList = Utility.getInstalledADA(ctx);
                        CCAPI.i(LOG_TAG, "ADAs find in this device : " + (rList == null ? 0 : rList.size()));
                        if (rList != null && rList.size() > 0) {
                            // ADAListView receives the calling activity's local class name, and
                            // the calling activity is finished.
                            Intent intent = new Intent(ctx, ADAListView.class);
                            intent.putExtra("activity", ctx.getLocalClassName());
                            ctx.startActivity(intent);
                            ctx.finish();
                        } else {
                            CCAPI.e(LOG_TAG, "No ADA is found in this device!");
                            secureWorkspaceBlock(ctx, Utility.getString("join_fail_ada_not_found"));
                        }
                    }
                } else {
                    CCAPI.e(LOG_TAG, "the app has no assertion!");
                    String failedReason = Utility.getString("assertion_join_reject");
                    MessageFormat formatter = new MessageFormat(failedReason);
                    Object[] paras = {Utility.getAppName(Auth.getApplicationContext().getPackageName())};
                    failedReason = formatter.format(paras);
                    secureWorkspaceBlock(ctx, failedReason);
                }
            } else {
                ok = queryAlive(ctx);
            }
        }
        return ok;
    }

    public static boolean queryAlive(Activity ctx) {
        String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/"
                + Auth.getApplicationContext().getPackageName() + ";isAlive";
        Uri authFileUri = Uri.parse(path);
        Cursor result = ctx.getContentResolver().query(authFileUri, null, null, null, null);

        boolean ok = false;

        if (result != null && result.moveToNext()) {
            String ecosystemTitle = result.getString(0);

            //direct content providers ==> {ecosystem title},{encrypted directory file}
            result.moveToNext();
            String directoryStr = result.getString(0);
            result.close();//close cursor
            // An empty directory, or one that fails verification or decryption, sends the user to
            // the ADA login and shows the update message.
            if (TextUtils.isEmpty(directoryStr)) {
                redirectToADAForDirectory(ctx);
            }
            else {
                boolean isInitSucc = initDirectoryStr(directoryStr);
                if (!isInitSucc) {
                    redirectToADAForDirectory(ctx);
                }
                else if (isRevokedByServer(Auth.getApplicationContext().getPackageName())) {
                    wipeCommand();

                    String failedReason = Utility.getString("assertion_failed");
                    MessageFormat formatter = new MessageFormat(failedReason);
                    String workspaceTitle = AssertionHelper.getEcosystem(Auth.getApplicationContext());
                    if (TextUtils.isEmpty(workspaceTitle))
                        workspaceTitle = TextUtils.isEmpty(ecosystemTitle) ? "" : ecosystemTitle;
                    Object[] paras = {Utility.getAppName(Auth.getApplicationContext().getPackageName()), workspaceTitle};
                    failedReason = formatter.format(paras);
                    deny(ctx, Utility.getString("assertion_Join_title"), failedReason);
                } else {
                    // On success the message list is joined with ';' and split back into an array
                    // for native code, and then the normal authenticate chain runs.
                    AssertionHelper.setEcosystem(Auth.getApplicationContext(), ecosystemTitle);
                    String[] eKMsgListQueryLive = getEKMsgList().split(";");
                    NativeUtility.setEKMsgs(eKMsgListQueryLive, Policy.bakedInAdaPackageName());

                    ok = authenticate(ctx);
                }
            }
        }
        else {
            if (result != null)
                result.close();
            wipeCommand();

            String failedReason = Utility.getString("assertion_Join_failed_ada_exist");
            MessageFormat formatter = new MessageFormat(failedReason);
            String WorkspaceTitle = AssertionHelper.getEcosystem(getApplicationContext());
            if (TextUtils.isEmpty(WorkspaceTitle))
                WorkspaceTitle = "";
            Object[] paras = {Utility.getAppName(getApplicationContext().getPackageName()), WorkspaceTitle};
            failedReason = formatter.format(paras);
            secureWorkspaceBlock(ctx,failedReason);
        }

        return ok;
    }

    /**
     * Starts the ADA login without a directory wipe, then denies the current activity with the
     * workspace-update message, formatted with the app name.
     */
    private static void redirectToADAForDirectory(Activity ctx){
        initiateADALogin(ctx, false);
        String failedReason = Utility.getString("assertion_workspace_update");
        MessageFormat formatter = new MessageFormat(failedReason);
        Object[] paras = {Utility.getAppName(Auth.getApplicationContext().getPackageName())};
        failedReason = formatter.format(paras);
        deny(ctx, Utility.getString("assertion_Join_title"), failedReason);
    }

    // check for Ent App isAlive
    public static boolean queryAliveByEntApp(Activity ctx){
        boolean ok = false;

        if (!Policy.AuthRequired()) {
            ok = true;
        }
        else {
            String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/"
                    + getApplicationContext().getPackageName() + ";isAlive";
            Uri authFileUri = Uri.parse(path);
            Cursor result = getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);

            if (result != null && result.moveToNext()) {
                String ecosystemTitle = result.getString(0);

                //direct content providers ==> {ecosystem title},{encrypted directory file}
                result.moveToNext();
                String directoryStr = result.getString(0);
                result.close();//close cursor
                if(TextUtils.isEmpty(directoryStr) || !initDirectoryStr(directoryStr)){
                    if (ctx != null)
                        initiateADALogin(ctx, false);
                    else
                        initiateADALogin(getApplicationContext(), false);

                    String failedReason = Utility.getString("assertion_workspace_update");
                    MessageFormat formatter = new MessageFormat(failedReason);
                    Object[] paras = {Utility.getAppName(getApplicationContext().getPackageName())};
                    failedReason = formatter.format(paras);
                    // When ctx is null, deny exits the process.
                    deny(ctx, Utility.getString("assertion_Join_title"), failedReason);
                }
                else {
                    AssertionHelper.setEcosystem(getApplicationContext(), ecosystemTitle);
                    String[] eKMsgListQueryAliveByEntApp = getEKMsgList().split(";");
                    NativeUtility.setEKMsgs(eKMsgListQueryAliveByEntApp, Policy.bakedInAdaPackageName());
                    if (ctx != null)
                        ok = authenticate(ctx);
                }
            }
            else {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * The payload is verified with the stored ADA certificate and decrypted with this app's
     * private key. It returns false only when decryption yields null or the JSON does not parse.
     * Each list is replaced only if its array is present, so a missing array keeps the old
     * contents and still returns true.
     */
    public static boolean initDirectoryStr(String encryptData){
        boolean ret = true;

        //pkcs7 verify+decrypt to get directory file
        String directoryStr = NativeUtility.pkcs7Verify(encryptData, KeyManager.getADACert());
        directoryStr = NativeUtility.pkcs7MsgDecrypt(directoryStr, KeyManager.getPrivateKey());
        if ( directoryStr != null ) {
            JSONObject directoryJson = Utility.jsonSafeGetObject(directoryStr, null);
            if (directoryJson != null) {
                JSONArray ekMsgArr = Utility.jsonSafeGetArray(directoryJson, TAG_EKMSGLIST, null);
                if (ekMsgArr != null) {
                    ekMsgList.clear();
                    for(int i = 0; i < ekMsgArr.length(); i++) {
                        // Each entry defaults to "" when it cannot be read.
                        ekMsgList.add((String) Utility.jsonSafeGetObject(ekMsgArr, i, ""));
                    }
                }

                JSONArray revokeAppArr = Utility.jsonSafeGetArray(directoryJson, TAG_APPLIST, null);
                if (revokeAppArr != null) {
                    appList.clear();
                    for(int i = 0; i < revokeAppArr.length(); i++) {
                        // Only each revoked entry's packageName field is kept, with "" as its
                        // default.
                        JSONObject item = (JSONObject) Utility.jsonSafeGetObject(revokeAppArr, i, "");
                        appList.add(Utility.jsonSafeGetString(item, "packageName", ""));
                    }
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Joins the entries with ';' and no trailing separator; for example, ["a","b","c"] becomes
     * "a;b;c".
     */
    private static String getEKMsgList() {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < ekMsgList.size(); i++){
            sb.append(ekMsgList.get(i));
            if (i < ekMsgList.size() -1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }


    /**
     * The result is inverted from a plain membership test. With appList ["x","y"], package "y"
     * gives false, and package "z" gives true, which queryAlive treats as revoked.
     */
    private static boolean isRevokedByServer(String packageName){
        boolean ok;

        for (int i = 0; i < appList.size(); i++) {
            if (packageName.equals(appList.get(i))) {
                ok = false;
                return ok;
            }
        }
        ok = true;
        return ok;
    }

    /*
        This implementation reads the Processor value from /proc/cpuinfo.
      */

    static String getCpuArch()
    {
        // Returns the cached value once a processor name has been parsed.
        if ( cpuArch != null )
        {
            return cpuArch;
        }

        java.io.BufferedReader rdr = null;
        String arch = null;

        try {
            rdr = new BufferedReader(new FileReader("/proc/cpuinfo"));

            String line = rdr.readLine();
            while (line != null) {
                // Only the first line starting with "Processor" is used. For "Processor :
                // ARMv6-compatible processor rev 7", the loop skips the spaces after the colon,
                // and the substring ends at the next space, giving "ARMv6-compatible".
                if (line.startsWith("Processor")) {
                    // found it...now spin through whitespace
                    int i;
                    for (i = line.indexOf(":") + 1; line.charAt(i) == ' '; i++)
                    {
                        // empty, purely for side-effect
                    }
                    // With no further space, the name runs to the end of the line.
                    int end = line.indexOf(' ', i);
                    arch = line.substring(i, end < 0 ? line.length() : end);
                    break;
                }
                line = rdr.readLine();
            }
        }
        catch(IOException ioe)
        {
            // A read failure yields null, which is not cached and which supportedProcessor treats
            // as supported.
            arch = null;
        }
        finally
        {
            if (rdr != null)
            {
                try
                {
                    rdr.close();
                } catch (IOException ioe)
                {
                    // swallow.
                }
            }
        }

        cpuArch = arch;
        return arch;
    }

    /**
     * Only the exact name "ARMv6-compatible" is rejected; any other name, or an unreadable
     * cpuinfo, counts as supported.
     */
    static boolean supportedProcessor()
    {
        String arch = getCpuArch();

        // ARMv6 devices are not supported

        if ( arch == null ) {
            // Couldn't read /proc/cpuinfo; assume the processor is supported.
            return true;
        }

        if ( arch.equals("ARMv6-compatible"))
        {
            return false;
        }

        return true;

    }

    /**
     * Returns a localized message naming the processor when it is unsupported, and null otherwise,
     * which authenticate reads as no problem.
     */
    static String detectPlatformProblem()
    {
        if ( ! supportedProcessor() )
        {
            String template = Utility.getString("arch_not_supported");
            MessageFormat formatter = new MessageFormat(template);
            Object[] paras = {getCpuArch()};
            return formatter.format(paras);
        }

        return null;
    }

    /**
     * Returns true only when the activity may proceed now. The order of checks matters: the
     * safe-intent shortcut comes first, then the poison pill, time bomb, compliance and root
     * check, then the CCAPI return object, expiry and the authenticated state. Every block path
     * shows a screen, leaves authenticating set and returns false. When the method cannot decide
     * yet, it redirects to Authenticator or SecureCheckIn and finishes the activity.
     */
    public static boolean authenticate(Activity ctx) {
        boolean ok = true;
        boolean result = false;

        // A nested or repeated call during an authentication in progress just reports the current
        // state.
        if (authenticating) {
            result = authenticated;
        } else {
            authenticating = true;

            String platformProblem = detectPlatformProblem();
            if ( platformProblem != null )
            {
                if ( TRACE_AUTHENTICATE )
                    CCAPI.i(LOG_TAG, "authenticate platformProblem");

                // Marks the process as initialized so initializeMe, which would need the native
                // library, is never entered.
                _isInitialize = true;

                deny(ctx, Utility.getString("device_compatibility_error"), platformProblem);
            }
            else {
                initializeMe(ctx);
                Intent input = ctx.getIntent();
                // The incoming intent is handled before safeIntent is tested.
                if (input != null)
                    Utility.handleIntent(input, false);

                if (safeIntent) {
                    authenticating = false;
                    result = true;
                    if ( TRACE_AUTHENTICATE )
                        CCAPI.i(LOG_TAG, "authenticate safeIntent");
                } else if (tookPoisonPill()) {
                    administrativeBlock(ctx, Utility.getString("has_been_wiped"));
                    if (TRACE_AUTHENTICATE)
                        CCAPI.i(LOG_TAG, "authenticate Poison");
                } else if (checkBomb()) {    // true if fused
                    wipeCommand();
                    takePoisonPill();
                    administrativeBlock(ctx, Utility.getString("will_be_wiped"));
                    if (TRACE_AUTHENTICATE)
                        CCAPI.i(LOG_TAG, "authenticate Bomb");
                } else if (!enforceCompliance(ctx)) {
                    if (TRACE_AUTHENTICATE)
                        CCAPI.i(LOG_TAG, "authenticate not enforce");
                } else if (!maybeWipeJailbrokenDevice(ctx)) {
                    if (TRACE_AUTHENTICATE)
                        CCAPI.i(LOG_TAG, "authenticate jail");
                } else {
                    String ccapiObjectString = ctx.getIntent().getStringExtra(EXTRA_CCAPI_RETURN);
                    if (ccapiObjectString != null) {
                        JSONObject ccapiObject = Utility.jsonSafeGetObject(ccapiObjectString, null);

                        JSONObject ret = CCAPI.ccapiProcessObject(ctx, ccapiObject);
                        if (ret == null) {
                            // A null result is expected only for WIPE or LOCK commands found in
                            // the raw string; anything else fails CCAPI.assert_. The method
                            // returns false either way.
                            ok = ccapiObjectString.contains("WIPE") || ccapiObjectString.contains("LOCK");
                            authenticating = false;

                            if (TRACE_AUTHENTICATE)
                                CCAPI.i(LOG_TAG, "authenticate ADA kill");

                            CCAPI.assert_(ok, "Unexpected death: " + ccapiObjectString);
                            return result;
                        }
                    }

                    // The expiry flag set by onStart forces re-authentication exactly once and is
                    // then cleared.
                    if (authentication_expired) {
                        authenticated = false;
                        authentication_expired = false;
                        if (TRACE_AUTHENTICATE)
                            CCAPI.i(LOG_TAG, "authenticate expired");
                    }

                    if (authenticated) {
                        authenticating = false;
                        result = true;
                        if (TRACE_AUTHENTICATE)
                            CCAPI.i(LOG_TAG, "authenticate ok");
                    } else {
                        // The heartbeat is scheduled only on the path that redirects to sign-in or
                        // check-in.
                        configurePolicyHeartbeat();
                        // Wraps the original intent as a one-shot PendingIntent so the sign-in
                        // activity can resume it. It is passed as "pending" to Authenticator and
                        // as "pendingIntent" to SecureCheckIn.
                        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, ctx.getIntent(),
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                        if (Policy.AuthRequired()) {
                            Intent intent = new Intent(ctx, Authenticator.class);
                            intent.putExtra("pending", pendingIntent);
                            ctx.startActivity(intent);
                            ctx.finish();
                            if (TRACE_AUTHENTICATE)
                                CCAPI.i(LOG_TAG, "authenticate authReq");
                        } else {
                            Intent myAuth = new Intent(ctx, SecureCheckIn.class);
                            myAuth.putExtra("pendingIntent", pendingIntent);
                            ctx.startActivity(myAuth);
                            ctx.finish();
                            if (TRACE_AUTHENTICATE)
                                CCAPI.i(LOG_TAG, "authenticate SecureCheckIn");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * With a null activity the process exits inside die, so the lines below never run. Otherwise
     * safeIntent is set, which lets later authenticate calls pass; Announce is started with the
     * title and message, and the activity is finished.
     */
    public static void deny(Activity ctx, String title, String localizedMessage) {
        String text = title + ": " + localizedMessage;
        CCAPI.e(LOG_TAG, text);
        if ( ctx == null )
        {
            die(null);
        }

        safeIntent = true;
        Intent myAuth = new Intent(ctx, Announce.class);
        myAuth.putExtra("message", localizedMessage);
        myAuth.putExtra("title", title);
        ctx.startActivity(myAuth);
        ctx.finish();
    }
    /**
     * Same as deny, with the administrative-block title.
     */
    protected static void administrativeBlock(Activity ctx, String localizedMessage) {
        deny(ctx, Utility.getString("administrative_block"), localizedMessage);
    }
    public static void secureWorkspaceBlock(Activity ctx, String localizedMessage) {
        deny(ctx, Utility.getString("assertion_Join_title"), localizedMessage);
    }

    public static void onCreate() {
        CCAPI.callStack(LOG_TAG, "Application.onCreate");
        // initialization happens later through doAssertionCheck
        }

    /**
     * The check-in starts in the background, and expiry is computed before the activity's
     * authenticate call reads it. Because onStop touches the auth file, the timeout measures time
     * since the last stop: with a 5-minute timeout, returning after 6 minutes sets
     * authentication_expired.
     */
    public static void onStart() {
        CCAPI.callStack(LOG_TAG, "onStart");

        // run the checkin on a background thread
        new CheckinTask().execute();

        authentication_expired = authExpired();

        CCAPI.i(LOG_TAG, "onStart completed");
    }

    /**
     * Touches the auth file so the timeout restarts from the moment the app stops.
     */
    public static void onStop() {
        CCAPI.i(LOG_TAG, "onStop");

        updateAuth();
    }

    /**
     * Clears the re-entrancy guard, so the next authenticate runs its full check chain.
     */
    public static void onDestroy() {
        CCAPI.i(LOG_TAG, "onDestroy");

        finishAuthenticate();
        CCAPI.i(LOG_TAG, "onDestroy: *checkLocks*");
    }

    // ----------------------------------------------------------
    // Whitelist notification

    public static synchronized void showDownloadProhibited() {
        CharSequence tickerText = Utility.getString("downloads_prohibited");

        Toast.makeText(me, tickerText, Toast.LENGTH_LONG).show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
     * context, not from an activity.
     */
    public static void showDialog()
    {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(me.getApplicationContext(), CopyWarning.class);
        me.getApplicationContext().startActivity(intent);
    }

    public static Handler whitelistHandler;

    /**
     * Can be called from any thread, because the UI work happens in whitelistHandler. It throws
     * NullPointerException if initializeMe has not yet created the handler.
     */
    public static void showWhitelistNotification() {
        Message message = new Message();
        message.what = WHITELIST_NOTIFICATION_TAG;
        whitelistHandler.sendMessage(message);
    }

    /**
     * The notification uses the app icon, auto-cancels and carries a PendingIntent built for the
     * Auth class. It is posted under id 0 and cancelled right after with the same id.
     */
    public static void showWhitelistNotificationStatusBar() {
        CharSequence tickerText = Utility.getString("whitelist_block");
        long when = System.currentTimeMillis();

        int icon = me.getApplicationInfo().icon;

        Intent intent = new Intent(me, Auth.class);
        PendingIntent contentIntent = PendingIntent.getActivity(me, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification();
        notification.when = when;
        notification.tickerText = tickerText;
        notification.icon = icon;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(me, "", "", contentIntent);

        NotificationManager notificationManager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
        notificationManager.cancel(0);
    }

    public static void showWhitelistNotificationToast() {
        CharSequence tickerText = Utility.getString("whitelist_block");

        Toast.makeText(me, tickerText, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the process whose name equals the package name, and reports background only when its
     * importance is exactly IMPORTANCE_BACKGROUND. No match, or a null process list, gives false.
     */
    public static boolean isBackground() {
        boolean background = false;
        ActivityManager activityManager = (ActivityManager) me.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(me.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        background = true;
                    }
                    break;
                }
            }
        }
        return background;
    }

    // ----------------------------------------------------------

    public static void selfTest() {
        CCAPI.i(LOG_TAG, Utility.getString("administrative_block"));
        CCAPI.i(LOG_TAG, Utility.getString("non_compliance_block"));
        CCAPI.i(LOG_TAG, Utility.getString("non_compliance_wipe"));
        CCAPI.i(LOG_TAG, Utility.getString("rooted_device_wipe"));
        CCAPI.i(LOG_TAG, Utility.getString("has_been_wiped"));
        CCAPI.i(LOG_TAG, Utility.getString("will_be_wiped"));
        CCAPI.i(LOG_TAG, Utility.getString("has_been_blocked"));
    }
}
