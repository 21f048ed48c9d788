/*
 * Sets a contrast uniform from a slider value and uploads it on each draw; draw returns the input
 * texture id.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ContrastFilter extends ShaderFilter {

    private float contrast = 1.0f;
    private int contrastHandle;

    public ContrastFilter() {
        super("47cd2d1e408138d8c47fb1a3a8e73178");
    }

    public void setContrast(float contrast) {
        // Slider 0 gives 0.80, 0.5 keeps 1.0, and 1 gives 1.36; for 0.25 the result is 1.0 - 0.20
        // * 0.5 = 0.90.
        this.contrast = mapRange(contrast, 1.0f, 0.80f, 1.36f);
    }

    /**
     * Same piecewise map with caller-chosen bounds: origin is the value at 0.5, min the value at
     * 0, max the value at 1.
     */
    public void setContrastMapped(float contrast, float origin, float min, float max) {
        this.contrast = mapRange(contrast, origin, min, max);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        contrastHandle = GLES20.glGetUniformLocation(this.program, "contrast");
    }

    @Override
    protected void bindUniforms() {
        setUniform(contrastHandle, contrast);
    }

    @Override
    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        super.draw(textureId, vertexBuffer, texBuffer);
        return textureId;
    }
}
