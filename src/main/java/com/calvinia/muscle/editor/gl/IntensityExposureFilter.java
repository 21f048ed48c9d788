/*
 * Draws an input texture and a second texture through a fragment shader read from an asset, with
 * float uniforms intensity and exposure. It keeps its own full-screen quad state: initialize fills
 * the quad arrays and identity matrices and looks up locations in the inherited program, and
 * drawFrame then uses them. drawWithIntensity makes the program current, binds both textures and
 * sets both floats before drawing.
 */
package com.calvinia.muscle.editor.gl;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.filter.Filter;

import java.nio.FloatBuffer;

public class IntensityExposureFilter extends Filter {
    protected float[] vertexCoords;
    protected float[] textureCoords;
    protected float[] vertexMatrix;
    protected float[] textureMatrix;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureCoordBuffer;
    protected FloatBuffer vertexMatrixBuffer;
    protected FloatBuffer textureMatrixBuffer;
    protected int vertexMatrixLocation;
    protected int textureMatrixLocation;
    protected int positionLocation;
    protected int textureCoordLocation;

    @Override
    protected void initialize() {
        // Uses the same triangle-strip quad and coordinate pairing as GlImageFilter, so a
        // full-screen draw samples the whole input.
        float[] vertices = {-1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f};
        this.vertexCoords = vertices;
        this.vertexBuffer = GlUtil.createFloatBuffer(vertices);
        float[] texCoords = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        this.textureCoords = texCoords;
        this.textureCoordBuffer = GlUtil.createFloatBuffer(texCoords);
        float[] vertexIdentity = GlUtil.createIdentityMatrix();
        this.vertexMatrix = vertexIdentity;
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(vertexIdentity);
        float[] textureIdentity = GlUtil.createIdentityMatrix();
        this.textureMatrix = textureIdentity;
        this.textureMatrixBuffer = GlUtil.createFloatBuffer(textureIdentity);
        // These locations come from the inherited program field, so they are only valid if that
        // program is already linked when initialize runs.
        this.vertexMatrixLocation = GLES20.glGetUniformLocation(this.program, "vertexMatrix");
        this.textureMatrixLocation = GLES20.glGetUniformLocation(this.program, "textureMatrix");
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "position");
        this.textureCoordLocation = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
    }

    public IntensityExposureFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", Filter.readShaderAsset("15492d9c979c34d3773edf43b40dfe45"));
    }

    public void drawWithIntensity(int inputTexture, int intensityTexture, float intensity, float exposure) {
        // The program must be current before setTexture and setUniform, because glUniform calls
        // apply to the program in use.
        GLES20.glUseProgram(this.program);
        setTexture("inputImageTexture", inputTexture, 0);
        // Unit 0 carries the input and unit 1 the second texture, so the two samplers read
        // different images.
        setTexture("inputImageTexture2", intensityTexture, 1);
        setUniform("intensity", "1f", Float.valueOf(intensity));
        setUniform("exposure", "1f", Float.valueOf(exposure));
        // Passing true clears the target to transparent black before the quad is drawn, so
        // anything already in the bound framebuffer is lost.
        drawFrame(true, false);
    }

    /**
     * Matches GlImageFilter.drawFrame except that it has no onPreDraw hook, so every extra uniform
     * must be set before calling it.
     */
    public void drawFrame(boolean newData, boolean alphaEnable) {
        if (newData) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(16384);
        }
        if (alphaEnable) {
            GLES20.glEnable(3042);
            GLES20.glBlendFunc(1, 771);
        }
        GLES20.glUseProgram(this.program);
        this.vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.vertexMatrixBuffer);
        this.textureMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.textureMatrixLocation, 1, false, this.textureMatrixBuffer);
        this.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, 5126, false, 8, this.vertexBuffer);
        this.textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.textureCoordLocation, 2, 5126, false, 8, this.textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.textureCoordLocation);
        GLES20.glDrawArrays(5, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.textureCoordLocation);
        if (alphaEnable) {
            GLES20.glDisable(3042);
        }
        GLES20.glUseProgram(0);
    }

    /**
     * Looks the uniform up by name on each call; 33984 is GL_TEXTURE0 and 3553 is GL_TEXTURE_2D.
     */
    public void setTexture(String name, int texId, int layer) {
        int loc = GLES20.glGetUniformLocation(this.program, name);
        GLES20.glActiveTexture(33984 + layer);
        GLES20.glBindTexture(3553, texId);
        GLES20.glUniform1i(loc, layer);
    }
}
