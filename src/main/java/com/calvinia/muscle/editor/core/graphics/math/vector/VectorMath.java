/*
 * Static helpers on floats and PointF with no shared state; each returns a new value or point and
 * leaves its inputs unchanged.
 */
package com.calvinia.muscle.editor.core.graphics.math.vector;

import android.graphics.PointF;

/**
 * 2D vector helpers; angles in radians.
 */
public class VectorMath {

    public static float distance(float x0, float y0, float x1, float y1) {
        // Math.hypot gives the length without overflow or underflow in the squares.
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    public static float pointDistance(PointF a, PointF b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    /** Direction of the vector from (x0, y0) to (x1, y1). */
    public static float angle(float x0, float y0, float x1, float y1) {
        // Math.atan2 gives a result from -π to π; from (0, 0) to (0, 1) it gives π/2.
        return (float) Math.atan2(y1 - y0, x1 - x0);
    }

    /** The vector (x, y) turned by radians. */
    public static PointF rotate(float x, float y, float radians) {
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // Standard rotation matrix: rotate(1, 0, π/2) gives about (0, 1).
        return new PointF(x * cos - y * sin, x * sin + y * cos);
    }

    /** A new point at p moved by (dx, dy). */
    public static PointF offset(PointF p, float dx, float dy) {
        return new PointF(p.x + dx, p.y + dy);
    }
}
