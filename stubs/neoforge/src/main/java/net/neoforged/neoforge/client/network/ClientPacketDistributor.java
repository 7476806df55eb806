// Stand-in for NeoForge's ClientPacketDistributor: sends payloads to the server over the connection the host opened.
package net.neoforged.neoforge.client.network;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.function.BiConsumer;

public final class ClientPacketDistributor {
    private static volatile BiConsumer<Identifier, byte[]> toServer;

    private ClientPacketDistributor() {}

    /**
     * Unlike NeoForge, which sends through the game's client connection, this stub encodes each
     * payload at once with its registered codec and hands the bytes to the sink given to connect.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(payload);
        for (CustomPacketPayload more : payloads) send(more);
    }

    @SuppressWarnings("unchecked")
    private static void send(CustomPacketPayload payload) {
        var sink = toServer;
        if (sink == null) throw new IllegalStateException("Not connected");
        var id = payload.type().id();
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.registration(id);
        if (registration == null) throw new IllegalArgumentException("Payload " + id + " is not registered");
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        sink.accept(id, bytes);
    }

    /** Stand-in only: the host opens the connection with the server's sink and closes it with null. */
    public static void connect(BiConsumer<Identifier, byte[]> sink) { toServer = sink; }
}
