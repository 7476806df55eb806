/*
 * Fabric client entry point: at client initialization it loads brand data through this mod's class
 * loader and installs the production client loader services. It then initializes transport,
 * networking, commands, far-player rendering and mod compatibility in that order, and finally
 * hooks vanilla chunk loads and the benchmark client bridge.
 */
package dev.vox.lss;

import dev.vox.lss.common.Brand;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.networking.client.DhClientTransport;
import dev.vox.lss.networking.client.FarPlayerRenderer;
import dev.vox.lss.networking.client.LSSClientCommands;
import dev.vox.lss.networking.client.LSSClientNetworking;
import dev.vox.lss.platform.FabricClientLoaderServices;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;

public class LSSClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Brand.load(LSSClient.class.getClassLoader());
        FabricClientLoaderServices.installProductionClient();
        DhClientTransport.init();
        LSSClientNetworking.init();
        LSSClientCommands.init();
        FarPlayerRenderer.initRenderer();
        ModCompat.init();
        // Each chunk loaded on the client is passed to ModCompat.vanillaChunkLoaded, registered
        // only after ModCompat.init has run.
        ClientChunkEvents.CHUNK_LOAD.register(ModCompat::vanillaChunkLoaded);
        BenchmarkBridge.initClient();
    }
}
