package dev.vox.lss;

import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.DhClientSession;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.fabric.FabricClientHost;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The mod as Fabric starts it, on a server that only speaks the DH protocol. */
public class LSSClientTest {
    static final Identifier DH = Identifier.parse("distant_horizons:msg");
    @TempDir Path dir;

    /** Renders a frame and ticks the client until done, for at most 20 s. */
    public static boolean tickUntil(StandInClient client, BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            FabricClientHost.renderFrame();
            FabricClientHost.tick();
            client.pump();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    @Test
    void startWiresEveryStepFromTransportToCommands() throws Exception {
        LSSClientConfig.CONFIG.set("lodDistanceChunks", "8");
        var client = new StandInClient(dir);
        FabricClientHost.start();
        var server = new DhServerStandIn(DhProfile.OFFICIAL_16, bytes -> ClientPlayNetworking.deliver(DH, bytes));
        FabricClientHost.join(client.connect("dh.test"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        // Frames go through the Fabric payload registration both ways; ticks drive the session.
        assertTrue(tickUntil(client, () -> client.voxyWorld().getSection(0, 3, 0) != null));
        // While the session runs, lit vanilla chunks at the render edge (12 chunks) reach Voxy too.
        FabricClientHost.loadChunk(client.loadVanillaChunk(12, 0));
        FabricClientHost.loadChunk(client.loadVanillaChunk(0, 9));
        assertTrue(tickUntil(client, () -> client.voxyWorld().getSection(12, -4, 0) != null));
        assertNull(client.voxyWorld().getSection(0, -4, 9), "inside the render distance");

        List<String> status = FabricClientHost.command("lss status");
        assertTrue(status.get(0).startsWith("DH OFFICIAL_16: acquiring terrain"), status.get(0));
        assertTrue(status.contains("Source: Distant Horizons, OFFICIAL_16, READY, reason=NONE"), status.toString());

        // The reset clears this server's native cache, which the first DH ingest already cleared once.
        Path nativeCache = Files.createDirectories(dir.resolve("lss/cache/servers/dh.test/region"));
        assertEquals(List.of("LSS caches cleared; distant terrain is downloaded again"), FabricClientHost.command("lss reset"));
        assertFalse(Files.exists(nativeCache.getParent()));
        assertEquals("DH reset complete; reconnecting terrain source", DhClientSession.status());
        FabricClientHost.disconnect();
        assertEquals("DH source disconnected", DhClientSession.status());
        assertEquals(List.of("! Unknown or incomplete command: lss"), FabricClientHost.command("lss"));
    }
}
