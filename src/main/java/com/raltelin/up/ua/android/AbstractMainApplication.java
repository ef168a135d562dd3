/*
 * Android application base that records itself in a static field on creation, disables HTTP
 * keep-alive, installs an Android logger and then hands over to a subclass hook. It also holds the
 * main activity, which is set from outside, and forwards title, content view, intent, focus and
 * task calls to it, so those calls need setMainActivity first; getCurrentFocus is the only
 * forwarder that checks for null. Subclasses supply the resource wrapper behind the app name and
 * drawable fields.
 */
package com.raltelin.up.ua.android;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.raltelin.up.ua.android.platform.AndroidLogger;
import com.raltelin.up.ua.android.platform.RWrapper;
import com.raltelin.up.ua.android.view.AndroidUiPlatformFrame;
import com.raltelin.up.ua.android.view.WlMainActivity;
import com.raltelin.up.ua.common.frame.AbstractUiPlatformFrame;
import com.raltelin.up.ua.common.util.Log;

import java.lang.reflect.Field;

public abstract class AbstractMainApplication extends Application
{
	public static final String UA_TAG = "ua";
	
	/**
	 * Set in onCreate and never cleared, so it is null only before the application is created.
	 */
	private static AbstractMainApplication mainApplicationIfAny = null;
	public static AbstractMainApplication getMainApplicatinoIfAny()
	{
		return mainApplicationIfAny;
	}

	/**
	 * <p>Called when the application is created.</p>
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Store a pointer to this object.
		mainApplicationIfAny = this;
		
		// Disable HTTP keep-alive.
		System.setProperty("http.keepAlive", "false");
		
		// Set the android logger.
		Log.setLogger( new AndroidLogger(UA_TAG) );
		
		// Runs after the keep-alive property and logger are in place, so subclass setup can
		// already log.
		onCreateReplacement();
	}
	
	// ----------------------------------------------------------------------
	// Abstract methods
	// ----------------------------------------------------------------------

	protected abstract void onCreateReplacement();
	
	protected abstract RWrapper getRWrapper();
	
	// ----------------------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------------------
	
	public FragmentActivity getFragmentActivity() {
		return mainActivity;
	}
	public WlMainActivity getWlMainActivity() {
		// The cast throws ClassCastException if the stored activity is not a WlMainActivity.
		return ( (WlMainActivity)mainActivity );
	}
	
	public void setMainActivity(FragmentActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	public String getAppName()
	{
		// Needs a non-null wrapper from the subclass; EmptyMainApplication returns null here.
		return getString(getRWrapper().getAppNameId());
	}
	
	public Field[] getDrawableResourceFields()
	{
		return getRWrapper().getDrawableResourceFields();
	}

    public void moveTaskToBack(boolean nonRoot)
    {
    	mainActivity.moveTaskToBack(nonRoot);
    }

	public AndroidUiPlatformFrame getCurrentFrameIfAny()
	{
		return currentFrameIfAny;
	}
	
	public void setCurrentFrameIfAny(AndroidUiPlatformFrame newFrameIfAny)
	{
		// Detaches the title listener from the old frame so its later title changes no longer
		// reach the activity.
		if (currentFrameIfAny!=null) {
			currentFrameIfAny.setListener(null);
		}
		currentFrameIfAny = newFrameIfAny;
		if (currentFrameIfAny!=null)
		{
			currentFrameIfAny.setListener(
				new AbstractUiPlatformFrame.TitleChangedListener()
				{
					@Override
					public void handleTitleChanged()
					{
						// Reads the field at event time, so the title shown is that of whichever
						// frame is current when the change fires.
						if (currentFrameIfAny!=null) {
							mainActivity.setTitle( currentFrameIfAny.getTitle() );
						}
					}
				});
			// Sets the title at once, since the listener only reacts to later changes; passing
			// null only detaches the old frame and leaves the title as it was.
			mainActivity.setTitle( newFrameIfAny.getTitle() );
		}
	}
	
	public Intent getIntent() {
		return mainActivity.getIntent();
	}
	
	public void setContentView(android.view.View view)
	{
		mainActivity.setContentView(view);
	}
	
	public View getCurrentFocus()
	{
		return (mainActivity==null) ? null : mainActivity.getCurrentFocus();
	}
	
	// ----------------------------------------------------------------------
	// Private vars
	// ----------------------------------------------------------------------
	
	private AndroidUiPlatformFrame currentFrameIfAny;
	private FragmentActivity mainActivity;
}
