/*
 * Connects the Distant Horizons protocol channel to Fabric networking on the client. init
 * registers a single payload type in both directions and hands DhClientSession a send function,
 * along with availability checks, chunk-load notices and inbound delivery. If the Distant Horizons
 * mod is present, or registration throws, the session instead gets no transport and a reason,
 * while native LSS stays usable.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.common.Brand;
import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.dh.DhProtocolCodec;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.payloads.HandshakeC2SPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class DhClientTransport {
    public static void init() {
        DhClientSession.installNativeAvailability(() -> ClientPlayNetworking.canSend(HandshakeC2SPayload.TYPE));
        // The channel counts as available only when it can be sent and the server has also
        // announced it.
        DhClientSession.installChannelAvailability(() -> ClientPlayNetworking.canSend(Payload.TYPE) && ClientPlayNetworking.getReceived().contains(Payload.TYPE.id()));
        // With the Distant Horizons mod installed, nothing is registered, and the session is told
        // why the DH source is off.
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            DhClientSession.installTransport(null, "Remove Distant Horizons from the client to use " + Brand.shortName() + "'s DH source", DhStatusSnapshot.Reason.CLIENT_MOD_CONFLICT);
            return;
        }
        try {
            // This side only encodes the serverbound payload, so its decoder just drains the
            // buffer and returns an empty payload.
            PayloadTypeRegistry.serverboundPlay().register(Payload.TYPE, StreamCodec.of(
                    (buf, p) -> buf.writeBytes(p.outbound),
                    buf -> {
                        buf.skipBytes(buf.readableBytes());
                        return new Payload(null, null);
                    }
            ));
            PayloadTypeRegistry.clientboundPlay().register(Payload.TYPE, Payload.CODEC);
            // The receiver is attached per connection, and only when the config allows the DH
            // source at that moment.
            ClientPlayConnectionEvents.INIT.register((handler, client) -> {
                if (!LSSClientConfig.CONFIG.dhSourceAllowed()) return;
                ClientPlayNetworking.registerReceiver(Payload.TYPE, (payload, ctx) -> {
                    if (payload.inbound != null) payload.inbound.receive();
                });
            });
            ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> DhClientSession.vanillaLoaded(level, chunk.getPos().x(), chunk.getPos().z()));
            // Sending is refused with an exception when the server cannot accept the channel, so
            // callers see the failure rather than a silent drop.
            DhClientSession.installTransport(bytes -> {
                if (!ClientPlayNetworking.canSend(Payload.TYPE)) {
                    throw new IllegalStateException("DH server channel is unavailable");
                }
                ClientPlayNetworking.send(new Payload(bytes, null));
            }, null);
        } catch (RuntimeException failure) {
            DhClientSession.installTransport(null, "DH channel registration failed: " + failure.getMessage());
            LSSLogger.warn("DH channel registration failed; native LSS remains available: " + failure.getMessage());
        }
    }

    private DhClientTransport() {}

    /**
     * One record serves both directions: outbound carries bytes to write, and inbound holds what
     * DhClientSession captured from a received buffer.
     */
    private record Payload(byte[] outbound, DhClientSession.Inbound inbound) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Payload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.parse(DhProtocolCodec.CHANNEL));
        static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.outbound),
                buf -> new Payload(null, DhClientSession.capture(buf)));
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
