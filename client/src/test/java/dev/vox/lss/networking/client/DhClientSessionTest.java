/*
 * Runs the DH fallback session end to end. Outgoing messages pass through an installed transport
 * to a DhServerStandIn, and its replies come back through DhClientSession.capture. Each test
 * drives both sides by ticking the session and pumping StandInClient until a condition holds.
 * Transport, channel availability and notice hooks are static on DhClientSession, so every test
 * installs them again and tears the session down afterwards.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.common.dh.DhLimits;
import dev.vox.lss.common.dh.DhMessage;
import dev.vox.lss.common.dh.DhPosition;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.common.dh.DhProtocolCodec;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.platform.LoaderServices;
import io.netty.buffer.Unpooled;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The DH fallback source as a transport feeds it, against the DH server stand-in. */
class DhClientSessionTest {
    @TempDir Path dir;
    StandInClient client;
    DhServerStandIn server;
    /**
     * Every Request the client sends, keyed by tile, with the timestamp it carried. The receipt
     * test reads these to tell a revalidation from a fresh download.
     */
    final Map<DhPosition, List<Long>> requests = new ConcurrentHashMap<>();
    final List<Component> notices = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void voxyLoaded() {
        // Reports only the voxy mod as loaded, so ModCompat.init sees Voxy present.
        LoaderServices.install(modId -> modId.equals("voxy"));
        ModCompat.init();
    }

    @BeforeEach
    void join() {
        LSSClientConfig.CONFIG.set("lodDistanceChunks", "8");
        client = new StandInClient(dir);
        server = new DhServerStandIn(DhProfile.OFFICIAL_16, this::toClient);
        var codec = new DhProtocolCodec(DhProfile.OFFICIAL_16, DhLimits.DEFAULT);
        // Decodes each outgoing message with the protocol 16 codec to log requests before passing
        // the bytes on. A decode failure becomes an AssertionError, so a malformed message fails
        // the test instead of being dropped silently.
        DhClientSession.installTransport(bytes -> {
            try {
                if (codec.decode(bytes) instanceof DhMessage.Request r)
                    requests.computeIfAbsent(r.position(), p -> new CopyOnWriteArrayList<>()).add(r.timestamp());
            } catch (Exception e) { throw new AssertionError(e); }
            server.receive(bytes);
        }, "test transport");
        DhClientSession.installChannelAvailability(() -> true);
        DhClientSession.notice = notices::add;
        rejoin();
    }

    @AfterEach
    void leave() {
        DhClientSession.disconnect();
        // Waits for the receipt writes, so the game directory can go.
        DhClientSession.drainForReset();
    }

