/*
 * Connects the native LSS protocol and both terrain sources to Fabric's client events. Payload
 * types are registered once at init, while the config and column receivers are attached on each
 * connection's INIT and pass their payloads to ClientNetGlue. Every client tick advances the DH
 * session and then the map integrations, and each finished frame gives those integrations their
 * after-render step. On join the DH session is told first and the handshake goes out after it, and
 * disconnect ends the native session through ClientNetGlue.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.networking.payloads.ColumnS2CPayload;
import dev.vox.lss.networking.payloads.HandshakeC2SPayload;
import dev.vox.lss.networking.payloads.SessionConfigS2CPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Fabric wiring of the native LSS payloads and of both terrain sources to the tick and the connection. */
public final class LSSClientNetworking {
    private LSSClientNetworking() {}

    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(HandshakeC2SPayload.TYPE, HandshakeC2SPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SessionConfigS2CPayload.TYPE, SessionConfigS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ColumnS2CPayload.TYPE, ColumnS2CPayload.CODEC);
        // Receivers registered here last only for the current connection, so this runs again for
        // every new connection.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            ClientPlayNetworking.registerReceiver(SessionConfigS2CPayload.TYPE, (payload, ctx) -> ClientNetGlue.onSessionConfig(payload));
            ClientPlayNetworking.registerReceiver(ColumnS2CPayload.TYPE, (payload, ctx) -> ClientNetGlue.onColumn(payload.chunkX(), payload.chunkZ(), payload.column()));
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The DH session ticks before the map integrations within the same client tick.
            DhClientSession.tick();
            ModCompat.clientTick();
        });
        WorldRenderEvents.END.register(context -> ModCompat.afterRender());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            DhClientSession.onJoin();
            // A server that receives the handshake runs LSS natively; it answers with a session config.
            if (ClientPlayNetworking.canSend(HandshakeC2SPayload.TYPE)) ClientPlayNetworking.send(ClientNetGlue.handshake());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientNetGlue.disconnect());
    }
}
