/*
 * Runs the server side through Fabric's lifecycle and checks when a saved chunk marks its column
 * dirty: only while a server runs, the config is on, and the blocks differ from the last save.
 */
package dev.vox.lss;

import dev.vox.lss.config.LSSServerConfig;
import dev.vox.lss.networking.server.DirtyTracker.Column;
import dev.vox.lss.networking.server.LSSServerNetworking;
import net.minecraft.class_1923;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3898;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import standin.fabric.FabricServerHost;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The server part as Fabric launches it: chunk saves through the merged ChunkMap feed the request service. */
class LSSServerTest {
    static final String NETHER = "minecraft:the_nether";

    @Test
    void savesMarkChangedChunksDirtyWhileTheServerRunsAndTheConfigIsOn() throws Exception {
        // Before ChunkMap loads, as the mixins merge into it.
        FabricServerHost.launch();
        // Launch alone creates no request service; only the server-start event does.
        assertNull(LSSServerNetworking.getRequestService());
        var server = new MinecraftServer();
        FabricServerHost.start(server);
        var tracker = LSSServerNetworking.getRequestService().getDirtyTracker();
        var map = new class_3898(new class_3218(new class_5321<>(new class_2960("minecraft", "the_nether"))));
        var chunk = new class_2818(new class_1923(3, -2));

        chunk.setBlock(0, 7);
        assertTrue(map.method_17228(chunk));
        // The first save at a position counts as changed, since the filter holds no hash for it
        // yet; drain empties the set, so the next check starts clean.
        assertEquals(Set.of(new Column(3, -2)), tracker.drain(NETHER));
        chunk.setBlock(0, 7); // written again with the same content
        assertTrue(map.method_17228(chunk));
        // The save still succeeds, but the block hash equals the stored one, so nothing is marked.
        assertEquals(Set.of(), tracker.drain(NETHER));

        LSSServerConfig.CONFIG.enabled = false;
        chunk.setBlock(1, 4);
        map.method_17228(chunk);
        assertEquals(Set.of(), tracker.drain(NETHER));
        LSSServerConfig.CONFIG.enabled = true;
        // Block 1 goes to 5, not back to 4, so the content differs whatever hash the disabled save
        // left behind.
        chunk.setBlock(1, 5);
        map.method_17228(chunk);
        assertEquals(Set.of(new Column(3, -2)), tracker.drain(NETHER));

        FabricServerHost.stop(server);
        assertNull(LSSServerNetworking.getRequestService());
        chunk.setBlock(2, 9);
        map.method_17228(chunk);
        // The tracker taken before stop is still held here, but nothing marks it once the service
        // is gone.
        assertEquals(Set.of(), tracker.drain(NETHER));
    }
}
