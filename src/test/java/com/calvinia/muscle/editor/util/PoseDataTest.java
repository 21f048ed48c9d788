package com.calvinia.muscle.editor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The detector arrays: a count, then 216 floats per person (4 box values, then the points). */
@RunWith(RobolectricTestRunner.class)
public class PoseDataTest {
    private static final int P = 216;

    /** count persons; person i has every value set to marks[i]. */
    private static float[] persons(float... marks) {
        float[] data = new float[1 + marks.length * P];
        data[0] = marks.length;
        for (int i = 0; i < marks.length; i++) {
            java.util.Arrays.fill(data, 1 + i * P, 1 + (i + 1) * P, marks[i]);
        }
        return data;
    }

    @Test
    public void removingAPersonShiftsTheLaterOnesDownAndLowersTheCount() {
        float[] left = PoseUtils.removePerson(persons(1, 2, 3), 1);
        assertArrayEquals(persons(1, 3), left, 0f);
        assertArrayEquals(new float[]{0}, PoseUtils.removePerson(persons(5), 0), 0f);
        assertNull(PoseUtils.removePerson(persons(1, 2), 2));
    }

    @Test
    public void personsAreSortedAndLimitedAsWholeBlocks() {
        float[] data = persons(3, 1, 2);
        PoseArrayUtils.sortPersons(data);
        assertArrayEquals(persons(1, 2, 3), data, 0f);
        assertArrayEquals(persons(1, 2), PoseArrayUtils.limitPersons(data, 2), 0f);
    }

    @Test
    public void extractPersonCopiesThePointsAfterTheBox() {
        float[] data = persons(1, 2);
        data[1 + P] = 9;          // box of person 1
        data[1 + P + 4] = 7;      // its first point x
        float[] points = new float[212];
        float[] box = new float[4];
        assertTrue(PoseUtils.extractPerson(data, 1, points, box));
        assertEquals(9f, box[0], 0f);
        assertEquals(7f, points[0], 0f);
        assertEquals(2f, points[211], 0f);
        assertFalse(PoseUtils.extractPerson(data, 2, points, box));
    }

    @Test
    public void bodyBoxesComeInTextureSpaceWithTheTopRaised() {
        float[] data = new float[1 + P];
        data[0] = 1;
        // box corners (-1..1, y up): x -0.5..0.5, y 0 .. -0.8, i.e. texture y 0.5 .. 0.9
        data[1] = -0.5f; data[2] = 0f; data[3] = 0.5f; data[4] = -0.8f;
        RectF r = PoseUtils.getBodyRectsDefault(data)[0];
        assertEquals(new RectF(0.25f, 0.42f, 0.75f, 0.9f).toShortString(), round(r).toShortString());
        RectF wide = PoseUtils.getBodyRects(data, 1f)[0];
        assertEquals(new RectF(0f, 0f, 1f, 1f).toShortString(), round(wide).toShortString());
    }

    @Test
    public void coordinatesMapFromClipSpaceToTextureAndPixels() {
        float[] c = {-1, 1, 1, -1, 0, 0};
        PoseUtils.toTextureCoords(c);
        assertArrayEquals(new float[]{0, 0, 1, 1, 0.5f, 0.5f}, c, 1e-6f);
        float[] p = {0, 0, -1, 1};
        PoseUtils.toPixelCoords(p, 100, 200);
        assertArrayEquals(new float[]{50, 100, 0, 0}, p, 1e-4f);
        float[] n = {2, 50, 100, 10, 20};
        PoseArrayUtils.normalizeCoords(n, 100, 20);
        assertArrayEquals(new float[]{2, 0.5f, 5, 0.1f, 1}, n, 1e-6f);
    }

    @Test
    public void floatsSurviveTheByteRoundTripInBigEndian() {
        float[] values = {1f, -2.5f, Float.MAX_VALUE};
        byte[] bytes = FloatArrayUtils.floatsToBytes(values);
        assertArrayEquals(new byte[]{0x3F, (byte) 0x80, 0, 0}, java.util.Arrays.copyOf(bytes, 4));
        assertArrayEquals(values, FloatArrayUtils.bytesToFloats(bytes), 0f);
    }

    private static RectF round(RectF r) {
        return new RectF(Math.round(r.left * 1000) / 1000f, Math.round(r.top * 1000) / 1000f,
                Math.round(r.right * 1000) / 1000f, Math.round(r.bottom * 1000) / 1000f);
    }
}
