/*
 * Hosts the app's current UI frame and forwards lifecycle, menu, back-key and configuration events
 * to it. The application object keeps the current frame and the main activity, so when Android
 * recreates this activity, onCreate moves the frame's existing content view into the new instance
 * instead of rebuilding it. Links in the launching intent or a new intent are passed to the
 * platform as commands. The options menu is filled from a snapshot of actions that stays fixed
 * while the menu is open, and each item runs its action through a MenuItemClickListener.
 */
package com.raltelin.up.ua.android.view;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidPlatform;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;

/**
 * The main activity for our app.
 */
public final class MainActivity extends FragmentActivity implements WlMainActivity {

    /**
     * Snapshot shown in the options menu; it is set while the menu is open or after showMenu, and
     * cleared when the menu closes.
     */
    private Action[] actions;
    /**
     * Set through setCurrentWidgetDialogIfAny and dismissed in onDestroy.
     */
    private AlertDialog currentWidgetDialogIfAny;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // For such launches only the framework's onCreate runs, and none of the app setup below is
        // done.
        if (ACRTypeChecker.isACRLaunch(this)) {
            super.onCreate(savedInstanceState);
            return;
        }

        // Passing null skips restoring any saved instance state.
        super.onCreate(null);

        AbstractMainApplication app = (AbstractMainApplication) this.getApplicationContext();
        WlMainActivity previousMainActivity = app.getWlMainActivity();
        // The previous activity is read before this one is registered; null means this is the
        // first creation in the process.
        app.setMainActivity(this);

        if (previousMainActivity == null) {
            com.raltelin.up.ua.common.util.Log.debug("Creating MainActivity the first time.");

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Log.info("Display metrics: " + metrics);

            // The UI platform is set only on the first creation; later creations reuse it.
            AndroidPlatform.setUiPlatform((AndroidPlatform) Platform.getInstance());
        } else {
            com.raltelin.up.ua.common.util.Log.debug("Creating MainActivity again.");

            // If the main activity is being destroyed and recreated, it needs to
            // replace its old view with the view associated with the current frame.

            AndroidUiPlatformFrame frame = getCurrentFrameIfAny();
            View view = null;
            if (frame != null) {
                setTitle(frame.getTitle());
                view = frame.getContentViewIfAny();
            }
            if (view != null) {
                // A view can have only one parent, so it is detached from the old activity's
                // hierarchy before setContentView adopts it.
                ViewParent oldParent = view.getParent();
                if (oldParent != null) {
                    ((ViewGroup) oldParent).removeView(view);
                }

                setContentView(view);
            }
        }
        // A link is run once, not again when Android re-creates the activity.
        if (savedInstanceState == null) {
            runLinkCommandIfAny();
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes runLinkCommandIfAny read the new data string rather
        // than the original one.
        setIntent(intent);
        runLinkCommandIfAny();
    }

    private void runLinkCommandIfAny() {
        // The intent's data URI as a string; when it is null, no command runs.
        final String linkIfAny = getIntent().getDataString();
        if (linkIfAny != null) {
            ((AndroidPlatform) Platform.getInstance()).runCommand(linkIfAny);
        }
    }

