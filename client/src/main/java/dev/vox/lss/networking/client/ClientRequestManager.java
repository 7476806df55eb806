/*
 * Holds one native session. ClientNetGlue creates it from a session config, passes each pushed
 * column to receive, and ends it by clearing active. receive decodes the bytes, fills in estimated
 * sky light where needed, and hands the column to Voxy and to registered consumers. The counters
 * here feed describe.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.compat.VoxyCompat;
import dev.vox.lss.networking.payloads.SessionConfigS2CPayload;
import dev.vox.lss.networking.payloads.V16ClientWire;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** The native LSS session of this connection: the server's session config and the columns it pushed. */
public final class ClientRequestManager {
    final SessionConfigS2CPayload config;
    private final ClientSkyLightEstimator skyLight = new ClientSkyLightEstimator();
    /**
     * columns counts each column that got through receive without throwing; estimated counts those
     * whose sky light came from the estimator.
     */
    final AtomicLong columns = new AtomicLong(), estimated = new AtomicLong();
    /** Columns a sink rejected (packed chunk positions), and acceptances sinks still hold back. */
    final Set<Long> rejected = ConcurrentHashMap.newKeySet();
    /**
     * Open deferred acceptances. Each deferAcceptance call adds one, and its release runnable
     * subtracts it at most once.
     */
    final AtomicInteger deferred = new AtomicInteger();
    /**
     * Cleared by ClientNetGlue.end; the failure handle reads it, so sinks can see that a column's
     * session has ended.
     */
    volatile boolean active = true;

    ClientRequestManager(SessionConfigS2CPayload config) { this.config = config; }

    /**
     * Runs on the client thread. Sky light is estimated where the server sent none; the column
     * then goes to Voxy and to every registered consumer under its own failure handle.
     */
    void receive(ClientLevel level, int chunkX, int chunkZ, byte[] bytes) {
        var factory = PalettedContainerFactory.create(level.registryAccess());
        // Section count from the level height; a 384-block level gives 24, and decodeSections
        // rejects a column claiming more.
        int count = level.getHeight() >> 4;
        var sections = ClientColumnProcessor.decodeSections(bytes, count, factory);
        if (ClientSkyLightEstimator.lacksSkyLight(sections)) {
            // The estimator gets the level's lowest section Y (minY >> 4). A null result leaves
            // the decoded sections unchanged and uncounted.
            var lit = skyLight.estimate(sections, count, level.getMinY() >> 4, factory);
            if (lit != null) { sections = lit.sections(); estimated.incrementAndGet(); }
        }
        var column = new VoxelColumnData(sections, 0L);
        long pos = ChunkPos.pack(chunkX, chunkZ);
        // A fresh column for this chunk clears an earlier rejection, so rejected holds only chunks
        // whose latest column was refused.
        rejected.remove(pos);
        LSSApi.withIngestFailureHandle(level.dimension(), chunkX, chunkZ, new LSSApi.IngestFailureHandle() {
            @Override public void report() { rejected.add(pos); }
            // True only while this exact object is still the current session, so a handle kept
            // past a reconnect reports inactive even after a new session starts.
            @Override public boolean isActive() { return active && ClientNetGlue.getRequestManager() == ClientRequestManager.this; }
            @Override public Runnable deferAcceptance() {
                deferred.incrementAndGet();
                var released = new AtomicBoolean();
                // The compareAndSet lets the release run any number of times but lower the count
                // only once.
                return () -> { if (released.compareAndSet(false, true)) deferred.decrementAndGet(); };
            }
        }, () -> {
            // Voxy gets the column only while its bridge is active; registered consumers get it
            // either way, both inside the failure handle's scope.
            if (ModCompat.isVoxyBridgeActive()) VoxyCompat.ingestDistantColumn(level, chunkX, chunkZ, column);
            LSSApi.deliverColumn(level, level.dimension(), chunkX, chunkZ, column);
        });
        columns.incrementAndGet();
    }

    /**
     * The counters are read one at a time, so the line is not a single consistent snapshot.
     */
    String describe() {
        return "Native LSS v" + V16ClientWire.sessionConfigVersion() + ": LOD distance " + config.lodDistanceChunks()
                + " chunks, map ingestion " + (ClientNetGlue.serverAllowsMapIngestion() ? "allowed" : "denied by the server")
                + "; columns=" + columns + ", sky light estimated=" + estimated + ", rejected=" + rejected.size()
                + ", deferred acceptances=" + deferred;
    }
}
