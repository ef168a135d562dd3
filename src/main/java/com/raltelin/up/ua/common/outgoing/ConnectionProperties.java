package com.raltelin.up.ua.common.outgoing;

import com.raltelin.up.ua.common.app.ServerProfile;
import com.raltelin.up.ua.common.config.UaDefaultConfig;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.persistence.PersistablePropertySet;
import com.raltelin.up.ua.common.platform.persistence.PersistenceListener;
import com.raltelin.up.ua.common.platform.persistence.PersistenceStore;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.util.version.Version;

/**
 * The client's connection properties: the server (profile, other server name, SSL, dispatcher URL)
 * and the credentials, kept in the platform's persistence, together with the client's identity
 * and version. Empty credentials are "".
 */
public final class ConnectionProperties extends AbstractUaConnectionProperties {

	/**
	 * Name of the store on disk. Renaming it makes existing installs lose their saved connection.
	 */
	private static final String STORE_NAME = "raltelin.platform.connection.properties";

	// DO NOT CHANGE these property names, saved connections of earlier installs use them.
	private static final String PROP_UA_ID = "uaId";
	private static final String PROP_USERNAME = "username";
	private static final String PROP_PASSWORD = "password";
	private static final String PROP_SERVER_PROFILE_KEY = "serverProfileKey";
	private static final String PROP_OTHER_SERVER_NAME = "otherServerName";
	private static final String PROP_USE_SSL = "useSsl";
	private static final String PROP_DISPATCHER_URL = "dispatcherUrl";

	private String serverProfileKey;
	private String otherServerName;
	private boolean useSsl;

	/**
	 * Starts from the saved properties (or the defaults when none are saved); a server, user or
	 * password given here replaces the saved one.
	 *
	 * @param serverAndPort host[:port] of the server, or null.
	 */
	public ConnectionProperties(boolean useRelativeUrls, String serverAndPort, String user, String password) {
		super(useRelativeUrls);
		setIsNotificationEnabled(false);
		setCurrentVersion(Version.NUMBER);
		setCurrentRevision(Version.REVISION);
		setServerMinimumRevision(Version.SERVER_MINIMUM_REVISION);
		setDefaults();
		loadFromStore();
		apply(serverAndPort, user, password);
		if (getUaId() == null) {
			setUaId(Platform.getInstance().getDevice().getUniqueId());
		}
		setIsNotificationEnabled(true);
	}

	public String getServerProfileKey() {
		return serverProfileKey;
	}

	public void setServerProfileKey(String serverProfileKey) {
		this.serverProfileKey = serverProfileKey;
		firePropertiesChanged();
	}

	public String getOtherServerName() {
		return otherServerName;
	}

	public void setOtherServerName(String otherServerName) {
		this.otherServerName = (otherServerName == null ? "" : otherServerName);
		firePropertiesChanged();
	}

