/*
 * Tests ArcLengthBezier's sampling along a straight curve, and FaceContourUtil's contour built
 * from synthetic 106-point landmarks in 0..1. The contour is returned as flat x,y pairs scaled by
 * the 1000 x 500 size.
 */
package com.calvinia.muscle.editor.bezier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceContourTest {

    @Test
    public void arcLengthPointsAreEvenlySpacedAlongTheCurveNotAlongItsParameter() {
        // a straight segment from (0,0) to (1,0) whose parameter runs unevenly
        PointF p0 = new PointF(-3, 0), p1 = new PointF(0, 0), p2 = new PointF(1, 0), p3 = new PointF(3, 0);
        // At parameter 0.5 this curve sits at x 0.5625, past the halfway point of the unit
        // segment.
        assertEquals(0.5625f, ArcLengthBezier.pointAtParam(p0, p1, p2, p3, 0.5f, 0.5f).x, 1e-4f);
        // On a straight unit segment the arc length equals x, so fractions 0.5 and 0.25 land at x
        // 0.5 and 0.25.
        assertEquals(0.5f, ArcLengthBezier.arcLengthPoint(p0, p1, p2, p3, 0.5f, 0.5f).x, 1e-3f);
        assertEquals(0.25f, ArcLengthBezier.arcLengthPoint(p0, p1, p2, p3, 0.5f, 0.25f).x, 1e-3f);
        // Fraction 1 ends on p2, not on p3.
        PointF end = ArcLengthBezier.arcLengthPoint(p0, p1, p2, p3, 0.5f, 1f);
        assertEquals(1f, end.x, 1e-3f);
        assertEquals(0f, end.y, 1e-6f);
    }

    @Test
    public void contourRunsFromTempleOverTheForeheadTopToTheOtherTemple() {
        // 212 floats hold 106 landmarks as x,y pairs, with landmark i at index 2i. Only landmarks
        // 0, 16, 32 and 33..42 are set.
        float[] points = new float[212];
        points[0] = 0.4f; points[1] = 0.4f;        // landmark 0
        points[64] = 0.6f; points[65] = 0.4f;      // landmark 32
        points[32] = 0.5f; points[33] = 0.52f;     // chin 16
        // Landmarks 33..42 form a flat brow line at y 0.36, running from x 0.428 to 0.572.
        for (int i = 33; i <= 42; i++) {
            points[2 * i] = 0.428f + (i - 33) * 0.016f;
            points[2 * i + 1] = 0.36f;
        }
        float[] c = FaceContourUtil.getFaceContour(points, 1000, 500);
        int n = c.length / 2;
        // The first sample is landmark 0 scaled: 0.4 * 1000 = 400 and 0.4 * 500 = 200. The last
        // sample is landmark 32, at 600 and 200.
        assertEquals(400f, c[0], 0.01f);
        assertEquals(200f, c[1], 0.01f);
        assertEquals(600f, c[2 * (n - 1)], 0.01f);
        assertEquals(200f, c[2 * (n - 1) + 1], 0.01f);
        // the middle sample is the forehead top: half the chin-to-brow distance above the brows
        assertEquals(500f, c[2 * (n / 2)], 0.5f);
        // The chin is at 0.52 and the brows at 0.36, so half their distance is 0.08. That puts the
        // top at y 0.28, and 0.28 * 500 = 140.
        assertEquals(140f, c[2 * (n / 2) + 1], 0.5f);
        // Strictly growing x means the arc never doubles back between the two temples.
        for (int i = 1; i < n; i++) {
            assertTrue("x grows along the arc", c[2 * i] > c[2 * (i - 1)]);
        }
    }
}
