package dev.vox.lss.networking.payloads;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Session handshake (S2C) sent over {@code lss:session_config}: the negotiated protocol
 * version, whether LSS is enabled, the server's LOD distance, whether generation is enabled,
 * the server data version and the per-session flags.
 *
 * <p>Version-20 wire body (source order):
 * <ol>
 *   <li>{@code protocolVersion} (varInt), {@code enabled} (bool),</li>
 *   <li>{@code lodDistanceChunks} (varInt)</li>
 *   <li>(version 16 dialect only) {@code legacySyncCap} (varInt), {@code legacyGenCap} (varInt)</li>
 *   <li>{@code generationEnabled} (bool)</li>
 *   <li>{@code serverDataVersion} (varInt, version 20 only)</li>
 *   <li>{@code sessionFlags} (varInt) — only written on version-20 wires when non-negative.</li>
 * </ol>
 *
 * <p>The reader accepts version 20, version 19 once the client has announced 19 (its trailing
 * bytes past {@code serverDataVersion} are left unread), and the version-16 layout with the
 * legacy cap fields before {@code generationEnabled}. Any other version is not interpreted: the
 * remaining bytes are skipped and a minimal disabled record carrying that version is returned.
 */
public record SessionConfigS2CPayload(int protocolVersion, boolean enabled, int lodDistanceChunks, boolean generationEnabled, int legacySyncCap, int legacyGenCap, boolean v16Wire, int serverDataVersion, int sessionFlags) implements CustomPacketPayload {
    public static final Type<SessionConfigS2CPayload> TYPE = new Type<>(Identifier.parse("lss:session_config"));

    public SessionConfigS2CPayload(int protocolVersion, boolean enabled, int lodDistanceChunks, boolean generationEnabled, int legacySyncCap, int legacyGenCap, boolean v16Wire, int serverDataVersion) {
        // A flags value of -1 means absent, so the writer leaves the trailing field off.
        this(protocolVersion, enabled, lodDistanceChunks, generationEnabled, legacySyncCap, legacyGenCap, v16Wire, serverDataVersion, -1);
    }

    public SessionConfigS2CPayload(int protocolVersion, boolean enabled, int lodDistanceChunks, boolean generationEnabled, int serverDataVersion) {
        // A non-legacy wire with zeroed legacy caps. The legacy caps are written only when v16Wire
        // is set.
        this(protocolVersion, enabled, lodDistanceChunks, generationEnabled, 0, 0, false, serverDataVersion);
    }

    public SessionConfigS2CPayload(int protocolVersion, boolean enabled, int lodDistanceChunks, boolean generationEnabled) {
        // A serverDataVersion of 0 matches what the reader fills in when the body ends early.
        this(protocolVersion, enabled, lodDistanceChunks, generationEnabled, 0);
    }

    /** Build the session packet; session flags are only carried for version 20. */
    public static SessionConfigS2CPayload forSession(int protocolVersion, boolean enabled, int lodDistanceChunks, boolean generationEnabled, int serverDataVersion, int sessionCapabilities, boolean denyMapIngestion) {
        // For any version other than 20 the flags are forced to -1, so nothing past
        // serverDataVersion is written.
        return new SessionConfigS2CPayload(
                protocolVersion, enabled, lodDistanceChunks, generationEnabled,
                0, 0, false, serverDataVersion,
                protocolVersion == 20
                        ? sessionFlagsFor(sessionCapabilities, denyMapIngestion) : -1);
    }

    /**
     * The session flags for this session: -1 (absent) when capability bit 0x8 is off,
     * otherwise 1 if map ingestion is denied and 0 if it is allowed.
     */
    public static int sessionFlagsFor(int sessionCapabilities, boolean denyMapIngestion) {
        // Capability bit 0x8 gates whether flags exist at all. For example, capabilities 0xC with
        // deny set gives 1, while 0x4 gives -1.
        if ((sessionCapabilities & 8) == 0) return -1;
        return denyMapIngestion
                ? 1
                : 0;
    }

    /** Only version-20 wires extend the body with session flags. */
    public static boolean appendsSessionFlags(int protocolVersion, boolean v16Wire, int sessionFlags) {
        // The v16Wire check keeps the flags off a version-20 record that uses the legacy layout.
        return protocolVersion == 20 && !v16Wire && sessionFlags >= 0;
    }

