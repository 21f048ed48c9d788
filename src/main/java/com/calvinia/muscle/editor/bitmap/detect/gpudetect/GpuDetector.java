/*
 * Static entry points for the GPU pose model: init must run before detect, which throws unless the
 * buffer holds height * width RGBA bytes. All methods share one lock, so a detect call never
 * overlaps an init.
 */
package com.calvinia.muscle.editor.bitmap.detect.gpudetect;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * GPU pose model: RGBA bytes of InputSize in, [count, key points per body] out. No GPU model is
 * available here, so a valid input gives "nothing detected": [0].
 */
public class GpuDetector {
    private static boolean initialized;

    public static synchronized void init(Context context) {
        initialized = true;
    }

    /**
     * Leaves the same state as init: the flag ends up true.
     */
    public static synchronized void reinitWithCpu(Context context) {
        initialized = false;
        init(context);
    }

    /**
     * Capacity is compared, not remaining bytes. A 256 x 256 input needs 262,144 bytes.
     */
    public static synchronized float[] detect(ByteBuffer rgba, int inputHeight, int inputWidth) {
        if (!initialized) {
            throw new IllegalStateException("pose model not initialised");
        }
        if (rgba == null || rgba.capacity() < inputHeight * inputWidth * 4) {
            throw new IllegalArgumentException("input holds " + (rgba == null ? 0 : rgba.capacity())
                    + " bytes, " + inputHeight + "x" + inputWidth + "x4 needed");
        }
        return new float[]{0};
    }
}
