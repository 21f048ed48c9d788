/*
 * Extends the manual-area edit with an array of automatic strengths, one per mode, of which
 * autoMode selects the one in use; its areas use a ManualSlimInfo with a slimRect field.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.RectF;

/**
 * The waist slim edit of one body: a strength for each automatic mode (autoMode is the one in
 * use) and the manual areas, the last of which is the one being edited.
 */
public class SlimEditInfo extends SlimAreasEditInfo<SlimEditInfo.ManualSlimInfo> {
    public static final int AUTO_MODE_COUNT = 4;

    public int autoMode;
    public float[] autoIntensity = new float[AUTO_MODE_COUNT];

    @Override
    protected ManualSlimInfo newManualSlimInfo() {
        return new ManualSlimInfo();
    }

    @Override
    public SlimEditInfo instanceCopy() {
        SlimEditInfo copy = copyAreasTo(new SlimEditInfo());
        copy.autoMode = autoMode;
        // Cloned so the copy's strengths change independently; a shared array would tie the two
        // edits together.
        copy.autoIntensity = autoIntensity.clone();
        return copy;
    }

    /**
     * A manual area: its rect in frame coordinates, rotation in radians, strength and the control
     * position on screen.
     */
    public static class ManualSlimInfo extends SlimArea<ManualSlimInfo> {
        public RectF slimRect = new RectF();

        @Override
        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo copy = copyTo(new ManualSlimInfo());
            // Copies the values into the copy's own RectF.
            copy.slimRect.set(slimRect);
            return copy;
        }
    }
}
