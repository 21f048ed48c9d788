// Stand-in for the native mole detector: no native network here, so it detects nothing.
package com.gzy.moledetect;

import android.graphics.Bitmap;

public final class YOLOXDetector {
    private static boolean ready;

    private YOLOXDetector() {
    }

    public static synchronized boolean initNet() {
        ready = true;
        return true;
    }

    public static synchronized void releaseNet() {
        ready = false;
    }

    /** Nothing detected: an empty array. */
    public static DetectedObj[] detect(Bitmap bitmap) {
        return new DetectedObj[0];
    }
}
