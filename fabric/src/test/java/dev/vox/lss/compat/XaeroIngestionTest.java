package dev.vox.lss.compat;

import dev.vox.lss.networking.client.ClientNetGlue;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.fabric.FabricClientHost;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;
import xaero.map.WorldMapSession;

import java.nio.file.Path;

import static dev.vox.lss.LSSClientTest.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** Xaero's World Map (the stand-in) in a ceiling dimension, fed with the columns a native LSS server pushes. */
class XaeroIngestionTest {
    @TempDir Path dir;
    StandInClient client;
    XaeroSession session;
    WorldMapSession xaero;
    final LssServerStandIn lss = new LssServerStandIn(ClientPlayNetworking::deliver);

    /** In the nether at y=100, where Xaero shows the cave layer 100; nine columns pushed around chunk 0,0. */
    void joinAndPush() throws Exception {
        client = new StandInClient(dir);
        FabricClientHost.start();
        session = XaeroSession.instance;
        client.enterLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_nether")), new DimensionType(false, true, 0, 256));
        client.mc.player.setPos(8, 100, 8);
        xaero = WorldMapSession.start("Multiplayer_xaero.test");
        join();
        // This pushes the nine columns around chunk 0,0, which is why later waits expect nine
        // tiles.
        lss.pushColumns(0, 0, 1);
    }

    /**
     * Called again in the second test after a disconnect, so it must work on a fresh connection of
     * the same client.
     */
    void join() throws Exception {
        FabricClientHost.join(client.connect("xaero.test"), LssServerStandIn.channels(), lss::receive);
        // A request manager appears only once the native session is up, so this waits for the
        // handshake to finish.
        assertTrue(tickUntil(client, () -> ClientNetGlue.getRequestManager() != null));
    }

    /**
     * Stopping the map session here lets the next test start a fresh one with
     * WorldMapSession.start.
     */
    @AfterEach
    void leave() {
        FabricClientHost.disconnect();
        WorldMapSession.stop();
    }

    @Test
    void pushedColumnsAreCommittedAsTilesOnceTheirRegionLoadedAndMarkedCovered() throws Exception {
        joinAndPush();
        // XaeroSession.instance is static and outlives a test, so the counters are read before the
        // test and compared as differences.
        long loads = session.loadStats.loads.total, vanished = session.loadStats.vanished.get();
        // A region Xaero drops while it is still loading counts as vanished and is asked for again.
        assertTrue(tickUntil(client, () -> xaero.getRegion(0, 0) != null));
        assertEquals(1, xaero.getRegion(0, 0).getLoadState());
        xaero.unloadRegion(0, 0);
        assertTrue(tickUntil(client, () -> xaero.tiles(100).size() == 9));
        assertEquals(1, session.loadStats.vanished.get() - vanished);
        assertEquals(4, session.loadStats.loads.total - loads);
        assertEquals(0, session.loadStats.followed());
        var tile = xaero.getRegion(0, 0).tiles(100).stream().filter(t -> t.chunkX() == 0 && t.chunkZ() == 0).findFirst().orElseThrow();
        int surface = DhServerStandIn.surface(0, 0);
        // A surface below sea level is expected to show water at sea-level height: with a sea
        // level of 63, a surface of 60 gives WATER and height max(60, 63) = 63.
        var top = surface >= DhServerStandIn.SEA_LEVEL ? Blocks.GRASS_BLOCK : Blocks.WATER;
        assertEquals(top.defaultBlockState(), tile.blocks()[0]);
        assertEquals(Math.max(surface, DhServerStandIn.SEA_LEVEL), tile.heights()[0]);
        // Coverage is kept per dimension and layer, so a replay for another layer, as in the next
        // test, is not skipped.
        assertTrue(session.bandFill.covered(client.mc.level.dimension(), 100, 0L));
        assertTrue(FabricClientHost.command("lss status").stream().anyMatch(line -> line.startsWith("Xaero's World Map: state=active, queued=0,")));
    }

    @Test
    void storedColumnsAreReplayedForANewLayerAfterARejoinAndACorruptOneIsDroppedAndForgotten() throws Exception {
        joinAndPush();
        var store = session.bandFill.store;
        // Waiting for the store gauge as well makes sure all nine columns are stored before the
        // disconnect.
        assertTrue(tickUntil(client, () -> xaero.tiles(100).size() == 9 && store.columnsGauge == 9));
        FabricClientHost.disconnect();
        // A column whose stored bytes do not decode, in the fill's window.
        var level = client.mc.level;
        String key = XaeroBandFill.storeKey("minecraft_the_nether", "Multiplayer_xaero.test");
        long fingerprint = XaeroSession.fingerprint(level.registryAccess()), corrupt = 2L << 32;
        // The column is captured under the same server name, key and registry fingerprint that the
        // rejoin will use, so the fill reads it.
        store.capture("xaero.test", key, fingerprint, corrupt, new byte[] {1, 2, 3});
        long bad = session.bandFill.badColumns.get(), committed = session.bandFill.tilesCommitted.get();

        // No columns are pushed after this rejoin, so layer 80 can only be filled from the store.
        client.mc.player.setPos(8, 80, 8);
        join();
        // The store now holds ten columns, the nine good ones plus the corrupt one; the fill
        // counts the corrupt one as bad, commits nine tiles and later forgets it, leaving nine
        // near chunk 0,0.
        assertTrue(tickUntil(client, () -> xaero.tiles(80).size() == 9 && session.bandFill.badColumns.get() > bad));
        assertEquals(9, session.bandFill.tilesCommitted.get() - committed);
        // The fill counts a bad column just before it queues the forget, so the store is polled.
        assertTrue(tickUntil(client, () -> { store.flush(); return store.positionsNear("xaero.test", key, fingerprint, 0, 0, 8).join().length == 9; }),
                "the corrupt column is forgotten");

        // `lss reset` purges the store.
        FabricClientHost.command("lss reset");
        // The flush writes out the purge before the query.
        store.flush();
        assertEquals(0, store.positionsNear("xaero.test", key, fingerprint, 0, 0, 8).get().length);
    }
}
