// Stand-in for FML's ModList: the mods whose META-INF/neoforge.mods.toml the game's class loader holds.
package net.neoforged.fml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final ModList INSTANCE = new ModList();

    /** Mod id to the folder or jar root that holds its mods.toml and its classes. */
    private final Map<String, Path> roots = new HashMap<>();

    private ModList() {
        try {
            // FML makes the game's class loader the context loader; the mods are found through it.
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException open) {}
                }
                Path toml = Path.of(uri);
                // Only [[mods]] tables declare mods; other tables (dependencies) name mods this one needs.
                boolean mods = false;
                for (String line : Files.readAllLines(toml)) {
                    String entry = line.strip();
                    Matcher id = MOD_ID.matcher(entry);
                    if (entry.startsWith("[")) mods = entry.equals("[[mods]]");
                    else if (mods && id.lookingAt()) roots.put(id.group(1), toml.getParent().getParent());
                }
            }
        } catch (IOException | URISyntaxException e) { throw new IllegalStateException("Mod discovery failed", e); }
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return roots.containsKey(modId); }

    /** Stand-in only: where each mod's classes are, for FML's search for the @Mod class. */
    public Map<String, Path> roots() { return roots; }
}
