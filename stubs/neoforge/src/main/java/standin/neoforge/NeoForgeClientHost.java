// Stand-in for the game and FML at run time: constructs the mods, joins a server, moves packets, ticks the client.
package standin.neoforge;

import io.netty.buffer.ByteBuf;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NeoForgeClientHost {
    private NeoForgeClientHost() {}

    /**
     * Game start as FML runs it: every mod's @Mod class is constructed with a mod bus of its own,
     * then RegisterPayloadHandlersEvent is posted on each mod bus.
     */
    public static void start() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IEventBus> modBuses = new ArrayList<>();
        try {
            for (var mod : ModList.get().roots().entrySet()) {
                for (Class<?> type : annotated(mod.getValue(), loader)) {
                    if (!type.getAnnotation(Mod.class).value().equals(mod.getKey())) continue;
                    IEventBus modBus = BusBuilder.builder().build();
                    type.getConstructor(IEventBus.class).newInstance(modBus);
                    modBuses.add(modBus);
                }
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("A mod cannot be constructed", e); }
        modBuses.forEach(bus -> bus.post(new RegisterPayloadHandlersEvent()));
    }

    /** The classes under root that carry @Mod; only those naming its descriptor are loaded to look. */
    private static List<Class<?>> annotated(Path root, ClassLoader loader) throws IOException, ClassNotFoundException {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                if (type.isAnnotationPresent(Mod.class)) found.add(type);
            }
        }
        return found;
    }

    /** Logs in to a server that has these channels; the login keeps those the client registered too. */
    public static void join(ClientPacketListener listener, Set<Identifier> serverChannels, BiConsumer<Identifier, byte[]> toServer) {
        listener.setChannels(serverChannels.stream().filter(id -> PayloadRegistrar.registration(id) != null).collect(Collectors.toSet()));
        Minecraft.getInstance().setConnection(listener);
        ClientPacketDistributor.connect(toServer);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /**
     * A packet from the server, on the network thread: decoded, then handled on the thread its
     * channel registered. A channel the client did not register is dropped.
     */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, ByteBuf packet) {
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.registration(id);
        CustomPacketPayload payload = decode(id, packet);
        if (payload == null) return;
        IPayloadContext context = () -> PacketFlow.CLIENTBOUND;
        if (registration.thread() == HandlerThread.NETWORK) registration.handler().handle(payload, context);
        else Minecraft.getInstance().execute(() -> registration.handler().handle(payload, context));
    }

    /**
     * The decoder alone: the payload is read and the packet's buffer released, as the pipeline
     * does; its handler has not run yet.
     */
    public static CustomPacketPayload decode(Identifier id, ByteBuf packet) {
        var registration = PayloadRegistrar.registration(id);
        try { return registration == null ? null : registration.codec().decode(new RegistryFriendlyByteBuf(packet)); }
        finally { packet.release(); }
    }

    /** One client tick: the queued client-thread tasks, then the end-of-tick event. */
    public static void tick() {
        Minecraft.getInstance().runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One rendered frame; the game renders several between ticks. */
    public static void renderFrame() { NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post()); }

    public static void loadChunk(LevelChunk chunk) {
        Minecraft.getInstance().level.getChunkSource().put(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
    }

    public static void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ClientPacketDistributor.connect(null);
        Minecraft.getInstance().setConnection(null);
    }
}
