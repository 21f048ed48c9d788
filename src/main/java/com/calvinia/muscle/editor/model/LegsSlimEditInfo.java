/*
 * Extends the shared manual-area edit with a single automatic strength; its areas use their own
 * ManualSlimInfo with a rect field.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.RectF;

/**
 * The legs slim edit of one body: the automatic strength and the manual areas, the last of which
 * is the one being edited.
 */
public class LegsSlimEditInfo extends SlimAreasEditInfo<LegsSlimEditInfo.ManualSlimInfo> {
    public float autoSlimIntensity;

    @Override
    protected ManualSlimInfo newManualSlimInfo() {
        return new ManualSlimInfo();
    }

    @Override
    public LegsSlimEditInfo instanceCopy() {
        // copyAreasTo copies the body index and every area, which leaves only the automatic
        // strength to set here.
        LegsSlimEditInfo copy = copyAreasTo(new LegsSlimEditInfo());
        copy.autoSlimIntensity = autoSlimIntensity;
        return copy;
    }

    /**
     * A manual area: its rect in frame coordinates, rotation in radians, strength and the control
     * position on screen.
     */
    public static class ManualSlimInfo extends SlimArea<ManualSlimInfo> {
        public RectF rect = new RectF();

        @Override
        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo copy = copyTo(new ManualSlimInfo());
            // set copies the values into the copy's own RectF, so the two areas never share a
            // rect.
            copy.rect.set(rect);
            return copy;
        }
    }
}