    /** Copy with a different LOD distance. */
    public SessionConfigS2CPayload withLodDistanceChunks(int newLodDistanceChunks) {
        // Every other field is copied unchanged, including the wire dialect and flags, so the
        // re-encoded layout stays the same.
        return new SessionConfigS2CPayload(protocolVersion, enabled, newLodDistanceChunks, generationEnabled, legacySyncCap, legacyGenCap, v16Wire, serverDataVersion, sessionFlags);
    }

    public static SessionConfigS2CPayload v16Legacy(boolean enabled, int lodDistanceChunks, int syncRateLimit, int genRateLimit, boolean generationEnabled) {
        // The v16 body carries no serverDataVersion, so 0 is used; the flags default to -1 through
        // the delegating constructor.
        return new SessionConfigS2CPayload(16, enabled, lodDistanceChunks, generationEnabled, syncRateLimit, genRateLimit, true, 0);
    }

    public static final StreamCodec<FriendlyByteBuf, SessionConfigS2CPayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeVarInt(v.protocolVersion);
                buf.writeBoolean(v.enabled);
                buf.writeVarInt(v.lodDistanceChunks);
                // The legacy caps sit between lodDistanceChunks and generationEnabled, and the
                // reader's v16 branch expects exactly this order.
                if (v.v16Wire) {
                    buf.writeVarInt(v.legacySyncCap);
                    buf.writeVarInt(v.legacyGenCap);
                }
                buf.writeBoolean(v.generationEnabled);
                // serverDataVersion is only part of the version-20 body; a v16 legacy body never carries it.
                if (v.protocolVersion == 20 && !v.v16Wire) {
                    buf.writeVarInt(v.serverDataVersion);
                }
                // Session flags are appended only on version-20 wires with a present (non-negative) value.
                if (appendsSessionFlags(v.protocolVersion, v.v16Wire, v.sessionFlags)) {
                    buf.writeVarInt(v.sessionFlags);
                }
            },
            buf -> {
                int protocolVersion = buf.readVarInt();
                // This runs for every version, including unknown ones, before any body bytes are
                // read.
                V16ClientWire.observeSessionConfigVersion(protocolVersion);
                // A version-19 body is decoded like version 20 only after this client announced 19.
                boolean v19Body = V16ClientWire.hasAnnounced19() && protocolVersion == 19;
                if (protocolVersion == 20 || v19Body) {
                    boolean enabled = buf.readBoolean();
                    int lodDistanceChunks = buf.readVarInt();
                    boolean generationEnabled = buf.readBoolean();
                    // A body ending after generationEnabled gives serverDataVersion 0.
                    int serverDataVersion = buf.isReadable() ? buf.readVarInt() : 0;
                    // sessionFlags: optional on version 20; a negative value counts as absent and
                    // any bytes after it are skipped.
                    int sessionFlags = -1;
                    // A version-19 body is never drained, so any bytes past serverDataVersion stay
                    // in the buffer.
                    if (protocolVersion == 20) {
                        if (buf.isReadable()) {
                            int raw = buf.readVarInt();
                            // A varInt can decode as negative. Normalising it to -1 keeps
                            // appendsSessionFlags from writing it back out.
                            sessionFlags = raw < 0 ? -1 : raw;
                        }
                        // This drains anything past the flags, so extra trailing fields on version
                        // 20 are tolerated.
                        buf.skipBytes(buf.readableBytes());
                    }
                    // A version-19 record therefore always carries flags -1.
                    return new SessionConfigS2CPayload(protocolVersion, enabled, lodDistanceChunks, generationEnabled, 0, 0, false, serverDataVersion, sessionFlags);
                } else if (protocolVersion == 16) {
                    boolean enabled = buf.readBoolean();
                    int lodDistanceChunks = buf.readVarInt();
                    int legacySyncCap = buf.readVarInt();
                    int legacyGenCap = buf.readVarInt();
                    boolean generationEnabled = buf.readBoolean();
                    return v16Legacy(enabled, lodDistanceChunks, legacySyncCap, legacyGenCap, generationEnabled);
                }

                // Unknown protocol version: the body can't be interpreted, so skip any
                // remaining bytes and return a minimal record.
                buf.skipBytes(buf.readableBytes());
                // The unread version is kept so the caller can see it. Every other field is
                // disabled or zero, with serverDataVersion 0 and flags -1.
                return new SessionConfigS2CPayload(protocolVersion, false, 0, false);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
