// Stand-in for the native mole detector: no native network here, so it detects nothing.
package com.gzy.moledetect;

import android.graphics.Bitmap;

public final class YOLOXDetector {
    private YOLOXDetector() {
    }

    public static boolean initNet() {
        return true;
    }

    public static void releaseNet() {
    }

    /** Nothing detected: an empty array. */
    public static DetectedObj[] detect(Bitmap bitmap) {
        return new DetectedObj[0];
    }
}
