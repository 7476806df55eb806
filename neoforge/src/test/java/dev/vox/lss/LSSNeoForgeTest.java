package dev.vox.lss;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.common.dh.DhLimits;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.DhClientSession;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.StandInClient;
import standin.neoforge.NeoForgeClientHost;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The mod as FML constructs it (once for this class), over the NeoForge payloads of its DH transport and native session. */
class LSSNeoForgeTest {
    static final Identifier DH = Identifier.parse("distant_horizons:msg");
    /**
     * This is the status prefix after DhClientTransport rejects a frame, whether it was too large
     * or over the held-frame cap.
     */
    static final String CAP = "DH OFFICIAL_16: DH transport frame/queue limit reached";
    @TempDir static Path dir;
    static StandInClient client;

    @BeforeAll
    static void start() {
        // Set before the host starts, so the session reads the smaller distance from the start.
        LSSClientConfig.CONFIG.set("lodDistanceChunks", "8");
        client = new StandInClient(dir);
        NeoForgeClientHost.start();
    }

    /**
     * Returns false on timeout, so a caller's assertTrue fails instead of hanging.
     */
    static boolean tickUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            NeoForgeClientHost.tick();
            client.pump();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * The buffer is zero-filled and starts with a reference count of 1.
     */
    static ByteBuf frame(int size) { return Unpooled.wrappedBuffer(new byte[size]); }

    /**
     * The sender discards every request; the join only has to bring the DH session to running.
     */
    static void join() throws InterruptedException {
        NeoForgeClientHost.join(client.connect("dh.held"), Set.of(DH), (id, bytes) -> {});
        assertTrue(tickUntil(DhClientSession::running));
    }

    @Test
    void framesReachTheSessionAndAreReleased() throws Exception {
        // Counts frames whose buffer still holds a reference after receive returns; a slice the
        // handler failed to release would show up here.
        AtomicInteger held = new AtomicInteger();
        var server = new DhServerStandIn(DhProfile.OFFICIAL_16, bytes -> {
            var packet = Unpooled.wrappedBuffer(bytes);
            NeoForgeClientHost.receive(DH, packet);
            // The handler runs on the network thread, so the frame is released once receive returns.
            if (packet.refCnt() != 0) held.incrementAndGet();
        });
        NeoForgeClientHost.join(client.connect("dh.test"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        assertTrue(tickUntil(() -> client.voxyWorld().getSection(0, 3, 0) != null));
        assertEquals(DhStatusSnapshot.Reason.NONE, DhClientSession.diagnostics().reason());
        assertEquals(0, held.get());
        NeoForgeClientHost.disconnect();
    }

    @Test
    void nativeServerGetsASessionConfigAndItsColumnsReachVoxy() throws Exception {
        var lss = new LssServerStandIn((id, bytes) -> NeoForgeClientHost.receive(id, Unpooled.wrappedBuffer(bytes)));
        NeoForgeClientHost.join(client.connect("lss.test"), LssServerStandIn.channels(), lss::receive);
        assertTrue(tickUntil(LSSApi::isServerEnabled));
        assertEquals(20, lss.announcedVersion);
        // Outside the DH range of the other tests, which share this Voxy world.
        lss.pushColumns(20, 20, 1);
        assertTrue(tickUntil(() -> client.voxyWorld().getSection(21, 3, 19) != null));
        NeoForgeClientHost.disconnect();
        assertFalse(LSSApi.isServerEnabled());
    }

    @Test
    void heldFramesAreCappedAndReleasedAtLogoutOrAfterFiveSeconds() throws Exception {
        join();
        // Decoded frames whose handler has not run hold their buffer; a 33rd is refused.
        List<ByteBuf> held = new ArrayList<>();
        // Each decode runs without its handler, so each of the 32 frames keeps a retained slice,
        // which fills the cap in DhClientTransport.
        for (int i = 0; i < 32; i++) { held.add(frame(4)); NeoForgeClientHost.decode(DH, held.getLast()); }
        // The 33rd frame finds 32 held frames, so it is skipped and marked rejected, and its
        // handler reports the cap.
        NeoForgeClientHost.receive(DH, frame(4));
        assertTrue(DhClientSession.status().startsWith(CAP), DhClientSession.status());
        assertTrue(held.stream().allMatch(packet -> packet.refCnt() == 1));
        NeoForgeClientHost.disconnect();
        // The logout listener closes every held frame, which drops each buffer to 0.
        assertTrue(held.stream().allMatch(packet -> packet.refCnt() == 0));

        join();
        // One byte over the frame limit is enough to reject the frame, even with no frames held.
        NeoForgeClientHost.receive(DH, frame(DhLimits.DEFAULT.frameBytes() + 1));
        assertTrue(DhClientSession.status().startsWith(CAP), DhClientSession.status());
        ByteBuf old = frame(4);
        NeoForgeClientHost.decode(DH, old);
        // A tick right after decoding finds the frame younger than five seconds, so the buffer is
        // kept.
        NeoForgeClientHost.tick();
        assertEquals(1, old.refCnt());
        // After 5.1 s the next tick finds the frame older than 5_000_000_000 ns and closes it.
        Thread.sleep(5_100);
        NeoForgeClientHost.tick();
        assertEquals(0, old.refCnt());
        NeoForgeClientHost.disconnect();
    }
}
