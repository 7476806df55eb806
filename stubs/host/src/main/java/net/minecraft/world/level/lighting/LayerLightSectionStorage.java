// Stand-in for Minecraft's LayerLightSectionStorage, reduced to its section states.
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage {
    public enum SectionType { EMPTY, LIGHT_ONLY, LIGHT_AND_DATA }
}
