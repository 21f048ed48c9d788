/*
 * Holds three neck strengths. adjusted reports true once any of them is 1e-5 or more away from
 * zero, and instanceCopy clones the array so copies change independently.
 */
package com.calvinia.muscle.editor.model;

/**
 * The neck edit of one body: strengths along x, y and z.
 */
public class NecksEditInfo extends BaseEditInfo {
    public float[] intensity = new float[3];

    public boolean adjusted() {
        for (float v : intensity) {
            if (Math.abs(v) >= 1e-5f) return true;
        }
        return false;
    }

    @Override
    public NecksEditInfo instanceCopy() {
        NecksEditInfo copy = new NecksEditInfo();
        copy.targetIndex = targetIndex;
        copy.intensity = intensity.clone();
        return copy;
    }
}
