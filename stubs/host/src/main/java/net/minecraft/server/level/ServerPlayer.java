// Stand-in for Minecraft's ServerPlayer: a player on the server, only handed around here.
package net.minecraft.server.level;

public class ServerPlayer {
}
