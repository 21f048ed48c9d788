/*
 * Synchronized static counter; genId pre-increments, so the first id after reset is 1.
 */
package com.calvinia.muscle.editor.model;

/**
 * Hands out the ids of edit rounds, starting from 1 in each editing session.
 */
public class IdGenerator {
    private static int lastId;

    public static synchronized int genId() {
        return ++lastId;
    }

    public static synchronized void reset() {
        lastId = 0;
    }
}
