/*
 * Holds an immutable snapshot of DH source status and turns it into display text through lines().
 * Three enums classify the overall state, the reason behind it and the current activity. These sit
 * beside the tile, column, byte and queue counters, rate limits and freshness settings. Whoever
 * builds the snapshot fills every field, and lines() only formats them.
 */
package dev.vox.lss.common.diagnostics;

import dev.vox.lss.common.dh.DhProfile;

import java.util.List;

/**
 * Every component is a plain copied value with no checks here. lastReplyAgeMillis uses a negative
 * value to mean no reply has arrived yet.
 */
public record DhStatusSnapshot(
        DhProfile profile,
        State state,
        Reason reason,
        Activity activity,
        long requestedTiles,
        long enqueuedTiles,
        long incompleteTiles,
        long refusedTiles,
        long enqueuedColumns,
        long vanillaSkippedColumns,
        long failedColumns,
        long wireBytes,
        long ownedBytes,
        int decodeQueue,
        int inFlight,
        int ingestBacklog,
        int effectiveRange,
        int generationRate,
        int syncRate,
        int bandwidthKB,
        boolean syncOnLoad,
        boolean syncAvailable,
        boolean liveUpdates,
        boolean liveAvailable,
        long receivedUpdates,
        long deferredUpdates,
        long lastReplyAgeMillis,
        long storedReceipts,
        long restoredReceipts,
        long pressureDroppedTerrainFrames) {
    /**
     * Overall condition of the source, printed by name on the first status line.
     */
    public enum State {
        PAUSED, NEED_TRANSPORT, NEED_VOXY, BETWEEN_SESSIONS, NO_SERVICE, CONNECTING, READY, BLOCKED, STOPPED
    }

    /**
     * Explains the current state, and NONE is printed when no explanation applies.
     */
    public enum Reason {
        NONE,
        NATIVE_PREFERRED,
        NATIVE_OFFER,
        CLIENT_MOD_CONFLICT,
        TRANSPORT_UNAVAILABLE,
        RESTART_REQUIRED,
        NO_DH_CHANNEL,
        NO_DH_REPLY,
        OLD_DH_PROTOCOL,
        WORLD_CHANGED,
        VANILLA_LIMIT,
        DIMENSION_LIMIT,
        SOURCE_STOPPED,
        SYNC_DISABLED_LOCALLY,
        RECEIPTS_UNAVAILABLE,
        RECEIPTS_UNVERIFIED
    }

    /**
     * Shows what the source is doing right now. It is printed on its own line, separate from
     * State.
     */
    public enum Activity {
        WORKING,
        WAITING_SERVER,
        WAITING_VOXY,
        IDLE,
        STOPPED
    }

    /**
     * Returns nine lines in a fixed order: source, activity, terrain note, tiles, columns,
     * resources, limits, receipts and freshness. The labels fix the units: range in chunks, wire
     * and owned sizes in bytes, sync in requests/s and bandwidth in KB/s.
     */
    public List<String> lines() {
        // Example: lastReplyAgeMillis of -1 prints "last reply=none yet", and 250 prints "last
        // reply=250 ms ago".
        return List.of(
                "Source: Distant Horizons, " + profile + ", " + state + ", reason=" + reason,
                "Activity: " + activity,
                "Terrain: block-resolution DH approximation",
                "Tiles: requested=" + requestedTiles + ", enqueued=" + enqueuedTiles
                        + ", incomplete=" + incompleteTiles + ", refused=" + refusedTiles,
                "Columns: enqueued=" + enqueuedColumns + ", vanilla skipped=" + vanillaSkippedColumns
                        + ", failed=" + failedColumns,
                "Resources: wire=" + wireBytes + ", owned=" + ownedBytes + " bytes; decode="
                        + decodeQueue + ", requests=" + inFlight + ", Voxy backlog=" + ingestBacklog,
                "Limits: range=" + effectiveRange + " chunks, generation=" + generationRate
                        + ", sync=" + syncRate + " requests/s, bandwidth=" + bandwidthKB + " KB/s",
                "Receipts: stored=" + storedReceipts + ", restored this session=" + restoredReceipts
                        + ", pressure-dropped terrain frames=" + pressureDroppedTerrainFrames,
                "Freshness: sync on load=" + syncOnLoad + ", available=" + syncAvailable
                        + "; live updates=" + liveUpdates + ", available=" + liveAvailable
                        + ", applied/deferred=" + receivedUpdates + "/" + deferredUpdates
                        + ", last reply=" + (lastReplyAgeMillis < 0 ? "none yet" : lastReplyAgeMillis + " ms ago")
        );
    }
}
