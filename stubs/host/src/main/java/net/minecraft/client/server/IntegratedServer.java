// Stand-in for Minecraft's IntegratedServer: present only while playing single player.
package net.minecraft.client.server;

public class IntegratedServer {
}
