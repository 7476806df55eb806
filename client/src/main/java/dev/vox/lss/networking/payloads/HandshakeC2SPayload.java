package dev.vox.lss.networking.payloads;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The native LSS handshake (C2S): the contract version this client speaks and its capability
 * bits. A server that receives this channel runs LSS natively.
 */
public record HandshakeC2SPayload(int protocolVersion, int capabilities) implements CustomPacketPayload {
    /** 0x4: reads the version-20 session body; 0x8: honours its session flags. */
    public static final int CAPABILITIES = 0x4 | 0x8;
    public static final Type<HandshakeC2SPayload> TYPE = new Type<>(Identifier.parse("lss:handshake"));
    public static final StreamCodec<FriendlyByteBuf, HandshakeC2SPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.protocolVersion); buf.writeVarInt(p.capabilities); },
            buf -> new HandshakeC2SPayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<HandshakeC2SPayload> type() { return TYPE; }
}
