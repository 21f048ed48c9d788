/*
 * Moves face landmarks between three frames: the detector's normalised output, image pixels, and
 * the sticker's own -1..1 box. mapFaceRect brings one detected face into the frame of its bounding
 * box. defaultLandmarks supplies a synthetic face in that frame when no face was found, and
 * computeOffset takes a type's points from it and shifts them into texture coordinates.
 * getLandmarkIndices chooses which points each sticker type exposes.
 */
package com.calvinia.muscle.editor.helper;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * Face landmarks for face stickers (beards). A sticker holds the 106 landmarks of its face in its
 * own frame: -1..1 over the sticker quad with y upwards. Each sticker type lets the user move a
 * few of them: the jaw and mouth for a full beard (0), the nose base and upper lip for a
 * moustache (1), the lower lip and chin for a chin beard (2).
 */
public class LandmarkUtils {
    /**
     * Number of values per face in the result array: 4 rect values plus 106 x,y pairs.
     */
    private static final int FACE_STRIDE = 216;
    private static final int POINTS = 106;

    private static final int[][] TYPE_INDICES = {
            {16, 4, 8, 12, 20, 24, 28, 84, 90},
            {87, 47, 49, 51, 84, 90},
            {16, 93, 84, 90, 12, 20},
    };

    public static int[] getLandmarkIndices(int customType) {
        // Any unknown type, negative ones included, falls back to the full beard list, so this
        // never indexes out of range.
        return TYPE_INDICES[customType >= 0 && customType < TYPE_INDICES.length ? customType : 0];
    }

    /**
     * Face index of the face result (count, then 4 rect and 212 landmark values per face, -1..1
     * with y upwards) in the sticker frame of its landmark box. The box, in pixels of width x
     * height, goes to rect. null when the face is not in the data or has no extent.
     */
    public static float[] mapFaceRect(float[] faceData, int index, RectF rect, int width, int height) {
        // Skips the leading count and this face's 4 rect values. For example, face 1 starts its
        // landmarks at 1 + 216 + 4 = 221.
        int offset = 1 + index * FACE_STRIDE + 4;
        // The face's 212 values must fit in the array; the count value itself is never consulted.
        if (index < 0 || offset + POINTS * 2 > faceData.length) {
            return null;
        }
        float[] pixels = new float[POINTS * 2];
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < POINTS; i++) {
            float x = (faceData[offset + i * 2] + 1f) / 2f * width;
            // x maps -1..1 to 0..width. y is flipped because the data's y points up and pixel y
            // points down. For example, (0, 0.5) in a 1000x800 image becomes (500, 200).
            float y = (1f - (faceData[offset + i * 2 + 1] + 1f) / 2f) * height;
            pixels[i * 2] = x;
            pixels[i * 2 + 1] = y;
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        // If all points share one x or one y, the division below would be by zero, so such a face
        // is rejected.
        if (right - left <= 0 || bottom - top <= 0) {
            return null;
        }
        rect.set(left, top, right, bottom);
        float[] local = new float[POINTS * 2];
        for (int i = 0; i < POINTS; i++) {
            // The box maps to -1..1 with y flipped back to point upwards: the left edge becomes
            // -1, the top edge +1 and the bottom edge -1.
            local[i * 2] = (pixels[i * 2] - left) / (right - left) * 2f - 1f;
            local[i * 2 + 1] = 1f - (pixels[i * 2 + 1] - top) / (bottom - top) * 2f;
        }
        return local;
    }

    /**
     * A rect in pixels of the original image scaled to the displayed image size.
     */
    public static RectF mapRect(RectF rect, int imageWidth, int imageHeight, int originalWidth, int originalHeight) {
        // The ints are cast before dividing so the scale keeps its fraction. An original size of 0
        // gives infinite or NaN coordinates.
        float sx = (float) imageWidth / originalWidth;
        float sy = (float) imageHeight / originalHeight;
        return new RectF(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy);
    }

