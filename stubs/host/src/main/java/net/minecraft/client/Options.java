// Stand-in for Minecraft's Options: the render distance setting.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /** The stand-in has no server-imposed view distance, so this is the player's setting. */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
}
