/*
 * Reads keypoints stored as normalized x,y pairs, 17 per group, scales them to pixel coordinates
 * with ws and hs, and derives one point from four of them.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bezier.GeometryUtil;

public class LandmarkUtils {
    public static PointF getLandmarkCenter(float[] landmarks, int ws, int hs) {
        // The array starts with a value that must be positive, followed by the pairs; fewer than
        // 35 elements, or a lead that is not positive or is NaN, returns null.
        if (landmarks == null || landmarks.length <= 2 * 17 || !(landmarks[0] > 0)) {
            return null;
        }
        // Drops the leading value so pair k of group 0 starts at index 2k.
        float[] keypointList = new float[landmarks.length - 1];
        System.arraycopy(landmarks, 1,
                keypointList, 0, keypointList.length);
        PointF P6 = getLandmarkPoint(keypointList, 0, 6, ws, hs);
        PointF P5 = getLandmarkPoint(keypointList, 0, 5, ws, hs);
        PointF P12 = getLandmarkPoint(keypointList, 0, 12, ws, hs);
        PointF P11 = getLandmarkPoint(keypointList, 0, 11, ws, hs);
        // Keypoints 12 and 11, and 6 and 5, are each passed to GeometryUtil.interpolate with 0.5,
        // and the two results are joined with 0.191.
        PointF center = GeometryUtil.interpolate(
                GeometryUtil.interpolate(P12, P11, 0.5f),
                GeometryUtil.interpolate(P6, P5, 0.5f),
                0.191f);
        return center;
    }

    /**
     * index selects a block of 34 floats; pt 6 in group 0 reads elements 12 and 13, scaled by ws
     * and hs.
     */
    public static PointF getLandmarkPoint(float[] landmarks, int index, int pt, int ws, int hs) {
        PointF des = new PointF(landmarks[index * 2 * 17 + pt * 2] * ws,
                landmarks[index * 2 * 17 + pt * 2 + 1] * hs);
        return des;
    }
}
