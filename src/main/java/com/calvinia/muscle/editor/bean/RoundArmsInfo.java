/*
 * Holds the arms edit of one photo round as per-body automatic strengths and radii plus manual
 * slim areas, built on RoundBodyInfo. Each level has an instanceCopy that builds a fresh object
 * and copies every field, so editing a copy leaves the source untouched.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;
import com.calvinia.muscle.editor.model.SlimArea;
import com.calvinia.muscle.editor.model.image.RoundBodyInfo;

/**
 * The arms edit of a photo round: per body, a strength for each arm part (negative slims; the
 * all-arms value is copied to every part) and the arm radii; and manual slim areas.
 */
public class RoundArmsInfo extends RoundBodyInfo<RoundArmsInfo.AutoInfo, RoundArmsInfo.ManualInfo> {

    public RoundArmsInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundArmsInfo instanceCopy() {
        // Builds an empty info with the same roundId and lets copyEntriesTo fill it.
        return copyEntriesTo(new RoundArmsInfo(roundId));
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo extends Auto<AutoInfo> {
        public float allIntensity;
        public float leftForearmIntensity;
        public float leftUpperarmIntensity;
        public float rightForearmIntensity;
        public float rightUpperarmIntensity;
        /**
         * Radii start at 1 while all strengths start at 0.
         */
        public float leftArmRadius = 1f;
        public float rightArmRadius = 1f;

        public boolean isAdjusted() {
            // Only the four part strengths count, each against a 1e-5 threshold: allIntensity 0.3
            // with every part at 0 is not adjusted, and the radii never count.
            return Math.abs(leftForearmIntensity) >= 1e-5f || Math.abs(leftUpperarmIntensity) >= 1e-5f
                    || Math.abs(rightForearmIntensity) >= 1e-5f || Math.abs(rightUpperarmIntensity) >= 1e-5f;
        }

        /**
         * True when every part still has the all-arms value.
         */
        public boolean isIntensitiesFromAll() {
            // Exact float comparison holds here because setIntensitiesToAll copies the very same
            // value into every part.
            return leftForearmIntensity == allIntensity && leftUpperarmIntensity == allIntensity
                    && rightForearmIntensity == allIntensity && rightUpperarmIntensity == allIntensity;
        }

        public void setIntensitiesToAll() {
            leftForearmIntensity = allIntensity;
            leftUpperarmIntensity = allIntensity;
            rightForearmIntensity = allIntensity;
            rightUpperarmIntensity = allIntensity;
        }

        @Override
        public AutoInfo instanceCopy() {
            // Every field, including the inherited targetIndex, is copied by hand, so a field
            // added to AutoInfo must be added here too or copies lose it.
            AutoInfo copy = new AutoInfo();
            copy.targetIndex = targetIndex;
            copy.allIntensity = allIntensity;
            copy.leftForearmIntensity = leftForearmIntensity;
            copy.leftUpperarmIntensity = leftUpperarmIntensity;
            copy.rightForearmIntensity = rightForearmIntensity;
            copy.rightUpperarmIntensity = rightUpperarmIntensity;
            copy.leftArmRadius = leftArmRadius;
            copy.rightArmRadius = rightArmRadius;
            return copy;
        }
    }

    /**
     * A manual area.
     */
    public static class ManualInfo extends SlimArea<ManualInfo> {
        public RectF slimRect = new RectF();

        public boolean isAdjusted() {
            return adjusted();
        }

        @Override
        public ManualInfo instanceCopy() {
            // copyTo fills the SlimArea fields; slimRect is then set by value so the copy does not
            // share the RectF with the source.
            ManualInfo copy = copyTo(new ManualInfo());
            copy.slimRect.set(slimRect);
            return copy;
        }
    }
}
