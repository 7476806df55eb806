// Stand-in for Minecraft's ChunkPos under its Fabric intermediary name: field_9181 is x, field_9180 is z.
package net.minecraft;

public final class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        field_9181 = x;
        field_9180 = z;
    }
}
