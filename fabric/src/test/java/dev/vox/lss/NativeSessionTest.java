/*
 * Exercises the client against a server that speaks native LSS and also offers the DH channel. The
 * first test joins with both channels and checks that the handshake announces version 20 and the
 * capability set, and that pushed columns reach Voxy and a registered consumer while the DH
 * fallback stays idle. It then rejoins with the server's deny flag set. The second test
 * round-trips SessionConfigS2CPayload through its codec for each version it reads, and the result
 * depends on the version V16ClientWire last announced.
 */
package dev.vox.lss;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.api.VoxelColumnConsumer;
import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.DhClientSession;
import dev.vox.lss.networking.payloads.HandshakeC2SPayload;
import dev.vox.lss.networking.payloads.SessionConfigS2CPayload;
import dev.vox.lss.networking.payloads.V16ClientWire;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.fabric.FabricClientHost;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static dev.vox.lss.LSSClientTest.DH;
import static dev.vox.lss.LSSClientTest.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** A server that runs LSS natively (and also offers the DH channel). */
class NativeSessionTest {
    @TempDir Path dir;

    @Test
    void nativeOfferSuppressesDhAndPushedColumnsReachVoxyAndConsumers() throws Exception {
        var client = new StandInClient(dir);
        FabricClientHost.start();
        var dh = new DhServerStandIn(DhProfile.OFFICIAL_16, bytes -> ClientPlayNetworking.deliver(DH, bytes));
        var lss = new LssServerStandIn(ClientPlayNetworking::deliver);
        Map<Long, LSSApi.IngestFailureHandle> received = new ConcurrentHashMap<>();
        VoxelColumnConsumer consumer = new VoxelColumnConsumer() {
            @Override public void onVoxelColumnReceived(ClientLevel level, ResourceKey<Level> dimension, int x, int z, VoxelColumnData column) {
                var handle = LSSApi.captureIngestFailureHandle();
                // Positions are packed with x in the high 32 bits and z in the low ones, so x=1,
                // z=-1 gives 0x00000001FFFFFFFF; masking z keeps its sign extension from
                // overwriting x.
                received.put((long) x << 32 | (z & 0xFFFFFFFFL), handle);
                // One column reports an ingest failure and another defers its acceptance, and the
                // status line below counts each of them once.
                if (x == 1 && z == 1) handle.report();
                if (x == -1 && z == -1) handle.deferAcceptance();
            }
            @Override public int pendingIngestBacklog() { return -1; }
        };
        LSSApi.registerColumnConsumer(consumer);
        var channels = new HashSet<>(LssServerStandIn.channels());
        channels.add(DH);
        FabricClientHost.join(client.connect("lss.test"), channels,
                (id, bytes) -> { if (id.equals(DH)) dh.receive(bytes); else lss.receive(id, bytes); });
        assertTrue(tickUntil(client, () -> ClientNetGlue.getRequestManager() != null));
        assertEquals(20, lss.announcedVersion);
        assertEquals(HandshakeC2SPayload.CAPABILITIES, lss.announcedCapabilities);
        assertTrue(LSSApi.isServerEnabled() && ClientNetGlue.serverAllowsMapIngestion());

        lss.pushColumns(0, 0, 1);
        assertTrue(tickUntil(client, () -> received.size() == 9));
        // Column 1,0 came without sky light: it was estimated, with a new air section above the ground.
        var voxy = client.voxyWorld();
        assertEquals(15, voxy.getSection(1, 5, 0).skyLight().get(0, 0, 0));
        assertNull(voxy.getSection(1, 0, 0).skyLight(), "deep underground stays dark");
        assertNull(voxy.getSection(0, 5, 0), "column 0,0 carried its own light");
        // No DH request was served or cancelled, so the native offer kept the DH source from
        // asking for terrain.
        assertEquals(0, dh.served.get() + dh.cancelled.get(), "the DH fallback stays idle");
        assertEquals("Native LSS offer received; DH fallback suppressed", DhClientSession.status());
        var status = FabricClientHost.command("lss status").get(0);
        // The values rejected=1 and deferred acceptances=1 match the single report at 1,1 and the
        // single deferral at -1,-1.
        assertTrue(status.startsWith("Native LSS v20: LOD distance 32 chunks, map ingestion allowed; columns=9, sky light estimated=4, rejected=1, deferred acceptances=1"), status);

        // The server's deny flag, on the next connection.
        FabricClientHost.disconnect();
        // Disconnecting clears the server-enabled state before the next join.
        assertFalse(LSSApi.isServerEnabled());
        lss.denyMapIngestion = true;
        FabricClientHost.join(client.connect("lss.test"), channels, (id, bytes) -> lss.receive(id, bytes));
        assertTrue(tickUntil(client, () -> ClientNetGlue.getRequestManager() != null));
        assertFalse(ClientNetGlue.serverAllowsMapIngestion());
        FabricClientHost.disconnect();
        LSSApi.removeColumnConsumer(consumer);
    }

    @Test
    void sessionConfigDecodesEachDialectAndDrainsUnknownVersions() {
        var v20 = SessionConfigS2CPayload.forSession(20, true, 48, true, 4325, 0xC, true);
        assertEquals(v20, roundTrip(v20));
        // Capability 0xC includes bit 0x8, so the session flags are written and read back as 1.
        assertEquals(1, roundTrip(v20).sessionFlags());
        // Without capability 0x8 no flags are written, and the reader reports them absent.
        assertEquals(-1, roundTrip(SessionConfigS2CPayload.forSession(20, true, 48, true, 4325, 0x4, true)).sessionFlags());
        var v16 = SessionConfigS2CPayload.v16Legacy(true, 64, 10, 5, false);
        assertEquals(v16, roundTrip(v16));
        var v19 = SessionConfigS2CPayload.forSession(19, true, 48, true, 4325, 0xC, false);
        V16ClientWire.announce(20);
        assertFalse(roundTrip(v19).enabled(), "a v19 body is only read after announcing 19");
        V16ClientWire.announce(19);
        // Read under 19, the body decodes to the five-field form with 0 last; the 4325, 0xC and
        // false given to forSession do not come back.
        assertEquals(new SessionConfigS2CPayload(19, true, 48, true, 0), roundTrip(v19));
        var unknown = new FriendlyByteBuf(Unpooled.buffer()).writeVarInt(99);
        unknown.writeBytes(new byte[] {1, 2, 3});
        assertEquals(new SessionConfigS2CPayload(99, false, 0, false), SessionConfigS2CPayload.CODEC.decode(unknown));
        // Version 99 is unknown, so the codec returns a disabled payload and skips the three
        // trailing bytes, leaving none unread.
        assertEquals(0, unknown.readableBytes());
        // V16ClientWire keeps the announced version as shared static state, so the test sets it
        // back to 20 before returning.
        V16ClientWire.announce(20);
    }

    /**
     * Encodes into a fresh buffer and decodes from it, so the result shows what the reader makes
     * of the written bytes under the version currently announced.
     */
    static SessionConfigS2CPayload roundTrip(SessionConfigS2CPayload payload) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        SessionConfigS2CPayload.CODEC.encode(buf, payload);
        return SessionConfigS2CPayload.CODEC.decode(buf);
    }
}
