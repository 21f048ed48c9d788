// Stand-in for the native segmentation models (body, skin, acne): no native models here, so every
// output means "nothing found": masks are cleared to transparent and contour arrays to zero.
package com.prilaren.jni.segment;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SegmentHelper {
    private static final Set<Integer> loaded = new HashSet<>();

    private SegmentHelper() {
    }

    public static synchronized void nativeInit(byte[] parentCfg, byte[] childCfg, int modelId, int threads) {
        loaded.add(modelId);
    }

    public static synchronized void nativeDispose(int modelId) {
        loaded.remove(modelId);
    }

    public static void nativeProcessHuman2(byte[] data, int width, int height, Bitmap out, int outWidth, int outHeight,
                                           int[] gesturesColumn, int pixelFormat, int inputSize, int bodyIndex,
                                           int modelId, boolean rotated) {
        clear(out);
    }

    public static void nativeProcessSkin2(byte[] data, int width, int height, Bitmap out, int outWidth, int outHeight,
                                          int pixelFormat, int inputSize, int modelId) {
        clear(out);
    }

    public static void nativeProcessAcne(Bitmap src, int width, int height, Bitmap out, int outWidth, int outHeight,
                                         int pixelFormat, int inputSize, int bodyIndex, int modelId, boolean rotated) {
        clear(out);
    }

    public static void nativeGetContours2(Bitmap mask, int threshold, int border, int pixelFormat, float[] out) {
        if (out != null) Arrays.fill(out, 0f);
    }

    private static void clear(Bitmap out) {
        if (out != null && !out.isRecycled() && out.isMutable()) out.eraseColor(0);
    }
}
