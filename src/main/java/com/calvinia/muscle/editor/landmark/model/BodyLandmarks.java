/*
 * Wraps a flat float array of detected body keypoints: a leading body count, then 34 floats per
 * body, read as alternating x,y values. scale and blend return new arrays or objects and never
 * modify the stored array.
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.util.DebugLog;
import com.calvinia.muscle.editor.util.FloatArrayUtils;

/**
 * 识别的人体关键点
 */
public class BodyLandmarks {

    /**
     * 人体的数量
     */
    public final int pointCount;

    public boolean enabled = true;

    public boolean locked = false;

    /**
     * 第一个值为人体数量，之后每个人体 34 个 Float
     */
    private final float[] points;

    public BodyLandmarks(float[] points) {
        DebugLog.logDetail(points != null && points.length > 0, "人体关键点数据为空");
        // Requires at least 1 + count*34 floats, so trailing extra data is allowed.
        DebugLog.logDetail(points != null && 1 + (int) points[0] * ((13 + 4) * 2) <= points.length,
                "人体关键点数据格式错误");

        this.points = points;
        pointCount = (int) points[0];
    }

    public float[] scale(float scaleX, float scaleY) {
        float[] scaled = points.clone();
        scaled[0] = points[0];
        // Scales values in pairs, x by scaleX and y by scaleY, leaving the count at index 0. For
        // example, [1, 0.5, 0.25, …] with (2, 3) becomes [1, 1.0, 0.75, …].
        for (int i = 1; i < points.length - 1; ) {
            scaled[i] = points[i] * scaleX;
            i++;
            scaled[i] = points[i] * scaleY;
            i++;
        }
        return scaled;
    }

    /**
     * Interpolates linearly: weight 0 keeps the first input and 1 takes the second. A null input
     * or a mismatched body count returns a clone of one side, so the result never shares an array
     * with its inputs.
     */
    public static BodyLandmarks blend(BodyLandmarks firstBodyLandmarks, BodyLandmarks secondBodyLandmarks, float newWeight) {
        if (firstBodyLandmarks == null && secondBodyLandmarks == null) {
            return null;

        } else if (firstBodyLandmarks == null) {
            return new BodyLandmarks(secondBodyLandmarks.points.clone());

        } else if (secondBodyLandmarks == null) {
            return new BodyLandmarks(firstBodyLandmarks.points.clone());

        } else if (firstBodyLandmarks.pointCount != secondBodyLandmarks.pointCount) {
            // 数量不同时取人体更多的一方
            BodyLandmarks target = firstBodyLandmarks.pointCount <= secondBodyLandmarks.pointCount ?
                    secondBodyLandmarks : firstBodyLandmarks;
            return new BodyLandmarks(target.points.clone());

        } else {
            float[] blendPoints = new float[1 + firstBodyLandmarks.pointCount * ((13 + 4) * 2)];
            blendPoints[0] = firstBodyLandmarks.pointCount;
            for (int i = 1; i < blendPoints.length; i++) {
                // For example, with newWeight 0.25, values 0.4 and 0.8 blend to 0.4*0.75 +
                // 0.8*0.25 = 0.5.
                blendPoints[i] = firstBodyLandmarks.points[i] * (1 - newWeight) + secondBodyLandmarks.points[i] * newWeight;
            }
            return new BodyLandmarks(blendPoints);
        }
    }

    public byte[] toBytes() {
        // Serializes the whole array, including the leading count.
        return FloatArrayUtils.floatsToBytes(points);
    }
}
