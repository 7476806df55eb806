// Stand-in for Minecraft's Connection: one network connection, used by identity.
package net.minecraft.network;

public class Connection {
}
