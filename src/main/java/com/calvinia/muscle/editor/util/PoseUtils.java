package com.calvinia.muscle.editor.util;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Pose arrays hold a person count at index 0, then 54*4 = 216 floats per person.
 */
public class PoseUtils {

    //get person detection rectangles
    public static RectF[] getBodyRects(float[] bodyData, float expandRatio) {
        if (bodyData == null) {
            return null;
        }
        RectF[] rects;
        // The count comes from the array length, not from index 0. Example: length 433 gives 2
        // persons.
        int personCount = bodyData.length / (54 * 4);
        if (personCount == 0)
            return null;

        rects = new RectF[personCount];
        for (int i = 0; i < personCount; i++) {
            int start = i * (54 * 4) + 1;
            // The first four floats of each person are read as corners in (-1,1). They are mapped
            // to (0,1) with y flipped.
            float minX = 0.5f + bodyData[start] * 0.5f, minY = 1 - (0.5f + bodyData[start + 1] * 0.5f), //0,1
                    maxX = 0.5f + bodyData[start + 2] * 0.5f, maxY = 1 - (0.5f + bodyData[start + 3] * 0.5f); //2,3

            //top expand
            minY = Math.max(0f, minY - (maxY - minY) * 0.2f);

            // The top was first raised by 20% of the height, clamped at 0. Example: minY 0.5, maxY
            // 0.9 becomes minY 0.42. Every side then grows by expandRatio of the current size,
            // clamped to [0,1].
            float expandY = (maxY - minY) * expandRatio;
            float expandX = (maxX - minX) * expandRatio;

            float top = Math.max(0f, minY - expandY),
                    bottom = Math.min(1f, maxY + expandY),
                    left = Math.max(0f, minX - expandX),
                    right = Math.min(1f, maxX + expandX);
            rects[i] = new RectF(left, top, right, bottom);
        }
        return rects;
    }

    //get person detection rectangles
    public static RectF[] getBodyRectsDefault(float[] bodyData) {
        // A ratio of 0 keeps only the 20% top raise.
        return getBodyRects(bodyData, 0f);
    }

    //convert a (-1,1) coordinate into a (0, 1) texture coordinate. (Convert coordinate to texture space.)
    public static void toTextureCoords(float[] coords) {
        // Works in place. An odd trailing element is left unchanged. Example: (-1,1) becomes (0,0)
        // and (1,-1) becomes (1,1).
        int count = coords.length / 2;
        for (int i = 0; i < count; i++) {
            int start = i * 2;
            coords[start] = (coords[start] + 1) / 2f;
            coords[start + 1] = 1 - (coords[start + 1] + 1) / 2f;
        }
    }

    //convert a (-1,1) coordinate into a (0, pixWidth) coordinate.
    public static void toPixelCoords(float[] coords, int pixWidth, int pixHeight) {
        // Example: at 100x200, (0,0) becomes (50,100) and (-1,1) becomes (0,0).
        int count = coords.length / 2;
        for (int i = 0; i < count; i++) {
            int start = i * 2;
            coords[start] = (coords[start] + 1) / 2f * pixWidth;
            coords[start + 1] = (1 - (coords[start + 1] + 1) / 2f) * pixHeight;
        }
    }

    //get a rectangle for each person from its keypoints, or null if there is none
    public static RectF[] getFaceRects(float[] faceData) {
        if (faceData == null) {
            return null;
        }

        RectF[] rects;
        // Here index 0 is the count, and each person has 17 (x,y) pairs, a stride of 34. The count
        // must not exceed the data, since lengths aren't checked.
        int faceCount = (int) faceData[0];
        if (faceCount == 0)
            return null;

        rects = new RectF[faceCount];

        for (int i = 0; i < faceCount; i++) {
            int offset = i * (17 * 2) + 1;

            // The box comes from keypoints 5, 6, 11, 12, 15 and 16.
            float
                    left = Math.min(faceData[offset + 6 * 2 + 0], faceData[offset + 12 * 2 + 0]),
                    right = Math.max(faceData[offset + 5 * 2 + 0], faceData[offset + 11 * 2 + 0]),
                    top = Math.min(faceData[offset + 5 * 2 + 1], faceData[offset + 6 * 2 + 1]),
                    bottom = Math.max(faceData[offset + 15 * 2 + 1], faceData[offset + 16 * 2 + 1]);

            // Left and right widen by 15% of the width each. Bottom grows by a tenth of the
            // height, and top is left unchanged.
            float widthDiv = 0.15f, heightDiv = 10f,
                    width = Math.abs(right - left), height = Math.abs(bottom - top);
            rects[i] = new RectF(left - width * widthDiv, top,
                    right + width * widthDiv, bottom + height / heightDiv);
        }

        return rects;
    }

    //copy the specified person's gestureProbs and parts data
    //return false if there are not that many persons.
    public static boolean extractPerson(float[] src, int personIndex, float[] partsData, float[] gestureProbs) {
        // Uses the same layout as getBodyRects. Example: person 1 starts at 217.
        int offset = personIndex * 54 * 4 + 1;

        if (personIndex < 0 || offset + 54 * 4 > src.length) {
            //person not exist
            return false;
        }

        //copy gestureProbs [0,4)
        if (gestureProbs != null) {
            // gestureProbs needs at least 4 slots. partsData must be non-null with at least 212.
            System.arraycopy(src, offset, gestureProbs, 0, 4);
        }

        //copy parts [4, 216)->[0, 212)
        System.arraycopy(src, offset + 4, partsData, 0, 53 * 4);
        return true;
    }

    public static PointF getKeyPoint(float[] partsData, int personIndex, int keypointIndex) {
        if (partsData != null && partsData.length >= 1 + (personIndex + 1) * (17 * 2)) {
            // This layout is the count plus 34 floats per person. A person out of range gives
            // (0,0). keypointIndex is not checked and must be in [0,17).
            int offset = 1 + personIndex * (17 * 2) + keypointIndex * 2;

            float x = partsData[offset];
            float y = partsData[offset + 1];

            return new PointF(x, y);

        } else {
            return new PointF(0f, 0f);
        }
    }

    //is point in range [0,1]
    public static boolean isInUnitRange(PointF point) {
        // Both bounds are inclusive.
        return point.x >= 0 && point.x <= 1f && point.y >= 0 && point.y <= 1f;
    }

    /**
     * remove a person's parts/keys/gesture data from src.
     * return null if the index is illegal or no data would remain.
     */
    public static float[] removePerson(float[] src, int personIndex) {
        // Example: length 433 (2 persons) minus index 0 gives length 217, with later persons
        // shifted down. With one person the result is a single element holding the decremented
        // count.
        int personCount = src.length / (54 * 4);
        if (personIndex < 0 || personIndex >= personCount) {
            return null;
        }

        float[] ret = null;
        int resultLength = src.length - 54 * 4;
        if (resultLength > 0) {
            ret = new float[resultLength];

            //copy person count and persons before the index
            System.arraycopy(src, 0, ret, 0, 1 + personIndex * 54 * 4);

            //copy persons after the index
            if (personIndex != (--personCount)) {
                // When the removed person is the last one, nothing follows it, so this copy is
                // skipped.
                System.arraycopy(src, 1 + (personIndex + 1) * 54 * 4, ret, 1 + personIndex * 54 * 4, src.length - (1 + (personIndex + 1) * 54 * 4));
            }
        }

        //person count
        if (ret != null) {
            ret[0] -= 1;
        }

        return ret;
    }

}
