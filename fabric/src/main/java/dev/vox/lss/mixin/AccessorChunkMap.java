package dev.vox.lss.mixin;

import net.minecraft.class_3218;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin exposing the ChunkMap's server level.
 */
@Mixin(class_3898.class)
public interface AccessorChunkMap {

    /**
     * Lets the save hook read the server level this chunk map belongs to.
     */
    @Accessor("field_17214")
    class_3218 getLevel();
}
