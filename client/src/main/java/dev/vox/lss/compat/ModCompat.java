package dev.vox.lss.compat;

import dev.vox.lss.platform.LoaderServices;

import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Static hub for the optional mods LSS feeds. */
public final class ModCompat {
    private static volatile boolean voxyLoaded;

    private ModCompat() {}

    /** Runs once at start, after the loader services are installed. */
    public static void init() {
        voxyLoaded = LoaderServices.get().isModLoaded("voxy");
        if (voxyLoaded) VoxyCompat.init();
        if (LoaderServices.get().isModLoaded("journeymap")) JourneyMapCompat.init();
        if (LoaderServices.get().isModLoaded("xaeroworldmap")) XaeroSession.init();
    }

    public static boolean isVoxyBridgeActive() {
        return voxyLoaded && VoxyCompat.active();
    }

    /** JourneyMap ingestion at a glance: state, dead latch, and columns waiting (queue plus batch in flight). */
    public record JourneyMapStatus(String state, boolean dead, int queued) {}

    /** The native session ended: the map sinks' open receipts for it are void. */
    public static void retireClientAcquisition() { JourneyMapCompat.retireClientAcquisition(); }

    public static boolean isJourneyMapSupported() { return JourneyMapCompat.isSupported(); }

    /** JourneyMap's diagnostic line, or null when JourneyMap was never detected. */
    public static String diagLine() { return JourneyMapCompat.diagLine(); }

    public static Map<String, Object> metrics() { return JourneyMapCompat.metrics(); }

    /** Xaero's World Map's status line and metrics line; none when it was never detected. */
    public static List<String> xaeroLines() { return XaeroSession.statusLines(); }

    /** `lss reset`: the reset runs while Xaero's column store is suspended, and the store is purged after it. */
    public static void clearMapCaches(Runnable reset) { XaeroSession.clearStore(reset); }

    /** Fabric's chunk-load listener, registered after init. */
    public static void vanillaChunkLoaded(ClientLevel level, LevelChunk chunk) {
        var coverage = VoxyCompat.coverage();
        if (coverage != null) coverage.loaded(level, chunk);
    }

    public static void clientTick() {
        var coverage = VoxyCompat.coverage();
        if (coverage != null) coverage.clientTick();
        JourneyMapCompat.clientTick();
        XaeroSession.clientTick();
    }

    /** Once per rendered frame. */
    public static void afterRender() {
        var coverage = VoxyCompat.coverage();
        if (coverage != null) coverage.afterRender();
        XaeroSession.renderPass();
    }

    public static void onDisconnect() {
        var coverage = VoxyCompat.coverage();
        if (coverage != null) coverage.clear();
        JourneyMapCompat.onDisconnect();
        XaeroSession.onDisconnect();
    }
}
