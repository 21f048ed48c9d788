/*
 * Drives a shader filter whose amount uniform comes from a 0 to 1 setting and whose texel size
 * comes from the image size. The setters only store values in fields, and the values reach the GPU
 * when bindUniforms runs, using the handles bindLocations looked up in the compiled program.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

/**
 * Vividness above the neutral 0.5: the shader sharpens by sampling the neighbours one texel away.
 */
public class BlurEffect extends ShaderFilter {

    private float amount = 0.0f;
    private int width;
    private int height;
    private int amountHandle;
    private int texelHandle;

    public BlurEffect() {
        super("tone_vividness");
    }

    /**
     * Only the half above 0.5 is used: 0.5 gives 0 and 1 gives 1.
     */
    public void setBlurRadius(float value) {
        // Values below 0.5 clamp to 0: 0.3 gives max(0, -0.4) = 0, and 0.75 gives 0.5.
        this.amount = Math.max(0f, (value - 0.5f) * 2f);
    }

    public void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        amountHandle = GLES20.glGetUniformLocation(this.program, "amount");
        texelHandle = GLES20.glGetUniformLocation(this.program, "texelSize");
    }

    @Override
    protected void bindUniforms() {
        setUniform(amountHandle, amount);
        // One texel is 1/size in texture coordinates, for example 1/1080 for a width of 1080. A
        // size of zero sends 0 instead of dividing by zero.
        setUniform(texelHandle, new float[]{width > 0 ? 1f / width : 0f, height > 0 ? 1f / height : 0f});
    }
}
