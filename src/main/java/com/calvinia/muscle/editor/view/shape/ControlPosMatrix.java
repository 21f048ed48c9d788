package com.calvinia.muscle.editor.view.shape;

/**
 * Scale and translation of a control surface in normalized device coordinates (-1..1, y up), as
 * changed by SurfaceControlView's drags and pinches. Starts at scale 1 with no translation.
 */
public class ControlPosMatrix {

    private float scale = 1f;
    private float translateX;
    private float translateY;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Multiplies the current scale by factor.
     */
    public void postScale(float factor) {
        scale *= factor;
    }

    public void translate(float dx, float dy) {
        translateX += dx;
        translateY += dy;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }
}
