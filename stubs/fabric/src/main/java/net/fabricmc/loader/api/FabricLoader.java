// Stand-in for the Fabric loader: reads every fabric.mod.json on the class path for mod ids and entrypoints.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FabricLoader {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ENTRYPOINT = Pattern.compile("\"(\\w+)\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"]+)\"");
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** mod id to entrypoint key to class names. */
    private final Map<String, Map<String, List<String>>> mods = new HashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) { read(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * The text is matched by pattern, not parsed as JSON: the first "id" anywhere in it names the
     * mod, and only plain strings count as entrypoints, not the loader's object entries with an
     * adapter.
     */
    private void read(String json) {
        Matcher id = ID.matcher(json);
        if (!id.find()) return;
        Map<String, List<String>> entrypoints = new HashMap<>();
        int start = json.indexOf("\"entrypoints\"");
        if (start >= 0) {
            Matcher m = ENTRYPOINT.matcher(json.substring(start));
            while (m.find()) {
                List<String> names = new ArrayList<>();
                Matcher s = STRING.matcher(m.group(2));
                while (s.find()) names.add(s.group(1));
                entrypoints.put(m.group(1), names);
            }
        }
        mods.put(id.group(1), entrypoints);
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    /** Instantiates the entrypoints of one kind ("main", "client", ...) of every mod. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (var entrypoints : mods.values()) {
            for (String name : entrypoints.getOrDefault(key, List.of())) {
                // New instances are made on every call, while the Fabric loader creates each
                // entrypoint once and reuses it.
                try { result.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance())); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException("Entrypoint " + name + " cannot be created", e); }
            }
        }
        return result;
    }
}
