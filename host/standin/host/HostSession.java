/*
 * Stand-in for the device (the host's part): inside a Robolectric sandbox it builds the app's
 * Application and launcher activity as the manifest names them, starts the activities the app asks
 * for, and plays the user's steps from the file named by the system property host.steps:
 *   tap TEXT | doubletap TEXT | type FIELD TEXT | menu [ITEM] | back | wait [SECONDS] | screenshot NAME
 *   | link URI (a VIEW intent with that data to the launcher activity) | location LAT LNG (a GPS fix)
 *   | restart | background SECONDS | scan [TEXT]
 * TEXT may also be a point X,Y in pixels of the top window (for what shows no text, e.g. an icon).
 * FIELD is a 1-based index of the text fields on screen, a field's hint, or the label shown before
 * it. After each step it prints the texts drawn on the screen; screenshots are PNGs under target/.
 * Run by Host; not a test.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.host.TextShadows.Text;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ScrollView;

import com.android.internal.view.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = {TextShadows.CanvasShadow.class, TextShadows.PictureShadow.class, DeviceCamera.CameraShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public final class HostSession {

    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Pattern POINT = Pattern.compile("(\\d+),(\\d+)");

    /** An activity the host has built, with who started it and for which request. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        int requestCode;
        boolean started;
    }

    /** A window of the top activity (its own, a dialog's, a popup's) and what it shows. */
    private static final class Win {
        View root;
        String name;
        List<Text> texts = new ArrayList<>();
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private ShadowActivity lastShadow;
    private int toastsSeen;
    private final List<Notification> notificationsSeen = new ArrayList<>();
    private final File outDir = new File("target");
    private Intent launch;

    @Test
    public void run() throws Exception {
        if (System.getenv("HOST_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.err;
        }
        File steps = new File(System.getProperty("host.steps"));
        // The device is a phone: it has telephony (the dialer itself is not here).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        System.out.println("host: application " + RuntimeEnvironment.getApplication().getClass().getName());
        DeviceCamera.install();
        start(launch, null, -1);
        settle();
        printScreen();

        try (BufferedReader in = Files.newBufferedReader(steps.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int n = 0;
            while ((line = in.readLine()) != null) {
                n++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                line = expand(line);
                String[] cmd = line.split("\\s+", 2);
                String rest = cmd.length > 1 ? cmd[1].trim() : "";
                System.out.println();
                System.out.println("> " + line);
                if (stack.isEmpty()) {
                    System.out.println("host: no activity is running");
                    break;
                }
                try {
                    switch (cmd[0]) {
                        case "tap":
                            tap(unquote(rest));
                            break;
                        case "doubletap":
                            doubleTap(unquote(rest));
                            break;
                        case "type":
                            type(rest);
                            break;
                        case "menu":
                            menu(unquote(rest));
                            break;
                        case "back":
                            back();
                            break;
                        case "wait":
                            waitFor(rest);
                            break;
                        case "screenshot":
                            screenshot(unquote(rest));
                            break;
                        case "link":
                            link(unquote(rest));
                            break;
                        case "location":
                            location(rest);
                            break;
                        case "restart":
                            restart();
                            break;
                        case "background":
                            background(rest);
                            break;
                        case "scan":
                            List<View> roots = new ArrayList<>();
                            for (Win win : windows()) {
                                roots.add(win.root);
                            }
                            DeviceCamera.scan(roots, unquote(rest));
                            break;
                        default:
                            throw new IllegalArgumentException(steps + ":" + n + ": unknown step " + cmd[0]);
                    }
                    settle();
                } catch (RuntimeException e) {
                    // A step the screen does not allow, or the app failing: said where the screens are.
                    System.out.println("host: step " + n + " failed: " + e);
                    throw e;
                }
                printScreen();
            }
        }
    }

    // ---- activities -------------------------------------------------------------------------

    private void start(Intent intent, Entry caller, int requestCode) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            System.out.println("host: no activity here handles " + intent);
            if (caller != null && requestCode >= 0) {
                shadowOf(caller.activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Entry top = stack.peek();
        if (top != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Entry e : stack) {
                if (e.activity.getClass() == cls) {
                    while (stack.peek() != e) {
                        Entry gone = stack.pop();
                        gone.controller.pause().stop().destroy();
                    }
                    e.controller.newIntent(intent);
                    if (e != top) {
                        e.controller.restart().resume().topActivityResumed(true);
                    }
                    return;
                }
            }
        }
        if (top != null && top.started) {
            top.controller.pause();
        }
        Entry e = new Entry();
        e.caller = requestCode >= 0 ? caller : null;
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        stack.push(e);
        System.out.println("host: starting " + cls.getName());
        // An activity that finishes in onCreate is never started, as on a device.
        e.controller.create();
        if (!e.activity.isFinishing()) {
            e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            e.started = true;
        }
        lastShadow = shadowOf(e.activity);
        if (top != null && top.started) {
            top.controller.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null) {
                name = ri.activityInfo.name;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs the main looper and follows the activities the app starts and finishes, until the
     * screen has stayed the same for a few rounds (the app's threads get real time too).
     */
    private void settle() {
        String last = null;
        int still = 0;
        for (int round = 0; round < 50 && still < 3; round++) {
            idle(Duration.ofMillis(100));
            followActivities();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            String now = stack.isEmpty() ? "" : screenText();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    private void followActivities() {
        if (!stack.isEmpty()) {
            reopenableOptionsPanel(stack.peek().activity.getWindow());
        }
        for (int round = 0; round < 100; round++) {
            idle(Duration.ZERO);
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                GlSurfaces.give(root);
            }
            boolean changed = false;
            ShadowActivity.IntentForResult next;
            while (lastShadow != null && (next = lastShadow.getNextStartedActivityForResult()) != null) {
                start(next.intent, stack.peek(), next.requestCode);
                changed = true;
            }
            for (Entry e : new ArrayList<>(stack)) {
                if (e.activity.isFinishing()) {
                    finish(e);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /**
     * Android 15's legacy options panel (the app's openOptionsMenu, e.g. the menu of the icon beside
     * a value) opens once per activity: closePanel drops the panel's shown view without asking for
     * a new decor, and openPanel then finds no items. A closed panel is marked for a new decor, as
     * older Android rebuilt it, so that each openOptionsMenu shows it again.
     */
    private static void reopenableOptionsPanel(Window window) {
        try {
            Object st = optionsPanel(window);
            if (st != null && !panelField(st, "isOpen").getBoolean(st) && panelField(st, "decorView").get(st) != null) {
                panelField(st, "refreshDecorView").setBoolean(st, true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The menu of the window's legacy options panel while the app has it open, else null. */
    private static MenuBuilder openOptionsPanelMenu(Window window) {
        try {
            Object st = optionsPanel(window);
            return (st != null && panelField(st, "isOpen").getBoolean(st)) ? (MenuBuilder) panelField(st, "menu").get(st) : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state of the window's legacy options panel (PhoneWindow.PanelFeatureState), or null. */
    private static Object optionsPanel(Window window) throws ReflectiveOperationException {
        try {
            Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            getPanelState.setAccessible(true);
            return getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
        } catch (NoSuchMethodException e) {
            return null; // not a PhoneWindow: no legacy panel
        }
    }

    private static Field panelField(Object st, String name) throws NoSuchFieldException {
        Field f = st.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void finish(Entry e) {
        boolean wasTop = stack.peek() == e;
        stack.remove(e);
        System.out.println("host: finished " + e.activity.getClass().getName());
        if (!e.started) {
            e.controller.destroy();
            return;
        }
        if (!wasTop) {
            e.controller.stop().destroy();
            return;
        }
        e.controller.pause();
        Entry below = stack.peek();
        if (below != null) {
            below.controller.restart();
            if (e.caller == below) {
                ShadowActivity s = shadowOf(e.activity);
                shadowOf(below.activity).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
            }
            below.controller.resume().topActivityResumed(true);
            lastShadow = shadowOf(below.activity);
        }
        e.controller.stop().destroy();
    }

    private static void idle(Duration d) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        if (!d.isZero()) {
            looper.idleFor(d);
        }
    }

    // ---- steps ------------------------------------------------------------------------------

    private void tap(String what) {
        List<Win> wins = windows();
        Matcher point = POINT.matcher(what);
        if (point.matches()) {
            touch(wins.get(wins.size() - 1).root, Integer.parseInt(point.group(1)), Integer.parseInt(point.group(2)));
            return;
        }
        for (int i = wins.size() - 1; i >= 0; i--) {
            Text t = find(wins.get(i).texts, what);
            if (t != null && t.y > wins.get(i).root.getHeight() && scrollBy(wins.get(i).root, (int) t.y - wins.get(i).root.getHeight() / 2)) {
                // Below the window: scrolled up into view first, as a user would.
                tap(what);
                return;
            }
            if (t != null) {
                touch(wins.get(i).root, t.x + t.w / 2, t.y - t.size / 3);
                return;
            }
        }
        throw new IllegalArgumentException("no text \"" + what + "\" on the screen");
    }

    /** Two taps at the text inside Android's double-tap window: the second press 60 ms after the first release. */
    private void doubleTap(String what) {
        tap(what);
        idle(Duration.ofMillis(60));
        tap(what);
    }

    /** Scrolls the first scroll view of the window by dy pixels; false when it can't scroll further. */
    private static boolean scrollBy(View v, int dy) {
        if (v instanceof ScrollView) {
            int before = v.getScrollY();
            ((ScrollView) v).scrollBy(0, dy);
            idle(Duration.ofMillis(100));
            return v.getScrollY() != before;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (scrollBy(((ViewGroup) v).getChildAt(i), dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Text find(List<Text> texts, String what) {
        for (Text t : texts) {
            if (t.s.trim().equals(what)) {
                return t;
            }
        }
        for (Text t : texts) {
            if (t.s.trim().equalsIgnoreCase(what)) {
                return t;
            }
        }
        for (Text t : texts) {
            if (t.s.contains(what)) {
                return t;
            }
        }
        return null;
    }

    /** A tap as a touch screen gives it: down and up at one point of the window. */
    private static void touch(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(ev);
        ev.recycle();
        idle(Duration.ofMillis(60));
        ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void type(String rest) {
        String field;
        String text;
        if (rest.startsWith("\"")) {
            int end = rest.indexOf('"', 1);
            field = rest.substring(1, end);
            text = rest.substring(end + 1).trim();
        } else {
            String[] p = rest.split("\\s+", 2);
            field = p[0];
            text = p.length > 1 ? p[1] : "";
        }
        text = unquote(text);
        List<Win> wins = windows();
        Win win = wins.get(wins.size() - 1);
        List<EditText> edits = new ArrayList<>();
        collectEdits(win.root, edits);
        EditText target = null;
        if (field.matches("\\d+")) {
            int i = Integer.parseInt(field) - 1;
            target = i >= 0 && i < edits.size() ? edits.get(i) : null;
        }
        for (EditText e : edits) {
            if (target == null && e.getHint() != null && e.getHint().toString().trim().equalsIgnoreCase(field)) {
                target = e;
            }
        }
        if (target == null) {
            target = fieldAfterLabel(win, edits, field);
        }
        if (target == null) {
            throw new IllegalArgumentException("no text field \"" + field + "\" on the screen");
        }
        int[] at = new int[2];
        target.getLocationInWindow(at);
        touch(win.root, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        idle(Duration.ofMillis(100));
        // What an input method does: replace the field's text through its input connection.
        InputConnection ic = target.onCreateInputConnection(new EditorInfo());
        if (ic != null) {
            ic.beginBatchEdit();
            ic.setSelection(0, target.getText().length());
            ic.commitText(text, 1);
            ic.endBatchEdit();
        } else {
            target.getText().replace(0, target.getText().length(), text);
        }
    }

    private static void collectEdits(View v, List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText && v.isEnabled()) {
            out.add((EditText) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectEdits(g.getChildAt(i), out);
            }
        }
    }

    /** The field nearest after (right of, or below) the shown label. */
    private static EditText fieldAfterLabel(Win win, List<EditText> edits, String label) {
        Text t = null;
        for (Text c : win.texts) {
            String s = c.s.trim();
            if (s.endsWith(":")) {
                s = s.substring(0, s.length() - 1).trim();
            }
            if (s.equalsIgnoreCase(label)) {
                t = c;
                break;
            }
        }
        if (t == null) {
            return null;
        }
        EditText best = null;
        double bestD = Double.MAX_VALUE;
        for (EditText e : edits) {
            int[] at = new int[2];
            e.getLocationInWindow(at);
            float cy = at[1] + e.getHeight() / 2f;
            float labelY = t.y - t.size / 3;
            boolean right = at[0] >= t.x + t.w - 1 && Math.abs(cy - labelY) < e.getHeight();
            boolean below = at[1] >= t.y - t.size;
            if (!right && !below) {
                continue;
            }
            double d = right ? at[0] - (t.x + t.w) : (at[1] - t.y) + Math.abs(at[0] - t.x);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** The options menu as the window's panel shows it; with ITEM, that item is picked. */
    private void menu(String item) {
        Window.Callback a = menuWindow();
        // While the app's own options panel is open (its openOptionsMenu), the menu is that one.
        MenuBuilder open = openOptionsPanelMenu(stack.peek().activity.getWindow());
        MenuBuilder menu = open;
        if (menu == null) {
            menu = new MenuBuilder(stack.peek().activity);
            menu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder m, MenuItem i) {
                    return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, i);
                }

                @Override
                public void onMenuModeChange(MenuBuilder m) {
                }
            });
            if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                    || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                System.out.println("host: the window shows no options menu");
                return;
            }
        }
        StringBuilder shown = new StringBuilder();
        MenuItem pick = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if (!mi.isVisible()) {
                continue;
            }
            shown.append(shown.length() == 0 ? "" : " | ").append(mi.getTitle());
            if (pick == null && !item.isEmpty() && String.valueOf(mi.getTitle()).trim().equalsIgnoreCase(item)) {
                pick = mi;
            }
        }
        System.out.println("menu: " + shown);
        if (item.isEmpty()) {
            closed(a, menu, open);
            return;
        }
        if (pick == null) {
            closed(a, menu, open);
            throw new IllegalArgumentException("no menu item \"" + item + "\"");
        }
        menu.performItemAction(pick, 0);
        closed(a, menu, open);
    }

    /** The host's own menu is closed; the app's open panel closes itself when an item is picked. */
    private static void closed(Window.Callback a, MenuBuilder menu, MenuBuilder open) {
        if (open == null) {
            a.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
        }
    }

    /** Who gets the menu key: the top window's owner (a dialog's own menu, e.g. the progress dialog's Cancel), else the activity. */
    private Window.Callback menuWindow() {
        List<Win> wins = windows();
        View root = wins.get(wins.size() - 1).root;
        try {
            Field window = root.getClass().getDeclaredField("mWindow");
            window.setAccessible(true);
            Window.Callback owner = ((Window) window.get(root)).getCallback();
            if (owner != null) {
                return owner;
            }
        } catch (NoSuchFieldException e) {
            // not a window of its own (a popup)
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return stack.peek().activity;
    }

    /** The back key, given to the top window. */
    private void back() {
        List<Win> wins = windows();
        View root = wins.get(wins.size() - 1).root;
        long t = SystemClock.uptimeMillis();
        boolean down = root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        boolean up = root.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        if (!down && !up) {
            System.out.println("host: back not handled");
        }
    }

    /** The top activity destroyed and created again, as on a configuration change. */
    private void restart() {
        Entry top = stack.peek();
        top.controller.recreate();
        top.activity = top.controller.get();
        lastShadow = shadowOf(top.activity);
    }

    /**
     * The user leaves the app and comes back SECONDS later: the top activity is stopped, the device's
     * clock moves on (the looper's clock, and the app's files grow that much older, as the app reads
     * the time of day, which the host cannot move, against their times), and it is started again.
     */
    private void background(String seconds) {
        Entry top = stack.peek();
        top.controller.pause().stop();
        long ms = (long) (Double.parseDouble(seconds) * 1000);
        idle(Duration.ofMillis(ms));
        age(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir), ms);
        top.controller.restart().resume().topActivityResumed(true);
    }

    private static void age(File f, long ms) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            age(in[i], ms);
        }
        f.setLastModified(f.lastModified() - ms);
    }

    /** A link opened on the device: a VIEW intent to the launcher activity, given to it when it runs. */
    private void link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(launch.getComponent());
        for (Entry e : stack) {
            if (e.activity.getClass().getName().equals(launch.getComponent().getClassName())) {
                e.controller.newIntent(intent);
                return;
            }
        }
        start(intent, null, -1);
    }

    /** A fix of the device's GPS: "LAT LNG" in degrees. */
    private static void location(String rest) {
        String[] p = rest.split("\\s+");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(p[0]));
        fix.setLongitude(Double.parseDouble(p[1]));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    /** Lets the app's threads work: with SECONDS that long, else until the screen stays still for 2 s. */
    private void waitFor(String seconds) throws InterruptedException {
        long start = System.currentTimeMillis();
        long max = seconds.isEmpty() ? 30000 : (long) (Double.parseDouble(seconds) * 1000);
        String last = null;
        long stillSince = start;
        while (System.currentTimeMillis() - start < max && !stack.isEmpty()) {
            Thread.sleep(100);
            idle(Duration.ofMillis(100));
            followActivities();
            if (seconds.isEmpty() && !stack.isEmpty()) {
                String now = screenText();
                if (!now.equals(last)) {
                    last = now;
                    stillSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - stillSince >= 2000) {
                    return;
                }
            }
        }
    }

    private void screenshot(String name) throws Exception {
        List<Win> wins = windows();
        View main = wins.get(0).root;
        int w = main.getRootView().getWidth();
        int h = main.getRootView().getHeight();
        Bitmap bmp = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        for (Win win : wins) {
            View v = win.root;
            int x = 0;
            int y = 0;
            if (v != main && v.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                x = place(lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK, lp.x, v.getWidth(), w,
                        Gravity.LEFT, Gravity.RIGHT);
                y = place(lp.gravity & Gravity.VERTICAL_GRAVITY_MASK, lp.y, v.getHeight(), h,
                        Gravity.TOP, Gravity.BOTTOM);
            }
            c.save();
            c.translate(x, y);
            v.draw(c);
            c.restore();
        }
        outDir.mkdirs();
        File f = new File(outDir, name.endsWith(".png") ? name : name + ".png");
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getPath());
    }

    private static int place(int gravity, int offset, int size, int screen, int start, int end) {
        if (gravity == start) {
            return offset;
        }
        if (gravity == end) {
            return screen - size - offset;
        }
        return (screen - size) / 2 + offset;
    }

    // ---- the screen -------------------------------------------------------------------------

    /** The windows of the top activity, bottom first, each with the texts it draws. */
    private List<Win> windows() {
        Activity top = stack.peek().activity;
        View decor = top.getWindow().peekDecorView();
        Set<IBinder> tokens = new HashSet<>();
        tokens.add(top.getWindow().getAttributes().token);
        if (decor != null) {
            tokens.add(decor.getWindowToken());
        }
        List<View> all = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        List<Win> wins = new ArrayList<>();
        boolean grew = true;
        Set<View> taken = new HashSet<>();
        while (grew) {
            grew = false;
            for (View v : all) {
                if (taken.contains(v) || v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow()) {
                    continue;
                }
                IBinder token = v.getLayoutParams() instanceof WindowManager.LayoutParams
                        ? ((WindowManager.LayoutParams) v.getLayoutParams()).token : null;
                if (v == decor || (token != null && tokens.contains(token))) {
                    taken.add(v);
                    tokens.add(v.getWindowToken());
                    grew = true;
                }
            }
        }
        for (View v : all) {
            if (taken.contains(v)) {
                Win win = new Win();
                win.root = v;
                win.name = v == decor ? top.getClass().getSimpleName() : windowName(v);
                record(win);
                wins.add(win);
            }
        }
        if (wins.isEmpty() && decor != null) {
            Win win = new Win();
            win.root = decor;
            win.name = top.getClass().getSimpleName();
            record(win);
            wins.add(win);
        }
        return wins;
    }

    private static String windowName(View v) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                || lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL) {
            return "popup";
        }
        return "dialog";
    }

    /** Draws the window's views on a canvas whose texts the host notes, with their places. */
    private static void record(Win win) {
        View v = win.root;
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        TextShadows.WATCHED.put(c, win.texts);
        v.draw(c);
        TextShadows.WATCHED.remove(c);
        bmp.recycle();
    }

    private String screenText() {
        StringBuilder sb = new StringBuilder();
        for (Win win : windows()) {
            sb.append('[').append(win.name).append("]\n");
            for (String line : lines(win.texts)) {
                sb.append("  ").append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private void printScreen() {
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) {
            toastsSeen = toasts;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Notifications the app posted since the last step (the status bar is the device's).
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notificationsSeen.stream().noneMatch(seen -> seen == n)) {
                notificationsSeen.add(n);
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (stack.isEmpty()) {
            System.out.println("(no activity)");
            return;
        }
        System.out.print(screenText());
        if (System.getenv("HOST_VIEWS") != null) {
            for (Win win : windows()) {
                dump(win.root, "  ");
            }
        }
    }

    /** The view tree, when the environment has HOST_VIEWS. */
    private static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getName() + " " + v.getLeft() + "," + v.getTop() + " "
                + v.getWidth() + "x" + v.getHeight() + (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Texts in reading order, those on one baseline joined into a line. */
    private static List<String> lines(List<Text> texts) {
        List<Text> sorted = new ArrayList<>(texts);
        sorted.removeIf(t -> t.s.trim().isEmpty());
        sorted.sort((a, b) -> Float.compare(a.y, b.y));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < sorted.size();) {
            List<Text> row = new ArrayList<>();
            Text first = sorted.get(i);
            while (i < sorted.size() && sorted.get(i).y - first.y < first.size / 2) {
                row.add(sorted.get(i++));
            }
            row.sort((a, b) -> Float.compare(a.x, b.x));
            StringBuilder line = new StringBuilder();
            Text prev = null;
            for (Text t : row) {
                if (prev != null) {
                    line.append(t.x - (prev.x + prev.w) > t.size / 6 ? "  " : "");
                }
                line.append(t.s);
                prev = t;
            }
            out.add(line.toString());
        }
        return out;
    }

    // ---- the steps file ---------------------------------------------------------------------

    private static String expand(String line) {
        Matcher m = PROPERTY.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = System.getProperty(m.group(1));
            if (v == null) {
                throw new IllegalArgumentException("no value for ${" + m.group(1) + "}");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
