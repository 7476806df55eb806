// Stand-in for Voxy's WorldIdentifier: names a world's store, one per dimension, kept across rejoins.
package me.cortex.voxy.commonImpl;

import me.cortex.voxy.common.world.WorldEngine;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldIdentifier(ResourceKey<Level> dimension) {
    public static WorldIdentifier of(Level level) { return level == null ? null : new WorldIdentifier(level.dimension()); }

    /** The world's store in the running Voxy, or null while Voxy is not running. */
    public WorldEngine getNullable() {
        VoxyInstance voxy = VoxyCommon.getInstance();
        return voxy == null ? null : voxy.getOrCreate(this);
    }
}
