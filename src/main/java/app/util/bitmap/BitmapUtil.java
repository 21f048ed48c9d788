/*
 * Recycles a bitmap only when there is one and it isn't recycled yet, so repeated calls do
 * nothing.
 */
package app.util.bitmap;

import android.graphics.Bitmap;

public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * Null and already recycled bitmaps are ignored.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
