package com.raltelin.up.ua.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.persistence.PersistenceStore;
import com.raltelin.up.ua.common.platform.persistence.Persistor;

/**
 * Android-specific implementation of {@link Persistor}, implemented as a facade hiding use of
 * {@link SharedPreferences}. 
 * <p>
 * Each record store is kept in its own {@link SharedPreferences} instance. For details on how the internals of
 * individual records work, please see {@link AndroidPersistenceStore}. The following applies:
 * <ul>
 *     <li>
 *         All code that deals with persisting data should do so indirectly through this class.
 *     </li>
 *     <li>
 *         The SharedPreferences instance for a store is obtained from {@link AbstractMainApplication}, with a name
 *         built from the store name and the user name.
 *     </li>
 *     <li>
 *         We use the following pattern for the name:
 *         <code>Wl{storeName}:{userName}</code>, where
 *         <ul>
 * 	           <li><code>{storeName}</code> is the record store name parameter</li>
 * 	           <li><code>{userName}</code> is the user name parameter</li>
 *         </ul>
 *         Any "%" in the name is escaped as "%25" and any "/" as "%2F".
 *     </li>
 * </ul>
 */
public final class AndroidPersistor implements Persistor {
	
	/**
	 * Prefix sequence used to give the SharedPreferences names of record stores a unique prefix.
	 */
	private static final String STORE_NAME_PREFIX = "Wl";
	
	/**
	 * Separator sequence between store name and user name in names constructed by
	 * {@link #getSharedPreferences(String, String)}.
	 */
	private static final String STORE_NAME_SEP = ":";
	
	private final AbstractMainApplication mainApplication;
	
	/**
	 * @throws IllegalArgumentException If <code>mainApplication</code> is <code>null</code>.
	 */
	public AndroidPersistor(AbstractMainApplication mainApplication) {
		if (mainApplication == null) {
			throw new IllegalArgumentException();
		}
		
		this.mainApplication = mainApplication;
	}
	
	@Override
    public void deleteRecordStore(String storeName, String userName) throws Exception {
		SharedPreferences prefs = getSharedPreferences(storeName, userName);
		// Clears every key in the named preferences and commits at once.
		AndroidPersistenceStore.clearStore(prefs);
	}

	@Override
    public PersistenceStore openRecordStore(String storeName, String userName, boolean create) throws Exception {
		SharedPreferences prefs = getSharedPreferences(storeName, userName);

		// Without create, preferences holding no keys at all are refused rather than opened as an
		// empty store.
		return ((create) ? AndroidPersistenceStore.getOrCreateStore(prefs) : AndroidPersistenceStore.getStoreOrThrow(prefs));
	}
	
	private SharedPreferences getSharedPreferences(String storeName, String userName) {
		if ((storeName == null) || (userName == null)) {
			throw new IllegalArgumentException();
		}
		// Example: store "a/b" and user "u%" give "Wla%2Fb:u%25". "%" is escaped before "/" so
		// that the "%" in "%2F" is not escaped a second time.
		final String prefsName = (STORE_NAME_PREFIX + storeName + STORE_NAME_SEP + userName).replace("%", "%25").replace("/", "%2F");
		// The name becomes a file name, so it must not contain "/". MODE_PRIVATE limits access to
		// this app.
		return mainApplication.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

}
