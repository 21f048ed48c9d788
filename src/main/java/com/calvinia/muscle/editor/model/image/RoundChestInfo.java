/*
 * Gives the generic body round its chest entry types: a single-strength automatic entry per body,
 * and manual circles with an on-screen position. Each entry can deep-copy itself.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.CirclePos;

/**
 * The chest edit of a photo round: an automatic strength per body, and manual circles (centre
 * and radius as fractions of the picture) with their strengths.
 */
public class RoundChestInfo extends RoundBodyInfo<RoundChestInfo.AutoInfo, RoundChestInfo.ManualInfo> {

    public RoundChestInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundChestInfo instanceCopy() {
        // Keeps the round id and copies both entry lists into the new round.
        return copyEntriesTo(new RoundChestInfo(roundId));
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo extends IntensityAuto<AutoInfo> {
        @Override
        public AutoInfo instanceCopy() {
            // copyTo fills targetIndex and the strength, so the copy is detached.
            return copyTo(new AutoInfo());
        }
    }

    /**
     * A manual area.
     */
    public static class ManualInfo extends CircleManual<ManualInfo, ManualPos> {
        public boolean isAdjusted() {
            // Adjusted when the strength is at least 1e-5 in either direction, so -0.2 counts and
            // 0.000001 does not.
            return Math.abs(intensity) >= 1e-5f;
        }

        @Override
        public ManualInfo instanceCopy() {
            return copyTo(new ManualInfo());
        }
    }

    /**
     * The manual circle on screen: centre and radius in view pixels.
     */
    public static class ManualPos extends CirclePos implements Copyable<ManualPos> {
        public ManualPos(float centerX, float centerY, float radius) {
            super(centerX, centerY, radius);
        }

        @Override
        public ManualPos instanceCopy() {
            // A fresh object built from the three values, so moving the copy leaves this one in
            // place.
            return new ManualPos(centerX, centerY, radius);
        }
    }
}