	public boolean getIsUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
		firePropertiesChanged();
	}

	/**
	 * Goes back to the defaults, then takes the given server, user and password (each may be
	 * null), and saves.
	 */
	public void reset(String serverAndPort, String user, String password) {
		setIsNotificationEnabled(false);
		setDefaults();
		apply(serverAndPort, user, password);
		setIsNotificationEnabled(true);
		firePropertiesChanged();
		saveToStore();
	}

	/**
	 * Saves the properties, then tells the listeners.
	 */
	public void saveToStore() {
		final Persistor p = Platform.getInstance().getPersistor();
		try {
			// The store holds one record; it is rewritten whole.
			p.deleteRecordStore(STORE_NAME, "");
		} catch (Exception ex) {
			// No store yet.
		}

		PersistenceStore store = null;
		try {
			final PersistablePropertySet propSet = new PersistablePropertySet();
			propSet.addString(PROP_UA_ID, getUaId());
			propSet.addString(PROP_USERNAME, getUsername());
			propSet.addString(PROP_PASSWORD, getPassword());
			propSet.addString(PROP_SERVER_PROFILE_KEY, serverProfileKey);
			propSet.addString(PROP_OTHER_SERVER_NAME, otherServerName);
			propSet.addString(PROP_USE_SSL, String.valueOf(useSsl));
			propSet.addString(PROP_DISPATCHER_URL, getDispatcherUrl());
			store = p.openRecordStore(STORE_NAME, "", true);
			propSet.writeTo(store.getRecordWriter());
		} catch (Exception ex) {
			Log.error("Failed to save connection properties", ex);
		} finally {
			closeStore(store);
		}

		firePropertiesSaved();
	}

	private void setDefaults() {
		setUsername(UaDefaultConfig.USERNAME);
		setPassword(UaDefaultConfig.PASSWORD);
		useSsl = Options.isSslNetworkProtocol(UaDefaultConfig.CONNECTION_PROTOCOL);
		otherServerName = "";
		serverProfileKey = ServerProfile.PROFILE_KEY__SERVER_OTHER;
		final ServerProfile[] profiles = ServerProfile.getServerProfiles();
		for (int i = 0; i < profiles.length; i++) {
			if (UaDefaultConfig.SERVER_NAME.equals(profiles[i].getServerName())) {
				serverProfileKey = profiles[i].getServerProfileKey();
				break;
			}
		}
		if (ServerProfile.isOtherServerProfilekey(serverProfileKey)) {
			otherServerName = UaDefaultConfig.SERVER_NAME;
		}
		setDispatcherUrl(getDefaultDispatcherUrlFor(UaDefaultConfig.SERVER_NAME, useSsl));
	}

	/**
	 * A server given here is an "Other" server, reached with the current SSL setting.
	 */
	private void apply(String serverAndPort, String user, String password) {
		if (!ObjectUtil.isNullOrEmpty(serverAndPort)) {
			serverProfileKey = ServerProfile.PROFILE_KEY__SERVER_OTHER;
			otherServerName = serverAndPort;
			setDispatcherUrl(getDefaultDispatcherUrlFor(serverAndPort, useSsl));
		}
		if (!ObjectUtil.isNullOrEmpty(user)) {
			setUsername(user);
		}
		if (!ObjectUtil.isNullOrEmpty(password)) {
			setPassword(password);
		}
	}

	private void loadFromStore() {
		PersistenceStore store = null;
		try {
			store = Platform.getInstance().getPersistor().openRecordStore(STORE_NAME, "", false);
			if (store == null) {
				Log.debug("No connection properties store.");
				return;
			}
			final PersistenceStore.Iterator iter = store.getRecordIdIterator();
			if (!iter.hasMoreIds()) {
				return;
			}
			final PersistablePropertySet propSet = PersistablePropertySet.readFrom(store.getRecordReader(iter
					.getNextRecordId()));
			setUaId(propSet.getStringIfAny(PROP_UA_ID));
			setUsername(propSet.getStringIfAny(PROP_USERNAME));
			setPassword(propSet.getStringIfAny(PROP_PASSWORD));
			serverProfileKey = propSet.getStringIfAny(PROP_SERVER_PROFILE_KEY);
			otherServerName = propSet.getStringIfAny(PROP_OTHER_SERVER_NAME);
			if (otherServerName == null) {
				otherServerName = "";
			}
			useSsl = "true".equals(propSet.getStringIfAny(PROP_USE_SSL));
			setDispatcherUrl(propSet.getStringIfAny(PROP_DISPATCHER_URL));
		} catch (Exception ex) {
			Log.warn("Could not read connection properties", ex);
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(PersistenceStore store) {
		if (store != null) {
			try {
				store.close(new PersistenceListener() {
					public void operationCompleted(String errorMessageIfAny) {
						if (errorMessageIfAny != null) {
							Log.error("Failed to save connection properties: " + errorMessageIfAny);
						}
					}
				});
			} catch (Exception ex) {
				Log.warn("Could not close connection properties store", ex);
			}
		}
	}
}
