// Stand-in for Fabric API's ClientPlayNetworking, over one in-process connection that the host opens.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
    private static volatile Set<Identifier> serverChannels = Set.of();
    private static volatile BiConsumer<Identifier, byte[]> toServer;

    private ClientPlayNetworking() {}

    public interface Context {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** True while connected to a server that declared it receives this channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return toServer != null && serverChannels.contains(type.id());
    }

    public static Set<Identifier> getReceived() { return Set.copyOf(receivers.keySet()); }

    public static <T extends CustomPacketPayload> boolean registerReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        var sink = toServer;
        if (sink == null) throw new IllegalStateException("Not connected");
        var id = payload.type().id();
        var codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered serverbound");
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        sink.accept(id, bytes);
    }

    /** Stand-in only: the host opens the connection to a server that receives these channels. */
    public static void connect(Set<Identifier> channels, BiConsumer<Identifier, byte[]> sink) {
        serverChannels = Set.copyOf(channels); toServer = sink;
    }

    /** Stand-in only: receivers are registered per connection and go with it. */
    public static void disconnect() {
        toServer = null; serverChannels = Set.of(); receivers.clear();
    }

    /**
     * Stand-in only: a payload from the server. It is decoded at once, as on the network thread,
     * and handled on the client thread; a channel nobody receives is dropped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(Identifier id, byte[] bytes) {
        var codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) return;
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
        PlayPayloadHandler handler = receivers.get(id);
        if (handler != null) Minecraft.getInstance().execute(() -> handler.receive(payload, new Context() {}));
    }
}
