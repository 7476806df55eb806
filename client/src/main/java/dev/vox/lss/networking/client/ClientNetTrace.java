/*
 * Throttles and formats the shared "net" trace line. Each call to maybeEmit checks a deadline kept
 * per source in NEXT. When tracing is on and that deadline has passed, it moves the deadline one
 * second ahead and hands ClientTraceLog a brace-less JSON body built from the given figures.
 */
package dev.vox.lss.networking.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The shared "net" trace sample of the native and DH sources, at most once a second per source.
 * A value of -1 means the figure does not apply to that source.
 */
final class ClientNetTrace {
    enum Source {NATIVE, DH}

    /**
     * Next allowed emit time per source, in System.nanoTime units. A missing entry means the
     * source has not emitted yet, so its first call passes the time check.
     */
    private static final Map<Source, Long> NEXT = new EnumMap<>(Source.class);

    private ClientNetTrace() {}

    static synchronized void maybeEmit(Minecraft mc, LocalPlayer player, ClientLevel level, int view, int decodeQueue,
                                       long queuedBytes, int ingestBacklog, int inFlight, int queuedColumns,
                                       int sessionColumns, double requestRate, double receiveRate, Source source,
                                       Object connectionKey, long wireBytes, int protocolVersion) {
        long now = System.nanoTime();
        Long next = NEXT.get(source);
        // The code compares the difference now - next with zero rather than the two values
        // directly, so the check stays right if nanoTime wraps. For example, next = now + 0.4 s
        // gives a negative difference, and the call returns.
        if (!ClientTraceLog.enabled() || next != null && now - next < 0) return;
        NEXT.put(source, now + 1_000_000_000L);
        var chunk = player.chunkPosition();
        // The connection is written as its identity hash, so samples from one connection share a
        // number without printing the object. Figures go in unquoted, so -1 appears as a plain
        // JSON number.
        ClientTraceLog.event("net", "\"source\":\"" + source + "\",\"connection\":" + System.identityHashCode(connectionKey)
                + ",\"dimension\":\"" + level.dimension().identifier() + "\",\"chunk\":[" + chunk.x() + "," + chunk.z()
                + "],\"view\":" + view + ",\"decodeQueue\":" + decodeQueue + ",\"queuedBytes\":" + queuedBytes
                + ",\"ingestBacklog\":" + ingestBacklog + ",\"inFlight\":" + inFlight + ",\"queuedColumns\":" + queuedColumns
                + ",\"sessionColumns\":" + sessionColumns + ",\"requestRate\":" + requestRate + ",\"receiveRate\":" + receiveRate
                + ",\"wireBytes\":" + wireBytes + ",\"protocol\":" + protocolVersion);
    }
}
