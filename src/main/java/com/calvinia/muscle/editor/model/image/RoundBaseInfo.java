/*
 * Base for each panel's round data, carrying the id of the owning round. It also holds EditMatrix,
 * the transform record that the matrix pool stores.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Matrix;

/**
 * The edit info of a photo round; roundId is the id of the round that holds it.
 */
public abstract class RoundBaseInfo {
    public int roundId;

    public RoundBaseInfo(int roundId) {
        this.roundId = roundId;
    }

    /**
     * A deep copy, so steps keep what they recorded while the panel goes on editing.
     */
    public abstract RoundBaseInfo instanceCopy();

    /**
     * A transform that an edit applies to the whole picture (a stretch changes its size), with
     * its own id and the round it belongs to.
     */
    public static class EditMatrix {
        public int id;
        public int roundId;
        public Matrix matrix = new Matrix();

        public EditMatrix(int id, int roundId) {
            this.id = id;
            this.roundId = roundId;
        }

        /**
         * The x and y scale of the matrix.
         */
        public float[] getMatrixScale() {
            float[] v = new float[9];
            // Reads the raw scale cells: an identity matrix gives [1, 1] and setScale(1f, 1.2f)
            // gives [1, 1.2]. With a rotation, these cells mix scale and rotation.
            matrix.getValues(v);
            return new float[]{v[Matrix.MSCALE_X], v[Matrix.MSCALE_Y]};
        }

        public EditMatrix instanceCopy() {
            EditMatrix copy = new EditMatrix(id, roundId);
            // set copies the values into the copy's own Matrix, so changing one never changes the
            // other.
            copy.matrix.set(matrix);
            return copy;
        }
    }
}
