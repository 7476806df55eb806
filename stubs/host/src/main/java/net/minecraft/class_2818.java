// Stand-in for Minecraft's LevelChunk under its Fabric intermediary name. Its block content is a few block
// ids in place of the game's sections; setting one marks the chunk unsaved, as any write does in the game.
package net.minecraft;

public class class_2818 extends class_2791 {
    private final int[] blocks = new int[16];

    public class_2818(class_1923 pos) { super(pos); }

    public void setBlock(int index, int blockId) {
        blocks[index] = blockId;
        unsaved = true;
    }

    public int[] blocks() { return blocks; }
}
