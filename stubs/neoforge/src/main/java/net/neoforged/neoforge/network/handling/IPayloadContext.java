// Stand-in for NeoForge's IPayloadContext: what a payload handler knows of the packet it handles.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;

public interface IPayloadContext {
    PacketFlow flow();
}
