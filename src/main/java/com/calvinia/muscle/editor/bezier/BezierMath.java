/*
 * Gives the spline code plain 2D vector add, subtract, scale and length without changing its
 * inputs.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

/**
 * Vector arithmetic on PointF for the spline code; every call returns a new point.
 */
public class BezierMath {

    public static PointF add(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    public static PointF subtract(PointF a, PointF b) {
        return new PointF(a.x - b.x, a.y - b.y);
    }

    public static PointF scale(PointF a, float s) {
        return new PointF(a.x * s, a.y * s);
    }

    public static float length(PointF a) {
        // Euclidean length: (3, 4) gives 5.
        return (float) Math.sqrt(a.x * a.x + a.y * a.y);
    }
}
