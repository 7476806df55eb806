/*
 * Package-level facade over JourneyMapSession: each static method forwards to the matching session
 * method and returns its result unchanged, so code in this package reaches the session only
 * through here, and the private constructor prevents instances.
 */
package dev.vox.lss.compat;

import dev.vox.lss.api.VoxelColumnConsumer;

import java.util.Map;

/**
 * JourneyMap map ingestion entry points; each delegates to {@link JourneyMapSession}.
 */
final class JourneyMapCompat {
    private JourneyMapCompat() {
    }

    static boolean init() {
        return JourneyMapSession.init();
    }

    static void clientTick() {
        JourneyMapSession.clientTick();
    }

    static void onDisconnect() {
        JourneyMapSession.onDisconnect();
    }

    /** See {@link JourneyMapSession#retireClientAcquisition()}. */
    static void retireClientAcquisition() {
        JourneyMapSession.retireClientAcquisition();
    }

    static boolean isSupported() {
        return JourneyMapSession.isSupported();
    }

    static boolean isArmed() {
        return JourneyMapSession.isArmed();
    }

    static VoxelColumnConsumer mapConsumer() {
        return JourneyMapSession.mapConsumer();
    }

    static String diagLine() {
        return JourneyMapSession.diagLine();
    }

    static Map<String, Object> metrics() {
        return JourneyMapSession.metrics();
    }

    /**
     * The discoveryComplete flag goes straight through to the session, which chooses the status
     * from it.
     */
    static ModCompat.JourneyMapStatus cachedStatus(boolean discoveryComplete) {
        return JourneyMapSession.cachedStatus(discoveryComplete);
    }
}
