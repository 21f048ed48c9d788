/*
 * Draws the input through the "tone_vignette" shader into a pool buffer. setIntensity and setSize
 * only record state. render obtains a buffer of the set size, draws into it and unbinds.
 * bindUniforms uploads the mapped intensity together with the width to height ratio.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.nio.FloatBuffer;

/**
 * Vignette: below 0.5 darkens and above 0.5 lightens the corners, over an ellipse that follows the
 * image's aspect ratio.
 */
public class VignetteFilter extends ShaderFilter {

    private float vignette = 0.0f;
    private int width;
    private int height;
    private int vignetteHandle;
    private int aspectHandle;

    public VignetteFilter() {
        super("tone_vignette");
    }

    public void setIntensity(float value) {
        this.vignette = interpolate(value, -1.0f, 1.0f);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Draws into a buffer of the set size taken from the pool; the caller owns the result.
     */
    public FrameBuffer render(BufferPool pool, int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        FrameBuffer output = pool.obtain(width, height);
        // pool.bind also sets the viewport to the buffer size, which obtain raises to at least 1 x
        // 1 when setSize was never called.
        pool.bind(output);
        draw(textureId, vertexBuffer, texBuffer);
        pool.unbind();
        return output;
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        vignetteHandle = GLES20.glGetUniformLocation(this.program, "vignette");
        aspectHandle = GLES20.glGetUniformLocation(this.program, "aspect");
    }

    @Override
    protected void bindUniforms() {
        setUniform(vignetteHandle, vignette);
        // A 1920 x 1080 image gives an aspect of 1.78; with no height set, 1 is used instead of
        // dividing by zero.
        setUniform(aspectHandle, height > 0 ? (float) width / height : 1f);
    }
}
