package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The belly edit of a photo round: an automatic strength per body, and manual circles (centre
 * and radius as fractions of the picture) with their strengths.
 */
public class RoundBellyInfo extends RoundBaseInfo {
    public List<AutoInfo> autoInfos = new ArrayList<>();
    public List<ManualInfo> manualInfos = new ArrayList<>();

    public RoundBellyInfo(int roundId) {
        super(roundId);
    }

    public List<AutoInfo> getAutoInfos() {
        return autoInfos;
    }

    public List<ManualInfo> getManualInfos() {
        return manualInfos;
    }

    public AutoInfo findAutoInfo(int targetIndex) {
        for (AutoInfo info : autoInfos) {
            if (info.targetIndex == targetIndex) return info;
        }
        return null;
    }

    public void addAutoInfo(AutoInfo info) {
        autoInfos.add(info);
    }

    /**
     * The manual entry being edited: the last one, or null when there is none.
     */
    public ManualInfo findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public void addManualInfo(ManualInfo info) {
        manualInfos.add(info);
    }

    /**
     * Replaces the automatic entries with copies of infos (the entries a step recorded).
     */
    public void updateAutoInfos(List<AutoInfo> infos) {
        autoInfos.clear();
        if (infos != null) {
            for (AutoInfo info : infos) autoInfos.add(info.instanceCopy());
        }
    }

    /**
     * Replaces the manual entries with copies of infos.
     */
    public void updateManualInfos(List<ManualInfo> infos) {
        manualInfos.clear();
        if (infos != null) {
            for (ManualInfo info : infos) manualInfos.add(info.instanceCopy());
        }
    }

    public boolean isEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    @Override
    public RoundBellyInfo instanceCopy() {
        RoundBellyInfo copy = new RoundBellyInfo(roundId);
        for (AutoInfo info : autoInfos) copy.autoInfos.add(info.instanceCopy());
        for (ManualInfo info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo {
        public int targetIndex;
        public float intensity;

        public AutoInfo() {
        }

        public AutoInfo(int targetIndex) {
            this.targetIndex = targetIndex;
        }

        public AutoInfo instanceCopy() {
            AutoInfo copy = new AutoInfo();
            copy.targetIndex = targetIndex;
            copy.intensity = intensity;
            return copy;
        }
    }

    /**
     * A manual area.
     */
    public static class ManualInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public ManualPos pos;

        public boolean adjusted() {
            return Math.abs(intensity) >= 1e-5f;
        }

        public ManualInfo instanceCopy() {
            ManualInfo copy = new ManualInfo();
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.radius = radius;
            copy.intensity = intensity;
            copy.pos = pos != null ? pos.instanceCopy() : null;
            return copy;
        }
    }

    /**
     * The manual circle on screen: centre and radius in view pixels.
     */
    public static class ManualPos {
        public float centerX;
        public float centerY;
        public float radius;

        public ManualPos(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getRadius() {
            return radius;
        }

        public ManualPos instanceCopy() {
            return new ManualPos(centerX, centerY, radius);
        }
    }
}
