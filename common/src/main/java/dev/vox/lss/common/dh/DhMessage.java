/*
 * Sealed set of the payloads the codec reads and writes: records for wire kinds 1 to 9, Split for
 * kind 10, and Unknown for kinds that lenient decoding lets through. List-holding records copy
 * their list, and Split clones its array on the way in and on the way out, so a message can't be
 * changed through the caller's references. Beacon is data inside Response and PartialUpdate, not a
 * message of its own.
 */
package dev.vox.lss.common.dh;

import java.util.List;
import java.util.Objects;

/** Complete model of the numeric kinds used by both supported DH protocols. */
public sealed interface DhMessage {
    record CloseReason(String reason) implements DhMessage {}
    record LevelInit(String dimension, String serverKey, String levelKey, long serverTime) implements DhMessage {}
    record RequestLevelInit(String dimension) implements DhMessage {}
    /**
     * In protocol 16 the ordinal is the wire byte, so reordering the constants changes the
     * encoding. Protocol 15 carries only CHUNKS_ONLY or DISABLED.
     */
    enum GeneratorPlan { SURFACE_THEN_CHUNKS, SURFACE_ONLY, CHUNKS_ONLY, DISABLED }

    record SessionConfig(
        GeneratorPlan plan, int generationDistance, int centerX, int centerZ, int borderRadius, int generationRate,
        boolean updates, int updateDistance, boolean synchronize, int syncDistance, int syncRate, int bandwidthKB
    ) implements DhMessage {
        public SessionConfig {
            Objects.requireNonNull(plan);
            // The center coordinates may be negative, while the distances, rates and bandwidth may
            // not. The codec turns this exception into a malformed-input error.
            if (generationDistance < 0 || borderRadius < 0 || generationRate < 0 || updateDistance < 0 || syncDistance < 0 || syncRate < 0 || bandwidthKB < 0) throw new IllegalArgumentException("Negative DH server limit");
        }
    }

    record Cancel(int requestId) implements DhMessage {}
    record Refusal(int requestId, int reason, String message) implements DhMessage {}
    /**
     * A null timestamp means absent; on the wire a presence flag comes before it.
     */
    record Request(int requestId, String level, DhPosition position, Long timestamp) implements DhMessage {}
    record Beacon(int x, int y, int z, int rgb) {}
    /**
     * A null bufferId means the response has no payload, and the encoder then requires the beacon
     * list to be empty.
     */
    record Response(int requestId, Integer bufferId, List<Beacon> beacons) implements DhMessage {
        public Response { beacons = List.copyOf(beacons); }
    }
    record PartialUpdate(String level, int bufferId, List<Beacon> beacons) implements DhMessage {
        public PartialUpdate { beacons = List.copyOf(beacons); }
    }
    record Unknown(int kind) implements DhMessage {}

    /** Carries one bounded fragment without interpreting DH's compression or tile formats. */
    final class Split implements DhMessage {
        private final int bufferId;
        private final byte[] bytes;
        private final boolean first;

        public Split(int bufferId, byte[] bytes, boolean first) {
            this.bufferId = bufferId;
            // Cloning means later writes to the caller's array do not change the fragment.
            this.bytes = bytes.clone();
            this.first = first;
        }

        public int bufferId() { return bufferId; }
        public byte[] bytes() { return bytes.clone(); }
        public int length() { return bytes.length; }
        public boolean first() { return first; }
        /**
         * Returns the internal array without copying so the codec can write it directly. Package
         * code must not modify it.
         */
        byte[] contents() { return bytes; }
    }
}
