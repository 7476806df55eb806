// Stand-in for Fabric's ModInitializer: the `main` entrypoint of fabric.mod.json, run on client and server.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
