/*
 * Converts DhMessage values to and from frames that hold a u16 version, a u16 kind and then the
 * kind's fields. The profile sets the expected version, the string length prefix and the
 * SessionConfig layout. The limits cap frame, string, fragment and beacon sizes. decode reads
 * through DhInput and, in strict mode, requires every byte to be used. decodeOwned reserves budget
 * bytes before a lenient decode and ties them to an OwnedMessage, which must be closed to release
 * them. encode writes with DataOutputStream, which is big-endian, and checks the finished frame
 * against the frame limit.
 */
package dev.vox.lss.common.dh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Strict payload codec for the supported DH protocols. */
public final class DhProtocolCodec {
    public static final String CHANNEL = "distant_horizons:msg";
    private final DhProfile profile;
    private final DhLimits limits;

    public DhProtocolCodec(DhProfile profile, DhLimits limits) {
        this.profile = Objects.requireNonNull(profile);
        this.limits = Objects.requireNonNull(limits);
    }

    public OwnedMessage decodeOwned(byte[] frame, DhMemoryBudget budget) throws DhCodecException {
        // The size check comes before the reservation, so an oversized frame consumes no budget.
        if (frame.length > limits.frameBytes()) throw DhInput.limit("DH frame exceeds limit");
        // Reserves four times the frame size plus 512; a 1000-byte frame reserves 4512 bytes. If
        // the budget lacks room, this fails with RESOURCE_LIMIT before any decoding.
        DhMemoryBudget.Lease lease = budget.reserve(frame.length * 4L + 512L);
        try {
            // Decodes leniently, so unknown kinds come back as Unknown instead of failing.
            return new OwnedMessage(decode(frame, false), lease);
        } catch (DhCodecException | RuntimeException | Error e) {
            // If decoding fails, the reservation is released here. On success the lease passes to
            // the OwnedMessage.
            lease.close();
            throw e;
        }
    }

    /** A decoded message and the separately budgeted bytes admitted before decoding. */
    public static final class OwnedMessage implements AutoCloseable {
        private DhMessage message;
        private final DhMemoryBudget.Lease lease;

        private OwnedMessage(DhMessage message, DhMemoryBudget.Lease lease) {
            this.message = message;
            this.lease = lease;
        }

        public DhMessage message() {
            // After close, reading the message fails. close can be repeated because Lease.close is
            // idempotent.
            if (message == null) throw new IllegalStateException("DH message ownership released");
            return message;
        }

        @Override
        public void close() {
            message = null;
            lease.close();
        }
    }

    public DhMessage decode(byte[] frame) throws DhCodecException { return decode(frame, true); }

    public DhMessage decode(byte[] frame, boolean strict) throws DhCodecException {
        if (frame.length > limits.frameBytes()) throw DhInput.limit("DH frame exceeds limit");
        DhInput in = new DhInput(frame);
        int version = in.u16();
        // A version mismatch is reported as PROTOCOL_MISMATCH rather than MALFORMED, so callers
        // can tell the two apart.
        if (version != profile.version()) throw new DhCodecException(DhCodecException.Kind.PROTOCOL_MISMATCH, "DH protocol " + version + " differs from selected " + profile.version());
        int kind = in.u16();
        DhMessage message = switch (kind) {
            // Java evaluates constructor arguments left to right, so the fields in each case are
            // read in wire order. The support profile reads the close reason with wideString.
            case 1 -> new DhMessage.CloseReason(profile.support() ? in.wideString(profile, limits.stringBytes()) : text(in));
            case 2 -> new DhMessage.LevelInit(text(in), text(in), text(in), in.i64());
            case 3 -> new DhMessage.RequestLevelInit(text(in));
            case 4 -> config(in);
            case 5 -> new DhMessage.Cancel(in.i32());
            case 6 -> new DhMessage.Refusal(in.i32(), in.i32(), text(in));
            case 7 -> new DhMessage.Request(in.i32(), text(in), DhPosition.unpack(in.i64()), in.bool() ? in.i64() : null);
            // When the presence flag is false, no buffer id or beacons follow, and the response
            // gets an empty list.
            case 8 -> { int request = in.i32(); yield in.bool() ? new DhMessage.Response(request, in.i32(), beacons(in)) : new DhMessage.Response(request, null, List.of()); }
            case 9 -> new DhMessage.PartialUpdate(text(in), in.i32(), beacons(in));
            // The length must be positive and within tileBytes. length + 1 covers the fragment
            // plus the one-byte flag read after it, and it is checked before take copies the
            // bytes.
            case 10 -> { int buffer = in.i32(), length = in.i32(); if (length <= 0) throw DhInput.malformed("Invalid DH fragment length"); if (length > limits.tileBytes()) throw DhInput.limit("DH fragment length exceeds limit"); in.require(length + 1); byte[] bytes = in.take(length); yield new DhMessage.Split(buffer, bytes, in.bool()); }
            // Lenient mode skips whatever the unknown kind carries by moving the offset to the end
            // of the frame.
            default -> { if (strict) throw new DhCodecException(DhCodecException.Kind.UNSUPPORTED, "Unknown DH message"); in.offset = frame.length; yield new DhMessage.Unknown(kind); }
        };
        // Lenient decoding allows trailing bytes, except for kinds 8 to 10, whose frames must
        // always be used up exactly.
        if (strict || (kind >= 8 && kind <= 10)) in.exhausted();
        return message;
    }

