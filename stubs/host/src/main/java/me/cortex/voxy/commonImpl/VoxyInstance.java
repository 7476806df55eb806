// Stand-in for Voxy's VoxyInstance: one running Voxy, with a store per world and one ingest service.
package me.cortex.voxy.commonImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.service.VoxelIngestService;

public class VoxyInstance {
    private final Map<WorldIdentifier, WorldEngine> worlds = new ConcurrentHashMap<>();
    private final VoxelIngestService ingestService = new VoxelIngestService(this);
    private volatile boolean ingestEnabled = true;

    public boolean isIngestEnabled(WorldIdentifier world) { return ingestEnabled; }

    /** Stand-in only: the player's Voxy ingest setting. */
    public void setIngestEnabled(boolean enabled) { ingestEnabled = enabled; }

    public VoxelIngestService getIngestService() { return ingestService; }

    /** The world's store, made on first use. */
    public WorldEngine getOrCreate(WorldIdentifier world) { return worlds.computeIfAbsent(world, w -> new WorldEngine()); }
}
