// Stand-in for Minecraft's MutableComponent: a component built by Component's factories.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String text;
    private final Object[] args;
    private final boolean translate;

    MutableComponent(String text, Object[] args, boolean translate) {
        this.text = text;
        this.args = args;
        this.translate = translate;
    }

    @Override
    public String getString() {
        if (!translate) return text;
        // Like the game, a key missing from the lang file shows as the key itself.
        String pattern = Lang.TABLE.getOrDefault(text, text);
        Matcher m = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int last = 0, next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An argument index past the end only drops that placeholder here, while the game's
            // translatable text treats it as a format error and shows the pattern unformatted.
            if (index < args.length) out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(pattern, last, pattern.length()).toString();
    }

    /** The mod's en_us lang file, a flat JSON object of strings, read once from the class path. */
    private static final class Lang {
        /**
         * Only the mod's English file is read here, so vanilla keys and the player's chosen
         * language never apply, unlike the game, which looks text up through the current language.
         */
        static final Map<String, String> TABLE = load("assets/lss/lang/en_us.json");

        private final String json;
        private int at;

        private Lang(String json) { this.json = json; }

        private static Map<String, String> load(String resource) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Lang.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream(resource)) {
                return in == null ? Map.of() : new Lang(new String(in.readAllBytes(), StandardCharsets.UTF_8)).object();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private Map<String, String> object() {
            Map<String, String> out = new HashMap<>();
            expect('{');
            if (peek() == '}') return out;
            while (true) {
                String key = string();
                expect(':');
                out.put(key, string());
                if (peek() != ',') break;
                at++;
            }
            expect('}');
            return out;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = json.charAt(at++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                c = json.charAt(at++);
                switch (c) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'u' -> { out.append((char) Integer.parseInt(json.substring(at, at + 4), 16)); at += 4; }
                    default -> out.append(c);
                }
            }
            return out.toString();
        }

        private char peek() {
            while (Character.isWhitespace(json.charAt(at))) at++;
            return json.charAt(at);
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("Lang file: expected '" + c + "' at " + at);
            at++;
        }
    }
}
