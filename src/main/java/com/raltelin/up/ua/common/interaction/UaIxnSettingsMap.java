/*
 * Maps interaction settings keys to chart sets. Default chart sets received are staged and become
 * visible only when a sync completes, replacing the whole live map; chart sets added locally go
 * straight into the live map and are lost at the next completed sync.
 */
package com.raltelin.up.ua.common.interaction;

import com.raltelin.chart.UaChartSet;
import com.raltelin.up.ua.common.app.IxnSettingsKey;
import com.raltelin.up.ua.common.request.UaSyncState;
import com.raltelin.util.j2me.collections.J2meHashMap;

public final class UaIxnSettingsMap {

    private final class SyncListener extends UaSyncState.CompletionListener {

        public void handleSyncComplete() {
            // The staged map is copied before clearing so the live map keeps the entries after
            // staging is emptied.
            reportToChartSetMap = (J2meHashMap)reportToChartSetMapReceivedDuringSync.clone();
            reportToChartSetMapReceivedDuringSync.clear();
        }
    }

    private final J2meHashMap reportToChartSetMapReceivedDuringSync = new J2meHashMap();
    private J2meHashMap reportToChartSetMap = new J2meHashMap();

    public UaIxnSettingsMap(final UaSyncState syncState) {
        syncState.addListener(new SyncListener());
    }

    public void handleDefaultChartSetReceived(final IxnSettingsKey key, final UaChartSet chartSet) {
        reportToChartSetMapReceivedDuringSync.put(key, chartSet);
    }

    public UaChartSet getFor(final Interaction ixn) {
        return (UaChartSet) reportToChartSetMap.get(IxnSettingsKey.Factory.fromInteraction(ixn));
    }

    public void addLocalChartSet(final IxnSettingsKey key, final UaChartSet chartSet) {
        reportToChartSetMap.put(key, chartSet);
    }

    public void clear() {
        reportToChartSetMap.clear();
        reportToChartSetMapReceivedDuringSync.clear();
    }
}
