// Stand-in for JourneyMap's JMChunkSnapshot: one chunk's blocks, biomes, surface heights and block light, read from its framed record.
package journeymap.common.chunk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Sections are indexed from minSectionY; blocks y, z, x (x fastest); heights above minY per column x + z*16, 0 = none. */
public record JMChunkSnapshot(int chunkX, int chunkZ, int minSectionY, int minY, int maxYExclusive,
                              BlockState[][] blocks, String[][] biomes, int[] heights, byte[][] blockLight) {
    private static final int MAGIC = 0x4A4D4353, FORMAT = 2;

    /** Reads one frame: chunk x and z, the body length as a varint, then the body. */
    public static JMChunkSnapshot decode(FriendlyByteBuf buf, Level level) {
        int chunkX = buf.readInt(), chunkZ = buf.readInt();
        byte[] body = new byte[buf.readVarInt()];
        buf.readBytes(body);
        try { return read(chunkX, chunkZ, new DataInputStream(new ByteArrayInputStream(body))); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static JMChunkSnapshot read(int chunkX, int chunkZ, DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC || in.readByte() != FORMAT) throw new IOException("not a chunk snapshot");
        int minSectionY = in.readInt(), minY = in.readInt(), maxYExclusive = in.readInt();
        int count = (maxYExclusive - minY + 15) >> 4;
        var blocks = new BlockState[count][];
        var biomes = new String[count][];
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int index = in.readUnsignedByte();
            var palette = new BlockState[readVarInt(in)];
            for (int i = 0; i < palette.length; i++) palette[i] = Block.BLOCK_STATE_REGISTRY.byId(readVarInt(in));
            int[] ids = unpack(in, 4096, in.readUnsignedByte());
            blocks[index] = new BlockState[4096];
            for (int i = 0; i < 4096; i++) blocks[index][i] = palette[ids[i]];
            var names = new String[readVarInt(in)];
            for (int i = 0; i < names.length; i++) names[i] = in.readUTF();
            ids = unpack(in, 64, in.readUnsignedByte());
            biomes[index] = new String[64];
            for (int i = 0; i < 64; i++) biomes[index][i] = names[ids[i]];
        }
        int[] heights = new int[256];
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int type = in.readUnsignedByte();
            int[] values = unpack(in, 256, Math.max(0, Mth.ceillog2(maxYExclusive - minY + 1)));
            if (type == Heightmap.Types.WORLD_SURFACE.ordinal()) heights = values;
        }
        var light = new byte[count][];
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int index = in.readUnsignedByte();
            light[index] = in.readNBytes(2048);
        }
        return new JMChunkSnapshot(chunkX, chunkZ, minSectionY, minY, maxYExclusive, blocks, biomes, heights, light);
    }

    /** The top block of each column (x + z*16), null where the column is empty. */
    public BlockState[] surface() {
        var top = new BlockState[256];
        for (int col = 0; col < 256; col++) {
            if (heights[col] == 0) continue;
            int y = minY + heights[col] - 1;
            var section = blocks[(y >> 4) - minSectionY];
            if (section != null) top[col] = section[((y & 15) << 8) + col];
        }
        return top;
    }

    /** Dense packing, lowest bits first; a value may continue in the next long. */
    private static int[] unpack(DataInputStream in, int count, int bits) throws IOException {
        int[] values = new int[count];
        if (bits == 0) return values;
        long[] data = new long[(count * bits + 63) / 64];
        for (int i = 0; i < data.length; i++) data[i] = in.readLong();
        long mask = (1L << bits) - 1;
        for (int i = 0; i < count; i++) {
            int start = i * bits, word = start >>> 6, offset = start & 63;
            long value = data[word] >>> offset;
            if (offset + bits > 64) value |= data[word + 1] << (64 - offset);
            values[i] = (int) (value & mask);
        }
        return values;
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