    private String text(DhInput in) throws DhCodecException { return in.string(profile, limits.stringBytes()); }

    private DhMessage.SessionConfig config(DhInput in) throws DhCodecException {
        DhMessage.GeneratorPlan plan;
        // Protocol 15 carries only a boolean: true maps to CHUNKS_ONLY and false to DISABLED.
        // Protocol 16 carries the ordinal as a byte.
        if (profile.version() == 15) plan = in.bool() ? DhMessage.GeneratorPlan.CHUNKS_ONLY : DhMessage.GeneratorPlan.DISABLED;
        else {
            int value = in.u8();
            // Any byte of 4 or above is outside the enum and rejected.
            if (value >= DhMessage.GeneratorPlan.values().length) throw DhInput.malformed("Unknown generator plan");
            plan = DhMessage.GeneratorPlan.values()[value];
        }
        try {
            return new DhMessage.SessionConfig(plan, in.i32(), in.i32(), in.i32(), in.i32(), in.i32(), in.bool(), in.i32(), in.bool(), in.i32(), in.i32(), in.i32());
        } catch (IllegalArgumentException e) {
            // The record's negative-limit check is reported as malformed input.
            throw DhInput.malformed("Invalid session limits");
        }
    }

    private List<DhMessage.Beacon> beacons(DhInput in) throws DhCodecException {
        int count = in.i32();
        // Each beacon takes 16 bytes, so the count is checked against the remaining bytes before
        // the list is allocated; 40 remaining bytes allow at most 2. 4096 is the same cap encode
        // uses.
        if (count < 0 || count > 4096 || count > in.remaining() / 16) throw DhInput.malformed("Invalid beacon count");
        var result = new ArrayList<DhMessage.Beacon>(count);
        for (int i = 0; i < count; i++) result.add(new DhMessage.Beacon(in.i32(), in.i32(), in.i32(), in.i32()));
        return result;
    }

