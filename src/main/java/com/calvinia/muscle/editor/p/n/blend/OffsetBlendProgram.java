/*
 * Redraws one texture with horizontal and vertical offset factors, which the fragment shader
 * receives as offsetX and offsetY. It uses the shared inline vertex shader and GlImageFilter's
 * plain draw, so no flips or vertex matrix are set here.
 */
package com.calvinia.muscle.editor.p.n.blend;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlImageFilter;

public class OffsetBlendProgram extends GlImageFilter {

    public OffsetBlendProgram() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlImageFilter.readTmpAsset("d3d48a2366061b1d18379c678ce03f15"), true);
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
     * @param inputTexture 当前帧纹理
     * @param xFactor 横向偏移
     * @param yFactor 纵向偏移
     */
    public void render(int inputTexture, float xFactor, float yFactor) {
        // Selects the program before uploading, since the uniforms go to the program in use; only
        // texture unit 0 is bound.
        GLES20.glUseProgram(programId);
        setTexture("inputImageTexture", inputTexture, 0);
        setUniform("offsetX", "1f", xFactor);
        setUniform("offsetY", "1f", yFactor);
        super.draw();
    }



}
