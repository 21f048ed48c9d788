/*
 * Throws RuntimeException when the condition yields false; the message is built lazily and is
 * empty when its supplier is null.
 */
package app.util;

import androidx.core.util.Supplier;

public class Checks {
    public static void checkTrue(Supplier<String> message, Supplier<Boolean> condition) {
        if (!condition.get()) {
            throw new RuntimeException(message == null ? "" : message.get());
        }
    }
}
