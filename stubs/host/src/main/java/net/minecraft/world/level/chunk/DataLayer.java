// Stand-in for Minecraft's DataLayer: 4096 light nibbles of one section, two to a byte, index y << 8 | z << 4 | x.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data;

    public DataLayer() { this(new byte[2048]); }

    public DataLayer(byte[] data) {
        if (data.length != 2048) throw new IllegalArgumentException("DataLayer needs 2048 bytes, got " + data.length);
        this.data = data;
    }

    public int get(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x, shift = (index & 1) << 2;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() { return data; }
}
