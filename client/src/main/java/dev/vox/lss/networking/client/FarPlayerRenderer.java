package dev.vox.lss.networking.client;

/** Far-player rendering: nothing supplies far players yet, so the start has nothing to set up. */
public final class FarPlayerRenderer {
    private FarPlayerRenderer() {}

    public static void initRenderer() {}
}
