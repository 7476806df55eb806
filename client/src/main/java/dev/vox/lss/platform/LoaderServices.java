package dev.vox.lss.platform;

/** What the loader-neutral code asks of the mod loader; each loader's start installs its own. */
public interface LoaderServices {
    boolean isModLoaded(String modId);

    static LoaderServices get() { return Installed.current; }

    static void install(LoaderServices services) { Installed.current = services; }

    final class Installed {
        // Until a loader installs its services, no other mod counts as loaded.
        private static volatile LoaderServices current = modId -> false;

        private Installed() {}
    }
}
