package dev.vox.lss.networking.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/** Fabric wiring of the client's terrain sources to the tick and the connection lifecycle. */
public final class LSSClientNetworking {
    private LSSClientNetworking() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> DhClientSession.tick());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> DhClientSession.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> DhClientSession.disconnect());
    }
}
