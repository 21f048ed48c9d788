/*
 * Blends inputTexture with outputTexture through a mode-selected fragment shader, using a caller
 * vertex matrix and optional vertical flips. It shares the inline vertex shader of the other blend
 * programs. The three helper methods fix the mode at 0 and choose the flips and the matrix.
 */
package com.calvinia.muscle.editor.p.n.blend;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.GlImageFilter;

public class BlendProgram extends GlImageFilter {

    public BlendProgram() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlImageFilter.readTmpAsset("c172b4de12762e55ca48890cf60b2255"), true);
    }

    @Override
    protected void initialize(String vertexShader, String fragmentShader) {
        super.initialize(vertexShader, fragmentShader);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * @param blendMode 混合模式
     * @param matrix 顶点变换矩阵
     */
    public void render(int inputTexture, int outputTexture, int blendMode, boolean verticalFlipIn, boolean verticalFlipOut, float[] matrix) {
        // Binds the program first so that setTexture, setUniform and setVertexMatrix act on it.
        GLES20.glUseProgram(programId);

        setTexture("inputImageTexture", inputTexture, 0);
        setTexture("inputImageTexture2", outputTexture, 1);
        setUniform("blendMode", "1i", blendMode);
        // Sets the matrix that the vertex shader multiplies positions by.
        setVertexMatrix(matrix);
        super.drawFrame(verticalFlipIn, verticalFlipOut);
    }

    public void renderDefault(int inputTexture, int outputTexture, boolean verticalFlipIn, boolean verticalFlipOut) {
        // Mode 0, identity matrix, flips chosen by the caller.
        render(inputTexture, outputTexture, 0, verticalFlipIn, verticalFlipOut, GlUtil.IDENTITY_MATRIX);
    }

    public void renderWithMatrix(int inputTexture, int outputTexture, float[] matrix) {
        // Mode 0 with both flips on and a matrix from the caller.
        render(inputTexture, outputTexture, 0, true, true, matrix);
    }

    public void renderPlain(int inputTexture, int outputTexture) {
        // Mode 0, both flips on, identity matrix.
        render(inputTexture, outputTexture, 0, true, true, GlUtil.IDENTITY_MATRIX);
    }



}
