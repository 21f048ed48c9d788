// Stand-in for the utils library's point helpers.
package com.prilaren.utils;

import android.graphics.PointF;
import android.view.View;

public final class PointUtil {
    private PointUtil() {
    }

    /** Moves point from the coordinates of view from into those of view to, via screen positions. */
    public static void convertPoint(PointF point, View from, View to) {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        point.offset(a[0] - b[0], a[1] - b[1]);
    }
}
