package dev.vox.lss.config;

import dev.vox.lss.common.LSSLogger;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Server settings. They load once from config/lss-server.properties in the server directory; an
 * absent file or key keeps the default.
 */
public final class LSSServerConfig {
    public static final LSSServerConfig CONFIG = new LSSServerConfig(Path.of("config", "lss-server.properties"));

    /** Master switch of the server side, read live by the chunk-save hook. */
    public boolean enabled = true;

    private LSSServerConfig(Path file) {
        if (!Files.isRegularFile(file)) return;
        Properties values = new Properties();
        try (Reader in = Files.newBufferedReader(file)) { values.load(in); }
        catch (IOException e) { LSSLogger.warn("LSS server settings unreadable; defaults used", e); }
        enabled = Boolean.parseBoolean(values.getProperty("enabled", "true").trim());
    }
}
