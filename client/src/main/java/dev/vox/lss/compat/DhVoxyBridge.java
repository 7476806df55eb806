package dev.vox.lss.compat;

import dev.vox.lss.api.VoxelColumnData;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The seam between Distant Horizons and the Voxy bridge: thin static delegates to
 * {@link VoxyCompat} and {@link VoxyTerrainProbe}.
 */
public final class DhVoxyBridge {
    private DhVoxyBridge() {}

    /**
     * True only while ModCompat reports the Voxy bridge active.
     */
    public static boolean available() {
        return ModCompat.isVoxyBridgeActive();
    }

    public static boolean ready(ClientLevel level) {
        // Short-circuits: VoxyCompat.dhReady is never asked while the bridge is inactive.
        return available() && VoxyCompat.dhReady(level);
    }

    /**
     * Unlike ready, this does not check available() first.
     */
    public static boolean failed() {
        return VoxyCompat.dhFailed();
    }

    public static int backlog() {
        return VoxyCompat.dhIngestBacklog();
    }

    /** Opens a terrain probe for the given level. */
    public static VoxyTerrainProbe openProbe(ClientLevel level) {
        return VoxyTerrainProbe.open(level);
    }

    /** Column ingest seam. */
    public static void ingest(ClientLevel level, int x, int z, VoxelColumnData data) {
        VoxyCompat.ingestDistantColumn(level, x, z, data);
    }
}
