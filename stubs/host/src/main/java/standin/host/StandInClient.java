// Stand-in for a running game client as a host sets it up: one Minecraft instance in a level, with Voxy running.
package standin.host;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

import java.nio.file.Path;
import java.util.List;

public final class StandInClient {
    public final Minecraft mc;
    public final VoxyInstance voxy = new VoxyInstance();

    /** A client in the game directory, standing at 0,0 in the overworld (-64..320, sky light). */
    public StandInClient(Path gameDirectory) {
        mc = new Minecraft(gameDirectory.toFile());
        Minecraft.setInstance(mc);
        VoxyCommon.setInstance(voxy);
        mc.player = new LocalPlayer();
        enterLevel(Level.OVERWORLD, new DimensionType(true, -64, 384));
    }

    public ClientLevel enterLevel(ResourceKey<Level> dimension, DimensionType type) {
        mc.level = new ClientLevel(dimension, type, new RegistryAccess.ImmutableRegistryAccess(List.of(Biomes.registry())), 0x5EEDL);
        mc.player.setLevel(mc.level);
        return mc.level;
    }

    /** A new play connection to the server at this address. */
    public ClientPacketListener connect(String serverIp) {
        var listener = new ClientPacketListener(new Connection());
        mc.setConnection(listener);
        mc.setCurrentServer(new ServerData(serverIp));
        return listener;
    }

    /** The client thread's queued tasks, then Voxy's workers store what was queued. */
    public void pump() {
        mc.runAllTasks();
        voxy.getIngestService().processJobs(Integer.MAX_VALUE);
    }

    /** A vanilla chunk as the server sends it, a stone floor with its light, put in the level's chunk cache. */
    public LevelChunk loadVanillaChunk(int x, int z) {
        var chunk = new LevelChunk(mc.level, new ChunkPos(x, z));
        for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++)
            chunk.getSections()[0].setBlockState(bx, 0, bz, Blocks.STONE.defaultBlockState(), false);
        mc.level.getLightEngine().lightChunk(chunk.getPos());
        mc.level.getChunkSource().put(chunk);
        return chunk;
    }

    public WorldEngine voxyWorld() { return voxy.getOrCreate(WorldIdentifier.of(mc.level)); }
}
