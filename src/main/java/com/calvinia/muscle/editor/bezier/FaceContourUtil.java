/*
 * Builds the upper face outline from the landmarks: it takes the two temple ends and the chin,
 * averages the brows, raises a forehead top above them and samples a smooth arc through these
 * points with ArcLengthBezier.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

/**
 * Upper face contour (temples over the forehead) that closes the jaw line of the 106-point
 * landmarks.
 */
public class FaceContourUtil {

    /** Samples of the returned arc; the caller weights them from the ends to the middle. */
    private static final int SAMPLES = 21;

    /**
     * points are the 106 landmarks as 0..1 x/y pairs with y downwards: 0..32 is the jaw line from
     * one temple to the other, 16 the chin and 33..42 the upper brow points. The arc runs from
     * landmark 0 over the forehead to landmark 32 and comes back in pixels of w x h. The forehead
     * top lies above the brow centre by half the brow-to-chin distance.
     */
    public static float[] getFaceContour(float[] points, int w, int h) {
        PointF start = point(points, 0, w, h);
        PointF end = point(points, 32, w, h);
        PointF chin = point(points, 16, w, h);
        PointF brow = new PointF();
        // Averages the ten brow points 33..42 by adding a tenth of each to the running sum.
        for (int i = 33; i <= 42; i++) {
            PointF p = point(points, i, w, h);
            brow.x += p.x / 10f;
            brow.y += p.y / 10f;
        }
        // top = brow + (brow - chin) / 2: with brow y 400 and chin y 600, (brow - chin) is -200,
        // half of it is -100, and top y is 300, above the brows since y grows downwards.
        PointF top = BezierMath.add(brow, BezierMath.scale(BezierMath.subtract(brow, chin), 0.5f));
        // outer control points mirror the neighbours so the arc leaves the temples smoothly
        PointF before = BezierMath.subtract(BezierMath.scale(start, 2f), top);
        PointF after = BezierMath.subtract(BezierMath.scale(end, 2f), top);

        float[] contour = new float[SAMPLES * 2];
        int half = SAMPLES / 2;
        // half is 10, so i 0..10 sample the first segment at i/10 and i 11..20 sample the second
        // at (i - 10)/10, from 0.1 to 1.0.
        for (int i = 0; i < SAMPLES; i++) {
            PointF p;
            if (i <= half) {
                p = ArcLengthBezier.arcLengthPoint(before, start, top, end, 0.5f, i / (float) half);
            } else {
                p = ArcLengthBezier.arcLengthPoint(start, top, end, after, 0.5f,
                        (i - half) / (float) (SAMPLES - 1 - half));
            }
            contour[i * 2] = p.x;
            contour[i * 2 + 1] = p.y;
        }
        return contour;
    }

    private static PointF point(float[] points, int index, int w, int h) {
        return new PointF(points[index * 2] * w, points[index * 2 + 1] * h);
    }
}
