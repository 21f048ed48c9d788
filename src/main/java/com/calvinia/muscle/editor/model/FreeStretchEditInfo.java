/*
 * Holds the whole-video stretch settings: a band given as frame fractions that defaults to the
 * full frame (0 to 1), a strength where zero means no change, and the manual protect circles kept
 * as two parallel lists. The circle lists are private, and their centres are copied on the way in
 * and out, so callers never hold the stored PointF objects.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The free stretch edit: the band to stretch (left/right for a horizontal stretch, top/bottom
 * for a vertical one, as fractions of the frame), the strength, whether detected bodies are
 * protected, the manual mode (0 off, 1 to 3 protected areas) and the manual protected circles.
 */
public class FreeStretchEditInfo extends BaseEditInfo {
    public boolean isVertical;
    public float left;
    public float top;
    public float right = 1f;
    public float bottom = 1f;
    public float scale;
    public boolean autoProtectOpen;
    public int manualMode;
    private final List<PointF> manualCenters = new ArrayList<>();
    private final List<Float> manualRadii = new ArrayList<>();

    /**
     * A scale within 1e-5 of zero counts as not adjusted, whatever the band is.
     */
    public boolean adjusted() {
        return Math.abs(scale) >= 1e-5f;
    }

    public boolean autoOn() {
        return autoProtectOpen;
    }

    /**
     * Replaces both lists; a null argument leaves that list empty. The two lengths are not checked
     * against each other, so centres and radii can differ in count.
     */
    public void updateManualCircles(List<PointF> centers, List<Float> radii) {
        manualCenters.clear();
        manualRadii.clear();
        if (centers != null) {
            for (PointF p : centers) manualCenters.add(new PointF(p.x, p.y));
        }
        if (radii != null) manualRadii.addAll(radii);
    }

    /**
     * Adds copies of the manual circle centres to out.
     */
    public void getManualCenters(List<PointF> out) {
        for (PointF p : manualCenters) out.add(new PointF(p.x, p.y));
    }

    public void getManualRadii(List<Float> out) {
        out.addAll(manualRadii);
    }

    @Override
    public FreeStretchEditInfo instanceCopy() {
        FreeStretchEditInfo copy = new FreeStretchEditInfo();
        copy.targetIndex = targetIndex;
        copy.isVertical = isVertical;
        copy.left = left;
        copy.top = top;
        copy.right = right;
        copy.bottom = bottom;
        copy.scale = scale;
        copy.autoProtectOpen = autoProtectOpen;
        copy.manualMode = manualMode;
        copy.updateManualCircles(manualCenters, manualRadii);
        return copy;
    }
}
