package dev.vox.lss.config.menu;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Per-field description model for the settings menus.
 *
 * <p>Resolution order: the native-only key when terrain is not rendered natively, then
 * whenFalse when the {@link Condition} fails, then the server-blocked key when map
 * ingestion is blocked by the server, otherwise whenTrue.
 */
public record Tooltip(Condition condition, String whenTrueKey, String whenFalseKey,
                      String nativeOnlyKey, String serverBlockedKey) {

    /** Constructor for fields with no native-only / server-blocked variant. */
    public Tooltip(Condition condition, String whenTrueKey, String whenFalseKey) {
        // A null key means the tooltip has no such variant.
        this(condition, whenTrueKey, whenFalseKey, null, null);
    }

    /** Constructor for fields that do not have a server-blocked variant. */
    public Tooltip(Condition condition, String whenTrueKey, String whenFalseKey,
                   String nativeOnlyKey) {
        this(condition, whenTrueKey, whenFalseKey, nativeOnlyKey, null);
    }

    /**
     * Only these three keys are required; the native-only and server-blocked keys may be null.
     */
    public Tooltip {
        Objects.requireNonNull(condition);
        Objects.requireNonNull(whenTrueKey);
        Objects.requireNonNull(whenFalseKey);
    }

    /** Returns a copy that resolves to {@code key} whenever terrain is not rendered natively. */
    public Tooltip nativeOnly(String key) {
        // Null is rejected here, so a variant cannot be cleared through this copy.
        return new Tooltip(condition, whenTrueKey, whenFalseKey, Objects.requireNonNull(key), serverBlockedKey);
    }

    /** Returns a copy that resolves to {@code key} instead of whenTrue when the server blocks map ingestion. */
    public Tooltip serverBlocked(String key) {
        return new Tooltip(condition, whenTrueKey, whenFalseKey, nativeOnlyKey, Objects.requireNonNull(key));
    }

    /** A description that always resolves to {@code key}. */
    public static Tooltip fixed(String key) {
        // Both keys are the same, so the outcome does not depend on the condition.
        return new Tooltip(Condition.ALWAYS, key, key);
    }

    public static Tooltip conditional(Condition condition, String whenTrueKey, String whenFalseKey) {
        return new Tooltip(condition, whenTrueKey, whenFalseKey);
    }

    /** Resolves to the description key for the given capability context. */
    public String resolve(MenuContext ctx) {
        // The native-only key wins even when the condition fails.
        if (nativeOnlyKey != null && !ctx.nativeTerrain()) {
            return nativeOnlyKey;
        }
        if (!condition.test(ctx)) {
            return whenFalseKey;
        }
        // The server-blocked key replaces only whenTrue; a failing condition still yields
        // whenFalse.
        return serverBlockedKey != null && ctx.mapIngestionServerBlocked() ? serverBlockedKey : whenTrueKey;
    }

    /**
     * True when {@link #resolve} depends on current client state rather than the
     * registration snapshot: the governor conditional, or native-only / server-blocked
     * descriptions.
     */
    public boolean resolvesAtDisplay() {
        return condition == Condition.GOVERNOR_ON || nativeOnlyKey != null || serverBlockedKey != null;
    }

    /**
     * Resolves against the live context only for fields that resolve at display;
     * the supplier is not invoked for the rest.
     */
    public String resolveAtDisplay(MenuContext registered, Supplier<MenuContext> current) {
        // The supplier is skipped for registration-time fields, so their live probes never run.
        return resolve(resolvesAtDisplay() ? current.get() : registered);
    }

    /** All description keys this tooltip can resolve to. */
    public List<String> keys() {
        // Nulls and duplicates are dropped, so fixed("a") gives ["a"].
        return Stream.of(whenTrueKey, whenFalseKey, nativeOnlyKey, serverBlockedKey)
                .filter(Objects::nonNull).distinct().toList();
    }

    public enum Condition {
        ALWAYS,
        /** The adaptive transfer-rate governor is enabled. */
        GOVERNOR_ON,
        /** A supported map mod is present (Xaero's world map or JourneyMap). */
        MAP_MOD_SUPPORTED;

        public boolean test(MenuContext ctx) {
            // The switch has no default, so a new constant will not compile until a case is added
            // here.
            return switch (this) {
                case ALWAYS -> true;
                case GOVERNOR_ON -> ctx.governorOn();
                case MAP_MOD_SUPPORTED -> ctx.mapModSupported();
            };
        }
    }
}
