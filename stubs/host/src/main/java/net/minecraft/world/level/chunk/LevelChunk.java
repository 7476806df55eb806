// Stand-in for Minecraft's LevelChunk: a loaded chunk's position and sections, bottom section first.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;

    /** A chunk of all-air sections spanning the level's height. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        var factory = PalettedContainerFactory.create(level.registryAccess());
        sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory);
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return pos; }

    public LevelChunkSection[] getSections() { return sections; }

    public int getSectionYFromSectionIndex(int index) { return (level.getMinY() >> 4) + index; }
}
