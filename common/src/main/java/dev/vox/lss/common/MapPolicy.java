package dev.vox.lss.common;

/**
 * Message composition for the "no map ingestion" request: the notice shown
 * to a refused client and the log lines written for the operator.
 */
public final class MapPolicy {

    private MapPolicy() {}

    /**
     * The client's side of a refused handshake. It names the problem and the
     * one way out.
     */
    public static String refusalNotice() {
        // The 0.19.0 minimum also appears in both log lines; change all three together.
        return "Distant terrain on this server needs " + Brand.displayName() +
                " 0.19.0 or newer. Update the mod to see it.";
    }

    /**
     * The operator's side of a refused handshake. Names what was requested,
     * what was seen, and why the answer is no.
     */
    public static String refusalLogLine(String playerName, int clientProtocolVersion, int clientCapabilities) {
        // Capabilities are printed as a raw decimal int, not decoded into flags.
        return "LOD unavailable for " + playerName +
                ": privacy.request_no_map_ingestion is on and this client (protocol v" +
                clientProtocolVersion + ", capabilities=" + clientCapabilities +
                ") cannot honor it — it needs " + Brand.shortName() +
                " 0.19.0 or newer; the client was told " + Brand.shortName() + " is disabled";
    }

    /** Logged when the request is turned on mid-session for a client that cannot honor it. */
    public static String revocationLogLine(String playerName, int clientProtocolVersion, int clientCapabilities) {
        return "LOD service revoked for " + playerName +
                ": privacy.request_no_map_ingestion was turned on and this client (protocol v" +
                clientProtocolVersion + ", capabilities=" + clientCapabilities +
                ") cannot honor it — it needs " + Brand.shortName() +
                " 0.19.0 or newer; it is re-offered automatically if the request is turned off";
    }

    /**
     * One diagnostics line, or {@code null} when the policy is not armed.
     */
    public static String diagLineOrNull(boolean armed, int refusedPlayers) {
        // Returns null rather than an empty string when not armed, so callers must check for null
        // before printing. When armed, a zero count still yields a line, e.g. armed=true,
        // refusedPlayers=3 gives "MapPolicy: on refused=3".
        return armed ? "MapPolicy: on refused=" + refusedPlayers : null;
    }
}
