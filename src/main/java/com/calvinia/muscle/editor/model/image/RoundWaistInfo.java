/*
 * Holds the waist slim edit of a photo round on top of RoundBodyInfo's per-body automatic and
 * manual entries, and adds the auto flag. AutoSlim keeps one strength for each of the
 * AUTO_MODE_COUNT modes and the index of the mode in use, and ManualSlim adds a rect to SlimArea.
 * instanceCopy copies the entries through copyEntriesTo and then carries over auto.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.RectF;

import com.calvinia.muscle.editor.model.SlimArea;

/**
 * The waist slim edit of a photo round: per body a strength for each automatic mode (autoMode is
 * the one in use), manual slim areas, and whether the panel was last on an automatic menu.
 */
public class RoundWaistInfo extends RoundBodyInfo<RoundWaistInfo.AutoSlim, RoundWaistInfo.ManualSlim> {
    /**
     * Length of every AutoSlim strength array, so its slots are indexed 0 to 3.
     */
    public static final int AUTO_MODE_COUNT = 4;

    public boolean auto;

    public RoundWaistInfo(int roundId) {
        super(roundId);
    }

    public boolean isInfosEmpty() {
        // Same answer as isEmpty inherited from RoundBodyInfo.
        return isEmpty();
    }

    @Override
    public RoundWaistInfo instanceCopy() {
        RoundWaistInfo copy = copyEntriesTo(new RoundWaistInfo(roundId));
        copy.auto = auto;
        return copy;
    }

    /**
     * The automatic slim of one body: a strength per mode and the mode in use.
     */
    public static class AutoSlim extends Auto<AutoSlim> {
        private int autoMode;
        /**
         * Always AUTO_MODE_COUNT long, since nothing here replaces it with an array of another
         * size. getAutoIntensity returns the array itself, so callers write strengths into it
         * directly.
         */
        private float[] autoIntensity = new float[AUTO_MODE_COUNT];

        public int getAutoMode() {
            return autoMode;
        }

        public void setAutoMode(int autoMode) {
            this.autoMode = autoMode;
        }

        public float[] getAutoIntensity() {
            return autoIntensity;
        }

        @Override
        public AutoSlim instanceCopy() {
            AutoSlim copy = new AutoSlim();
            copy.targetIndex = targetIndex;
            copy.autoMode = autoMode;
            // The strengths are cloned so the copy's array changes independently. targetIndex is
            // copied by hand because this copy is built field by field.
            copy.autoIntensity = autoIntensity.clone();
            return copy;
        }
    }

    /**
     * A manual slim area: its rect in picture coordinates, rotation in radians, strength and the
     * control position on screen.
     */
    public static class ManualSlim extends SlimArea<ManualSlim> {
        public RectF slimRect = new RectF();

        @Override
        public ManualSlim instanceCopy() {
            ManualSlim copy = copyTo(new ManualSlim());
            // copyTo handles SlimArea's fields. slimRect is declared here, so it is set separately
            // into the copy's own RectF.
            copy.slimRect.set(slimRect);
            return copy;
        }
    }
}
