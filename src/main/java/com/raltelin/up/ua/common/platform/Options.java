/*
 * Keeps string-valued client settings in a Hashtable, loads them from a persistent record store on
 * construction and writes them back on commit. The constructor fills the table from stored
 * records, or, when nothing is stored, from built-in values overlaid by the given defaults.
 * Setters only change memory until commit() rewrites the whole store and then calls each
 * registered listener. Typed getters parse the stored strings, and the network protocol is kept in
 * a short persisted form ("TCP" or "HTTP") that is mapped to and from the four human-readable
 * choices.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.app.UaViewRowStyleDesc;
import com.raltelin.up.ua.common.app.home.UaHomeScreenLayoutStyleDesc;
import com.raltelin.up.ua.common.platform.persistence.PersistenceListener;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.platform.persistence.PersistenceStore;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Hashtable;

public final class Options {
    /**
     * Defaults supplied by the caller; kept so reset() can rebuild the table from them.
     */
    private final Hashtable defaults;
	private final Hashtable options;
	private final WlArrayList listeners;
	private final OptionsImplPersistenceListener persListner;
	/**
	 * Record store name used for every load, save and delete; changing it would orphan options
	 * saved by earlier installs.
	 */
	private static final String STORE_NAME = "raltelin.platform.dependent.options";
	
	// DO NOT CHANGE these attribute names, you will break backward compatibility with previous installs of the client.
	// add new attr names. best to place beside similar attrs.
	public static final String PERFORMED_SUCCESSFUL_SYNC = "performedAtLeastOneSync";
	public static final String POLLING_ENABLED = "pollingEnabled";
	public static final String MIN_POLLING_PERIOD = "minPolling";
	public static final String MAX_POLLING_PERIOD = "maxPolling";
	public static final String MAX_BACKGROUND_RESULTS = "maxBackgroundResults";
	public static final String GUEST_USERNAME = "guestUserName";
	public static final String SHOW_ADVANCED = "showAdvanced";
	public static final String HOME_SCREEN_STYLE = "homeScreenLayoutStyle";
	public static final String NETWORK_PROTOCOL = "networkProtocol";
	public static final String VIEW_ROW_STYLE = "viewRowStyle";
	public static final String REFRESH_ON_START = "refreshOnStart";
	public static final String ENABLE_SCREEN_ANIMATION = "enableScreenAnimation";

	public static final String NETWORK_PROTOCOL_TCP = "TCP";
	public static final String NETWORK_PROTOCOL_HTTP = "HTTP";

	public static final String NETWORK_PROTOCOL__HTTPS_ONLY = "HTTPS Only";
	public static final String NETWORK_PROTOCOL__HTTPS_TCP = "HTTPS + TCP";
	public static final String NETWORK_PROTOCOL__HTTP_ONLY = "HTTP Only";
	public static final String NETWORK_PROTOCOL__HTTP_TCP = "HTTP + TCP";
	
	public static final String CLIENT_UPDATE_URL = "clientUpdateUrl";
	
	public static final String ENABLE_DIAGNOSTIC_LOGGING = "enableDiagnosticLogging";
	public static final String STAY_IN_RAM = "stayInRam";
	public static final String ENABLE_LOCATION_TRACKING = "trackLocation";

	public Options(Hashtable defaults ) {
	    this.defaults = defaults;
	    this.persListner = new OptionsImplPersistenceListener();
		this.options = new Hashtable();
		// loadFromStore returns true only if at least one record was read; an absent or empty
		// store falls back to built-ins plus the given defaults. Loading never notifies, so the
		// listener list need not exist yet.
		if (!loadFromStore())
			initFromDefaults(defaults);
		this.listeners = new WlArrayList(2);
	}
	

	public String getOption(String name) {
		String result =(String) options.get(name);
		return result;
	}

	public String getOption(String name, String defaultIfNull) {
		String storedValue = getOption(name );
		if (storedValue == null) storedValue = defaultIfNull;
		return storedValue;
	}

	/**
	 * Hashtable rejects null, so a null name or value throws NullPointerException; the change
	 * stays in memory until commit().
	 */
	public void setOption( String name, String value) {
		options.put(name, value);
	}
	
	public boolean getBooleanOption(String name) {
		String b = getOption(name);
		// Case-insensitive match, so "TRUE" gives true while an absent value or anything else,
		// such as "yes", gives false.
		return "true".equalsIgnoreCase(b);
	}
	
	public boolean getBooleanOption(String name, boolean defaultValue){
		String strValue = getOption(name);
		// The default applies only when the option is absent; a stored "yes" still yields false.
		return strValue != null ? getBooleanOption(name) : defaultValue;
	}
	
	/**
	 * A stored "60" returns 60; a value that fails to parse, such as "abc", is logged and the
	 * default is returned.
	 */
	public long getLongOption(String name, long defaultValue){
		long result = defaultValue;
		try{
			String longStr = getOption(name);
			if (longStr != null){
				result = Long.parseLong(longStr);
			} 
		} catch (NumberFormatException e){
			Log.debug("Option " + name +" not found, using default");
		}
		
		return result;
	}
	
	
	public void setBooleanOption(String name, boolean value){
		setOption(name, String.valueOf(value));
	}
	
	public void addListener(Listener listener ){
		this.listeners.add(listener);
	}
	
	// pre: A network protocol is chosen in the ui. We interpret that protocol and persist only its persisted form.
	public void setNetworkProtocolFromHrName( String hrProtocolName ){
		// Example: "HTTPS + TCP" is stored as "TCP" and "HTTPS Only" as "HTTP", so the SSL part is
		// dropped here. A null name throws NullPointerException.
		String storableVal = fromHrNetProtocolToPersistedForm(hrProtocolName );
		setOption(NETWORK_PROTOCOL, storableVal );
	}
	
	public void commit(){
		// Persists first, then notifies; a failed save is only logged, so listeners are still
		// called.
		persist();
		notifyListeners();
	}
	
	private void notifyListeners(){
		for (int i = 0; i < this.listeners.getSize(); i++) {
			Listener l = (Listener)listeners.get(i);
			l.optionsChanged();
		}
	}

	private void persist() {
		Persistor p = Platform.getInstance().getPersistor();
		try {
			// The old store is dropped first so the rewrite contains exactly the current keys; a
			// failure here, such as when no store exists yet, is ignored.
			p.deleteRecordStore(STORE_NAME, "");
		} catch (Exception ex) {
			//ignore
		}
		
		PersistenceStore store = null;
		try{
			store = p.openRecordStore(STORE_NAME, "",true);
			for(java.util.Enumeration i = options.keys();i.hasMoreElements();){
				String key = (String)i.nextElement();
				String value = (String)options.get(key);
				// Each entry is written as its name followed by its value, the order in which
				// loadFromStore reads them back.
				PersistenceRecordWriter recordWriter =store.getRecordWriter();
				recordWriter.writeString(key);
				recordWriter.writeString(value);
			}
		} catch (Exception ex) {
			// If saving fails partway, the store holds only the entries written so far, since the
			// old copy was already deleted.
			Log.error("Failed to save options", ex);
		} finally {
			closeStore(store);
		}
	}
	
	private boolean loadFromStore() {
		boolean result = false;
		Persistor p = Platform.getInstance().getPersistor();
		PersistenceStore store = null;
		Hashtable hold = new Hashtable();
		try {
			store = p.openRecordStore(STORE_NAME, "",false);
		    // Returning here skips initFromDefaults(hold) and leaves the table empty for the
		    // constructor to fill.
		    if (store == null){
				Log.debug("No options store.");
				return result;
		    }
			PersistenceStore.Iterator iter = store.getRecordIdIterator();
			while(iter.hasMoreIds()){
				result = true;
				PersistenceRecordReader pr = store.getRecordReader(iter.getNextRecordId());
				String name = pr.readString();
				String value = pr.readString();
				hold.put(name, value);
			}
		} catch (Exception ex) {
			// A read failure keeps whatever records were read; they are still applied below, and
			// result may already be true.
			Log.warn("No stored options", ex);
		}finally{
			closeStore(store);
		}

		// Stored values are laid over the built-in values; the constructor's defaults table is not
		// applied when anything was loaded.
		initFromDefaults(hold);
		return result;
	}
	
	private final void closeStore(PersistenceStore store){
		if (store != null){
		    try {
			    store.close(persListner );
		    } catch (Exception ex) {
			    Log.warn("Could not close options store", ex);
		    }
		}
	}
	
	/**
	 * Only the two HTTPS choices count as SSL; any other name, including null, gives false.
	 */
	public static final boolean isSslNetworkProtocol( String hrProtocolName ){
		return NETWORK_PROTOCOL__HTTPS_TCP.equals(hrProtocolName) || 
			NETWORK_PROTOCOL__HTTPS_ONLY.equals(hrProtocolName);
	}
	
	private static final String fromHrNetProtocolToPersistedForm( String hrProtocolName ){
		return hrProtocolName.equals(NETWORK_PROTOCOL__HTTPS_TCP) ||
			hrProtocolName.equals(NETWORK_PROTOCOL__HTTP_TCP)? 
					NETWORK_PROTOCOL_TCP : NETWORK_PROTOCOL_HTTP;
	}
	
	// There are two computed information for this situation: network protocol and if it uses ssl.
	public String getNetworkProtocolOption( boolean isUsingSsl ){
		// Rebuilds a human-readable choice from the stored form plus the separately known SSL
		// flag: a stored "HTTP" gives one of the Only choices, while "TCP" or an absent value
		// gives one of the + TCP choices.
		return NETWORK_PROTOCOL_HTTP.equals(this.getOption( NETWORK_PROTOCOL ))?
				(isUsingSsl? NETWORK_PROTOCOL__HTTPS_ONLY : NETWORK_PROTOCOL__HTTP_ONLY) : 
				(isUsingSsl? NETWORK_PROTOCOL__HTTPS_TCP : NETWORK_PROTOCOL__HTTP_TCP);
	}
	
	private void initFromDefaults( Hashtable defaults ){
		// Sets the protocol through the same mapping the UI uses, which stores "TCP".
		setNetworkProtocolFromHrName(NETWORK_PROTOCOL__HTTPS_TCP );		
		options.put(POLLING_ENABLED, "false");
		options.put(MAX_POLLING_PERIOD, "60");
		options.put(MAX_BACKGROUND_RESULTS, Integer.toString(0));
		options.put(ENABLE_DIAGNOSTIC_LOGGING, "false");
		options.put(STAY_IN_RAM, "true");
		options.put(ENABLE_LOCATION_TRACKING, "false" );
		options.put(REFRESH_ON_START, "true" );
		options.put(ENABLE_SCREEN_ANIMATION, "false");
		options.put(CLIENT_UPDATE_URL, "https://www.vendor.example/client");
		
		options.put(GUEST_USERNAME, "guest@md.vendor.example");
		
		options.put( SHOW_ADVANCED, "false" );
		options.put( HOME_SCREEN_STYLE, String.valueOf(UaHomeScreenLayoutStyleDesc.getDefaultStyleOrdinal()));
		options.put(VIEW_ROW_STYLE, String.valueOf(UaViewRowStyleDesc.getDefaultViewOrdinal()));
		
		// the given defaults override the built-in values above
		for(java.util.Enumeration i = defaults.keys();i.hasMoreElements();){
			String key = (String)i.nextElement();
			String value = (String) defaults.get(key);
			options.put(key, value);
		}		
	}

	public static interface Listener  {
		void optionsChanged();
	}

	
	/**
	 * Logs any error the persistence layer reports when a store is closed.
	 */
	private static final class OptionsImplPersistenceListener implements PersistenceListener {
		public void operationCompleted(String errorMessageIfAny) {
			if( errorMessageIfAny != null ){
				Log.error("Failure in the Persistence Layer:" + errorMessageIfAny);
			}
		}
	}


	/**
	 * Deletes the saved store and rebuilds memory from built-ins plus the constructor's defaults;
	 * nothing is persisted or reported to listeners until commit().
	 */
	public void reset() {
        Persistor persistor = Platform.getInstance().getPersistor();
        try{
            persistor.deleteRecordStore(STORE_NAME, "");
        }catch(Exception e){
        }
        options.clear();
        this.initFromDefaults(this.defaults);
        
	}
	
}
