/*
 * Keeps a hue shift and a temperature for the "sticker_color" shader and uploads both on every
 * draw. setParam maps index 0 onto degrees and any other index onto -1..1, so an index above 1
 * takes the temperature branch and then throws ArrayIndexOutOfBoundsException. render draws with
 * the default buffers and returns whatever drawWithDefaultBuffers returns.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

/**
 * Sticker colour: param 0 is the hue shift, param 1 the colour temperature. Both are 0..1 with
 * 0.5 neutral and keep their value until set again.
 */
public class StickerColorFilter extends ShaderFilter {

    private final float[] params = {0.0f, 0.0f};
    private int hueHandle;
    private int temperatureHandle;

    public StickerColorFilter() {
        super("sticker_color");
    }

    /**
     * Hue maps to -180..180 degrees, temperature to -1..1.
     */
    public void setParam(int index, float value) {
        params[index] = index == 0 ? interpolate(value, -180f, 180f) : interpolate(value, -1f, 1f);
    }

    public int render(int textureId) {
        return drawWithDefaultBuffers(textureId);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        hueHandle = GLES20.glGetUniformLocation(this.program, "hue");
        temperatureHandle = GLES20.glGetUniformLocation(this.program, "temperature");
    }

    @Override
    protected void bindUniforms() {
        setUniform(hueHandle, params[0]);
        setUniform(temperatureHandle, params[1]);
    }
}
