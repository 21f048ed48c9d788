/*
 * Holds one body's stretch settings: an automatic strength and a list of manual bands. Each band
 * copies itself, so the whole edit can be duplicated deeply.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The height stretch edit of one body: the automatic strength (negative shrinks) and the manual
 * bands between two lines.
 */
public class StretchEditInfo extends BaseEditInfo {
    public float autoStretchIntensity;
    public List<ManualStretchInfo> manualInfos = new ArrayList<>();

    public boolean usedManualStretch() {
        for (ManualStretchInfo info : manualInfos) {
            // A band counts as used once its strength is at least 1e-5 in either direction, so a
            // residue such as 0.000001 is ignored while -0.2 counts. The automatic strength is not
            // checked here.
            if (Math.abs(info.manualIntensity) >= 1e-5f) return true;
        }
        return false;
    }

    @Override
    public StretchEditInfo instanceCopy() {
        StretchEditInfo copy = new StretchEditInfo();
        copy.targetIndex = targetIndex;
        copy.autoStretchIntensity = autoStretchIntensity;
        // Each band is copied, so editing a band in the copy leaves this edit unchanged.
        for (ManualStretchInfo info : manualInfos) copy.manualInfos.add(info.instanceCopy());
        return copy;
    }

    /**
     * A manual band: its top and bottom lines as fractions of the frame height, and its strength.
     */
    public static class ManualStretchInfo {
        public float adjustTop;
        public float adjustBottom;
        public float manualIntensity;

        public ManualStretchInfo instanceCopy() {
            ManualStretchInfo copy = new ManualStretchInfo();
            copy.adjustTop = adjustTop;
            copy.adjustBottom = adjustBottom;
            copy.manualIntensity = manualIntensity;
            return copy;
        }
    }
}
