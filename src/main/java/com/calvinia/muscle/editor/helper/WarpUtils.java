/*
 * Converts body key points and face boxes from -1..1 with y up into 0..1 with y down. It then
 * pairs each body with the face over its head and turns each body into a bounding rect. toRects
 * builds a box per body and calls findFaceIndex, which compares the head point from headPoint with
 * each face box from faceRect.
 */
package com.calvinia.muscle.editor.helper;

import android.graphics.RectF;

/**
 * Matching of face results to body results. Face data is [count, per face 4 rect values and 212
 * landmark values]; body points are 17 x/y key points per body (nose first). Both are in -1..1
 * with y upwards.
 */
public class WarpUtils {
    private static final int FACE_STRIDE = 216;
    private static final int BODY_STRIDE = 34;

    /**
     * Index of the face whose box holds the head (nose, eyes and ears) of body targetIndex, or the
     * face nearest to it within one face size; -1 when there is none. bodyPoints has no leading
     * count. Distances are measured in pixels of width x height.
     */
    public static int findFaceIndex(float[] faceData, float[] bodyPoints, int targetIndex, int width, int height) {
        if (faceData == null || faceData[0] < 1 || bodyPoints == null) {
            return -1;
        }
        float[] head = headPoint(bodyPoints, targetIndex);
        if (head == null) {
            return -1;
        }
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        int count = (int) faceData[0];
        for (int i = 0; i < count; i++) {
            RectF face = faceRect(faceData, i);
            if (face == null) break;
            // Centres and head are scaled to pixels so that a non-square frame does not skew the
            // distance. In a 1000x1000 frame, a face spanning 0.4..0.6 by 0.2..0.4 has centre
            // (500, 300) and size 200. A head at (0.5, 0.45) is then 150 px away, so that face
            // qualifies even though the head is below its box.
            float cx = face.centerX() * width, cy = face.centerY() * height;
            float hx = head[0] * width, hy = head[1] * height;
            float distance = (float) Math.hypot(cx - hx, cy - hy);
            float size = Math.max(face.width() * width, face.height() * height);
            boolean inside = face.contains(head[0], head[1]);
            // Among faces that hold the head or lie within one face size, the nearest wins; on a
            // tie the earlier face stays.
            if ((inside || distance < size) && distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * One 0..1 rect (y downwards) per body: the box of its key points, grown to cover the matched
     * face and the top of the head above it.
     */
    public static RectF[] toRects(float[] faceData, float[] bodyData, int width, int height) {
        if (bodyData == null || bodyData[0] < 1) {
            return null;
        }
        int count = (int) bodyData[0];
        // Drops the leading count so that body i starts at i * BODY_STRIDE, the layout that
        // findFaceIndex and headPoint expect.
        float[] points = new float[bodyData.length - 1];
        System.arraycopy(bodyData, 1, points, 0, points.length);
        RectF[] rects = new RectF[count];
        // Stops at the count or at the last full stride, whichever comes first. Bodies beyond the
        // data, and bodies with no valid point, leave null in the array.
        for (int i = 0; i < count && (i + 1) * BODY_STRIDE <= points.length; i++) {
            RectF rect = null;
            for (int k = 0; k < BODY_STRIDE / 2; k++) {
                float x = points[i * BODY_STRIDE + k * 2], y = points[i * BODY_STRIDE + k * 2 + 1];
                if (!valid(x, y)) continue;
                // Maps -1..1 with y up to 0..1 with y down: x = -1 gives 0, and y = 1 gives 0 at
                // the top.
                float nx = x / 2f + 0.5f, ny = 0.5f - y / 2f;
                if (rect == null) {
                    rect = new RectF(nx, ny, nx, ny);
                } else {
                    rect.union(nx, ny);
                }
            }
            if (rect == null) continue;
            int faceIndex = findFaceIndex(faceData, points, i, width, height);
            if (faceIndex >= 0) {
                RectF face = faceRect(faceData, faceIndex);
                rect.union(face);
                // Raises the top by half the face height to take in the top of the head. A face
                // 0.2 high moves a top of 0.3 up to 0.2, before clamping to the frame.
                rect.top -= face.height() * 0.5f;
            }
            rect.set(Math.max(0, rect.left), Math.max(0, rect.top), Math.min(1, rect.right), Math.min(1, rect.bottom));
            rects[i] = rect;
        }
        return rects;
    }

    /** Face box i as 0..1 with y downwards, or null past the data. */
    private static RectF faceRect(float[] faceData, int index) {
        int offset = 1 + index * FACE_STRIDE;
        if (offset + 4 > faceData.length) return null;
        float x1 = faceData[offset] / 2f + 0.5f, y1 = 0.5f - faceData[offset + 1] / 2f;
        float x2 = faceData[offset + 2] / 2f + 0.5f, y2 = 0.5f - faceData[offset + 3] / 2f;
        // min and max put the corners in order, since flipping y swaps which of the two values is
        // the top.
        return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }

    /** Mean of the valid head points 0..4 of body index, 0..1 with y downwards. */
    private static float[] headPoint(float[] bodyPoints, int index) {
        float sx = 0, sy = 0;
        int n = 0;
        for (int k = 0; k < 5; k++) {
            int at = index * BODY_STRIDE + k * 2;
            // A body whose five head points do not all fit in the array gives no head point at
            // all.
            if (index < 0 || at + 1 >= bodyPoints.length) return null;
            float x = bodyPoints[at], y = bodyPoints[at + 1];
            if (!valid(x, y)) continue;
            sx += x / 2f + 0.5f;
            sy += 0.5f - y / 2f;
            n++;
        }
        return n == 0 ? null : new float[]{sx / n, sy / n};
    }

    private static boolean valid(float x, float y) {
        return !(x == 0 && y == 0) && x >= -1 && x <= 1 && y >= -1 && y <= 1;
    }
}
