/*
 * Wraps a flat float array of detected faces: a count, then for each face a 4-float box followed
 * by 106 x,y pairs, 216 floats per face. Callers either read the raw array, take scaled or
 * clip-space copies, or copy a single face's box and landmarks into their own arrays.
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.util.DebugLog;
import com.calvinia.muscle.editor.util.FloatArrayUtils;

import java.util.Arrays;

/**
 * 识别的人脸关键点
 */
public class FaceLandmarks {

    /**
     * 人脸的数量
     */
    public final int pointCount;

    public boolean enabled = true;

    /**
     * pointCount：1 个 Float，有几个人脸
     * 第一个人脸的信息：x、y、width、height 4 个 Float + 106 * 2 个 Float。
     * 第二个人脸数据...
     */
    private final float[] points;

    /**
     * @param points 1 个 Float，有几个人脸
     * 第一个人脸的信息：x、y、width、height 4 个 Float + 106 * 2 个 Float。
     * 第二个人脸数据...
     */
    public FaceLandmarks(float[] points) {
        DebugLog.logDetail(points != null && points.length > 0, "人脸关键点数据为空");
        // Requires an exact length: two faces need 1 + 2*216 = 433 floats.
        DebugLog.logDetail(points != null && 1 + (int) points[0] * (4 + 106 * 2) == points.length,
                "人脸关键点数据格式错误");

        this.points = points;
        pointCount = (int) points[0];
    }

    /** The raw points: count, then box and landmarks per face. */
    public float[] getData() {
        // Returns the internal array itself, so writes through it change this object.
        return points;
    }

    /**
     * @return 按 scaleX、scaleY 缩放后的点
     */
    public float[] scale(float scaleX, float scaleY) {
        float[] scaled = points.clone();
        scaled[0] = points[0];
        // The box is scaled in pairs as well, so x and width take scaleX while y and height take
        // scaleY.
        for (int i = 1; i < points.length - 1; ) {
            scaled[i] = points[i] * scaleX;
            i++;
            scaled[i] = points[i] * scaleY;
            i++;
        }
        return scaled;
    }

    /**
     * @return 从 0 ～ 1 映射到 -1 ～ 1 的点，Y 轴翻转
     */
    public float[] normalize() {
        float[] normalized = points.clone();
        normalized[0] = points[0];
        for (int i = 1; i < points.length - 1; ) {
            // Maps 0..1 to -1..1 and flips Y. For example, x 0.25 becomes -0.5 and y 0.25 becomes
            // 0.5. Box width and height go through the same mapping.
            normalized[i] = points[i] * 2 - 1;
            i++;
            normalized[i] = (1 - points[i]) * 2 - 1;
            i++;
        }
        return normalized;
    }

    @Override
    public String toString() {
        return "PTFace{" +
                "faceInfo=" + Arrays.toString(points) +
                ", faceCount=" + pointCount +
                ", isTemp=" + enabled +
                '}';
    }

    /**
     * @param faceId 需要提取的人脸下标
     * @param landmarks 关键点
     * @param faceRect 提取到的人脸框
     * @return 是否提取成功
     */
    public boolean copyFaceInfo(int faceId, float[] landmarks, float[] faceRect) {
        if (faceId < 0 || faceId >= pointCount) {
            DebugLog.log(false);
            return false;
        }

        if (faceRect != null) {
            DebugLog.log(faceRect.length >= 4);
            // Face n's box starts at n*216 + 1; for face 1 that is index 217.
            System.arraycopy(points, faceId * (4 + 106 * 2) + 1, faceRect, 0, 4);
        }

        if (landmarks != null) {
            DebugLog.log(landmarks.length >= 106 * 2);
            // The landmarks follow the 4 box floats, starting at n*216 + 5.
            System.arraycopy(points, faceId * (4 + 106 * 2) + 5, landmarks, 0, 106 * 2);
        }

        return true;
    }

    public byte[] toBytes() {
        return FloatArrayUtils.floatsToBytes(points);
    }
}
