/*
 * Three wire profiles, each pairing a protocol version with a flag for the support variant. The
 * codec checks the frame version against version() and uses support() to pick the close-reason
 * reader and the string length prefix. regenerationFlag is true only for version 16.
 */
package dev.vox.lss.common.dh;

/** Exact DH wire/material contracts. */
public enum DhProfile {
    SUPPORT_15(15, true),
    OFFICIAL_15(15, false),
    OFFICIAL_16(16, false);

    private final int version;
    private final boolean support;

    DhProfile(int version, boolean support) {
        this.version = version;
        this.support = support;
    }

    public int version() { return version; }
    public boolean support() { return support; }
    public boolean regenerationFlag() { return version == 16; }
}
