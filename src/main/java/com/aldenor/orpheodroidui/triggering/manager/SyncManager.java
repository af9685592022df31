package com.aldenor.orpheodroidui.triggering.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for each stop, the last synchronisation position received with its trigger, so that the
 * stop's media can start in step with the signal.
 */
public class SyncManager {

    private static SyncManager instance;

    private final Map<String, SyncData> syncDataByStopId = new HashMap<>();

    private SyncManager() {
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Records the last synchronisation of a stop, replacing the previous one.
     *
     * @param stopId   The id of the stop.
     * @param syncData The synchronisation.
     */
    public synchronized void put(String stopId, SyncData syncData) {
        syncDataByStopId.put(stopId, syncData);
    }

    /**
     * @param stopId The id of the stop.
     * @return The last synchronisation of the stop, or null when none was received.
     */
    public synchronized SyncData get(String stopId) {
        return syncDataByStopId.get(stopId);
    }

    /**
     * A synchronisation position and the time it was received.
     */
    public static class SyncData {
        public final int sync;
        public final long timestampMs;

        public SyncData(int sync, long timestampMs) {
            this.sync = sync;
            this.timestampMs = timestampMs;
        }
    }
}
