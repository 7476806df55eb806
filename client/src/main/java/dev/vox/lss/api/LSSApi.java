package dev.vox.lss.api;

import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.networking.client.ClientNetGlue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The API that terrain sources and sinks meet through. */
public final class LSSApi {
    /** A sink that rejects a column reports it here; the source decides what a rejection means. */
    public interface IngestFailureHandle {
        void report();
        boolean isActive();
        Runnable deferAcceptance();
    }

    private static final ThreadLocal<IngestFailureHandle> CURRENT = new ThreadLocal<>();
    private static final List<VoxelColumnConsumer> CONSUMERS = new CopyOnWriteArrayList<>();

    private LSSApi() {}

    /** Runs the ingest on this thread with the handle bound, so a sink can report before it returns. */
    public static void withIngestFailureHandle(ResourceKey<Level> dimension, int chunkX, int chunkZ,
                                               IngestFailureHandle handle, Runnable action) {
        var previous = CURRENT.get();
        CURRENT.set(handle);
        try { action.run(); } finally { CURRENT.set(previous); }
    }

    /** The handle bound to the ingest running on this thread, or null outside one. */
    public static IngestFailureHandle captureIngestFailureHandle() {
        return CURRENT.get();
    }

    /** True while a native LSS server session runs. */
    public static boolean isServerEnabled() {
        return ClientNetGlue.getRequestManager() != null;
    }

    public static void registerColumnConsumer(VoxelColumnConsumer consumer) {
        if (!CONSUMERS.contains(consumer)) CONSUMERS.add(consumer);
    }

    public static void removeColumnConsumer(VoxelColumnConsumer consumer) {
        CONSUMERS.remove(consumer);
    }

    /** Hands a received column to every consumer; one consumer's failure does not keep it from the others. */
    public static void deliverColumn(ClientLevel level, ResourceKey<Level> dimension, int chunkX, int chunkZ, VoxelColumnData column) {
        for (var consumer : CONSUMERS) {
            try { consumer.onVoxelColumnReceived(level, dimension, chunkX, chunkZ, column); }
            catch (RuntimeException e) { LSSLogger.warn("A column consumer failed", e); }
        }
    }
}
