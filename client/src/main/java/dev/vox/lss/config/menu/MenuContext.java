package dev.vox.lss.config.menu;

import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.DhClientSession;
import dev.vox.lss.platform.LoaderServices;

import net.minecraft.client.Minecraft;

/**
 * Snapshot of client capabilities used to resolve {@link Tooltip} variants.
 *
 * <p>{@code mapIngestionServerBlocked} is read from
 * {@link ClientNetGlue#serverAllowsMapIngestion()} and is true when the current server
 * does not allow map ingestion.
 */
public record MenuContext(boolean governorOn, boolean mapModSupported,
                          boolean farPlayerRenderAvailable, boolean nativeTerrain,
                          boolean mapIngestionServerBlocked) {

    /**
     * Defaults assume native terrain and a server that does not block map ingestion.
     */
    public MenuContext(boolean governorOn, boolean mapModSupported,
                       boolean farPlayerRenderAvailable) {
        this(governorOn, mapModSupported, farPlayerRenderAvailable, true, false);
    }

    public MenuContext(boolean governorOn, boolean mapModSupported,
                       boolean farPlayerRenderAvailable, boolean nativeTerrain) {
        this(governorOn, mapModSupported, farPlayerRenderAvailable, nativeTerrain, false);
    }

    /**
     * Every capability on, native terrain, nothing blocked, so any tooltip resolves to its
     * whenTrue key.
     */
    public static MenuContext all() {
        return new MenuContext(true, true, true);
    }

    /**
     * Snapshot of the current client capabilities. Any check that fails falls back to a
     * default value.
     */
    public static MenuContext current() {
        // Each probe has its own try, so one failing check does not reset the others. Catching
        // Throwable also covers linkage errors from classes that are absent.
        boolean governor;
        try { governor = LSSClientConfig.CONFIG.enableAdaptiveTransferRate(); }
        catch (Throwable t) { governor = false; }
        boolean maps;
        try { maps = LoaderServices.get().isModLoaded("xaeroworldmap") || ModCompat.isJourneyMapSupported(); }
        catch (Throwable t) { maps = false; }
        boolean nativeTerrain;
        try {
            Minecraft mc = Minecraft.getInstance();
            // Terrain counts as native unless a client connection exists and the DH session is
            // selected.
            nativeTerrain = mc == null || mc.getConnection() == null || !DhClientSession.selected();
        } catch (Throwable t) { nativeTerrain = true; }
        boolean serverBlocked;
        try { serverBlocked = !ClientNetGlue.serverAllowsMapIngestion(); }
        catch (Throwable t) { serverBlocked = false; }
        // Far-player rendering is always reported as available here.
        return new MenuContext(governor, maps, true, nativeTerrain, serverBlocked);
    }
}
