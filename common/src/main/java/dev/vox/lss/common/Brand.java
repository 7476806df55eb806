/*
 * Holds a short name and a display name, both starting as "LSS", and replaces them from the brand
 * properties resource when load finds it.
 */
package dev.vox.lss.common;

import java.io.InputStream;
import java.util.Properties;

/** The product's names, read from the mod's brand resource; the defaults serve until it loads. */
public final class Brand {
    /**
     * Volatile, so names set by load on one thread are seen by readers on any other.
     */
    private static volatile String shortName = "LSS";
    private static volatile String displayName = "LSS";

    private Brand() {}

    public static void load(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("lss-brand.properties")) {
            if (in == null) return;
            var props = new Properties();
            props.load(in);
            // A key absent from the file leaves the current name in place.
            shortName = props.getProperty("shortName", shortName);
            displayName = props.getProperty("displayName", displayName);
        } catch (Exception e) {
            LSSLogger.warn("Brand data unreadable; default names kept", e);
        }
    }

    public static String shortName() { return shortName; }
    public static String displayName() { return displayName; }
}