    void toClient(byte[] bytes) {
        var inbound = DhClientSession.capture(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
        if (inbound != null) inbound.receive();
    }

    /** A new connection to a server of this profile, without the request log (it reads protocol 16 alone). */
    void joinServer(DhProfile profile) {
        DhClientSession.disconnect();
        server = new DhServerStandIn(profile, this::toClient);
        DhClientSession.installTransport(server::receive, "test transport");
        rejoin();
    }

    void rejoin() {
        client.connect("dh.test");
        DhClientSession.onJoin();
    }

    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Alternates a session tick with a client pump every 5 ms for up to 20 seconds. Returning
        // false on timeout lets the caller's assertion fail instead of the test hanging.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            DhClientSession.tick();
            client.pump();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    boolean inVoxy(int chunkX, int chunkZ) { return client.voxyWorld().getSection(chunkX, 3, chunkZ) != null; }

    @Test
    void tilesAreRequestedAndIngestedIntoVoxySkippingVanillaChunks() throws Exception {
        // Chunk 1,1 is already held by vanilla, so the session must skip it while filling the
        // chunks around it.
        client.loadVanillaChunk(1, 1);
        assertTrue(runUntil(() -> inVoxy(0, 0) && inVoxy(3, 3) && inVoxy(-1, -1)));
        assertFalse(inVoxy(1, 1), "vanilla already holds this chunk");
        var status = DhClientSession.diagnostics();
        assertEquals(DhStatusSnapshot.State.READY, status.state());
        // Exactly the one vanilla column is skipped; the status lines are shown if the counts are
        // off.
        assertTrue(status.vanillaSkippedColumns() == 1 && status.enqueuedColumns() >= 31, status.lines().toString());
        // Stone under the grass of the generated world reached Voxy as a block state.
        var section = client.voxyWorld().getSection(0, 3, 0);
        assertSame(Blocks.STONE.defaultBlockState(), section.states().getBlockState(0, 0, 0));
    }

    @Test
    void refusalsBackOffByReason() throws Exception {
        // Reason 2 goes to the tile holding chunk 0,0 and reason 0 to the tile holding chunk
        // -1,-1. Chunk 4,4 lies in neither, so its arrival shows other tiles keep flowing.
        var cooled = new DhPosition(6, 0, 0);
        var deferred = new DhPosition(6, -1, -1);
        server.refusals.put(cooled, 2);
        server.refusals.put(deferred, 0);
        assertTrue(runUntil(() -> requests.getOrDefault(deferred, List.of()).size() >= 2 && inVoxy(4, 4)));
        // Reason 0 retries after a second; any other reason puts the tile on a long cooldown.
        assertEquals(1, requests.get(cooled).size());
        // Once refusals stop, the deferred tile is retried and arrives, while the cooled tile is
        // still waiting out its cooldown.
        server.refusals.clear();
        assertTrue(runUntil(() -> inVoxy(-1, -1)));
        assertFalse(inVoxy(0, 0));
    }

    @Test
    void stopNoticeIsShownOncePerConnection() throws Exception {
        assertTrue(runUntil(() -> DhClientSession.terrainSessionActive()));
        server.close("maintenance");
        assertTrue(runUntil(() -> notices.size() == 1));
        assertEquals("Distant terrain from this server's DH source stopped: the source stopped", notices.get(0).getString());
        // A new level on the same connection starts a new session; its stop is not announced again.
        client.enterLevel(Level.OVERWORLD, new DimensionType(true, -64, 384));
        assertTrue(runUntil(() -> DhClientSession.terrainSessionActive()));
        server.close("maintenance");
        assertTrue(runUntil(() -> !DhClientSession.running()));
        rejoin();
        assertTrue(runUntil(() -> DhClientSession.terrainSessionActive()));
        server.close("maintenance");
        // The close on this new connection must bring the count to exactly two, so the earlier
        // close within the same connection announced nothing.
        assertTrue(runUntil(() -> notices.size() == 2));
    }

    @Test
    void receiptsRestoreOnRejoinOnlyWhereVoxyHoldsTheTerrain() throws Exception {
        var tile = new DhPosition(6, 0, 0);
        // More than five stored receipts ensure the disconnect below has receipts to save and the
        // rejoin has some to restore.
        assertTrue(runUntil(() -> inVoxy(3, 3) && DhClientSession.diagnostics().storedReceipts() > 5));
        DhClientSession.disconnect();
        requests.clear();
        rejoin();
        // The receipt stands in for the download: the tile is only revalidated by its stamp.
        assertTrue(runUntil(() -> requests.containsKey(tile) && DhClientSession.diagnostics().restoredReceipts() > 0));
        // Exactly one request goes out for the tile, and it carries the server's modification
        // stamp taken from the receipt.
        assertEquals(List.of(server.modified(tile)), requests.get(tile));
        // The server's unchanged counter shows it treated that revalidation as unchanged.
        assertTrue(runUntil(() -> server.unchanged.get() > 0));
        // Against an empty Voxy the receipts are forgotten and the tile is downloaded again.
        DhClientSession.disconnect();
        requests.clear();
        // A fresh Voxy instance holds no terrain, so the saved receipts no longer match what Voxy
        // stores.
        VoxyCommon.setInstance(new VoxyInstance());
        rejoin();
        assertTrue(runUntil(() -> requests.containsKey(tile)));
        // A zero timestamp marks a request with no stamp to revalidate against.
        assertEquals(0L, requests.get(tile).get(0));
        assertEquals(0, DhClientSession.diagnostics().restoredReceipts());
    }

    @Test
    void protocol15ServersAnswerInTheirOwnProtocolAndTheSessionSwitchesToDhSupportOrStops() throws Exception {
        joinServer(DhProfile.SUPPORT_15);
        assertTrue(runUntil(() -> inVoxy(0, 0)));
        assertEquals(DhProfile.SUPPORT_15, DhClientSession.diagnostics().profile());
        joinServer(DhProfile.OFFICIAL_15);
        // An official-15 server stops the session with the old-protocol reason, and the stop is
        // announced exactly once.
        assertTrue(runUntil(() -> DhClientSession.diagnostics().reason() == DhStatusSnapshot.Reason.OLD_DH_PROTOCOL));
        assertTrue(runUntil(() -> !notices.isEmpty()));
        assertEquals(1, notices.size());
    }
}
