// Stand-in for Minecraft's ClientPacketListener: the play-phase handler of one connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Set;

public class ClientPacketListener {
    private final Connection connection;
    private volatile Set<Identifier> channels = Set.of();

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    /** NeoForge's addition: true when both sides registered this payload's channel for the connection. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    /** Stand-in only: the channels the login negotiated. */
    public void setChannels(Set<Identifier> negotiated) { channels = Set.copyOf(negotiated); }
}
