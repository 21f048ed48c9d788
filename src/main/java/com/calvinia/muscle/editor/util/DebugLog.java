/*
 * Static debug hooks: log passes an empty detail to logDetail, and the other three methods have
 * empty bodies.
 */
package com.calvinia.muscle.editor.util;

public class DebugLog {
    public static void log(boolean any) {
        logDetail(any, "");
    }

    public static void logDetail(boolean any, Object detail) {
    }

    public static void logError(Throwable throwable) {
    }

    public static void assertTrue(boolean condition) {
    }
}
