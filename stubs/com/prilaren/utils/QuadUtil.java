// Stand-in for the utils library's quadrilateral helpers.
package com.prilaren.utils;

import android.graphics.PointF;

public final class QuadUtil {
    private QuadUtil() {
    }

    /** Whether (x, y) lies inside the quad given by its four corners (edges TL-TR-BR-BL). */
    public static boolean contains(float x, float y, PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
        PointF[] quad = {topLeft, topRight, bottomRight, bottomLeft};
        boolean inside = false;
        for (int i = 0, j = quad.length - 1; i < quad.length; j = i++) {
            PointF a = quad[i];
            PointF b = quad[j];
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
