// Stand-in for Minecraft's Camera: first person, so it stands where the player does.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position() {
        var player = Minecraft.getInstance().player;
        return player == null ? new Vec3(0, 0, 0) : player.position();
    }
}
