/*
 * Holds the whole-video skin colour edit; instanceCopy copies every field, and the colour string
 * can be shared because Java strings are immutable.
 */
package com.calvinia.muscle.editor.model;

/**
 * The skin colour edit: the colour ("#rrggbb", empty for none), whether it was picked from the
 * picture, and its strength.
 */
public class SkinEditInfo extends BaseEditInfo {
    public String colorString = "";
    public boolean viewerColor;
    public float intensity;

    @Override
    public SkinEditInfo instanceCopy() {
        SkinEditInfo copy = new SkinEditInfo();
        copy.targetIndex = targetIndex;
        copy.colorString = colorString;
        copy.viewerColor = viewerColor;
        copy.intensity = intensity;
        return copy;
    }
}
