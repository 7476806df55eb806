package dev.vox.lss;

/** Benchmark hook of the client start: no benchmark is wired to it yet, so it has nothing to set up. */
public final class BenchmarkBridge {
    private BenchmarkBridge() {}

    public static void initClient() {}
}
