package dev.vox.lss.api;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A map mod's listener for the LOD columns LSS receives; called on the delivering thread. */
public interface VoxelColumnConsumer {
    void onVoxelColumnReceived(ClientLevel level, ResourceKey<Level> dimension, int chunkX, int chunkZ, VoxelColumnData columnData);

    /** The consumer's backlog on the 0..6144 scale, -1 for no signal. */
    int pendingIngestBacklog();
}
