package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The hip edit of a photo round: left and right strengths per body, and manual ellipses (centre,
 * size and rotation) with their strengths.
 */
public class RoundHipInfo extends RoundBaseInfo {
    public List<AutoInfo> autoInfos = new ArrayList<>();
    public List<ManualInfo> manualInfos = new ArrayList<>();

    public RoundHipInfo(int roundId) {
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
    public RoundHipInfo instanceCopy() {
        RoundHipInfo copy = new RoundHipInfo(roundId);
        for (AutoInfo info : autoInfos) copy.autoInfos.add(info.instanceCopy());
        for (ManualInfo info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo {
        public int targetIndex;
        public float leftIntensity;
        public float rightIntensity;

        public boolean adjusted() {
            return Math.abs(leftIntensity) >= 1e-5f || Math.abs(rightIntensity) >= 1e-5f;
        }

        public AutoInfo instanceCopy() {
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
    public static class ManualInfo {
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

        public ManualInfo instanceCopy() {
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
