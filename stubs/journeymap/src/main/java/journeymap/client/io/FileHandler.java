// Stand-in for JourneyMap's FileHandler: where JourneyMap keeps the maps of the server the client joined.
package journeymap.client.io;

import java.io.File;

import net.minecraft.client.Minecraft;

public class FileHandler {
    /** Null while the client is on no server. */
    public static File getJMWorldDir(Minecraft minecraft) {
        var server = minecraft.getCurrentServer();
        if (server == null || minecraft.getConnection() == null) return null;
        return new File(minecraft.gameDirectory, "journeymap/data/mp/" + server.ip.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
