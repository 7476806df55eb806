/*
 * Answers LoaderServices mod queries from the Fabric loader; the private constructor leaves
 * installProductionClient as the only way to install one.
 */
package dev.vox.lss.platform;

import net.fabricmc.loader.api.FabricLoader;

/** LoaderServices on Fabric. */
public final class FabricClientLoaderServices implements LoaderServices {
    private FabricClientLoaderServices() {}

    public static void installProductionClient() { LoaderServices.install(new FabricClientLoaderServices()); }

    @Override
    public boolean isModLoaded(String modId) { return FabricLoader.getInstance().isModLoaded(modId); }
}
