package com.calvinia.muscle.editor.model;

import android.graphics.RectF;

import com.calvinia.muscle.editor.view.shape.ControlPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The waist slim edit of one body: a strength for each automatic mode (autoMode is the one in
 * use) and the manual areas, the last of which is the one being edited.
 */
public class SlimEditInfo extends BaseEditInfo {
    public static final int AUTO_MODE_COUNT = 4;

    public int autoMode;
    public float[] autoIntensity = new float[AUTO_MODE_COUNT];
    public List<ManualSlimInfo> manualInfos = new ArrayList<>();

    public SlimEditInfo() {
        manualInfos.add(new ManualSlimInfo());
    }

    public ManualSlimInfo getLastManualSlimInfo() {
        if (manualInfos.isEmpty()) manualInfos.add(new ManualSlimInfo());
        return manualInfos.get(manualInfos.size() - 1);
    }

    public ManualSlimInfo createNewManualSlimInfo() {
        ManualSlimInfo info = new ManualSlimInfo();
        manualInfos.add(info);
        return info;
    }

    public boolean lastManualSlimAdjusted() {
        return getLastManualSlimInfo().adjusted();
    }

    public boolean usedManualSlim() {
        for (ManualSlimInfo info : manualInfos) {
            if (info.adjusted()) return true;
        }
        return false;
    }

    @Override
    public SlimEditInfo instanceCopy() {
        SlimEditInfo copy = new SlimEditInfo();
        copy.targetIndex = targetIndex;
        copy.autoMode = autoMode;
        copy.autoIntensity = autoIntensity.clone();
        copy.manualInfos.clear();
        for (ManualSlimInfo info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * A manual area: its rect in frame coordinates, rotation in radians, strength and the control
     * position on screen.
     */
    public static class ManualSlimInfo {
        public RectF slimRect = new RectF();
        public float radian;
        public float intensity;
        public ControlPoint controlPos;

        public boolean adjusted() {
            return Math.abs(intensity) >= 1e-5f;
        }

        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo copy = new ManualSlimInfo();
            copy.slimRect.set(slimRect);
            copy.radian = radian;
            copy.intensity = intensity;
            copy.controlPos = controlPos != null ? controlPos.copy() : null;
            return copy;
        }
    }
}
