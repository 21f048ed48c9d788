/*
 * The automatic strength and the manual circles are kept side by side. Each copy rebuilds the
 * circle list and each circle's screen position, so a recorded step shares no circle object with
 * the live edit.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The chest edit of one body: the automatic strength and the manual circles, the last of which
 * is the one being edited.
 */
public class BoobsEditInfo extends BaseEditInfo {
    public float autoBoobIntensity;
    public List<ManualBreastInfo> manualBreastInfos = new ArrayList<>();

    public BoobsEditInfo() {
        // One empty circle from the start, so getLastManualBoobsInfo has an entry to return.
        manualBreastInfos.add(new ManualBreastInfo());
    }

    public ManualBreastInfo getLastManualBoobsInfo() {
        if (manualBreastInfos.isEmpty()) manualBreastInfos.add(new ManualBreastInfo());
        return manualBreastInfos.get(manualBreastInfos.size() - 1);
    }

    /**
     * True when a manual circle has a strength.
     */
    public boolean useManual() {
        for (ManualBreastInfo info : manualBreastInfos) {
            if (Math.abs(info.intensity) > 1e-5f) return true;
        }
        return false;
    }

    @Override
    public BoobsEditInfo instanceCopy() {
        BoobsEditInfo copy = new BoobsEditInfo();
        copy.targetIndex = targetIndex;
        copy.autoBoobIntensity = autoBoobIntensity;
        // Without this clear, the copy would keep the constructor's extra circle in front.
        copy.manualBreastInfos.clear();
        for (ManualBreastInfo info : manualBreastInfos) copy.manualBreastInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * A manual circle: centre and radius as fractions of the frame width/height, its strength, and
     * the circle's position on screen.
     */
    public static class ManualBreastInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public BreastPos breastPos;

        public ManualBreastInfo instanceCopy() {
            return copyTo(new ManualBreastInfo());
        }

        /**
         * Generic so that ManualBellyInfo gets a ManualBellyInfo back while reusing this field
         * list.
         */
        protected <C extends ManualBreastInfo> C copyTo(C copy) {
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.radius = radius;
            copy.intensity = intensity;
            // A circle not yet placed on screen has no position, and its copy keeps null.
            copy.breastPos = breastPos != null ? breastPos.instanceCopy() : null;
            return copy;
        }
    }

    /**
     * A circle on screen: centre and radius in view pixels.
     */
    public static class BreastPos extends CirclePos {
        public BreastPos(float centerX, float centerY, float radius) {
            super(centerX, centerY, radius);
        }

        /**
         * Only the centre can be moved through this class; the radius stays as built.
         */
        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public void setCenterY(float centerY) {
            this.centerY = centerY;
        }

        public BreastPos instanceCopy() {
            // A separate object, so moving the live circle later leaves a recorded copy where it
            // was.
            return new BreastPos(centerX, centerY, radius);
        }
    }
}
