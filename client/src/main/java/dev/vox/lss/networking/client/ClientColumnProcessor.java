package dev.vox.lss.networking.client;

import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.platform.SectionConstruction;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** Turns column payloads back into sections. */
final class ClientColumnProcessor {
    private ClientColumnProcessor() {}

    /**
     * Reads {@code [count:varint]} then, per section, a signed byte Y, the section body and the
     * optional block and sky light. Corrupt bytes throw, which callers take as a bad column.
     */
    static VoxelColumnData.SectionData[] decodeSections(byte[] raw, int levelSectionCount, PalettedContainerFactory factory) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
        int count = buf.readVarInt();
        // A level never holds more sections than its height, so a larger count means bad bytes.
        if (count < 0 || count > levelSectionCount) {
            throw new IllegalArgumentException("Column holds " + count + " sections, the level " + levelSectionCount);
        }
        VoxelColumnData.SectionData[] sections = new VoxelColumnData.SectionData[count];
        for (int i = 0; i < count; i++) {
            int sectionY = buf.readByte();
            LevelChunkSection section = SectionConstruction.empty(factory);
            section.read(buf);
            sections[i] = new VoxelColumnData.SectionData(sectionY, section, readLight(buf), readLight(buf));
        }
        return sections;
    }

    private static DataLayer readLight(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return null;
        byte[] data = new byte[2048];
        buf.readBytes(data);
        return new DataLayer(data);
    }
}
