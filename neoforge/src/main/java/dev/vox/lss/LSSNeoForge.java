package dev.vox.lss;

import dev.vox.lss.common.Brand;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.networking.client.DhClientSession;
import dev.vox.lss.networking.client.DhClientTransport;
import dev.vox.lss.networking.client.FarPlayerRenderer;
import dev.vox.lss.platform.NeoForgeClientLoaderServices;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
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
        FarPlayerRenderer.initRenderer();
        ModCompat.init();
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            DhClientSession.tick();
            ModCompat.clientTick();
        });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> DhClientSession.onJoin());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            DhClientSession.disconnect();
            ModCompat.onDisconnect();
        });
        BenchmarkBridge.initClient();
    }
}
