package dev.vox.lss.networking.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Opt-in trace: with -Dlss.trace=FILE each event is appended as one JSON line. Bodies are
 * brace-less JSON members.
 */
final class ClientTraceLog {
    private static final Path FILE = System.getProperty("lss.trace") == null ? null : Path.of(System.getProperty("lss.trace"));

    private ClientTraceLog() {}

    static boolean enabled() { return FILE != null; }

    static synchronized void event(String type, String body) {
        if (FILE == null) return;
        String line = "{\"t\":" + System.currentTimeMillis() + ",\"type\":\"" + type + "\"" + (body.isEmpty() ? "" : "," + body) + "}\n";
        // Tracing must never break the client; a failed write drops the line.
        try { Files.writeString(FILE, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException ignored) {}
    }
}
