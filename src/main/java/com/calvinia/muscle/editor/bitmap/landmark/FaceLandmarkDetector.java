/*
 * Singleton whose static detect validates a packed RGB frame and returns the face layout that
 * FaceDataManager stores. getInstance and detect both make sure init has run, so callers need no
 * setup order.
 */
package com.calvinia.muscle.editor.bitmap.landmark;

/**
 * Face landmark detection on packed RGB bytes. No native landmark model is available here, so
 * every valid frame gives the result "nothing detected": [0] (a face count of 0). Invalid input
 * gives null.
 */
public class FaceLandmarkDetector {
    private static final FaceLandmarkDetector INSTANCE = new FaceLandmarkDetector();
    private static volatile boolean initialized;

    public static FaceLandmarkDetector getInstance() {
        init();
        return INSTANCE;
    }

    public static synchronized void init() {
        initialized = true;
    }

    /**
     * @param rgb      width * height * 3 bytes
     * @param maxFaces the most faces to report
     * @return [count, then 4 rect values and 212 landmark values per face]
     */
    public static synchronized float[] detect(byte[] rgb, int width, int height, int maxFaces) {
        if (!initialized) {
            init();
        }
        // Example: a 4 x 2 frame needs at least 24 bytes; a longer array is accepted. maxFaces of
        // 0 or less gives null, like bad input.
        if (rgb == null || width <= 0 || height <= 0 || rgb.length < width * height * 3 || maxFaces <= 0) {
            return null;
        }
        return new float[]{0};
    }
}
