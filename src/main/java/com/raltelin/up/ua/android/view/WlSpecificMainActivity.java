/*
 * Declares the main activity methods that go beyond the plain Activity API: building menus from
 * Action arrays, and tracking the widget dialog currently shown. Several methods repeat signatures
 * from WlFragmentActivity, so one implementation satisfies both.
 */
package com.raltelin.up.ua.android.view;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import com.raltelin.up.ua.common.action.Action;

public interface WlSpecificMainActivity {


    /**
     * Adds actions into menu
     *
     * @param menu    menu
     * @param actions actions
     */
    void addMenuActions(Menu menu, Action[] actions);

    void onCreate(Bundle savedInstanceState);

    boolean onPrepareOptionsMenu(Menu menu);

    void showMenu(Action[] actions);

    void onOptionsMenuClosed(Menu menu);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    /**
     * The calendar widget passes its dialog here just before showing it, and passes null whenever
     * that dialog closes.
     */
    public void setCurrentWidgetDialogIfAny(AlertDialog dialog);

    void onDestroy();
}
