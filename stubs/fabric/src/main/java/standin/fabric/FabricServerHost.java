// Stand-in for a dedicated server launched by Fabric: mixins applied, `main` entrypoints run, the server started and stopped.
package standin.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

public final class FabricServerHost {
    private static boolean launched;

    private FabricServerHost() {}

    /** Once per JVM, before any class a mixin targets is loaded. */
    public static synchronized void launch() throws IOException, IllegalAccessException {
        if (launched) return;
        launched = true;
        // The stand-in game's mixin targets share the level's package.
        MixinApplier.apply("server", MethodHandles.privateLookupIn(class_3218.class, MethodHandles.lookup()));
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
    }

    public static void start(MinecraftServer server) { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server); }

    public static void stop(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server); }
}
