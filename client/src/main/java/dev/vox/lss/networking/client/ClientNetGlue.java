package dev.vox.lss.networking.client;

import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.networking.payloads.HandshakeC2SPayload;
import dev.vox.lss.networking.payloads.SessionConfigS2CPayload;
import dev.vox.lss.networking.payloads.SoakDialectOverride;
import dev.vox.lss.networking.payloads.V16ClientWire;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

/** Client state shared between the native session and the DH fallback. */
public final class ClientNetGlue {
    private static volatile ClientRequestManager session;

    private ClientNetGlue() {}

    /** Non-null while a native LSS session runs. */
    public static ClientRequestManager getRequestManager() { return session; }

    /** False while the server asks clients not to write its terrain into map mods (session flag 1). */
    public static boolean serverAllowsMapIngestion() {
        var s = session;
        return s == null || s.config.sessionFlags() != 1;
    }

    /** An enabled session config starts the native session, which the DH fallback yields to. */
    public static void onSessionConfig(SessionConfigS2CPayload config) {
        end();
        if (!config.enabled()) return;
        session = new ClientRequestManager(config);
        DhClientSession.nativeOffer();
    }

    public static void onColumn(int chunkX, int chunkZ, byte[] column) {
        var s = session; var level = Minecraft.getInstance().level;
        if (s != null && level != null) s.receive(level, chunkX, chunkZ, column);
    }

    /** The server's LOD distance in chunks, 0 without a native session. */
    public static int lodDistanceChunks() {
        var s = session;
        return s == null ? 0 : s.config.lodDistanceChunks();
    }

    /** The native status line, or null without a native session. */
    public static String describe() {
        var s = session;
        return s == null ? null : s.describe();
    }

    /**
     * The handshake a loader sends on joining a server that receives it (one that runs LSS
     * natively); the session config is then read in the dialect it announces.
     */
    public static HandshakeC2SPayload handshake() {
        int version = SoakDialectOverride.announceVersion();
        V16ClientWire.announce(version);
        return new HandshakeC2SPayload(version, SoakDialectOverride.stripCapabilities(HandshakeC2SPayload.CAPABILITIES));
    }

    /** Leaving the server: both terrain sources and the map mods end their session. */
    public static void disconnect() {
        DhClientSession.disconnect();
        end();
        ModCompat.onDisconnect();
    }

    public static void end() {
        var s = session;
        session = null;
        if (s != null) { s.active = false; ModCompat.retireClientAcquisition(); }
    }

    /** A sink's drop report without a bound handle: the column counts as rejected by this session. */
    public static void reportDropped(int chunkX, int chunkZ) {
        var s = session;
        if (s != null) s.rejected.add(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The native cache keys to clear before the first DH ingest for this server address. */
    public static Collection<String> dhCacheSweep(String serverIp) {
        return List.of(serverKey(serverIp));
    }

    /** A server address as a file-name-safe cache key. */
    public static String serverKey(String serverIp) {
        return serverIp.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
}
