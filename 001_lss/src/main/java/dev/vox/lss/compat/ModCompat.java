package dev.vox.lss.compat;

import dev.vox.lss.platform.LoaderServices;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Static hub for the optional mods LSS feeds. */
public final class ModCompat {
    private static volatile boolean voxyLoaded;

    private ModCompat() {}

    /** Runs once at start, after the loader services are installed. */
    public static void init() {
        voxyLoaded = LoaderServices.get().isModLoaded("voxy");
    }

    public static boolean isVoxyBridgeActive() {
        return voxyLoaded && VoxyCompat.active();
    }

    /** Fabric's chunk-load listener, registered after init. */
    public static void vanillaChunkLoaded(ClientLevel level, LevelChunk chunk) {}
}
