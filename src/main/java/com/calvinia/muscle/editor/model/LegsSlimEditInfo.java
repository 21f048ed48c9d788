package com.calvinia.muscle.editor.model;

import android.graphics.RectF;

import com.calvinia.muscle.editor.view.shape.ControlPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The legs slim edit of one body: the automatic strength and the manual areas, the last of which
 * is the one being edited.
 */
public class LegsSlimEditInfo extends BaseEditInfo {
    public float autoSlimIntensity;
    public List<ManualSlimInfo> manualInfos = new ArrayList<>();

    public LegsSlimEditInfo() {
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
    public LegsSlimEditInfo instanceCopy() {
        LegsSlimEditInfo copy = new LegsSlimEditInfo();
        copy.targetIndex = targetIndex;
        copy.autoSlimIntensity = autoSlimIntensity;
        copy.manualInfos.clear();
        for (ManualSlimInfo info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * A manual area: its rect in frame coordinates, rotation in radians, strength and the control
     * position on screen.
     */
    public static class ManualSlimInfo {
        public RectF rect = new RectF();
        public float radian;
        public float intensity;
        public ControlPoint controlPos;

        public boolean adjusted() {
            return Math.abs(intensity) >= 1e-5f;
        }

        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo copy = new ManualSlimInfo();
            copy.rect.set(rect);
            copy.radian = radian;
            copy.intensity = intensity;
            copy.controlPos = controlPos != null ? controlPos.copy() : null;
            return copy;
        }
    }
}
