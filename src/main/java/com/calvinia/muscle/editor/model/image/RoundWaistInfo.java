package com.calvinia.muscle.editor.model.image;

import android.graphics.RectF;

import com.calvinia.muscle.editor.view.shape.ControlPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The waist slim edit of a photo round: per body a strength for each automatic mode (autoMode is
 * the one in use), manual slim areas, and whether the panel was last on an automatic menu.
 */
public class RoundWaistInfo extends RoundBaseInfo {
    public static final int AUTO_MODE_COUNT = 4;

    public boolean auto;
    public List<AutoSlim> autoInfos = new ArrayList<>();
    public List<ManualSlim> manualInfos = new ArrayList<>();

    public RoundWaistInfo(int roundId) {
        super(roundId);
    }

    public List<AutoSlim> getAutoInfos() {
        return autoInfos;
    }

    public List<ManualSlim> getManualInfos() {
        return manualInfos;
    }

    public AutoSlim findAutoInfo(int targetIndex) {
        for (AutoSlim info : autoInfos) {
            if (info.targetIndex == targetIndex) return info;
        }
        return null;
    }

    public void addAutoInfo(AutoSlim info) {
        autoInfos.add(info);
    }

    public ManualSlim findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public void addManualInfo(ManualSlim info) {
        manualInfos.add(info);
    }

    /**
     * Replaces the automatic entries with copies of infos (the entries a step recorded).
     */
    public void updateAutoInfos(List<AutoSlim> infos) {
        autoInfos.clear();
        if (infos != null) {
            for (AutoSlim info : infos) autoInfos.add(info.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualSlim> infos) {
        manualInfos.clear();
        if (infos != null) {
            for (ManualSlim info : infos) manualInfos.add(info.instanceCopy());
        }
    }

    public boolean isInfosEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    @Override
    public RoundWaistInfo instanceCopy() {
        RoundWaistInfo copy = new RoundWaistInfo(roundId);
        copy.auto = auto;
        copy.updateAutoInfos(autoInfos);
        copy.updateManualInfos(manualInfos);
        return copy;
    }

    /**
     * The automatic slim of one body: a strength per mode and the mode in use.
     */
    public static class AutoSlim {
        public int targetIndex;
        private int autoMode;
        private float[] autoIntensity = new float[AUTO_MODE_COUNT];

        public int getAutoMode() {
            return autoMode;
        }

        public void setAutoMode(int autoMode) {
            this.autoMode = autoMode;
        }

        public float[] getAutoIntensity() {
            return autoIntensity;
        }

        public AutoSlim instanceCopy() {
            AutoSlim copy = new AutoSlim();
            copy.targetIndex = targetIndex;
            copy.autoMode = autoMode;
            copy.autoIntensity = autoIntensity.clone();
            return copy;
        }
    }

    /**
     * A manual slim area: its rect in picture coordinates, rotation in radians, strength and the
     * control position on screen.
     */
    public static class ManualSlim {
        public RectF slimRect = new RectF();
        public float radian;
        public float intensity;
        public ControlPoint controlPos;

        public boolean adjusted() {
            return Math.abs(intensity) >= 1e-5f;
        }

        public ManualSlim instanceCopy() {
            ManualSlim copy = new ManualSlim();
            copy.slimRect.set(slimRect);
            copy.radian = radian;
            copy.intensity = intensity;
            copy.controlPos = controlPos != null ? controlPos.copy() : null;
            return copy;
        }
    }
}
