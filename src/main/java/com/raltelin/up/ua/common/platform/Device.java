package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.location.WlLngLat;
import com.raltelin.util.version.Version;

/**
 * The Device object provides an interface into the platform that is not specific to user agent behavior,
 * but is related to operating along side the embedded user agent on the device.  It can be thought of as 
 * an API with the host device it self.
 */
public interface Device {
	
	void setGpsLocationTracking(boolean mustOn);
	
	WlLngLat getGpsLocationIfAny();
	
	boolean getHasNetworkCoverage();
	
	/**
	 * Gets the network radio level.
	 * @return  the network radio level
	 */
	String getRadioLevel();

	/**
	 * Loads given url into the device's default browser.
	 * @param url url to load
	 */
	void loadUrl(String url);

	void callPhoneNumber(String phoneNumber);

	/**
	 * Declared to throw, so callers must handle a failed launch. The email wrapper in
	 * AbstractManagedDeviceContext lets the exception propagate.
	 */
	void launchEmailClient(String recipient, String subject, String body) throws Exception;
	
	int getMaxContentHeight();
	
	int getMaxContentWidth();

	int getDensityDpi();

	boolean getIsTablet();
	/**
	 * 
	 * @return Returns null if data can't be determined
	 */
	String getUniqueId();
	
	String getDeviceModel();
	
	String getOsVersion();

	
	/**
	 * Adapter that feeds device and build details to the diagnostic log. A null device is rejected
	 * when the adapter is built.
	 */
	final class ControlsForLog implements Log.ControlsForDiagnosticLog {
		private final Device device;
		
		public ControlsForLog(Device device) {
			if (device == null) {
				throw new IllegalArgumentException();
			}
			
			this.device = device;
		}

		public String getOsVersion(){
			return this.device.getOsVersion();
		}
		
		public String getRadioLevel(){
			return this.device.getRadioLevel();
		}
		
		public String getClientVersion(){
			// Read from the shared Platform instance, not from the wrapped device, so a platform
			// must already exist.
			return Platform.getInstance().getVersionString();
		}
		
		public int getClientRevision(){
			return Version.REVISION;
		}
		
		public String getClientBuildId(){
			return Version.BUILD_ID;
		}
		
		public String getUniqueId(){
			return this.device.getUniqueId();
		}
		
		public String getDeviceModel(){
			return this.device.getDeviceModel();
		}
		
	}

	void getRandomBytes(byte[] result);	
	
	/**
	 * Capability flags. Check them before calling the matching launch or call methods.
	 */
	boolean getSupportsEmail();
	boolean getSupportsPhoneCalls();
	boolean getSupportsLowLevelGraphics();
	
	boolean getSupportsBrowserLaunch();

}
