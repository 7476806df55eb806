/*
 * Parses a material token made of a biome id, "_DH-BSW_", a block id and an optional "_STATE_"
 * section of "{name:value}" groups into an immutable record, and writes it back in the same form.
 * Parsing throws DhCodecException for a bad separator, identifier or property. The profile
 * overload relaxes two rules when the profile is not the support variant: a bare "AIR" block
 * becomes "minecraft:air", and an empty state section is accepted. serialized() writes properties
 * in sorted key order, the same order parse stores them in.
 */
package dev.vox.lss.common.dh;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Structured block identity parsed from a DH material token.
 */
public record DhMaterial(String biome, String block, Map<String, String> properties) {
    /**
     * Lowercase namespace and path, each non-empty, joined by one colon; only the path may contain
     * '/'. Both the biome and the block must match it in full.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public DhMaterial {
        // Map.copyOf makes the map unmodifiable and rejects null keys and values, so a record
        // built directly cannot carry a mutable or null-bearing map.
        properties = Map.copyOf(properties);
    }

    public boolean air() {
        // A block with any properties is never reported as air, even if its id is one of the three
        // air ids.
        return properties.isEmpty() && (block.equals("minecraft:air") || block.equals("minecraft:cave_air") || block.equals("minecraft:void_air"));
    }

    public static DhMaterial parse(String encoded) throws DhCodecException {
        // Without a profile the strict rules apply, the same as for the support profile.
        return parse(encoded, false);
    }

    public static DhMaterial parse(String encoded, DhProfile profile) throws DhCodecException {
        return parse(encoded, !profile.support());
    }

    private static DhMaterial parse(String encoded, boolean official) throws DhCodecException {
        int split = encoded.indexOf("_DH-BSW_");
        // A split below 1 means the separator is missing or the biome is empty. A second separator
        // anywhere after the first is rejected, so the split is unambiguous.
        if (split < 1 || encoded.indexOf("_DH-BSW_", split + 1) >= 0) throw DhInput.malformed("Invalid DH material separator");
        // 8 is the length of "_DH-BSW_"; for "a:b_DH-BSW_c:d", split is 3 and the state is "c:d".
        String biome = encoded.substring(0, split), state = encoded.substring(split + 8);
        int marker = state.indexOf("_STATE_");
        String block = marker < 0 ? state : state.substring(0, marker);
        // This rewrite happens only when no state section follows, so "AIR_STATE_..." still fails
        // the identifier check.
        if (official && marker < 0 && block.equals("AIR")) block = "minecraft:air";
        if (!ID.matcher(biome).matches() || !ID.matcher(block).matches()) throw DhInput.malformed("Invalid DH resource identity");
        TreeMap<String, String> values = new TreeMap<>();
        if (marker >= 0) {
            // 7 skips "_STATE_". For the strict rules, a marker at the very end of the token is an
            // error.
            int offset = marker + 7;
            if (offset == state.length() && !official) throw DhInput.malformed("Empty DH state properties");
            while (offset < state.length()) {
                // For "{axis:y}" at offset 0, colon is 5 and end is 7, giving name "axis" and
                // value "y". Then offset moves to 8.
                int colon = state.indexOf(':', offset + 1), end = state.indexOf('}', offset + 1);
                // Rejects a group that doesn't start with '{', has no colon, has its '}' before
                // the colon, or has an empty name or value.
                if (state.charAt(offset) != '{' || colon < 0 || end < colon || colon == offset + 1 || end == colon + 1) throw DhInput.malformed("Invalid DH state property");
                String name = state.substring(offset + 1, colon), value = state.substring(colon + 1, end);
                // Limits: names of at most 128 chars and values of at most 256, with no '{' or ':'
                // in a value, and at most 64 properties. putIfAbsent runs last, so a property is
                // stored only after the other checks pass, and a repeated name is rejected.
                if (!name.matches("[a-z0-9_]+") || name.length() > 128 || value.length() > 256 || value.indexOf('{') >= 0 || value.indexOf(':') >= 0 || values.size() >= 64 || values.putIfAbsent(name, value) != null) throw DhInput.malformed("Invalid or duplicate DH state property");
                // The next group has to start right after the '}', so any text between groups
                // fails the '{' check.
                offset = end + 1;
            }
        }
        return new DhMaterial(biome, block, values);
    }

    public String serialized() {
        StringBuilder value = new StringBuilder(biome).append("_DH-BSW_").append(block);
        if (!properties.isEmpty()) {
            value.append("_STATE_");
            // Copying into a TreeMap gives sorted output, because the iteration order of the
            // Map.copyOf map is unspecified.
            new TreeMap<>(properties).forEach((key, field) -> value.append('{').append(key).append(':').append(field).append('}'));
        }
        return value.toString();
    }
}
