package com.tm.monitor;

import com.tm.location.LocationTrafficMediator;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.util.DataHelper;

import java.util.Hashtable;

/**
 * Clears what the core has collected, by category, in memory and in the store. Made by
 * TMCoreMediator.createStateSnapshot for one reset.
 */
public class DataCleaner {

    private final TMCoreMediator hub;
    private final Monitor worker;
    private final DataHelper store;

    DataCleaner(TMCoreMediator hub, Monitor worker, DataHelper store) {
        this.hub = hub;
        this.worker = worker;
        this.store = store;
    }

    public void cleanAll() {
        clearCache();
        clearTraffic();
        clearHistory();
        clearSamples();
        clearLocations();
        clearUsage();
    }

    /**
     * The feedback tickets.
     */
    public void clearCache() {
        if (worker.getIncidentManager() != null) {
            worker.getIncidentManager().clearAll();
        }
    }

    /**
     * The traffic counters of the apps and the daily totals, in memory and stored.
     */
    public void clearTraffic() {
        worker.getTraceStore().resetCounters();
        hub.getTotalTrafficHistory().clearAll();
        store.storeTraces(new Hashtable<>());
        store.deleteTotalTraffic();
    }

    /**
     * The battery history.
     */
    public void clearHistory() {
        if (worker.getBatteryMonitor() != null) {
            worker.getBatteryMonitor().clearHistory();
        }
    }

    /**
     * The time per radio access technology; the current one counts from now.
     */
    public void clearSamples() {
        store.deleteRatDurations();
        AppPrefs.setLastRatSsTimestamp(SystemStats.getCurrentTimeMillis());
    }

    /**
     * The traffic booked per place.
     */
    public void clearLocations() {
        LocationTrafficMediator places = hub.getLocationTrafficMediator();
        places.resetHome();
        places.resetWork();
        places.resetSpentOut();
        places.resetRoaming();
        for (LocationTrafficMediator.PlaceType place : LocationTrafficMediator.PlaceType.values()) {
            store.deleteTrafficByType(place);
        }
    }

    /**
     * The call and SMS records.
     */
    public void clearUsage() {
        store.deleteCdrs();
    }
}
