/*
 * Finds a width and height that keep a given aspect ratio while covering about a given number of
 * pixels.
 */
package app.util;

import app.geom.Size2;

public final class SizeUtil {
    private SizeUtil() {
    }

    /**
     * The size of the given aspect (width / height) whose area is about area pixels, each side at
     * least 1. For example area 10000 and aspect 4 give 200 x 50.
     */
    public static Size2 fitArea(int area, float aspect) {
        Size2 size = new Size2();
        // Written as !(aspect > 0) so that a NaN aspect also falls back to 1 x 1.
        if (area <= 0 || !(aspect > 0)) {
            size.width = 1;
            size.height = 1;
            return size;
        }
        // The width is sqrt(area * aspect) and the height is derived from it, so rounding moves
        // the area a little: area 1000 with aspect 1.5 gives 39 x 26, which is 1014 pixels.
        size.width = Math.max(1, Math.round((float) Math.sqrt(area * aspect)));
        size.height = Math.max(1, Math.round(size.width / aspect));
        return size;
    }
}
