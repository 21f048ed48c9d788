package com.calvinia.muscle.editor.video.player;

/**
 * A video edit that the pipeline has no stage for (face beautify, face touch-up, skin colour, body
 * beautify): the panel's switches of it, namely whether the edit is on, whether the unedited frame
 * shows while the user holds the preview, and the body being edited.
 */
public class EffectSwitch {
    private volatile boolean enabled;
    private volatile boolean showOriginal;
    private volatile int selectedBody;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Face beautify: on while some face has a retouch. */
    public void setAdjusted(boolean adjusted) {
        setEnabled(adjusted);
    }

    /** Body beautify: on while some body has a mode. */
    public void setAdjustedState(boolean adjusted) {
        setEnabled(adjusted);
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    /** True while the finger is on the preview, which then shows the unedited frame. */
    public void setTouching(boolean touching) {
        setShowOriginal(touching);
    }

    public void selectBody(int index) {
        selectedBody = index;
    }
}
