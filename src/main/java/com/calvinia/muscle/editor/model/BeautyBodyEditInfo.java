/*
 * Holds one strength per mode, so switching modes keeps each mode's last value. Only the current
 * mode's strength is used, through getIntensity and getIntensityInfo. Mode 2, like any value other
 * than 1, 3 and 4, falls to the default case and acts as none.
 */
package com.calvinia.muscle.editor.model;

/**
 * The body beautify edit of one body: the mode (0 none, 1 natural, 3 banana, 4 top) and the
 * strength of each mode.
 */
public class BeautyBodyEditInfo extends BaseEditInfo {
    /**
     * Compared with the literals 0, 1, 3 and 4 below; keep those in step when adding a mode.
     */
    public int beautyBodyMode;
    public float natureIntensity;
    public float bananaIntensity;
    public float topIntensity;

    public int getBeautyBodyMode() {
        return beautyBodyMode;
    }

    public void setBeautyBodyMode(int beautyBodyMode) {
        this.beautyBodyMode = beautyBodyMode;
    }

    public float getNatureIntensity() {
        return natureIntensity;
    }

    public void setNatureIntensity(float natureIntensity) {
        this.natureIntensity = natureIntensity;
    }

    public float getBananaIntensity() {
        return bananaIntensity;
    }

    public void setBananaIntensity(float bananaIntensity) {
        this.bananaIntensity = bananaIntensity;
    }

    public float getTopIntensity() {
        return topIntensity;
    }

    public void setTopIntensity(float topIntensity) {
        this.topIntensity = topIntensity;
    }

    public boolean isNoneMode() {
        return beautyBodyMode == 0;
    }

    public boolean isNatureMode() {
        return beautyBodyMode == 1;
    }

    public boolean isBananaMode() {
        return beautyBodyMode == 3;
    }

    public boolean isTopMode() {
        return beautyBodyMode == 4;
    }

    /**
     * The strength of the current mode; 0 for none.
     */
    public float getIntensity() {
        // For example, mode 3 with bananaIntensity 0.8 returns 0.8, whatever the other strengths
        // hold.
        switch (beautyBodyMode) {
            case 1: return natureIntensity;
            case 3: return bananaIntensity;
            case 4: return topIntensity;
            default: return 0f;
        }
    }

    /**
     * The body shape warps the mode stands for, scaled by its strength: natural slims and
     * lifts a little, macho widens the shoulders and neck, top lengthens the body and makes
     * the head smaller.
     */
    public BeautyBodyIntensityInfo getIntensityInfo() {
        BeautyBodyIntensityInfo info = new BeautyBodyIntensityInfo();
        // Every warp is the mode's strength times a fixed factor. With mode 1 and strength 1 this
        // gives slim 0.5, hip 0.3, neck 0.3 and taller 0.2; fields a mode does not set stay 0.
        float i = getIntensity();
        switch (beautyBodyMode) {
            case 1:
                info.slimMode = 0;
                info.slimIntensity = 0.5f * i;
                info.hipIntensity = 0.3f * i;
                info.swanNeckIntensity = 0.3f * i;
                info.tallerIntensity = 0.2f * i;
                break;
            case 3:
                info.slimMode = 1;
                info.slimIntensity = 0.4f * i;
                info.shoulderIntensity = 0.6f * i;
                info.swanNeckIntensity = 0.2f * i;
                info.tallerIntensity = 0.2f * i;
                break;
            case 4:
                info.slimMode = 0;
                info.slimIntensity = 0.3f * i;
                info.tallerIntensity = 0.5f * i;
                // The factor is negative, so strength 1 gives -0.3 here.
                info.headSizeIntensity = -0.3f * i;
                info.headSizeOffsetIntensity = 0.1f * i;
                break;
            default:
                break;
        }
        return info;
    }

    /**
     * True when the current mode has a strength set.
     */
    public boolean isAdjusted() {
        // abs counts negative strengths as set, and the 1e-5 margin treats float noise as 0.
        return Math.abs(getIntensity()) > 1e-5f;
    }

    /**
     * True when one of the one-tap body modes is applied with a strength.
     */
    public boolean isUseOneKey() {
        // In mode 0 getIntensity returns 0, so isAdjusted is false there anyway; the mode test
        // states it outright.
        return !isNoneMode() && isAdjusted();
    }

    @Override
    public BeautyBodyEditInfo instanceCopy() {
        return copyTo(new BeautyBodyEditInfo());
    }

    /**
     * Generic so a subclass can fill its own type and add its own fields. Every field here must be
     * listed, or a recorded step would lose it.
     */
    protected <T extends BeautyBodyEditInfo> T copyTo(T copy) {
        copy.targetIndex = targetIndex;
        copy.beautyBodyMode = beautyBodyMode;
        copy.natureIntensity = natureIntensity;
        copy.bananaIntensity = bananaIntensity;
        copy.topIntensity = topIntensity;
        return copy;
    }
}
