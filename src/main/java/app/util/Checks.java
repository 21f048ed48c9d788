package app.util;

import b.h.j.i_2;

public class Checks {
    /**
     * The condition is always evaluated, but the message is built only on failure; a null message
     * gives empty text.
     */
    public static void checkTrue(i_2<String> message, i_2<Boolean> condition) {
        if (!condition.get()) {
            throw new RuntimeException(message == null ? "" : message.get());
        }
    }
}
