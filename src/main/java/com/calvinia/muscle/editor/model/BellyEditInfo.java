/*
 * Same shape as the chest edit; the belly circle reuses the chest circle's fields and copy.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The belly edit of one body: the automatic strength and the manual circles, the last of which
 * is the one being edited.
 */
public class BellyEditInfo extends BaseEditInfo {
    public float intensity;
    public List<ManualBellyInfo> manualBellyInfos = new ArrayList<>();

    public BellyEditInfo() {
        // Starts with one empty circle, so the panel always has a circle to edit.
        manualBellyInfos.add(new ManualBellyInfo());
    }

    public ManualBellyInfo getLastManualBellyInfo() {
        // If the list was emptied, a fresh circle is added first, so an empty list still yields a
        // circle.
        if (manualBellyInfos.isEmpty()) manualBellyInfos.add(new ManualBellyInfo());
        return manualBellyInfos.get(manualBellyInfos.size() - 1);
    }

    /**
     * True when a manual circle has a strength.
     */
    public boolean useManual() {
        for (ManualBellyInfo info : manualBellyInfos) {
            // The margin here is 1e-6, finer than the chest's 1e-5.
            if (Math.abs(info.intensity) > 1e-6f) return true;
        }
        return false;
    }

    @Override
    public BellyEditInfo instanceCopy() {
        BellyEditInfo copy = new BellyEditInfo();
        copy.targetIndex = targetIndex;
        copy.intensity = intensity;
        // Clears the circle the constructor added, so the copy holds exactly as many circles as
        // this edit.
        copy.manualBellyInfos.clear();
        for (ManualBellyInfo info : manualBellyInfos) copy.manualBellyInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * A manual circle: centre and radius as fractions of the frame, its strength, and the circle's
     * position on screen (the same entry as the chest's).
     */
    public static class ManualBellyInfo extends BoobsEditInfo.ManualBreastInfo {
        @Override
        public ManualBellyInfo instanceCopy() {
            return copyTo(new ManualBellyInfo());
        }
    }
}
