/*
 * Switchable runtime assertions for the thumbnail code. Each check takes its condition, and for
 * BUG its message, as a supplier, so nothing is evaluated unless enabled is true.
 */
package app.thumb;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Debug switches and checks of the thumbnail code. Checks run only while debugging is on; a
 * failed check throws.
 */
public final class Debug {
    public static final boolean ENABLED = false;
    /**
     * Starts from ENABLED, which is false, so every check is skipped until something sets this
     * field to true.
     */
    public static boolean enabled = ENABLED;

    private Debug() {
    }

    public static void check(BooleanSupplier condition) {
        if (enabled && !condition.getAsBoolean()) {
            throw new IllegalStateException("check failed");
        }
    }

    public static void BUG(BooleanSupplier condition) {
        check(condition);
    }

    public static void BUG(Supplier<String> message, BooleanSupplier condition) {
        if (enabled && !condition.getAsBoolean()) {
            throw new IllegalStateException("BUG: " + message.get());
        }
    }
}
