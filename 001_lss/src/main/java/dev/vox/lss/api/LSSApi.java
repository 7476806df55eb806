package dev.vox.lss.api;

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
}
