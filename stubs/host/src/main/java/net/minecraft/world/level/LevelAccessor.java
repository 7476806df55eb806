// Stand-in for Minecraft's LevelAccessor: what every level is seen as by events that may carry any kind.
package net.minecraft.world.level;

public interface LevelAccessor {
}
