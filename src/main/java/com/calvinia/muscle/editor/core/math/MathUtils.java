/*
 * Euclidean distance between two PointF using Math.hypot; swapping the points gives the same
 * value.
 */
package com.calvinia.muscle.editor.core.math;

import android.graphics.PointF;

/**
 * Plane geometry helpers.
 */
public class MathUtils {

    public static float pointDistance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }
}
