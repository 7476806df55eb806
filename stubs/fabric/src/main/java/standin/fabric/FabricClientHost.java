// Stand-in for the game and the Fabric loader at run time: starts the mods, joins a server, ticks the client.
package standin.fabric;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

public final class FabricClientHost {
    private static CommandDispatcher<FabricClientCommandSource> commands;
    private static boolean started;

    private FabricClientHost() {}

    /** Runs every mod's `client` entrypoint, as the loader does once at game start. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /** Opens the play connection: the server receives these channels and gets what the client sends. */
    public static void join(ClientPacketListener listener, Set<Identifier> serverChannels, BiConsumer<Identifier, byte[]> toServer) {
        var mc = Minecraft.getInstance();
        mc.setConnection(listener);
        ClientPlayNetworking.connect(serverChannels, toServer);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(listener, mc);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new net.minecraft.commands.CommandBuildContext() {});
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {}, mc);
    }

    /** One client tick: the queued client-thread tasks, then the end-of-tick listeners. */
    public static void tick() {
        var mc = Minecraft.getInstance();
        mc.runAllTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** One rendered frame; the game renders several between ticks. */
    public static void renderFrame() {
        WorldRenderEvents.END.invoker().onEnd(new WorldRenderEvents.WorldRenderContext() {});
    }

    public static void loadChunk(LevelChunk chunk) {
        var mc = Minecraft.getInstance();
        mc.level.getChunkSource().put(chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(mc.level, chunk);
    }

    public static void disconnect() {
        var mc = Minecraft.getInstance();
        var listener = mc.getConnection();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, mc);
        ClientPlayNetworking.disconnect();
        mc.setConnection(null);
    }

    /** Runs a client command as typed in chat; returns the lines it printed, errors marked with "!". */
    public static List<String> command(String input) {
        List<String> out = new ArrayList<>();
        var source = new FabricClientCommandSource() {
            @Override public void sendFeedback(Component message) { out.add(message.getString()); }
            @Override public void sendError(Component message) { out.add("! " + message.getString()); }
        };
        try { commands.execute(input, source); }
        catch (Exception e) { out.add("! " + e.getMessage()); }
        return out;
    }
}
