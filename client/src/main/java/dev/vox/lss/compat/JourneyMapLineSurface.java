package dev.vox.lss.compat;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Side-effect-free helpers for JourneyMap line ingestion: level geometry and biome identity,
 * with no reflection or session state.
 */
final class JourneyMapLineSurface {
    /** Shared wording for the unsupported-JourneyMap reason. */
    static final String UNSUPPORTED_HINT = "map ingestion needs JourneyMap 6.0.0 or newer";

    private JourneyMapLineSurface() {
    }

    /** The level's vertical frame: section range and block-Y range (max exclusive). */
    record LevelFacts(int minSectionY, int sectionCount, int minY, int maxYExclusive) {}

    static LevelFacts facts(Level level) {
        // getMaxY is the highest block Y, so 1 is added. With minY -64 and maxY 319, maxYExclusive
        // is 320.
        return new LevelFacts(level.getMinSectionY(), level.getSectionsCount(),
            level.getMinY(), level.getMaxY() + 1);
    }

    /** The biome's registry id, or {@code minecraft:plains} when it has none. */
    static String biomeId(final Holder<Biome> biome) {
        // A null holder and a holder with no registry key both fall back to plains.
        final ResourceKey<Biome> key = biome == null ? null : biome.unwrapKey().orElse(null);
        return key == null ? "minecraft:plains" : key.identifier().toString();
    }

}
