/*
 * Feeds JourneyMap with the columns a native LSS server pushes and checks what gets drawn, what is
 * handed back on a dimension change, and that the deny flag stops queuing. A second test makes one
 * JourneyMap class unloadable and checks that the integration then reports itself unsupported.
 * That test restores the shared session afterwards.
 */
package dev.vox.lss.compat;

import dev.vox.lss.networking.client.ClientNetGlue;
import journeymap.client.JourneymapClient;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.fabric.FabricClientHost;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import static dev.vox.lss.LSSClientTest.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** JourneyMap (the stand-in) fed with the columns a native LSS server pushes. */
class JourneyMapIngestionTest {
    @TempDir Path dir;

    @Test
    void pushedColumnsAreRenderedDropsReportedAndTheServerDenyHonoured() throws Exception {
        var client = new StandInClient(dir);
        FabricClientHost.start();
        var jm = JourneymapClient.getInstance();
        var drawn = jm.getChunkRenderController().rendered();
        var lss = new LssServerStandIn(ClientPlayNetworking::deliver);
        // Mapping starts before the join and the finally block stops it, so a failed assertion
        // does not leave it running.
        jm.startMapping();
        try {
            FabricClientHost.join(client.connect("jm.test"), LssServerStandIn.channels(), lss::receive);
            assertTrue(tickUntil(client, () -> ClientNetGlue.getRequestManager() != null));
            lss.pushColumns(0, 0, 1);
            // JourneyMap's world has to hold still for 3 s before the first batch.
            assertTrue(tickUntil(client, () -> ModCompat.metrics().get("rendered").equals(9L)));
            // Each of the 9 columns gets a day render, and the origin column is drawn in both the
            // day and topo map types.
            assertEquals(9, drawn.stream().filter(r -> r.mapType().name().equals("day")).count());
            var origin = drawn.stream().filter(r -> r.chunkX() == 0 && r.chunkZ() == 0).toList();
            assertEquals(Set.of("day", "topo"), origin.stream().map(r -> r.mapType().name()).collect(Collectors.toSet()));
            var top = DhServerStandIn.surface(0, 0) >= DhServerStandIn.SEA_LEVEL ? Blocks.GRASS_BLOCK : Blocks.WATER;
            // The first surface entry of the origin render is grass when the surface lies at or
            // above sea level, and water when it lies below.
            assertEquals(top.defaultBlockState(), origin.getFirst().surface()[0]);
            assertTrue(FabricClientHost.command("lss status").stream()
                    .anyMatch(line -> line.startsWith("JourneyMap: state=active") && line.contains(", rendered=9,")));

            // A column still queued when the player changes dimension goes back to the native session.
            lss.pushColumns(8, 8, 0);
            // Pending client tasks run before the dimension change, and the tick after it makes
            // the hand-back show up as rejected=1 in the native status.
            client.mc.runAllTasks();
            client.enterLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_end")), new DimensionType(false, 0, 256));
            FabricClientHost.tick();
            assertTrue(ClientNetGlue.describe().contains("rejected=1,"), ClientNetGlue.describe());

            // With the server's deny flag nothing is queued for the map.
            FabricClientHost.disconnect();
            lss.denyMapIngestion = true;
            FabricClientHost.join(client.connect("jm.test"), LssServerStandIn.channels(), lss::receive);
            assertTrue(tickUntil(client, () -> ClientNetGlue.getRequestManager() != null));
            lss.pushColumns(0, 0, 1);
            // The native session still counts all 9 columns, while the JourneyMap side reports
            // blocked_by_server with nothing queued.
            assertTrue(tickUntil(client, () -> ClientNetGlue.describe().contains("columns=9,")));
            assertEquals("blocked_by_server", ModCompat.metrics().get("state"));
            assertEquals(0, ModCompat.metrics().get("queued"));
        } finally {
            // Disconnect and stopMapping run even when an assertion fails, since the JourneyMap
            // instance from getInstance is shared.
            FabricClientHost.disconnect();
            jm.stopMapping();
        }
    }

    @Test
    void aJourneyMapWithoutTheSnapshotLayerIsReportedUnsupported() {
        // The current session is saved so that it can be put back after the facade reset.
        var running = JourneyMapSession.instance;
        JourneyMapSession.resetFacadeForTest();
        try {
            assertFalse(JourneyMapSession.initWith(name -> {
                // Only the snapshot class fails to load and every other name loads normally, so
                // initWith fails on that one class.
                if (name.equals("journeymap.common.chunk.JMChunkSnapshot")) throw new ClassNotFoundException(name);
                return Class.forName(name);
            }, JourneyMapSession.PRODUCTION_HOST));
            assertFalse(ModCompat.isJourneyMapSupported());
            assertEquals("unsupported", ModCompat.metrics().get("state"));
            // The unsupported state appears both in the metrics and in the diagnostic line.
            assertTrue(ModCompat.diagLine().startsWith("JourneyMap: state=unsupported"));
        } finally {
            JourneyMapSession.resetFacadeForTest();
            JourneyMapSession.instance = running;
        }
    }
}
