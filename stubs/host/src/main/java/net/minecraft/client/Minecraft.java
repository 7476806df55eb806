// Stand-in for Minecraft's Minecraft: the client instance with its level, player, options and task queue.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    private volatile ClientPacketListener connection;
    private volatile ServerData currentServer;
    private volatile IntegratedServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() { return instance; }

    /** Stand-in only: the host (or a test) installs the running client. */
    public static void setInstance(Minecraft client) { instance = client; }

    public ClientPacketListener getConnection() { return connection; }

    /** Stand-in only: joining a server sets it, leaving clears it. */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public ServerData getCurrentServer() { return currentServer; }

    /** Stand-in only. */
    public void setCurrentServer(ServerData server) { currentServer = server; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /** Stand-in only. */
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }

    /** Queues the task for the client thread, from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Stand-in only: the host calls this on its client thread each tick. Tasks queued while it runs
     * wait for the next call, so a task that requeues itself cannot spin.
     */
    public void runAllTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) return;
            task.run();
        }
    }
}
