package com.calvinia.muscle.editor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sticker quad maths: ratio to quad, its inverse, the hit test and the GL model matrix. */
@RunWith(RobolectricTestRunner.class)
public class QuadMappingTest {
    // a perspective (non-parallel) quad
    private final PointF lt = new PointF(10, 20), rt = new PointF(110, 0);
    private final PointF lb = new PointF(0, 120), rb = new PointF(140, 150);

    @Test
    public void quadToRatioInvertsRatioToQuad() {
        float[][] ratios = {{0, 0}, {1, 1}, {0.5f, 0.5f}, {0.2f, 0.9f}, {0.85f, 0.1f}};
        for (float[] r : ratios) {
            PointF p = GeometryUtils.ratioToQuad(new PointF(r[0], r[1]), lt, rt, lb, rb);
            PointF back = GeometryUtils.quadToRatio(p, lt, lb, rt, rb);
            assertEquals(r[0], back.x, 1e-4f);
            assertEquals(r[1], back.y, 1e-4f);
        }
        PointF corner = GeometryUtils.ratioToQuad(new PointF(1, 0), lt, rt, lb, rb);
        assertEquals(rt.x, corner.x, 1e-4f);
        assertEquals(rt.y, corner.y, 1e-4f);
    }

    @Test
    public void pointsInsideTheQuadHitAndPointsOutsideMiss() {
        assertTrue(GeometryUtils.isInsideQuad(new PointF(70, 80), lt, rt, rb, lb));
        assertTrue(GeometryUtils.isInsideQuad(new PointF(70, 80), lt, lb, rb, rt));
        assertFalse(GeometryUtils.isInsideQuad(new PointF(115, 5), lt, rt, rb, lb));
        assertFalse(GeometryUtils.isInsideQuad(new PointF(2, 20), lt, rt, rb, lb));
    }

    @Test
    public void modelMatrixMapsTheFullGlQuadOntoTheStickerCorners() {
        // content 200 x 160 centred in a 300 x 200 view, so it starts at (50, 20)
        float[] verts = {lt.x + 50, lt.y + 20, rt.x + 50, rt.y + 20, lb.x + 50, lb.y + 20, rb.x + 50, rb.y + 20};
        float[] m = GeometryUtils.calcMatrixValues(verts, 300, 200, 200, 160);
        float[][] glCorners = {{-1, 1}, {1, 1}, {-1, -1}, {1, -1}};
        PointF[] expected = {lt, rt, lb, rb};
        for (int i = 0; i < 4; i++) {
            float x = glCorners[i][0], y = glCorners[i][1];
            float w = m[3] * x + m[7] * y + m[15];
            float cx = (m[0] * x + m[4] * y + m[12]) / w;
            float cy = (m[1] * x + m[5] * y + m[13]) / w;
            assertEquals(expected[i].x / 200f * 2 - 1, cx, 1e-4f);
            assertEquals(1 - expected[i].y / 160f * 2, cy, 1e-4f);
        }
    }
}
