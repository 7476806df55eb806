package dev.vox.lss;

import dev.vox.lss.common.Brand;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.DhClientSession;
import dev.vox.lss.networking.client.DhClientTransport;
import dev.vox.lss.networking.client.FarPlayerRenderer;
import dev.vox.lss.networking.payloads.ColumnS2CPayload;
import dev.vox.lss.networking.payloads.HandshakeC2SPayload;
import dev.vox.lss.networking.payloads.SessionConfigS2CPayload;
import dev.vox.lss.platform.NeoForgeClientLoaderServices;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** NeoForge client entry, constructed by FML with the mod's bus; the same steps as LSSClient on Fabric. */
@Mod("lss")
public class LSSNeoForge {
    public LSSNeoForge(IEventBus modBus) {
        Brand.load(LSSNeoForge.class.getClassLoader());
        NeoForgeClientLoaderServices.installProductionClient();
        // init() runs now and register() only once FML posts the event, so register's RESTART_REQUIRED is never overwritten.
        DhClientTransport.init();
        modBus.addListener(RegisterPayloadHandlersEvent.class, DhClientTransport::register);
        // The native LSS payloads; their handlers run on the client thread. The client never handles a handshake.
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1").optional()
                .playToServer(HandshakeC2SPayload.TYPE, HandshakeC2SPayload.CODEC, (payload, context) -> {})
                .playToClient(SessionConfigS2CPayload.TYPE, SessionConfigS2CPayload.CODEC, (payload, context) -> ClientNetGlue.onSessionConfig(payload))
                .playToClient(ColumnS2CPayload.TYPE, ColumnS2CPayload.CODEC, (payload, context) -> ClientNetGlue.onColumn(payload.chunkX(), payload.chunkZ(), payload.column())));
        FarPlayerRenderer.initRenderer();
        ModCompat.init();
        // Registered after ModCompat.init, so the chunk-load listener never fires before compat setup has run.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            if (event.getLevel() instanceof ClientLevel level) ModCompat.vanillaChunkLoaded(level, (LevelChunk) event.getChunk());
        });
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, event -> ModCompat.afterRender());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            DhClientSession.tick();
            ModCompat.clientTick();
        });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> {
            DhClientSession.onJoin();
            // A server that receives the handshake runs LSS natively; it answers with a session config.
            var connection = Minecraft.getInstance().getConnection();
            if (connection != null && connection.hasChannel(HandshakeC2SPayload.TYPE)) ClientPacketDistributor.sendToServer(ClientNetGlue.handshake());
        });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> ClientNetGlue.disconnect());
        BenchmarkBridge.initClient();
    }
}
