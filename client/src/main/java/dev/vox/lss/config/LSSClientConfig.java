package dev.vox.lss.config;

import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.config.ClientSettings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Client settings, read live by every caller. They load once from config/lss-client.properties
 * in the game directory; an absent file or key keeps the default.
 */
public final class LSSClientConfig {
    public static final LSSClientConfig CONFIG = new LSSClientConfig(Path.of("config", "lss-client.properties"));

    private final Properties values = new Properties();

    private LSSClientConfig(Path file) {
        if (!Files.isRegularFile(file)) return;
        try (Reader in = Files.newBufferedReader(file)) { values.load(in); }
        catch (IOException e) { LSSLogger.warn("LSS client settings unreadable; defaults used", e); }
    }

    /** Applies one setting as a `key=value` line of the settings file would. */
    public void set(String key, String value) { values.setProperty(key, value); }

    public boolean receiveServerLods() { return flag("receiveServerLods", true); }
    /** Lit vanilla chunks at the render edge also go into Voxy. */
    public boolean voxyBorderFill() { return flag("voxyBorderFill", true); }
    public boolean dhSourceAllowed() { return flag("dhSourceAllowed", true); }
    public boolean dhSyncOnLoad() { return flag("dhSyncOnLoad", true); }
    public boolean dhRealTimeUpdates() { return flag("dhRealTimeUpdates", true); }
    public boolean enableAdaptiveTransferRate() { return flag("enableAdaptiveTransferRate", true); }
    public boolean enableJoinSlowStart() { return flag("enableJoinSlowStart", true); }
    /** Received LODs are also written into the map mods. */
    public boolean mapIngestionEnabled() { return flag("mapIngestionEnabled", true); }
    public boolean enableIngestBackpressure() { return flag("enableIngestBackpressure", true); }
    /** The map mods' backlog slows the source down (needs enableIngestBackpressure). */
    public boolean mapIngestionBackpressure() { return flag("mapIngestionBackpressure", true); }
    /** 0 means no override. */
    public int lodDistanceChunks() { return number("lodDistanceChunks", 0); }
    /** 0 means no limit. */
    public int lodColumnsPerSecondLimit() { return number("lodColumnsPerSecondLimit", 0); }

    public ClientSettings snapshot() {
        // Slow start is one setting: the ramp is built from enableJoinSlowStart and polled through here.
        return new ClientSettings(new ClientSettings.Lod(new ClientSettings.Download(enableJoinSlowStart())),
                new ClientSettings.Compatibility(flag("blockFallbacks", true)
                        ? ClientSettings.CompatibilityBlockFallbacks.ENABLED
                        : ClientSettings.CompatibilityBlockFallbacks.DISABLED));
    }

    private boolean flag(String key, boolean fallback) {
        String value = values.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private int number(String key, int fallback) {
        try { return Integer.parseInt(values.getProperty(key, Integer.toString(fallback)).trim()); }
        catch (NumberFormatException e) { return fallback; }
    }
}
