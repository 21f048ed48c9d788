package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;
import com.calvinia.muscle.editor.view.shape.ControlPoint;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The arms edit of a photo round: per body, a strength for each arm part (negative slims; the
 * all-arms value is copied to every part) and the arm radii; and manual slim areas.
 */
public class RoundArmsInfo extends RoundBaseInfo {
    public List<AutoInfo> autoInfos = new ArrayList<>();
    public List<ManualInfo> manualInfos = new ArrayList<>();

    public RoundArmsInfo(int roundId) {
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
    public RoundArmsInfo instanceCopy() {
        RoundArmsInfo copy = new RoundArmsInfo(roundId);
        for (AutoInfo info : autoInfos) copy.autoInfos.add(info.instanceCopy());
        for (ManualInfo info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * The automatic edit of one body.
     */
    public static class AutoInfo {
        public int targetIndex;
        public float allIntensity;
        public float leftForearmIntensity;
        public float leftUpperarmIntensity;
        public float rightForearmIntensity;
        public float rightUpperarmIntensity;
        public float leftArmRadius = 1f;
        public float rightArmRadius = 1f;

        public boolean isAdjusted() {
            return Math.abs(leftForearmIntensity) >= 1e-5f || Math.abs(leftUpperarmIntensity) >= 1e-5f
                    || Math.abs(rightForearmIntensity) >= 1e-5f || Math.abs(rightUpperarmIntensity) >= 1e-5f;
        }

        /**
         * True when every part still has the all-arms value.
         */
        public boolean isIntensitiesFromAll() {
            return leftForearmIntensity == allIntensity && leftUpperarmIntensity == allIntensity
                    && rightForearmIntensity == allIntensity && rightUpperarmIntensity == allIntensity;
        }

        public void setIntensitiesToAll() {
            leftForearmIntensity = allIntensity;
            leftUpperarmIntensity = allIntensity;
            rightForearmIntensity = allIntensity;
            rightUpperarmIntensity = allIntensity;
        }

        public AutoInfo instanceCopy() {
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
    public static class ManualInfo {
        public RectF slimRect = new RectF();
        public float radian;
        public float intensity;
        public ControlPoint controlPos;

        public boolean isAdjusted() {
            return Math.abs(intensity) >= 1e-5f;
        }

        public ManualInfo instanceCopy() {
            ManualInfo copy = new ManualInfo();
            copy.slimRect.set(slimRect);
            copy.radian = radian;
            copy.intensity = intensity;
            copy.controlPos = controlPos != null ? controlPos.copy() : null;
            return copy;
        }
    }
}
