package com.raltelin.up.ua.common.app.session;

import com.raltelin.up.ua.common.app.UaAdminPrivilegeLevel;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.request.UaSyncState;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * This class is responsible for managing the user's RaltelinCloud administrative
 * access privileges. It also tracks the server revision reported for each
 * dispatcher URL.
 *
 * Admin privilege level and effective right info 
 * refers to its privilege level, as well as whether it is associated with an account
 * that is a RaltelinCloud admin.
 */
public final class UaAdminAccountPriv {
    
    /**
     * Implement this listener in cases where you need update your display when
     * admin access privileges have changed.
     */
    public static interface Listener {
        public void adminPrivChanged();
    }
    
    private final WlArrayList listenerList = new WlArrayList(3);
    /**
     * Keyed by the dispatcher URL at the time a revision arrives, so each URL keeps its own last
     * revision and a later value for the same URL replaces the earlier one.
     */
    private final J2meHashMap connectionIdToServerRevisionMap = new J2meHashMap(); 
    private final ConnectionProperties connectionProperties;

    /**
     * Becomes visible only when a sync completes. Until the first sync completes it stays null,
     * which reads as unknown.
     */
    private UaAdminPrivilegeLevel adminPrivilegeLevelIfKnown;
    /**
     * Pending level, stored by setAdminPrivilegeLevel and moved into adminPrivilegeLevelIfKnown
     * when the next sync completes.
     */
    private UaAdminPrivilegeLevel adminPrivilegeLevelIfSetAfterLastSyncFinished;
    private boolean isEffectiveRightRaltelinCloud;
    
    
    /**
     * Constructor.
     * 
     * @param conProperties UA connection properties.
     * @param syncState sync engine object.
     */
    public UaAdminAccountPriv(ConnectionProperties conProperties, UaSyncState syncState) {
        if (conProperties == null) {
            throw new IllegalArgumentException();
        }
        this.connectionProperties = conProperties;
        // A null syncState is not checked and throws NullPointerException here.
        syncState.addListener(new SyncListener());
    }
    
    /**
     * Update RaltelinCloud access privilege level.
     * <p>
     * The given level becomes the known privilege level once the next sync
     * completes.
     * <p>
     * Always notifies admin privilege listeners.
     * 
     * @param adminPrivilegeLevel UaAdminPrivilegeLevel object that needs to match
     *          the new admin privilege level.
     * @param isEffectiveRightRaltelinCloud true if the user is associated with an
     *          account that is a RaltelinCloud admin.
     */
    public void setAdminPrivilegeLevel(UaAdminPrivilegeLevel adminPrivilegeLevel, boolean isEffectiveRightRaltelinCloud) {
        // The known level is not changed here, so listeners notified below still read the previous
        // known level. Only isEffectiveRightRaltelinCloud is already updated.
        this.adminPrivilegeLevelIfSetAfterLastSyncFinished = adminPrivilegeLevel;
        this.isEffectiveRightRaltelinCloud = isEffectiveRightRaltelinCloud;
        notifyListeners();
    }

    /**
     * Notify this manager that a server revision number has been received.
     *    
     * @param revision server revision number. 
     */
    public void handleServerPropertiesReceived(int revision) {
        connectionIdToServerRevisionMap.put(connectionProperties.getDispatcherUrl(), new Integer(revision)); 
    }   

    /**
     * @return true if the user is associated with an account that is a RaltelinCloud
     *      admin.
     */
    public boolean getIsEffectiveRightRaltelinCloud() {
        return isEffectiveRightRaltelinCloud;
    }

    /**
     * This method returns the server revision number last received for the
     * current dispatcher URL.
     * 
     * @return the server revision for the current dispatcher URL, or -1 if this
     * value is unknown.
     */
    public int getCurrentServerRevisionIfKnown() {
        Integer serverRevision = (Integer)connectionIdToServerRevisionMap.get(connectionProperties.getDispatcherUrl());
        // A URL with no stored revision, for example right after switching dispatchers, yields -1.
        return (serverRevision == null ? -1 : serverRevision.intValue());
    }
    
    /**
     * @return the user's UA admin privilege level, or null if unknown.
     */
    public UaAdminPrivilegeLevel getAdminPrivilegeLevelIfKnown() {
        return this.adminPrivilegeLevelIfKnown;
    }
    
    /**
     * @return true if the user is currently a domain admin or more.
     */
    public boolean getIsAtLeastDomainAdmin() {
        // An unknown (null) level counts as not a domain admin.
        return (adminPrivilegeLevelIfKnown != null) && adminPrivilegeLevelIfKnown.isAtLeast(UaAdminPrivilegeLevel.DOMAIN);
    }

    /**
     * Add a listener that will be notified when this object state changes.
     * 
     * @param listener Listener to add.
     */
    public void addListener(Listener listener) {
        this.listenerList.add(listener);
    }
    
    private void notifyListeners() {
        // Listeners are called in the order added. One added twice is called twice.
        for (int i = 0; i < this.listenerList.getSize(); i++) {
            ((Listener)listenerList.get(i)).adminPrivChanged();
        }
    }
    
    private final class SyncListener extends UaSyncState.CompletionListener {
        @Override
        public void handleSyncComplete() {
            // Set final admin priv
            adminPrivilegeLevelIfKnown = adminPrivilegeLevelIfSetAfterLastSyncFinished;
            // Clearing the pending level means a sync with no set call since the previous sync
            // makes the known level null again.
            adminPrivilegeLevelIfSetAfterLastSyncFinished = null;
            notifyListeners();
        }
    }

}
