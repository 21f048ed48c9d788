/*
 * Holds the skin colour edit of a photo round. updateInfo copies another info's three fields into
 * this one, and instanceCopy uses it to build a copy for the same round.
 */
package com.calvinia.muscle.editor.model.image;

import android.text.TextUtils;

/**
 * The skin colour edit of a photo round: the colour ("#rrggbb", empty for none), whether it was
 * picked from the picture, and its strength (0 to 1).
 */
public class RoundSkinInfo extends RoundBaseInfo {
    public String colorString = "";
    public boolean viewerColor;
    public float intensity;

    public RoundSkinInfo(int roundId) {
        super(roundId);
    }

    public boolean isEmpty() {
        // TextUtils.isEmpty treats null and an empty string alike, so a null colorString also
        // counts as no colour.
        return TextUtils.isEmpty(colorString);
    }

    public void updateInfo(RoundSkinInfo info) {
        // A null info leaves this one unchanged.
        if (info == null) return;
        colorString = info.colorString;
        viewerColor = info.viewerColor;
        intensity = info.intensity;
    }

    @Override
    public RoundSkinInfo instanceCopy() {
        RoundSkinInfo copy = new RoundSkinInfo(roundId);
        copy.updateInfo(this);
        return copy;
    }
}
