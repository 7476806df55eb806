/*
 * Carries the Distant Horizons compatible channel for DhClientSession on NeoForge. register adds a
 * bidirectional optional payload type whose decoder retains a slice of each inbound frame and
 * whose handler passes it to DhClientSession and then releases it. init installs channel probes,
 * release listeners and the outbound sender. Frames not yet released sit in the shared frames set,
 * guarded by its own monitor, and are freed by the handler, on logout, or on a tick once five
 * seconds old. When the Distant Horizons mod itself is loaded, neither the channel nor the sender
 * is installed.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.common.Brand;
import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.dh.DhLimits;
import dev.vox.lss.common.dh.DhProtocolCodec;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.payloads.HandshakeC2SPayload;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;

/** Registers and pumps the DH-compatible custom channel. */
public final class DhClientTransport {
    // Inbound frames that still hold a retained buffer slice.
    private static final Set<Payload> frames = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Leaves the channel unregistered when Distant Horizons is present or the config forbids the
     * source, telling the session why in the second case.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        if (ModList.get().isLoaded("distanthorizons")) return;
        if (!LSSClientConfig.CONFIG.dhSourceAllowed()) {
            DhClientSession.installTransport(null, "Restart the game to register the DH channel",
                    DhStatusSnapshot.Reason.RESTART_REQUIRED);
            return;
        }
        try {
            // One handler serves both flows but only processes clientbound frames; the monitor on
            // frames keeps it from racing the tick and logout listeners that close the same
            // payloads.
            IPayloadHandler<Payload> handler = (payload, context) -> {
                synchronized (frames) {
                    try {
                        if (context.flow() != PacketFlow.CLIENTBOUND) return;
                        // Rejected payloads carry no buffer; the session is only told that a frame
                        // was dropped.
                        if (payload.rejected) {
                            DhClientSession.rejectTransportFrame("DH transport frame/queue limit reached");
                            return;
                        }
                        // inbound is null when the age or logout sweep already released the frame
                        // before the handler ran.
                        if (payload.inbound == null) return;
                        var owned = DhClientSession.capture(new FriendlyByteBuf(payload.inbound));
                        if (owned != null) owned.receive();
                    } finally {
                        // Closing in finally releases the retained slice on every path, including
                        // when capture or receive throws.
                        payload.close();
                    }
                }
            };
            // Version "1", optional so a server without the channel does not block the connection,
            // and handled on the network thread.
            event.registrar("1").optional()
                    .executesOn(HandlerThread.NETWORK)
                    .playBidirectional(Payload.TYPE, Payload.CODEC, handler, handler);
        } catch (RuntimeException failure) {
            DhClientSession.installTransport(null, "DH channel registration failed: " + failure.getMessage());
            LSSLogger.warn("DH channel registration failed; native LSS remains available: " + failure.getMessage());
        }
    }

    public static void init() {
        // Both probes read the current connection on each call and report false while
        // disconnected.
        DhClientSession.installNativeAvailability(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            return connection != null && connection.hasChannel(HandshakeC2SPayload.TYPE);
        });
        DhClientSession.installChannelAvailability(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            return connection != null && connection.hasChannel(Payload.TYPE);
        });
        // Release held frames on logout and once they are older than five seconds.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            synchronized (frames) {
                // Iterates over a copy because close removes each payload from frames.
                for (Payload frame : frames.toArray(Payload[]::new)) frame.close();
            }
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            long now = System.nanoTime();
            synchronized (frames) {
                for (Payload frame : frames.toArray(Payload[]::new)) {
                    // Age is measured from payload construction in the decoder; 5_000_000_000 ns
                    // is five seconds.
                    if (now - frame.arrived > 5_000_000_000L) frame.close();
                }
            }
        });
        // Returns before the chunk listener and sender are installed, leaving only the release
        // listeners active.
        if (ModList.get().isLoaded("distanthorizons")) {
            DhClientSession.installTransport(null,
                    "Remove Distant Horizons from the client to use " + Brand.shortName() + "'s DH source",
                    DhStatusSnapshot.Reason.CLIENT_MOD_CONFLICT);
            return;
        }
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            LevelAccessor level = event.getLevel();
            if (level instanceof ClientLevel clientLevel) {
                LevelChunk chunk = (LevelChunk) event.getChunk();
                DhClientSession.vanillaLoaded(clientLevel, chunk.getPos().x(), chunk.getPos().z());
            }
        });

        // The sender throws when the connection is gone or the server did not advertise the
        // channel, rather than sending on it.
        DhClientSession.installTransport(bytes -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null || !connection.hasChannel(Payload.TYPE)) {
                throw new IllegalStateException("DH server channel is unavailable");
            }
            ClientPacketDistributor.sendToServer(new Payload(bytes, null, false));
        }, null);
    }

    private DhClientTransport() {}

    /**
     * One type for both directions: outbound payloads hold only bytes for the encoder, inbound
     * ones a retained buffer slice or the rejected flag.
     */
    private static final class Payload implements CustomPacketPayload, AutoCloseable {
        final byte[] outbound;
        ByteBuf inbound;
        final boolean rejected;
        /**
         * Set at construction, which for inbound frames is decode time; the tick sweep compares
         * against it.
         */
        final long arrived = System.nanoTime();
        static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(
                        Identifier.parse(DhProtocolCodec.CHANNEL));
        static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeBytes(payload.outbound),
                buffer -> {
                    // Frames are read whole: a rejected one is skipped so the packet buffer is
                    // fully consumed, and an accepted one is kept as a retained slice that
                    // outlives the packet buffer until close.
                    int size = buffer.readableBytes();
                    // Oversized frames and frames beyond the held-frame limit are skipped and marked rejected.
                    synchronized (frames) {
                        // At most 32 frames are held at once; rejected payloads never enter
                        // frames, so they neither count toward the limit nor need release.
                        if (size > DhLimits.DEFAULT.frameBytes() || frames.size() >= 32) {
                            buffer.skipBytes(size);
                            return new Payload(null, null, true);
                        }
                        Payload payload = new Payload(null, buffer.readRetainedSlice(size), false);
                        frames.add(payload);
                        return payload;
                    }
                });

        Payload(byte[] out, ByteBuf in, boolean rejected) {
            outbound = out;
            inbound = in;
            this.rejected = rejected;
        }
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        @Override
        public void close() {
            // Releases the buffer at most once and nulls it, so the handler, the sweep and logout
            // may all close the same frame.
            synchronized (frames) {
                if (inbound != null) {
                    inbound.release();
                    inbound = null;
                }
                frames.remove(this);
            }
        }
    }
}
