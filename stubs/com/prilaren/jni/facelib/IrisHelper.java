// Stand-in for the native iris (eye pupil) detector: no native model here, so it finds nothing.
package com.prilaren.jni.facelib;

public final class IrisHelper {
    private IrisHelper() {
    }

    public static void init() {
    }

    public static void dispose() {
    }

    /** Nothing detected: an empty landmark array. */
    public static float[] nativeProcessIris(float[] faceLandmarks, byte[] data, int length, int width, int height,
                                            int pixelFormat, int rotation) {
        return new float[0];
    }
}
