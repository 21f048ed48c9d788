/*
 * Collects stateless float and PointF helpers; every PointF method returns a new point and leaves
 * its inputs alone.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

/**
 * Small point and float helpers for the contour, stretch and panel code.
 */
public class GeometryUtil {

    private static final float EPSILON = 0.00001f;

    public static boolean nearlyEqual(float a, float b) {
        // Strict test: a difference of exactly EPSILON counts as not equal.
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * isNearlyEqual, notEqual and isDifferent are aliases over the same EPSILON test.
     */
    public static boolean isNearlyEqual(float a, float b) {
        return nearlyEqual(a, b);
    }

    public static boolean notEqual(float a, float b) {
        return !nearlyEqual(a, b);
    }

    public static boolean isDifferent(float a, float b) {
        return !nearlyEqual(a, b);
    }

    public static float clamp(float v, float min, float max) {
        // If min exceeds max, min wins: clamp(5, 3, 1) gives min(1, 5) = 1, then max(3, 1) = 3.
        return Math.max(min, Math.min(max, v));
    }

    /**
     * a + (b - a) * t, so t 0 gives a and t 1 gives b.
     */
    public static float lerp(float a, float b, float t) {
        // A t outside 0..1 extrapolates past the ends instead of stopping at them.
        return a + (b - a) * t;
    }

    public static PointF interpolate(PointF a, PointF b, float t) {
        return new PointF(lerp(a.x, b.x, t), lerp(a.y, b.y, t));
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance(PointF a, PointF b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    /**
     * The point at the given distance from a in the direction of b; a itself when a and b meet.
     */
    public static PointF pointAlongLine(PointF a, PointF b, float dist) {
        float len = distance(a, b);
        if (len == 0) {
            return new PointF(a.x, a.y);
        }
        // dist becomes a fraction of the segment: a (0,0), b (3,4) and dist 10 give length 5, t 2
        // and the point (6,8), beyond b; a negative dist lands behind a.
        return interpolate(a, b, dist / len);
    }

    /**
     * Moves p away from (scale > 1) or towards (scale < 1) the center.
     */
    public static PointF scalePoint(PointF center, PointF p, float scale) {
        return new PointF(center.x + (p.x - center.x) * scale, center.y + (p.y - center.y) * scale);
    }

    /**
     * Pixel point to 0..1 by the size given as (width, height).
     */
    public static PointF normalize(PointF p, PointF size) {
        // A zero width or height gives infinity or NaN, not an exception.
        return new PointF(p.x / size.x, p.y / size.y);
    }
}
