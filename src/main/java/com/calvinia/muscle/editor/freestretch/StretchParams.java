/*
 * Plain data holder with public fields, read by the stretch solver. isVertical picks which pair of
 * band edges applies.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;

import java.util.List;

/**
 * One stretch: the band (left..right or top..bottom, 0..1 of the image) that is scaled, and the
 * protected areas kept undistorted, each a closed polygon of 0..1 points with its center.
 */
public class StretchParams {
    public boolean isVertical;
    public float left;
    public float right;
    public float top;
    public float bottom;
    public List<List<PointF>> circles;
    public int circleCount;
    /**
     * Paired with circles by index; the solver uses the length of the shorter list.
     */
    public List<PointF> centers;
}
