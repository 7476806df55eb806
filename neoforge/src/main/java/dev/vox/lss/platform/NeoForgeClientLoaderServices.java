/*
 * Answers LoaderServices queries from NeoForge's mod list; installProductionClient installs the
 * only instance, since the constructor is private.
 */
package dev.vox.lss.platform;

import net.neoforged.fml.ModList;

/** LoaderServices on NeoForge. */
public final class NeoForgeClientLoaderServices implements LoaderServices {
    private NeoForgeClientLoaderServices() {}

    public static void installProductionClient() { LoaderServices.install(new NeoForgeClientLoaderServices()); }

    @Override
    public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }
}
