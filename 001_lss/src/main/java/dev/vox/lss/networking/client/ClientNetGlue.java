package dev.vox.lss.networking.client;

import java.util.Collection;
import java.util.List;

/** Client state shared between the native session and the DH fallback. */
public final class ClientNetGlue {
    private ClientNetGlue() {}

    /** The native cache keys to clear before the first DH ingest for this server address. */
    public static Collection<String> dhCacheSweep(String serverIp) {
        return List.of(serverKey(serverIp));
    }

    /** A server address as a file-name-safe cache key. */
    static String serverKey(String serverIp) {
        return serverIp.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
}
