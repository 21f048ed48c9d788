/*
 * Plain holder for one segmentation result; every field is public and null until filled.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A portrait segmentation: the mask file, its rect (left, top, right, bottom) and contour points.
 */
public class Portrait {
    public String segmentPath;
    public int[] segmentRect;
    public float[] contours;
}
