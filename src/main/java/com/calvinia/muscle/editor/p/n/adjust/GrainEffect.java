/*
 * Supplies per-pass uniforms for a multi-pass "tone_grain" shader. The caller sets the strength
 * and image size, reads getGrainCount to learn how many passes to draw, and calls setGrainPass
 * before each draw. bindUniforms then turns the current pass into an offset along x or y.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

/**
 * Softening in several passes: every 0.2 of strength adds one pass, and the passes alternate
 * between the horizontal and the vertical direction with a step that grows with the pass index.
 */
public class GrainEffect extends ShaderFilter {

    private static final float STRENGTH_PER_PASS = 0.2f;

    private float strength = 0.0f;
    private int pass = 0;
    private int width;
    private int height;
    private int offsetHandle;
    private int strengthHandle;

    public GrainEffect() {
        super("tone_grain");
    }

    public void setGrainStrength(float strength) {
        // Only the lower end is clamped: the pass count keeps growing with larger values, while
        // the uploaded strength is capped at 1.
        this.strength = Math.max(0f, strength);
    }

    /**
     * For example strength 0.8 gives 4, so the caller draws passes 0 to 4.
     */
    public float getGrainCount() {
        return strength / STRENGTH_PER_PASS;
    }

    public void setGrainPass(int pass) {
        this.pass = pass;
    }

    public void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        offsetHandle = GLES20.glGetUniformLocation(this.program, "texelOffset");
        strengthHandle = GLES20.glGetUniformLocation(this.program, "strength");
    }

    @Override
    protected void bindUniforms() {
        // even passes step along x, odd passes along y, one texel further every second pass
        float step = 1f + pass / 2;
        float dx = pass % 2 == 0 && width > 0 ? step / width : 0f;
        float dy = pass % 2 == 1 && height > 0 ? step / height : 0f;
        setUniform(offsetHandle, new float[]{dx, dy});
        setUniform(strengthHandle, Math.min(1f, strength));
    }
}