    /**
     * Texture coordinates (0..1, y downwards) in the sticker image of the type's landmarks: the
     * default face spread over the image, moved so that the type's first landmark sits on the
     * image's anchor position (pixels).
     */
    public static float[] computeOffset(int customType, Point imageSize, Point originPosition) {
        float[] face = defaultLandmarks();
        int[] indices = getLandmarkIndices(customType);
        int anchor = indices[0];
        // Shift in texture units that moves the anchor landmark from its default place onto the
        // given pixel. For example, an anchor at default x 0 (u 0.5) with originPosition.x 300 of
        // 1000 gives du = 0.3 - 0.5 = -0.2.
        float du = (float) originPosition.x / imageSize.x - (face[anchor * 2] + 1f) / 2f;
        // The landmark y is flipped first, because v runs downwards.
        float dv = (float) originPosition.y / imageSize.y - (1f - face[anchor * 2 + 1]) / 2f;
        float[] coords = new float[indices.length * 2];
        for (int i = 0; i < indices.length; i++) {
            // Every chosen point gets the same shift, so the anchor lands exactly on the origin
            // and the other points keep their default distances from it.
            coords[i * 2] = (face[indices[i] * 2] + 1f) / 2f + du;
            coords[i * 2 + 1] = (1f - face[indices[i] * 2 + 1]) / 2f + dv;
        }
        return coords;
    }

    /**
     * A front-facing face in the sticker frame, for when no face was detected: jaw 0..32 on the
     * lower half ellipse, brows 33..42, nose bridge 43..46, nose base 47..51, eyes 52..63, lower
     * brows 64..71, nose wings 72..83, outer lips 84..95, inner lips 96..103, pupils 104, 105.
     */
    public static float[] defaultLandmarks() {
        float[] p = new float[POINTS * 2];
        for (int i = 0; i <= 32; i++) {
            // Angles from pi to 2pi trace the lower half of the ellipse from its left end (i = 0)
            // to its right end (i = 32), raised by 0.15.
            double a = Math.PI + Math.PI * i / 32.0;
            set(p, i, (float) Math.cos(a) * 0.9f, (float) Math.sin(a) * 0.95f + 0.15f);
        }
        // Each brow arches: the y offset peaks at the middle point, so i = 2 gives 0.58.
        for (int i = 0; i < 5; i++) {
            set(p, 33 + i, -0.75f + 0.15f * i, 0.5f + 0.04f * Math.min(i, 4 - i));
            set(p, 38 + i, 0.15f + 0.15f * i, 0.5f + 0.04f * Math.min(i, 4 - i));
        }
        for (int i = 0; i < 4; i++) {
            set(p, 43 + i, 0f, 0.3f - 0.12f * i);
        }
        for (int i = 0; i < 5; i++) {
            set(p, 47 + i, -0.2f + 0.1f * i, -0.12f - 0.03f * Math.min(i, 4 - i));
        }
        ellipse(p, 52, 6, -0.42f, 0.25f, 0.17f, 0.07f);
        ellipse(p, 58, 6, 0.42f, 0.25f, 0.17f, 0.07f);
        for (int i = 0; i < 4; i++) {
            set(p, 64 + i, -0.7f + 0.15f * i, 0.42f);
            set(p, 68 + i, 0.25f + 0.15f * i, 0.42f);
        }
        // The nose wings and both lip outlines are full ellipses built by the helper below.
        ellipse(p, 72, 12, 0f, -0.05f, 0.22f, 0.12f);
        ellipse(p, 84, 12, 0f, -0.45f, 0.33f, 0.14f);
        ellipse(p, 96, 8, 0f, -0.45f, 0.24f, 0.05f);
        set(p, 104, -0.42f, 0.25f);
        set(p, 105, 0.42f, 0.25f);
        return p;
    }

    private static void set(float[] p, int index, float x, float y) {
        p[index * 2] = x;
        p[index * 2 + 1] = y;
    }

    /** count points around an ellipse, starting at its left end and going over the top. */
    private static void ellipse(float[] p, int first, int count, float cx, float cy, float rx, float ry) {
        for (int i = 0; i < count; i++) {
            // For example, count 6 gives angles pi, 2pi/3, pi/3, 0, -pi/3 and -2pi/3, so point 3
            // is the right end.
            double a = Math.PI - 2 * Math.PI * i / count;
            set(p, first + i, cx + (float) Math.cos(a) * rx, cy + (float) Math.sin(a) * ry);
        }
    }
}
