package dev.vox.lss;

import dev.vox.lss.networking.server.LSSServerNetworking;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/** Fabric main entry point: the LSS request service lives from server start to server stop. */
public class LSSServer implements ModInitializer {
    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> LSSServerNetworking.start());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> LSSServerNetworking.stop());
    }
}
