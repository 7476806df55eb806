// Stand-in for NeoForge's PayloadRegistrar: records each play payload's codec and client handler, and the thread the handler runs on.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadRegistrar {
    /** A channel the client registered: how its payload is read and written, and who handles it where. */
    public record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, HandlerThread thread) {}

    private static final Map<Identifier, Registration<?>> registered = new ConcurrentHashMap<>();
    private final HandlerThread thread;

    public PayloadRegistrar() { this(HandlerThread.MAIN); }

    private PayloadRegistrar(HandlerThread thread) { this.thread = thread; }

    /** The stand-in refuses no connection for a missing channel, so every payload is optional already. */
    public PayloadRegistrar optional() { return this; }

    public PayloadRegistrar executesOn(HandlerThread thread) { return new PayloadRegistrar(thread); }

    /** Only the client handler is kept: the stand-in plays the client alone. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> client, IPayloadHandler<T> server) {
        if (registered.putIfAbsent(type.id(), new Registration<>(codec, client, thread)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    /** The client only sends it; the server's handler is not kept. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> server) {
        return playBidirectional(type, codec, null, server);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> client) {
        return playBidirectional(type, codec, client, null);
    }

    /** Stand-in only: the client's registration of this channel, or null. */
    public static Registration<?> registration(Identifier id) { return registered.get(id); }
}
