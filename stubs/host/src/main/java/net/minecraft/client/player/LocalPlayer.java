// Stand-in for Minecraft's LocalPlayer: the client's own player, reduced to where it stands and what it was told.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private volatile ChunkPos chunkPosition = new ChunkPos(0, 0);
    private volatile Vec3 position = new Vec3(0, 0, 0);
    private volatile Level level;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        chunkPosition = new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public ChunkPos chunkPosition() { return chunkPosition; }

    public Vec3 position() { return position; }

    public int getBlockX() { return (int) Math.floor(position.x); }

    public int getBlockZ() { return (int) Math.floor(position.z); }

    public Level level() { return level; }

    /** Stand-in only: the player entered this level. */
    public void setLevel(Level level) { this.level = level; }

    /** Shows the message in chat, or above the hotbar when overlay is set. */
    public void displayClientMessage(Component message, boolean overlay) { messages.add(message); }

    /** Stand-in only: every message shown so far, oldest first. */
    public List<Component> messages() { return messages; }
}
