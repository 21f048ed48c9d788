/*
 * Turns one face's landmarks into a HeadSizeResult. It maps the jaw ends, chin and brow points to
 * pixels and builds the head's chin-to-top axis. It then shifts the centre along that axis by the
 * offset intensity and sizes the radius from the larger of head width and height.
 */
package com.calvinia.muscle.editor.bitmap.head;

import android.graphics.PointF;

/**
 * Head warp from the 106 face landmarks (-1..1, y upwards): 0..32 jaw line, 16 chin, 33..42
 * upper brows. The head runs from the chin to a forehead top half the brow-to-chin distance above
 * the brows; the warp is centred on it and covers its width and height.
 */
public class HeadSizeCalculator {
    /** Strength at intensity 1. */
    private static final float MAX_STRENGTH = 0.35f;

    /**
     * @param intensity       -1..1; positive makes the head smaller
     * @param offsetIntensity -1..1; moves the centre towards the top (positive) or the chin by up
     *                        to a quarter of the head height
     */
    public static HeadSizeResult calculate(float[] points, int width, int height,
                                           float intensity, float offsetIntensity) {
        // points is indexed from landmark 0 as x, y pairs, so it needs at least 86 values. The
        // count and rect at the start of a detector result must be skipped first.
        PointF left = pixel(points, 0, width, height);
        PointF right = pixel(points, 32, width, height);
        PointF chin = pixel(points, 16, width, height);
        PointF brow = new PointF();
        // Mean of the ten brow points; dividing each term by 10 relies on the loop covering
        // exactly 33..42.
        for (int i = 33; i <= 42; i++) {
            PointF p = pixel(points, i, width, height);
            brow.x += p.x / 10f;
            brow.y += p.y / 10f;
        }
        // The top is the brow plus half the chin-to-brow vector. Example: chin at pixel y 500 and
        // brow at y 300 put the top at y 200, giving a head height of 300.
        PointF top = new PointF(brow.x + (brow.x - chin.x) * 0.5f, brow.y + (brow.y - chin.y) * 0.5f);
        float headHeight = (float) Math.hypot(top.x - chin.x, top.y - chin.y);
        float headWidth = (float) Math.hypot(right.x - left.x, right.y - left.y);
        PointF center = new PointF((top.x + chin.x) / 2f, (top.y + chin.y) / 2f);
        // Skips the unit-vector division when all points coincide, leaving the centre unshifted.
        if (headHeight > 0) {
            // Example: offset 1 with a head height of 300 gives a 75 px shift toward the top,
            // moving the centre from y 350 to y 275.
            float shift = clamp(offsetIntensity) * headHeight * 0.25f;
            center.x += (top.x - chin.x) / headHeight * shift;
            center.y += (top.y - chin.y) / headHeight * shift;
        }
        // Example: head width 280 and head height 300 give a radius of 225.
        float radius = Math.max(headWidth, headHeight) * 0.75f;
        // Strength lands in -0.35..0.35.
        return new HeadSizeResult(center, radius, clamp(intensity) * MAX_STRENGTH);
    }

    /**
     * Maps -1..1 to 0..size and flips y, because the landmarks have y up while pixels have y down.
     * Example: x 0 becomes width / 2, and y 1 becomes row 0.
     */
    private static PointF pixel(float[] points, int index, int width, int height) {
        return new PointF((points[index * 2] + 1f) / 2f * width,
                (1f - (points[index * 2 + 1] + 1f) / 2f) * height);
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
