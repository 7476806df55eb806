package dev.vox.lss.networking.payloads;

/** What this client said and heard of the LSS wire dialect on the current connection. */
public final class V16ClientWire {
    private static volatile int announced;
    private static volatile int sessionConfigVersion;

    private V16ClientWire() {}

    /** Recorded when the handshake goes out. */
    public static void announce(int version) { announced = version; }

    public static void observeSessionConfigVersion(int version) { sessionConfigVersion = version; }

    /** The version of the last session config, 0 before one arrived. */
    public static int sessionConfigVersion() { return sessionConfigVersion; }

    public static boolean hasAnnounced19() { return announced == 19; }
}
