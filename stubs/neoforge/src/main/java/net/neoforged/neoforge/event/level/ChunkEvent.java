// Stand-in for NeoForge's ChunkEvent: a chunk of a level, posted on the game bus.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelChunk chunk) { this.chunk = chunk; }

    public LevelAccessor getLevel() { return chunk.getLevel(); }

    public LevelChunk getChunk() { return chunk; }

    /** The chunk was loaded into its level. */
    public static class Load extends ChunkEvent {
        public Load(LevelChunk chunk) { super(chunk); }
    }
}
