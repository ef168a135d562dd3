package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.OptionsUiModelImpl;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.collection.WlCollectionFactory;
import com.raltelin.util.j2me.collections.WlArrayList;

public abstract class Platform {
	/**
	 * Shared instance; null until the first subclass is constructed.
	 */
	private static Platform instance = null;

	// the first platform constructed becomes the shared instance
	protected Platform() {
		// Only the first platform constructed is registered; getInstance keeps returning it
		// afterwards. Because this runs in the superclass constructor, the instance is visible
		// before the subclass constructor finishes. Its fields may still be unset at that point.
		if (Platform.instance == null)
			Platform.instance = this;
	}

	/**
	 * Null before any Platform is built. Code that calls this, such as the Options constructor and
	 * Device.ControlsForLog, must not run earlier.
	 */
	public static final Platform getInstance() {
		return instance;
	}
	
	public abstract Device getDevice();
	
	public abstract Options getOptions();
	
	public abstract Persistor getPersistor();
	
	public abstract EventThreadManager getEventThreadManager();

	public abstract UaTheme.ImageNameSet getImageNameSetIfAny(UaTheme.ImageNameSet desiredImageNameSet);
	
	public abstract Palette getPalette();

	public abstract UaPlatformI18n getI18nUtils();

	public abstract UaMathUtils getMathUtils();
	
	public abstract WlCollectionFactory getCollections();

	public abstract UaBranding getBranding();
	
	public abstract String getVersionString();
	
	/**
	 * Touch delay values in milliseconds, per the Ms suffix.
	 */
	public interface TouchProperties{
		long getDefaultDownDelayMsIfAny();
		long getDefaultUpDelayMsIfAny();
		long getHomeScreenDownDelayMsIfAny();
		long getHomeScreenUpDelayMsIfAny();
	}
	
	public abstract TouchProperties getTouchPropertiesIfAny();

	public abstract ManagedDeviceContext getManagedDeviceContext();
	
	public abstract ManagedDeviceContext.Listener getManagedDeviceContextListener();

	/**
	 * Fetches and returns the user name of the user currently logged into the device.
	 * The user name should be fetched every time it is needed, because it can change.
	 * 
	 * @return a formatted string that can be displayed directly on the home screen.
	 * Returns null if any error occured or if a user name does not exist.
	 */
	public abstract String getUserName();
	
	public abstract void switchNetworkConnector();

	public abstract void addPlatformOptionsToList(Toolkit.Utils toolkitUtils, Options options2, WlArrayList list);

	public abstract void setPlatformOptions(Options options);

	public abstract Action[] getPlatformOptionsFrameActionsIfAny(OptionsUiModelImpl opt, Toolkit.Text textInvoke, UaTheme uaTheme);

	/**
	 * returns an array of protocols that can be used in your platform.
	 */
	public abstract String[] getSupportedNetworkProtocols();
	
	/**
	 * If a device or device implementation scrolls the contents of the screen when editing cells, 
	 * then it needs to know this in order to circumvent the automatic screen scroll that occurs when
	 * cell editors are in context - you don't want to have the available editing space reduced when you
	 * don't have to because your device performs edit panning on a space only elastic scroller.
	 *  
	 */
	public abstract boolean getSupportsHorizontalScrolling();

	/**
	 * Returns the factory of actions in which the User can read and manipulate special input types.
	 * Note: The action returned by the platform must handle the entire ISC and put us back into the view state.
	 */
	public abstract SpecialInputTypeReadingActionFactory getSpecialInputTypeReadingActionFactory();
	
	/**
	 * If a device requires a double click to open a list item, but single click to initiate a menu, then it does not
	 * use a select gesture distinct from a menu gesture. 
	 * 
	 * @return true if an item can be selected in a list via a gesture distinct from the menu gesture.
	 */
	public abstract boolean isSelectGestureDistinctFromMenuGesture();
	
}
