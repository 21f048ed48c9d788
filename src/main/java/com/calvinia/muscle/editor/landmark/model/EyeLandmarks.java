/*
 * Checks eye-pupil keypoint input: a leading count followed by exactly 80 floats per entry.
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.util.DebugLog;

/**
 * 眼瞳关键点
 */
public class EyeLandmarks {

    public EyeLandmarks(float[] points) {
        DebugLog.logDetail(points != null && points.length > 0, "眼瞳关键点数据为空");
        DebugLog.logDetail(points != null && 1 + (int) points[0] * 80 ==
                points.length, "眼瞳关键点数据格式错误");

        float pointCount = points[0];
    }
}
