// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states and 4x4x4 biomes, with a count of non-air blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainerFactory factory) {
        states = factory.createForBlockStates();
        biomes = factory.createForBiomes();
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    /** Biome cell coordinates, 0..3 each. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

    /** Returns the state it replaced; the lock flag means nothing to the stand-in. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState previous = states.get(x, y, z);
        states.set(x, y, z, state);
        if (!previous.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return previous;
    }

    /** Counts only blocks set through setBlockState, as the game's count does. */
    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public PalettedContainer<BlockState> getStates() { return states; }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }

    /** The non-air count, then the block states and the biomes. */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(nonEmptyBlockCount);
        states.write(buf);
        biomes.write(buf);
    }

    /** Reads what write wrote, in place. */
    public void read(FriendlyByteBuf buf) {
        nonEmptyBlockCount = buf.readVarInt();
        states.read(buf);
        biomes.read(buf);
    }
}
