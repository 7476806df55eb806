package dev.vox.lss.networking.payloads;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One LOD column pushed by the server: its chunk and the column bytes (count, then per section Y, body and light). */
public record ColumnS2CPayload(int chunkX, int chunkZ, byte[] column) implements CustomPacketPayload {
    public static final Type<ColumnS2CPayload> TYPE = new Type<>(Identifier.parse("lss:column"));
    public static final StreamCodec<FriendlyByteBuf, ColumnS2CPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.chunkX); buf.writeVarInt(p.chunkZ); buf.writeVarInt(p.column.length); buf.writeBytes(p.column); },
            buf -> {
                int x = buf.readVarInt(), z = buf.readVarInt();
                byte[] column = new byte[buf.readVarInt()];
                buf.readBytes(column);
                return new ColumnS2CPayload(x, z, column);
            });

    @Override
    public Type<ColumnS2CPayload> type() { return TYPE; }
}
