/*
 * Holds the round warp that HeadSizeCalculator builds. The fields are final, but the PointF is
 * shared rather than copied, so changing the object getWarpCenter returns changes this result too.
 */
package com.calvinia.muscle.editor.bitmap.head;

import android.graphics.PointF;

/**
 * The round warp that resizes one head: centre and radius in pixels (y downwards) and strength
 * (positive makes the head smaller).
 */
public class HeadSizeResult {
    private final PointF warpCenter;
    private final float warpRadius;
    private final float warpStrength;

    public HeadSizeResult(PointF warpCenter, float warpRadius, float warpStrength) {
        this.warpCenter = warpCenter;
        this.warpRadius = warpRadius;
        this.warpStrength = warpStrength;
    }

    public PointF getWarpCenter() {
        return warpCenter;
    }

    public float getWarpRadius() {
        return warpRadius;
    }

    public float getWarpStrength() {
        return warpStrength;
    }
}
