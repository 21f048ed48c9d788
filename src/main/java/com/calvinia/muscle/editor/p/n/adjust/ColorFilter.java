/*
 * Holds a blend amount and a second texture for the "tone_fullness" shader, then draws the input
 * through ShaderFilter's draw. The caller sets the amount, then calls one of the two draw methods,
 * which record the second texture before drawing. bindLocations looks up the three uniforms once,
 * and bindUniforms uploads them and binds the second texture on unit 1 on every draw.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * Blends the input with a second texture (a blurred or warped copy) by amount: 0.5 keeps the
 * input, 0 and 1 move fully away from it in the two directions.
 */
public class ColorFilter extends ShaderFilter {

    private float amount = 0.0f;
    /**
     * -1 until a draw method runs; both draw methods set it before calling draw.
     */
    private int secondTexture = -1;
    private float[] size = {0f, 0f};
    private int amountHandle;
    private int secondTextureHandle;
    private int sizeHandle;

    public ColorFilter() {
        super("tone_fullness");
    }

    public void setAmount(float value) {
        // Stored already mapped by interpolate onto -1..1, so bindUniforms uploads it unchanged.
        this.amount = interpolate(value, -1.0f, 1.0f);
    }

    /**
     * width and height are the texture size limit the blend scales its sampling radius by.
     */
    public int drawWithTexture(int textureId, int secondTextureId, int width, int height) {
        secondTexture = secondTextureId;
        size = new float[]{width, height};
        return draw(textureId, GlUtils.DEFAULT_VERTEX_BUFFER, GlUtils.DEFAULT_TEXTURE_COORD_BUFFER);
    }

    /**
     * Leaves size as the last drawWithTexture call set it, or {0, 0} if that was never called.
     */
    public int drawBlended(int textureId, int secondTextureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        secondTexture = secondTextureId;
        return draw(textureId, vertexBuffer, texBuffer);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        amountHandle = GLES20.glGetUniformLocation(this.program, "amount");
        secondTextureHandle = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        sizeHandle = GLES20.glGetUniformLocation(this.program, "size");
    }

    @Override
    protected void bindUniforms() {
        setUniform(amountHandle, amount);
        setUniform(sizeHandle, size);
        // The second texture goes on unit 1; draw binds the input on unit 0 afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTexture);
        GLES20.glUniform1i(secondTextureHandle, 1);
    }
}
