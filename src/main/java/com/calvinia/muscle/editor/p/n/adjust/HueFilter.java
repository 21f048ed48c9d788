/*
 * Keeps two values for the "tone_hue" shader and uploads both on every draw. setHueValue maps a
 * value with interpolate into the slot given by index. Any index other than 0 or 1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

/**
 * Two hue values drawn together: index 0 is the range, index 1 the brightness. Each keeps its
 * last value until set again; 0.5 is neutral and maps to 0 on a -1..1 scale.
 */
public class HueFilter extends ShaderFilter {

    private final float[] values = {0.0f, 0.0f};
    private int rangeHandle;
    private int brightnessHandle;

    public HueFilter() {
        super("tone_hue");
    }

    public void setHueValue(int index, float value) {
        values[index] = interpolate(value, -1.0f, 1.0f);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        rangeHandle = GLES20.glGetUniformLocation(this.program, "range");
        brightnessHandle = GLES20.glGetUniformLocation(this.program, "brightness");
    }

    @Override
    protected void bindUniforms() {
        setUniform(rangeHandle, values[0]);
        setUniform(brightnessHandle, values[1]);
    }
}
