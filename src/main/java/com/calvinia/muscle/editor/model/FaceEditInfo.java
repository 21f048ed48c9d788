/*
 * Holds one face's reshape values as two parallel strength arrays, neutral at 0.5, together with
 * the chosen shape and a map of half-face sides. The default checks compare each item on both
 * halves within a small tolerance. instanceCopy clones the arrays and the map, so a copy can be
 * edited without touching the original.
 */
package com.calvinia.muscle.editor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The face reshape edit of one face: a strength for each reshape item on the left and right
 * half (0.5 is no change), the chosen face shape, and which half each item was edited on.
 */
public class FaceEditInfo extends BaseEditInfo {
    public static final float DEFAULT_INTENSITY = 0.5f;

    public float[] leftIntensities;
    public float[] rightIntensities;
    public int shapeMode;
    /** Half-face side per reshape item (1 whole face, 2 left, 3 right). */
    private Map<Integer, Integer> halfFaces = new HashMap<>();

    /**
     * Resets the strengths to neutral in place: arrays keep their length, null arrays stay null,
     * and shapeMode and the half-face map are left unchanged.
     */
    public void intensities2Default() {
        if (leftIntensities != null) java.util.Arrays.fill(leftIntensities, DEFAULT_INTENSITY);
        if (rightIntensities != null) java.util.Arrays.fill(rightIntensities, DEFAULT_INTENSITY);
    }

    /**
     * True when item id is at the neutral 0.5 on both halves (ids outside the arrays count as
     * default).
     */
    public boolean isDefaultValue(int id) {
        return isDefault(leftIntensities, id) && isDefault(rightIntensities, id);
    }

    /**
     * True when every item is at the neutral 0.5 on both halves.
     */
    public boolean intensitiesIsDefault() {
        // Walks up to the longer array's length, and isDefault treats indexes past the shorter
        // array as neutral; arrays of lengths 3 and 5 are therefore checked over 5 items.
        int n = Math.max(leftIntensities != null ? leftIntensities.length : 0,
                rightIntensities != null ? rightIntensities.length : 0);
        for (int i = 0; i < n; i++) {
            if (!isDefaultValue(i)) return false;
        }
        return true;
    }

    static boolean isDefault(float[] values, int id) {
        // The 1e-5 tolerance absorbs float rounding, so 0.500001 still counts as neutral.
        return values == null || id < 0 || id >= values.length
                || Math.abs(values[id] - DEFAULT_INTENSITY) < 1e-5f;
    }

    /**
     * Records the half-face side used for an item; the face must be the one this info is for.
     */
    public void putHalfFace(int face, int itemId, int side) {
        // Calls for any other face are ignored without notice.
        if (face != targetIndex) return;
        halfFaces.put(itemId, side);
    }

    @Override
    public FaceEditInfo instanceCopy() {
        FaceEditInfo copy = new FaceEditInfo();
        copy.targetIndex = targetIndex;
        copy.leftIntensities = leftIntensities != null ? leftIntensities.clone() : null;
        copy.rightIntensities = rightIntensities != null ? rightIntensities.clone() : null;
        copy.shapeMode = shapeMode;
        copy.halfFaces = new HashMap<>(halfFaces);
        return copy;
    }
}
