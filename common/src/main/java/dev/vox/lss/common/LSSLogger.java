/*
 * Routes messages at three levels to one java.util.logging logger named "LSS", with or without a
 * throwable.
 */
package dev.vox.lss.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Static logging facade; it never throws. */
public final class LSSLogger {
    private static final Logger LOG = Logger.getLogger("LSS");

    private LSSLogger() {}

    public static void info(String message) { log(Level.INFO, message, null); }
    public static void warn(String message) { log(Level.WARNING, message, null); }
    public static void warn(String message, Throwable t) { log(Level.WARNING, message, t); }
    public static void error(String message) { log(Level.SEVERE, message, null); }
    public static void error(String message, Throwable t) { log(Level.SEVERE, message, t); }

    private static void log(Level level, String message, Throwable t) {
        // Runtime exceptions raised by the logging call are dropped, so logging cannot break the
        // caller.
        try { LOG.log(level, message, t); } catch (RuntimeException ignored) {}
    }
}