    public byte[] encode(DhMessage message) throws DhCodecException {
        // The support profile refuses to encode CloseReason, even though decode reads one with
        // wideString.
        if (profile.support() && message instanceof DhMessage.CloseReason) throw new DhCodecException(DhCodecException.Kind.UNSUPPORTED, "DH Support does not accept CloseReason");
        // 13 is the bytes around the fragment: version 2, kind 2, buffer id 4, length 4 and the
        // flag 1. With a 1000-byte frame limit, a fragment may be at most 987 bytes.
        if (message instanceof DhMessage.Split split && (split.length() < 1 || split.length() > Math.min(limits.tileBytes(), limits.frameBytes() - 13))) throw DhInput.limit("DH fragment exceeds frame limit");
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeShort(profile.version());
            switch (message) {
                case DhMessage.CloseReason m -> { out.writeShort(1); text(out, m.reason()); }
                case DhMessage.LevelInit m -> { out.writeShort(2); text(out, m.dimension()); text(out, m.serverKey()); text(out, m.levelKey()); out.writeLong(m.serverTime()); }
                case DhMessage.RequestLevelInit m -> { out.writeShort(3); text(out, m.dimension()); }
                case DhMessage.SessionConfig m -> {
                    out.writeShort(4);
                    if (profile.version() == 15) {
                        // Protocol 15 has no way to express the surface plans, so they are refused
                        // rather than mapped.
                        if (m.plan() != DhMessage.GeneratorPlan.CHUNKS_ONLY && m.plan() != DhMessage.GeneratorPlan.DISABLED) throw new DhCodecException(DhCodecException.Kind.UNSUPPORTED, "Protocol 15 uses a generation boolean");
                        out.writeBoolean(m.plan() != DhMessage.GeneratorPlan.DISABLED);
                    } else out.writeByte(m.plan().ordinal());
                    out.writeInt(m.generationDistance()); out.writeInt(m.centerX()); out.writeInt(m.centerZ()); out.writeInt(m.borderRadius()); out.writeInt(m.generationRate());
                    out.writeBoolean(m.updates()); out.writeInt(m.updateDistance()); out.writeBoolean(m.synchronize()); out.writeInt(m.syncDistance()); out.writeInt(m.syncRate()); out.writeInt(m.bandwidthKB());
                }
                case DhMessage.Cancel m -> { out.writeShort(5); out.writeInt(m.requestId()); }
                case DhMessage.Refusal m -> { out.writeShort(6); out.writeInt(m.requestId()); out.writeInt(m.reason()); text(out, m.message()); }
                case DhMessage.Request m -> { out.writeShort(7); out.writeInt(m.requestId()); text(out, m.level()); out.writeLong(m.position().packed()); out.writeBoolean(m.timestamp() != null); if (m.timestamp() != null) out.writeLong(m.timestamp()); }
                // Beacons are written only after a buffer id, which matches decode. A payloadless
                // response that carries beacons is rejected.
                case DhMessage.Response m -> { out.writeShort(8); out.writeInt(m.requestId()); out.writeBoolean(m.bufferId() != null); if (m.bufferId() != null) { out.writeInt(m.bufferId()); beacons(out, m.beacons()); } else if (!m.beacons().isEmpty()) throw DhInput.malformed("Beacons without a response payload"); }
                case DhMessage.PartialUpdate m -> { out.writeShort(9); text(out, m.level()); out.writeInt(m.bufferId()); beacons(out, m.beacons()); }
                case DhMessage.Unknown m -> throw new DhCodecException(DhCodecException.Kind.UNSUPPORTED, "Cannot encode an unknown DH message");
                case DhMessage.Split m -> { out.writeShort(10); out.writeInt(m.bufferId()); out.writeInt(m.length()); out.write(m.contents()); out.writeBoolean(m.first()); }
            }
        } catch (DhCodecException e) { throw e; }
          catch (IOException e) { throw new DhCodecException(DhCodecException.Kind.MALFORMED, "Cannot encode DH frame", e); }
        // Checks the whole frame, since fields that are each within their limits can still add up
        // past the frame limit.
        if (bytes.size() > limits.frameBytes()) throw DhInput.limit("DH frame exceeds limit");
        return bytes.toByteArray();
    }

    private void text(DataOutputStream out, String value) throws IOException {
        // UTF-8 never uses fewer bytes than there are chars, so a string over the limit in chars
        // is also over it in bytes. This cheap check comes first.
        if (value.length() > limits.stringBytes()) throw DhInput.limit("DH string exceeds limit");
        for (int i = 0; i < value.length(); i++) if (Character.isSurrogate(value.charAt(i))) {
            // Each surrogate must be a high one directly followed by a low one, and ++i skips that
            // low half. This way getBytes never substitutes a replacement for a lone surrogate.
            if (!Character.isHighSurrogate(value.charAt(i)) || i + 1 == value.length() || !Character.isLowSurrogate(value.charAt(++i))) throw DhInput.malformed("Invalid Unicode string");
        }
        var data = value.getBytes(StandardCharsets.UTF_8);
        if (data.length > limits.stringBytes()) throw DhInput.limit("DH string exceeds byte limit");
        // writeShort keeps only the low 16 bits, so the prefix is faithful only below 65536 bytes.
        // DH Support counts the prefix in UTF-16 units, as the decoder reads it.
        out.writeShort(profile.support() ? value.length() : data.length); out.write(data);
    }

    private void beacons(DataOutputStream out, List<DhMessage.Beacon> values) throws IOException {
        if (values.size() > 4096) throw DhInput.limit("Too many beacons");
        out.writeInt(values.size());
        for (var b : values) { out.writeInt(b.x()); out.writeInt(b.y()); out.writeInt(b.z()); out.writeInt(b.rgb()); }
    }
}
