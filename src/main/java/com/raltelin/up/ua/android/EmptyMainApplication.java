package com.raltelin.up.ua.android;

import com.raltelin.up.ua.android.platform.RWrapper;

/**
*  Application with no extra creation logic and no resource wrapper.
*/ 
public final class EmptyMainApplication extends AbstractMainApplication
{
	@Override
	public void onCreateReplacement() {}
	/**
	 * Returns null, so getAppName and getDrawableResourceFields cannot be used here.
	 */
	@Override
	public RWrapper getRWrapper() {
		return null;
	}
}
