package dev.vox.lss.common.config;

/** Immutable view of the client settings, taken by {@code LSSClientConfig.snapshot()}. */
public record ClientSettings(Lod lod, Compatibility compatibility) {
    public record Lod(Download download) {}

    public record Download(boolean slowStartOnJoin) {}

    public record Compatibility(CompatibilityBlockFallbacks blockFallbacks) {}

    /**
     * What becomes of a DH block identity this client does not know: ENABLED keeps the block with
     * its default state, or a solid stand-in for an unknown block; DISABLED turns it into air.
     */
    public enum CompatibilityBlockFallbacks {ENABLED, DISABLED}
}
