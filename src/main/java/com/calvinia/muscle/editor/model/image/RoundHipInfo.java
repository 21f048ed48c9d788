/*
 * Gives the generic body round its hip entry types. Automatic entries hold a left and a right
 * strength per body, and manual entries are rotatable areas with their own left and right
 * strengths; both kinds copy themselves field by field.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * The hip edit of a photo round: left and right strengths per body, and manual ellipses (centre,
 * size and rotation) with their strengths.
 */
public class RoundHipInfo extends RoundBodyInfo<RoundHipInfo.AutoInfo, RoundHipInfo.ManualInfo> {

    public RoundHipInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundHipInfo instanceCopy() {
        return copyEntriesTo(new RoundHipInfo(roundId));
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo extends Auto<AutoInfo> {
        public float leftIntensity;
        public float rightIntensity;

        public boolean adjusted() {
            // Either side counts: left 0 with right -0.1 is adjusted, while both sides below 1e-5
            // in size is not.
            return Math.abs(leftIntensity) >= 1e-5f || Math.abs(rightIntensity) >= 1e-5f;
        }

        @Override
        public AutoInfo instanceCopy() {
            // Every field is copied, so the copy is detached; a new field must be added here too.
            AutoInfo copy = new AutoInfo();
            copy.targetIndex = targetIndex;
            copy.leftIntensity = leftIntensity;
            copy.rightIntensity = rightIntensity;
            return copy;
        }
    }

    /**
     * A manual area.
     */
    public static class ManualInfo implements Copyable<ManualInfo> {
        public float centerX;
        public float centerY;
        public float width;
        public float height;
        public float radian;
        public float leftIntensity;
        public float rightIntensity;

        public boolean adjusted() {
            return Math.abs(leftIntensity) >= 1e-5f || Math.abs(rightIntensity) >= 1e-5f;
        }

        @Override
        public ManualInfo instanceCopy() {
            // All seven fields are copied into a new entry. Unlike the circle entries, this one
            // has no screen position to copy.
            ManualInfo copy = new ManualInfo();
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.width = width;
            copy.height = height;
            copy.radian = radian;
            copy.leftIntensity = leftIntensity;
            copy.rightIntensity = rightIntensity;
            return copy;
        }
    }
}
