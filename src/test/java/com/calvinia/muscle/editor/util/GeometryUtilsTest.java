package com.calvinia.muscle.editor.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryUtilsTest {

    @Test
    public void fitRectToAspectCentresTheCropOnTheLongSide() {
        assertEquals(new RectF(0f, 50f, 100f, 150f), GeometryUtils.fitRectToAspect(100f, 200f, 1f, 0f));
        assertEquals(new RectF(50f, 0f, 150f, 100f), GeometryUtils.fitRectToAspect(200f, 100f, 1f, 0f));
        assertEquals(new RectF(0f, 0f, 100f, 105f), GeometryUtils.fitRectToAspect(100f, 105f, 1f, 0.1f));
    }

    @Test
    public void combineRectsPlacesAUnitRectInsideTheOther() {
        RectF r = GeometryUtils.combineRects(new RectF(0.5f, 0.5f, 1f, 1f), new RectF(10f, 10f, 110f, 110f));
        assertEquals(new RectF(60f, 60f, 110f, 110f), r);
    }
}
