package dev.vox.lss.networking.payloads;

/**
 * Soak-test dialect override. {@code -Dlss.soak.dialect=19} turns on LSS-v19-Contract
 * emulation: the announced contract version becomes 19 and capabilities are stripped.
 * Without the property every method is identity.
 */
public final class SoakDialectOverride {

    private SoakDialectOverride() {}

    /**
     * This is read once at class initialisation, so setting the property later has no effect. A
     * missing or non-numeric value yields 0.
     */
    private static final boolean V19 =
            Integer.getInteger("lss.soak.dialect", 0) == 19;

    public static boolean isV19() {
        return V19;
    }

    /** The capabilities untouched unless the soak override is on. */
    public static int stripCapabilities(int capabilities) {
        return stripCapabilitiesFor(isV19(), capabilities);
    }

    /** Emulation clears the 0x4 and 0x8 capability bits. */
    public static int stripCapabilitiesFor(boolean v19Emulation, int capabilities) {
        // The mask ~0xC clears bits 4 and 8, so 0xF becomes 0x3. Losing 0x8 also makes
        // sessionFlagsFor return -1.
        return v19Emulation ? (capabilities & ~0xC) : capabilities;
    }

    /** The contract version this client announces: 19 under emulation, else 20. */
    public static int announceVersion() {
        return isV19() ? 19 : 20;
    }
}
