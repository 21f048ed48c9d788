/*
 * Eleven independent retouch strengths with no mode; the edit counts as made when any one of them
 * is above 0.
 */
package com.calvinia.muscle.editor.model;

/**
 * The face beautify edit of one face: a strength from 0 for each retouch.
 */
public class BeautyEditInfo extends BaseEditInfo {
    /**
     * All strengths start at 0, so a new edit reports isAdjusted false.
     */
    public float smoothIntensity;
    public float skinTextureIntensity;
    public float eyebagIntensity;
    public float nasolabialIntensity;
    public float matteIntensity;
    public float teethIntensity;
    public float lipsBrightenIntensity;
    public float eyesBrightenIntensity;
    public float highlightIntensity;
    public float tuningIntensity;
    public float skinIntensity;

    public boolean isAdjusted() {
        // Only values above 0 count, so a negative strength reads as unadjusted. A new field must
        // be added here and in copyTo.
        return smoothIntensity > 0 || skinTextureIntensity > 0 || eyebagIntensity > 0
                || nasolabialIntensity > 0 || matteIntensity > 0 || teethIntensity > 0
                || lipsBrightenIntensity > 0 || eyesBrightenIntensity > 0 || highlightIntensity > 0
                || tuningIntensity > 0 || skinIntensity > 0;
    }

    @Override
    public BeautyEditInfo instanceCopy() {
        return copyTo(new BeautyEditInfo());
    }

    /**
     * Generic so a subclass gets its own type back; it copies targetIndex and all eleven strengths
     * by value.
     */
    protected <T extends BeautyEditInfo> T copyTo(T copy) {
        copy.targetIndex = targetIndex;
        copy.smoothIntensity = smoothIntensity;
        copy.skinTextureIntensity = skinTextureIntensity;
        copy.eyebagIntensity = eyebagIntensity;
        copy.nasolabialIntensity = nasolabialIntensity;
        copy.matteIntensity = matteIntensity;
        copy.teethIntensity = teethIntensity;
        copy.lipsBrightenIntensity = lipsBrightenIntensity;
        copy.eyesBrightenIntensity = eyesBrightenIntensity;
        copy.highlightIntensity = highlightIntensity;
        copy.tuningIntensity = tuningIntensity;
        copy.skinIntensity = skinIntensity;
        return copy;
    }
}
