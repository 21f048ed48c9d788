/*
 * Keeps one reshape entry per face, each with left and right strength arrays indexed by reshape
 * item id. The entries are copied deeply, so steps keep their values.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The face reshape edit of a photo round: one entry per face.
 */
public class RoundFaceInfo extends RoundBaseInfo {
    public List<PersonFace> personInfos = new ArrayList<>();

    public RoundFaceInfo(int roundId) {
        super(roundId);
    }

    public List<PersonFace> getPersonInfos() {
        // Returns the live list.
        return personInfos;
    }

    public PersonFace findPersonFace(int targetIndex) {
        for (PersonFace face : personInfos) {
            // Returns the first face with the index, or null when there is none.
            if (face.targetIndex == targetIndex) return face;
        }
        return null;
    }

    public void addPersonInfo(PersonFace face) {
        personInfos.add(face);
    }

    /**
     * Takes copies of faces (a step's entries).
     */
    public void updatePersonInfos(List<PersonFace> faces) {
        // The list is cleared first, so null leaves no faces, and the round's own list must not be
        // passed in.
        personInfos.clear();
        if (faces == null) return;
        for (PersonFace f : faces) personInfos.add(f.instanceCopy());
    }

    @Override
    public RoundFaceInfo instanceCopy() {
        RoundFaceInfo copy = new RoundFaceInfo(roundId);
        copy.updatePersonInfos(personInfos);
        return copy;
    }

    /**
     * The reshape of one face: a strength per reshape item for the left and right half (0.5 is
     * no change) and the chosen face shape.
     */
    public static class PersonFace {
        public static final float DEFAULT_INTENSITY = 0.5f;

        public int targetIndex;
        public float[] leftIntensities;
        public float[] rightIntensities;
        public int shapeMode;

        public void intensities2Default() {
            // Resets the values in place. A null array stays null, and the shape mode is left
            // untouched.
            if (leftIntensities != null) Arrays.fill(leftIntensities, DEFAULT_INTENSITY);
            if (rightIntensities != null) Arrays.fill(rightIntensities, DEFAULT_INTENSITY);
        }

        /**
         * True when item id is at 0.5 on both halves (ids outside the arrays count as default).
         */
        public boolean isDefaultValue(int id) {
            return isDefault(leftIntensities, id) && isDefault(rightIntensities, id);
        }

        private static boolean isDefault(float[] values, int id) {
            // A value within 1e-5 of 0.5 counts as default, so 0.500001 is default and 0.6 is not.
            // A missing array, or an id of -1 or at least the array length, also counts as
            // default.
            return values == null || id < 0 || id >= values.length
                    || Math.abs(values[id] - DEFAULT_INTENSITY) < 1e-5f;
        }

        public PersonFace instanceCopy() {
            PersonFace copy = new PersonFace();
            copy.targetIndex = targetIndex;
            // The arrays are cloned because a float array is mutable; sharing one would let panel
            // edits change a step.
            copy.leftIntensities = leftIntensities != null ? leftIntensities.clone() : null;
            copy.rightIntensities = rightIntensities != null ? rightIntensities.clone() : null;
            copy.shapeMode = shapeMode;
            return copy;
        }
    }
}
