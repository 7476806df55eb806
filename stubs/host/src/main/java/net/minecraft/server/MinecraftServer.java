// Stand-in for Minecraft's MinecraftServer: a running server, only handed around here.
package net.minecraft.server;

public class MinecraftServer {
}
