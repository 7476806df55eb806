package dev.vox.lss.seed;

import net.minecraft.client.Minecraft;

/** The seed that tells worlds apart on one server, as far as the client can know it. */
public final class ClientWorldSeed {
    public record Context(boolean seedAvailable, long seed) {}

    private ClientWorldSeed() {}

    /** With {@code hashedAllowed} the hashed seed the server sends every client is enough. */
    public static Context context(boolean hashedAllowed) {
        var level = Minecraft.getInstance().level;
        if (!hashedAllowed || level == null) return new Context(false, 0);
        return new Context(true, level.getBiomeManager().getZoomSeed());
    }
}
