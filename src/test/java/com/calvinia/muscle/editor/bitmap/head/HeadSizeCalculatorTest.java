/*
 * Tests HeadSizeCalculator on landmarks handed over in GL coordinates, checking the warp centre
 * and radius in pixels of a 1000 x 1000 image, and the strength. Two calls with different last two
 * arguments show how the centre and strength shift.
 */
package com.calvinia.muscle.editor.bitmap.head;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadSizeCalculatorTest {

    /** 106 landmarks (-1..1, y up) of a face: temples at x 0.4/0.6, chin y 0.52, brows y 0.36 (0..1, y down). */
    private static float[] face() {
        float[] tex = new float[212];
        tex[0] = 0.4f; tex[1] = 0.4f;
        tex[64] = 0.6f; tex[65] = 0.4f;
        tex[32] = 0.5f; tex[33] = 0.52f;
        for (int i = 33; i <= 42; i++) {
            tex[2 * i] = 0.428f + (i - 33) * 0.016f;
            tex[2 * i + 1] = 0.36f;
        }
        float[] gl = new float[212];
        // Maps 0..1 with y down to -1..1 with y up, as x * 2 - 1 and 1 - y * 2. For example, chin
        // y 0.52 becomes -0.04.
        for (int i = 0; i < 212; i += 2) {
            gl[i] = tex[i] * 2 - 1;
            gl[i + 1] = 1 - tex[i + 1] * 2;
        }
        return gl;
    }

    @Test
    public void warpCentresOnTheHeadInPixelsAndTheOffsetMovesItTowardTheForehead() {
        // head from the chin (y 520) to the forehead top (y 280), 200 wide
        HeadSizeResult plain = HeadSizeCalculator.calculate(face(), 1000, 1000, 0.5f, 0f);
        // x 500 is halfway between the temples at 400 and 600. y 400 is halfway between the chin
        // at 520 and the forehead top at 280.
        assertEquals(500f, plain.getWarpCenter().x, 0.01f);
        assertEquals(400f, plain.getWarpCenter().y, 0.01f);
        assertEquals(180f, plain.getWarpRadius(), 0.01f);
        assertEquals(0.175f, plain.getWarpStrength(), 1e-5f);

        // Moving the last argument from 0 to 1 shifts the centre from y 400 to 340, 60 px toward
        // the forehead. Between the two calls the strength goes from 0.175 to 0.35.
        HeadSizeResult up = HeadSizeCalculator.calculate(face(), 1000, 1000, 3f, 1f);
        assertEquals(340f, up.getWarpCenter().y, 0.01f);
        assertEquals(0.35f, up.getWarpStrength(), 1e-5f);
    }
}
