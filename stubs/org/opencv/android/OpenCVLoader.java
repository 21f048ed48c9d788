// Stand-in for OpenCV's Android loader (Android-only): loads the natives bundled with the served
// org.openpnp:opencv jar instead.
package org.opencv.android;

public final class OpenCVLoader {
    private static boolean loaded;

    private OpenCVLoader() {
    }

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }
}
