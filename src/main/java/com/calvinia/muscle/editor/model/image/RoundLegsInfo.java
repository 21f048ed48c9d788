/*
 * Holds the legs edit of one photo round: automatic entries per body through RoundBodyInfo, and
 * manual areas that each carry a rect, a rotation, a strength and an optional control point.
 * instanceCopy makes a fresh object for the same round id and hands it to copyEntriesTo.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.RectF;
import com.calvinia.muscle.editor.view.shape.ControlPoint;

/**
 * The legs edit of a photo round: an automatic strength per body, and manual slim areas (rect
 * and rotation) with their strengths.
 */
public class RoundLegsInfo extends RoundBodyInfo<RoundLegsInfo.AutoInfo, RoundLegsInfo.ManualInfo> {

    public RoundLegsInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundLegsInfo instanceCopy() {
        return copyEntriesTo(new RoundLegsInfo(roundId));
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo extends IntensityAuto<AutoInfo> {
        @Override
        public AutoInfo instanceCopy() {
            return copyTo(new AutoInfo());
        }
    }

    /**
     * A manual area.
     */
    public static class ManualInfo implements Copyable<ManualInfo> {
        public RectF rect = new RectF();
        public float radian;
        public float intensity;
        public ControlPoint pos;

        /**
         * An area counts as adjusted only when its strength is at least 1e-5 away from zero in
         * either direction, so -0.2 counts and 0.000001 does not.
         */
        public boolean adjusted() {
            return Math.abs(intensity) >= 1e-5f;
        }

        @Override
        public ManualInfo instanceCopy() {
            ManualInfo copy = new ManualInfo();
            // The rect is set into the copy's own RectF instead of being shared, so changing the
            // copy's rect leaves this one alone.
            copy.rect.set(rect);
            copy.radian = radian;
            copy.intensity = intensity;
            // The control point is copied through its own copy(), and a null point stays null.
            copy.pos = pos != null ? pos.copy() : null;
            return copy;
        }
    }
}
