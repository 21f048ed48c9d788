/*
 * Keeps static, synchronized settings for the CPU pose model: a thread count and a body limit,
 * both clamped to at least 1, and a CPU-only flag that reinitWithCpu sets. Nothing in the class
 * clears cpuOnly, so once it is set, shouldFallbackToCpu returns false for good. detect requires
 * init first and a float buffer of at least height * width * 3 values.
 */
package com.calvinia.muscle.editor.bitmap.detect.nativedetect;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * CPU pose model: 337 x 337 RGB floats in, [count, key points per body] out. No native pose model
 * is available here, so a valid input gives "nothing detected": [0]. The settings (threads, most
 * bodies, CPU only) are kept for when the model is created.
 */
public class NativeDetector {
    private static int threads = 1;
    private static int maxBodies = 1;
    private static boolean cpuOnly;
    private static boolean initialized;

    /**
     * Zero and negative counts become 1.
     */
    public static synchronized void setThreads(int threads) {
        NativeDetector.threads = Math.max(1, threads);
    }

    public static synchronized void init(Context context) {
        initialized = true;
    }

    /**
     * Recreates the model for at most maxBodies bodies per frame.
     */
    public static synchronized void init(int maxBodies) {
        NativeDetector.maxBodies = Math.max(1, maxBodies);
        initialized = true;
    }

    /**
     * cpuOnly is set before init, so a failure after this switch does not ask for a second
     * fallback.
     */
    public static synchronized void reinitWithCpu(Context context) {
        cpuOnly = true;
        initialized = false;
        init(context);
    }

    /**
     * A failure of the accelerated path (any runtime failure while not yet on CPU) is retried on
     * the CPU; once on the CPU there is nothing to fall back to.
     */
    public static synchronized boolean shouldFallbackToCpu(Exception e) {
        // Checked exceptions always give false, even before the switch; only unchecked ones
        // trigger a retry.
        return !cpuOnly && e instanceof RuntimeException;
    }

    public static synchronized float[] detect(FloatBuffer input, int inputHeight, int inputWidth) {
        if (!initialized) {
            throw new IllegalStateException("pose model not initialised");
        }
        // Capacity, not remaining floats, is compared. A 337 x 337 input needs 340,707 floats.
        if (input == null || input.capacity() < inputHeight * inputWidth * 3) {
            throw new IllegalArgumentException("input holds " + (input == null ? 0 : input.capacity())
                    + " floats, " + inputHeight + "x" + inputWidth + "x3 needed");
        }
        return new float[]{0};
    }
}
