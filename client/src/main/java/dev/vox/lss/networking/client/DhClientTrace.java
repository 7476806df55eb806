/*
 * Writes client trace events about tile requests, replies, refusals, timeouts, cancellations,
 * pressure reasons and periodic status to ClientTraceLog as comma-separated JSON field strings.
 * Each method checks ClientTraceLog.enabled() first, so no string is built while tracing is off.
 * Status output is rate-limited: a caller asks sampleDue with its current time and calls sample
 * only when that returns true. The two static sampling fields are the only state shared between
 * calls, and reset makes the next check due at once.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.common.dh.DhPosition;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;

final class DhClientTrace {
    /**
     * Time at or after which the next status sample is due; only meaningful once sampled is true.
     */
    private static long nextSample;
    /**
     * False until the first sample after startup or reset, which lets the first check pass
     * whatever nextSample holds.
     */
    private static boolean sampled;

    private DhClientTrace() {}

    static void reset() {
        sampled = false;
    }

    static boolean sampleDue(long now) {
        if (!ClientTraceLog.enabled()) {
            return false;
        }
        // Comparing the difference with zero rather than comparing the raw values keeps the test
        // correct if the time value wraps; with nextSample 5000 and now 4000 the difference is
        // -1000 and the call returns false.
        if (sampled && now - nextSample < 0) {
            return false;
        }
        sampled = true;
        // The next sample becomes due 1_000_000_000 units of now later.
        nextSample = now + 1_000_000_000L;
        return true;
    }

    static void sample(
        DhStatusSnapshot s,
        int inbound,
        long rawLosses,
        long oldestRequestMillis,
        int generationRequests,
        boolean recovery,
        Integer chunkX,
        Integer chunkZ
    ) {
        if (!ClientTraceLog.enabled()) {
            return;
        }
        // Only the profile, state, reason and activity values are quoted as strings; every other
        // value is written as a bare number or boolean.
        ClientTraceLog.event("dh_status",
            "\"profile\":\"" + s.profile() + "\",\"state\":\"" + s.state() + "\",\"reason\":\"" + s.reason()
                + "\",\"activity\":\"" + s.activity()
                + "\",\"requested\":" + s.requestedTiles()
                + ",\"enqueued\":" + s.enqueuedTiles()
                + ",\"columns\":" + s.enqueuedColumns()
                + ",\"refused\":" + s.refusedTiles()
                + ",\"wire_bytes\":" + s.wireBytes()
                + ",\"owned_bytes\":" + s.ownedBytes()
                + ",\"decode\":" + s.decodeQueue()
                + ",\"inbound\":" + inbound
                + ",\"inflight\":" + s.inFlight()
                + ",\"generation_inflight\":" + generationRequests
                + ",\"oldest_request_ms\":" + oldestRequestMillis
                + ",\"ingest\":" + s.ingestBacklog()
                + ",\"range\":" + s.effectiveRange()
                + ",\"pressure_drops\":" + s.pressureDroppedTerrainFrames()
                + ",\"raw_losses\":" + rawLosses
                + ",\"recovery\":" + recovery
                + ",\"receipts_stored\":" + s.storedReceipts()
                + ",\"receipts_restored\":" + s.restoredReceipts()
                + ",\"live_updates\":" + s.liveUpdates()
                + ",\"live_available\":" + s.liveAvailable()
                + ",\"updates_applied\":" + s.receivedUpdates()
                + ",\"updates_deferred\":" + s.deferredUpdates()
                + ",\"last_reply_ms\":" + s.lastReplyAgeMillis()
                + ",\"chunk\":" + (chunkX == null || chunkZ == null ? "null" : "[" + chunkX + ',' + chunkZ + ']'));
    }

    static void cancel(int id, DhPosition position) {
        if (!ClientTraceLog.enabled()) {
            return;
        }
        ClientTraceLog.event("dh_cancel",
            "\"id\":" + id + ",\"x\":" + position.x() + ",\"z\":" + position.z()
                + ",\"reason\":\"OUTSIDE_INTEREST\"");
    }

    static void request(int id, DhPosition p, boolean generation, long stamp) {
        if (ClientTraceLog.enabled()) {
            ClientTraceLog.event("dh_request",
                "\"id\":" + id + position(p) + ",\"generation\":" + generation + ",\"timestamp\":" + stamp);
        }
    }

    static void reply(int id, DhPosition p, boolean payload, long ageMillis) {
        if (ClientTraceLog.enabled()) {
            ClientTraceLog.event("dh_reply", "\"id\":" + id + position(p)
                + ",\"payload\":" + payload + ",\"age_ms\":" + ageMillis);
        }
    }

    static void refusal(int id, int reason) {
        if (ClientTraceLog.enabled()) {
            ClientTraceLog.event("dh_refusal", "\"id\":" + id + ",\"reason\":" + reason);
        }
    }

    static void timeout(int id, DhPosition p) {
        if (ClientTraceLog.enabled()) {
            ClientTraceLog.event("dh_timeout", "\"id\":" + id + position(p));
        }
    }

    /**
     * The constant's name is written as the reason text of a dh_pressure event.
     */
    enum Pressure {
        INBOUND_QUEUE,
        OWNED_BYTES,
        ASSEMBLY_OR_DECODE,
        LIVE_BACKLOG,
        LIVE_RESOURCE,
        RECOVERY_QUEUE
    }

    static void pressure(Pressure reason) {
        if (ClientTraceLog.enabled()) {
            ClientTraceLog.event("dh_pressure", "\"reason\":\"" + reason + "\"");
        }
    }

    /**
     * The result starts with a comma so it can follow the id field directly; for example x 4, z -1
     * and detail 2 give ,"tile":[4,-1],"detail":2.
     */
    private static String position(DhPosition p) {
        return ",\"tile\":[" + p.x() + ',' + p.z() + "],\"detail\":" + p.detail();
    }
}