    @Override
    public void onDestroy() {
        // When this check is true, the platform shutdown and dialog dismissal below are skipped.
        if (ACRTypeChecker.ACRDestroyLaunch()) {
            super.onDestroy();
            return;
        }

        super.onDestroy();

        ((AndroidPlatform) Platform.getInstance()).onDestroy();

        com.raltelin.up.ua.common.util.Log.debug("Destroying MainActivity.");

        if (currentWidgetDialogIfAny != null) {
            currentWidgetDialogIfAny.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Handle change when device orientation is changed from landscape
        // to portrait and vice versa.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            
            // Only landscape and portrait changes reach the frame; other configuration changes are
            // left to the framework.
            AndroidUiPlatformFrame frame = getCurrentFrameIfAny();
            if (frame != null)  {
                frame.handleContentBoundsChange();
            }
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        actions = null; // Clear the state saved when the menu was open.
        
        AndroidUiPlatformFrame frame = getCurrentFrameIfAny();
        if (frame != null) {
            // The frame loses focus whenever the menu closes, whether or not an item was chosen.
            frame.clearFocus();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, but while actions is set it is reused, so an open
        // menu keeps the same items even if the frame's actions change.
        menu.clear();

        AndroidUiPlatformFrame frame = getCurrentFrameIfAny();

        // The following prevents the menu contents from changing
        // out from underneath you while it is open.
        
        if (actions == null) { // Menu is not currently open.
            if (frame != null) {
                actions = frame.getFrameActions();
            }
        }

        addMenuActions(menu, actions);

        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the frame alone decides what back does,
        // including whether anything closes.
        AndroidUiPlatformFrame frame = getCurrentFrameIfAny();
        
        if (frame != null) {            
            frame.handleBackPress();
        }
    }
    
    @Override 
    public void onPause() {
        super.onPause();
        
        // Mark the app as being in the background.

        ((AndroidPlatform) Platform.getInstance()).getAndroidBackgroundState().setIsInBackground(true);
    }
    
    @Override 
    public void onResume() {
        super.onResume();
        
        // Mark the app as being in the foreground.

        ((AndroidPlatform) Platform.getInstance()).getAndroidBackgroundState().setIsInBackground(false);
    }

    /**
     * Intentionally saves no instance state.
     */
    public void onSaveInstanceState(Bundle bundle) {
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.android.view.WlMainActivity#addMenuActions(android.view.Menu, com.raltelin.up.ua.common.action.Action[])
     */
    public void addMenuActions(Menu menu, Action[] actions) {
        // Null entries are skipped. Item order follows the array index, and every item has group 0
        // and id 0, so each item's listener, not its id, ties it to its action.
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                if (actions[i] != null) {
                    MenuItem menuItem = menu.add(0, 0, i, actions[i].getLabel());
                    menuItem.setOnMenuItemClickListener(new MenuItemClickListener(actions[i], this));
                    setIconForMenuItem(menuItem);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.raltelin.up.ua.android.view.WlMainActivity#showMenu(com.raltelin.up.ua.common.action.Action[])
     */
    public void showMenu(final Action[] actions) {
        // Setting actions before opening makes onPrepareOptionsMenu show exactly these instead of
        // the frame's actions.
        this.actions = actions;
        this.openOptionsMenu();
    }
    
    /* (non-Javadoc)
     * @see com.raltelin.up.ua.android.view.WlMainActivity#setCurrentWidgetDialogIfAny(android.app.AlertDialog)
     */
    public void setCurrentWidgetDialogIfAny(AlertDialog dialog) {
        this.currentWidgetDialogIfAny = dialog;
    }

    /**
     * Icons are chosen by exact title text; any other title gets no icon.
     */
    private static void setIconForMenuItem(final MenuItem menuItem) {
        CharSequence title = menuItem.getTitle();
        if ("Settings".equals(title)) {
            menuItem.setIcon(android.R.drawable.ic_menu_manage);
        } else if ("Refresh".equals(title)) {
            menuItem.setIcon(android.R.drawable.ic_menu_rotate);
        } else if ("Add Bookmark".equals(title)) {
            menuItem.setIcon(android.R.drawable.ic_menu_add);
        } else if ("My Bookmarks".equals(title)) {
            menuItem.setIcon(android.R.drawable.ic_input_get);
        }
    }

    private AndroidUiPlatformFrame getCurrentFrameIfAny() {
        AbstractMainApplication app = (AbstractMainApplication) getApplicationContext();
        return app.getCurrentFrameIfAny();
    }

    @Override
    public void onStart() {
        // The Initializer hooks run before the framework's onStart and onStop, and only when
        // runAsWrappedApp is true.
        if (ACRTypeChecker.runAsWrappedApp()) {
            Initializer.onStart(this);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (ACRTypeChecker.runAsWrappedApp()) {
            Initializer.onStop();
        }
        super.onStop();
    }


    /**
     * Click listener for our menu items.
     *
     * Each listener holds the specific action represented by its menu item
     * and executes it when the item is clicked.
     */
    public static final class MenuItemClickListener 
            implements MenuItem.OnMenuItemClickListener {
        
        /**
         * The constructor rejects null with IllegalArgumentException.
         */
        private final Action action; // Cannot be null.
        private final MainActivity mainActivity;
        
        /**
         * Constructor.
         * 
         * @param action the action
         * @param mainActivity the main activity
         */
        public MenuItemClickListener(final Action action, MainActivity mainActivity) {
            if (action == null) {
                throw new IllegalArgumentException();
            }
            
            this.action = action;
            this.mainActivity = mainActivity;
        }
        
        /* (non-Javadoc)
         * @see android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)
         */
        public boolean onMenuItemClick(MenuItem item) {
            
            // Focus is cleared before the action runs, as happens when the menu closes.
            AndroidUiPlatformFrame frame = mainActivity.getCurrentFrameIfAny();
            if (frame != null) {
                frame.clearFocus();
            }
            
            action.execute();          
            // Returning true marks the click as handled.
            return true;
        }
    }

}
