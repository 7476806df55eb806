// Stand-in for Voxy's VoxyCommon: where the running Voxy instance is found.
package me.cortex.voxy.commonImpl;

public final class VoxyCommon {
    private static volatile VoxyInstance instance;

    private VoxyCommon() {}

    /** Null while Voxy is not running. */
    public static VoxyInstance getInstance() { return instance; }

    /** Stand-in only: the host starts (or stops, with null) Voxy. */
    public static void setInstance(VoxyInstance voxy) { instance = voxy; }
}
