/*
 * Holds the per-face strengths of the stereo touch-up, and can set them all at once, test whether
 * any is in use and make a detached copy. The copy goes through a shared copyTo step that
 * subclasses can reuse with their own instance.
 */
package com.calvinia.muscle.editor.model;

/**
 * The face touch-up edit of one face: a strength from 0 for the one-key effect and each part.
 */
public class StereoEditInfo extends BaseEditInfo {
    public float oneKeyIntensity;
    public float browIntensity;
    public float noseIntensity;
    public float mouthIntensity;
    public float foreheadIntensity;
    public float cheekIntensity;
    public float jawIntensity;

    /**
     * The one-key effect sets every part to its strength.
     */
    public void setAllIntensity(float intensity) {
        // The one-key strength is written into every part, so setAllIntensity(0.4f) leaves all
        // seven fields at 0.4.
        oneKeyIntensity = intensity;
        browIntensity = intensity;
        noseIntensity = intensity;
        mouthIntensity = intensity;
        foreheadIntensity = intensity;
        cheekIntensity = intensity;
        jawIntensity = intensity;
    }

    public boolean isAdjusted() {
        // Only strictly positive values count, so a face whose fields are all 0 or negative
        // reports that it is not adjusted.
        return oneKeyIntensity > 0 || browIntensity > 0 || noseIntensity > 0 || mouthIntensity > 0
                || foreheadIntensity > 0 || cheekIntensity > 0 || jawIntensity > 0;
    }

    @Override
    public StereoEditInfo instanceCopy() {
        return copyTo(new StereoEditInfo());
    }

    /**
     * Generic so that a subclass can pass its own new instance and get it back typed. It copies
     * targetIndex and the seven strengths, and the subclass then adds its own fields.
     */
    protected <T extends StereoEditInfo> T copyTo(T copy) {
        copy.targetIndex = targetIndex;
        copy.oneKeyIntensity = oneKeyIntensity;
        copy.browIntensity = browIntensity;
        copy.noseIntensity = noseIntensity;
        copy.mouthIntensity = mouthIntensity;
        copy.foreheadIntensity = foreheadIntensity;
        copy.cheekIntensity = cheekIntensity;
        copy.jawIntensity = jawIntensity;
        return copy;
    }
}
