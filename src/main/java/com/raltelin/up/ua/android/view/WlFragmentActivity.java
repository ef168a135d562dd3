/*
 * Declares, as an interface, the public API of an Android activity that other code calls on the
 * main activity, so callers can hold it by this type instead of a concrete Activity class. The
 * signatures copy those of android.app.Activity, so an Activity subclass meets most of them by
 * inheritance alone. Lifecycle callbacks that Activity declares protected must be overridden as
 * public. A few methods must come from an Activity subclass that defines them.
 */
package com.raltelin.up.ua.android.view;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public interface WlFragmentActivity {
    /**
     * Returns the framework android.app.FragmentManager, not a support-library one, so it matches
     * Activity's own getter.
     */
    FragmentManager getFragmentManager();
    /**
     * Has the same signature as the LayoutInflater.Factory hook that Activity implements, so
     * inflation can be customised by element name; a null result lets default inflation proceed.
     */
    View onCreateView(String name, Context context, AttributeSet attrs);

    public void startActivity(Intent intent);

    public boolean startNextMatchingActivity(Intent intent);

    public ComponentName getCallingActivity();

    public String getCallingPackage();

    public int getRequestedOrientation();

    /**
     * Takes an ActivityInfo screen-orientation constant, the same value that
     * getRequestedOrientation returns.
     */
    public void setRequestedOrientation(int requestedOrientation);

    public int getTaskId();

    public boolean isTaskRoot();

    public boolean moveTaskToBack(boolean nonRoot);


    /**
     * Activity declares this protected, and interface methods are public, so the implementer has
     * to re-declare it public.
     */
    public void onSaveInstanceState(Bundle outState);


    public int getChangingConfigurations();


    public Object getLastNonConfigurationInstance();


    /**
     * Neither this nor onRetainCustomNonConfigurationInstance is declared by android.app.Activity
     * itself, so the implementing class must inherit them from an Activity subclass that provides
     * them, or write them.
     */
    public Object getLastCustomNonConfigurationInstance();


    public Object onRetainCustomNonConfigurationInstance();


    public boolean isChild();


    public Activity getParent();


    public Intent getIntent();


    public void setIntent(Intent newIntent);


    public void setResult(int resultCode);


    public void setResult(int resultCode, Intent data);


    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas);


    public CharSequence onCreateDescription();


    /**
     * Like onPause and onDestroy, this is protected in Activity, so the implementation has to
     * widen it to public.
     */
    public void onResume();


    public void onPause();


    public void onLowMemory();


    public void onDestroy();


    public Window getWindow();


    public LayoutInflater getLayoutInflater();


    public MenuInflater getMenuInflater();


    public void setTitle(CharSequence title);


    public void setTitle(int titleId);


    public void setTitleColor(int textColor);


    public CharSequence getTitle();


    public int getTitleColor();


    public void onConfigurationChanged(Configuration newConfig);


    public void recreate();


    public void setContentView(View view, ViewGroup.LayoutParams params);


    public void addContentView(View view, ViewGroup.LayoutParams params);


    public void setContentView(View view);


    public void setContentView(int layoutResID);


    public View getCurrentFocus();


    public boolean hasWindowFocus();


    public Object getSystemService(String name);


    public void setTheme(int resid);


    public void onWindowAttributesChanged(WindowManager.LayoutParams params);


    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch);


    public void triggerSearch(String query, Bundle appSearchData);


    public void takeKeyEvents(boolean get);

    public boolean dispatchTouchEvent(MotionEvent ev);

    public boolean dispatchTrackballEvent(MotionEvent ev);

    public boolean dispatchGenericMotionEvent(MotionEvent ev);


    public boolean onCreatePanelMenu(int featureId, Menu menu);


    public boolean onPreparePanel(int featureId, View view, Menu menu);

    public boolean onMenuItemSelected(int featureId, MenuItem item);


    public void onPanelClosed(int featureId, Menu menu);

    public boolean onCreateOptionsMenu(Menu menu);

    public boolean onPrepareOptionsMenu(Menu menu);

    public boolean onOptionsItemSelected(MenuItem item);

    public void onOptionsMenuClosed(Menu menu);

    public void openOptionsMenu();

    public void closeOptionsMenu();


    public void registerForContextMenu(View view);


    public void unregisterForContextMenu(View view);


    public void openContextMenu(View view);


    public void closeContextMenu();


    public boolean onContextItemSelected(MenuItem item);


    public void onContextMenuClosed(Menu menu);

    public void showDialog(int id);

    public boolean showDialog(int id, Bundle args);

    public void dismissDialog(int id);

    public void removeDialog(int id);

    public void setDefaultKeyMode(int mode);


    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

    public boolean onKeyDown(int keyCode, KeyEvent event);


    public boolean onTrackballEvent(MotionEvent event);


    public boolean onGenericMotionEvent(MotionEvent event);

    public void startManagingCursor(Cursor c);


    public void stopManagingCursor(Cursor c);

    public void setVisible(boolean visible);

    public void setFinishOnTouchOutside(boolean finish);


    /**
     * Takes an AudioManager stream constant, which then decides what the hardware volume keys
     * adjust while this activity is in front.
     */
    public void setVolumeControlStream(int streamType);

    public ComponentName getComponentName();

    /**
     * Redeclaring toString, equals and hashCode adds no obligation, because every class inherits
     * them from Object; these three entries are satisfied automatically.
     */
    @Override
    public String toString();


    /**
     * Formats the string resource with formatArgs; the one-argument getString further down returns
     * the resource unformatted.
     */
    public String getString(int id, Object... formatArgs);

    @Override
    public boolean equals(Object obj);

    public Application getApplication();

    public void finish();

    public void finishActivity(int requestCode);

    public void finishActivityFromChild(Activity child, int requestCode);

    public void finishFromChild(Activity child);

    public Context getBaseContext();

    public LoaderManager getLoaderManager();

    public String getLocalClassName();

    public SharedPreferences getPreferences(int mode);

    public Resources getResources();

    public String getString(int id);

    public CharSequence getText(int id);

    public Resources.Theme getTheme();

    public int getVolumeControlStream();

    public WindowManager getWindowManager();

    @Override
    public int hashCode();

    public void invalidateOptionsMenu();

    public boolean isChangingConfigurations();

    public boolean isFinishing();

    /**
     * Runs the query and registers the resulting cursor as managed by the activity, as
     * startManagingCursor does.
     */
    public Cursor managedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    /**
     * Each obtainStyledAttributes overload returns a TypedArray that the caller must recycle after
     * reading it.
     */
    public TypedArray obtainStyledAttributes(int resid, int[] attrs);

    public TypedArray obtainStyledAttributes(AttributeSet set, int[] attrs);

    /**
     * defStyleAttr and defStyleRes give fallback styles; zero for either means that source is not
     * consulted.
     */
    public TypedArray obtainStyledAttributes(AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes);

    public TypedArray obtainStyledAttributes(int[] attrs);

    public boolean onKeyShortcut(int keyCode, KeyEvent event);

    public boolean onTouchEvent(MotionEvent event);

    /**
     * Takes effect only when called right after startActivity or finish, because the platform
     * applies the override to that transition.
     */
    public void overridePendingTransition(int enterAnim, int exitAnim);

    public void registerComponentCallbacks(ComponentCallbacks callback);

    /**
     * Must be called before setContentView, because window features are fixed once content is
     * installed.
     */
    public boolean requestWindowFeature(int featureId);

    /**
     * Runs the action at once when the caller is already on the UI thread; otherwise it posts the
     * action to the UI thread's queue.
     */
    public void runOnUiThread(Runnable action);

    public void setFeatureDrawable(int featureId, Drawable drawable);

    public void setFeatureDrawableAlpha(int featureId, int alpha);

    public void setFeatureDrawableResource(int featureId, int resId);

    public void setFeatureDrawableUri(int featureId, Uri uri);

    public void setProgress(int progress);

    public void setProgressBarIndeterminate(boolean indeterminate);

    public void setProgressBarIndeterminateVisibility(boolean visible);

    public void setProgressBarVisibility(boolean visible);

    public void setSecondaryProgress(int secondaryProgress);

    public ActionMode startActionMode(ActionMode.Callback callback);

    public void startActivities(Intent[] intents);

    public void startActivityFromChild(Activity child, Intent intent, int requestCode);

    public boolean startActivityIfNeeded(Intent intent, int requestCode);

    public boolean stopService(Intent name);

    public void unregisterComponentCallbacks(ComponentCallbacks callback);
}
