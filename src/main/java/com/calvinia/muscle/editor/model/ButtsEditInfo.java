/*
 * Unlike belly and chest, strength 0.5 means no change here. So both the automatic value and each
 * new area start at MIDDLE_INTENSITY, and useManual measures the distance from it.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The hip edit of one body. Strengths run from 0 to 1 with 0.5 as no change: the automatic lift,
 * and the manual areas, the last of which is the one being edited.
 */
public class ButtsEditInfo extends BaseEditInfo {
    private static final float MIDDLE_INTENSITY = 0.5f;

    /**
     * Starts at the neutral middle; 0 would be the far end of the range, not no change.
     */
    public float intensity = MIDDLE_INTENSITY;
    public List<ManualButtInfo> manualButtInfos = new ArrayList<>();

    public ButtsEditInfo() {
        // The first area starts at 0.5, so a new edit reports useManual false.
        manualButtInfos.add(new ManualButtInfo());
    }

    public ManualButtInfo getLastManualButtInfo() {
        if (manualButtInfos.isEmpty()) manualButtInfos.add(new ManualButtInfo());
        return manualButtInfos.get(manualButtInfos.size() - 1);
    }

    /**
     * True when a manual area is set off the neutral 0.5.
     */
    public boolean useManual() {
        for (ManualButtInfo info : manualButtInfos) {
            // For example, 0.7 and 0.3 both count, since each lies 0.2 from the middle; 0.5 does
            // not count, and 0 does.
            if (Math.abs(info.intensity - MIDDLE_INTENSITY) > 1e-5f) return true;
        }
        return false;
    }

    @Override
    public ButtsEditInfo instanceCopy() {
        ButtsEditInfo copy = new ButtsEditInfo();
        copy.targetIndex = targetIndex;
        copy.intensity = intensity;
        // Drops the constructor's area so the copy matches this edit's list one for one.
        copy.manualButtInfos.clear();
        for (ManualButtInfo info : manualButtInfos) copy.manualButtInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * A manual area: an ellipse with centre, radius, width and height as fractions of the frame,
     * its rotation in radians, its strength, and its position on screen.
     */
    public static class ManualButtInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float radian;
        public float width;
        public float height;
        public float intensity = MIDDLE_INTENSITY;
        /**
         * Holds the area's ButtPos; it is copied as a new object, or stays null when the area has
         * no screen position.
         */
        public ButtPos breastPos;

        public ManualButtInfo instanceCopy() {
            ManualButtInfo copy = new ManualButtInfo();
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.radius = radius;
            copy.radian = radian;
            copy.width = width;
            copy.height = height;
            copy.intensity = intensity;
            copy.breastPos = breastPos != null ? breastPos.instanceCopy() : null;
            return copy;
        }
    }

    /**
     * The area control on screen: centre and radius in view pixels, rotation in radians, and the
     * span width and height.
     */
    public static class ButtPos extends CirclePos {
        /**
         * Rotation and span are final, so changing them means building a new ButtPos.
         */
        private final float radian;
        private final float width;
        private final float height;

        public ButtPos(float centerX, float centerY, float radius, float radian, float width, float height) {
            super(centerX, centerY, radius);
            this.radian = radian;
            this.width = width;
            this.height = height;
        }

        public float getRadian() {
            return radian;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public ButtPos instanceCopy() {
            // A separate object with all six values, so the copy is not tied to this position.
            return new ButtPos(centerX, centerY, radius, radian, width, height);
        }
    }
}
