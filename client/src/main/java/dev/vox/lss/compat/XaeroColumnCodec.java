package dev.vox.lss.compat;

import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.networking.client.ColumnSections;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The fill store's column payload: {@code [sectionCount:varint]}, then for each
 * populated section within the level's Y range its Y, its section data, and its
 * optional block and sky light.
 *
 * <p>Decoded columns carry a zero second value in {@link VoxelColumnData}.
 */
final class XaeroColumnCodec {

    /** Payload format version. */
    static final int FORMAT = 1;

    private XaeroColumnCodec() {}

    /** Encodes the level's sections into the payload layout. */
    static byte[] encode(VoxelColumnData data, XaeroTileExtractor.LevelFacts level) {
        // Arithmetic shift floors negative heights: minY -64 gives section -4, and topY 320 gives
        // (319 >> 4) = 19.
        int minSection = level.minY() >> 4;
        int maxSection = (level.topY() - 1) >> 4;
        java.util.ArrayList<VoxelColumnData.SectionData> kept = new java.util.ArrayList<>();
        for (VoxelColumnData.SectionData s : data.sections()) {
            if (s == null || s.section() == null) continue;
            if (s.sectionY() < minSection || s.sectionY() > maxSection) continue;
            kept.add(s);
        }
        // Initial capacity only: 6144 bytes per kept section plus 8. The buffer grows if a section
        // is larger.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(kept.size() * 6144 + 8));
        try {
            buf.writeVarInt(kept.size());
            for (VoxelColumnData.SectionData s : kept) {
                // Only the low 8 bits are written, so a section Y must fit in a byte.
                buf.writeByte(s.sectionY());
                s.section().write(buf);
                writeLight(buf, s.blockLight());
                writeLight(buf, s.skyLight());
            }
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            // Released in finally, so the buffer is freed even when a section fails to write.
            buf.release();
        }
    }

    /** Decodes stored bytes back to column data, sized to the level's section count. */
    static VoxelColumnData decode(byte[] raw, XaeroTileExtractor.LevelFacts level,
            net.minecraft.world.level.chunk.PalettedContainerFactory factory) {
        // A 384-block level gives 24 sections. An inverted range is clamped to 0.
        int sectionCount = Math.max(0, (level.topY() - level.minY()) >> 4);
        return new VoxelColumnData(ColumnSections.decode(raw, sectionCount, factory), 0L);
    }

    private static void writeLight(FriendlyByteBuf buf, net.minecraft.world.level.chunk.DataLayer layer) {
        if (layer == null) {
            // A presence flag comes first, so a missing light layer costs one byte.
            buf.writeBoolean(false);
            return;
        }
        buf.writeBoolean(true);
        // The light bytes are written with no length prefix; the reader must know their size.
        buf.writeBytes(layer.getData());
    }
}
