/*
 * Applies two colour lookup tables to an image under a mask at a given intensity, in one draw that
 * uses four texture units. StereoLutRenderer owns the LUT and mask textures and calls render.
 */
package com.calvinia.muscle.editor.p.n.stereo;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlImageFilter;

public class StereoLutProgram extends GlImageFilter {

    public StereoLutProgram() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlImageFilter.readTmpAsset("c994b89dbfda04136fad55f41eaa8cc6"), true);
    }

    /**
     * @param inputTexture 原图纹理
     * @param maskTexture 蒙版纹理
     * @param lutTexture1 LUT 纹理 1
     * @param lutTexture2 LUT 纹理 2
     */
    public void render(int inputTexture, int maskTexture, int lutTexture1, int lutTexture2, float intensity) {
        GLES20.glUseProgram(programId);

        // The unit order differs from the parameter order: LUT 1 goes on unit 1, LUT 2 on unit 2,
        // and the mask on unit 3 as inputImageTexture4.
        setTexture("inputImageTexture", inputTexture, 0);
        setTexture("inputImageTexture2", lutTexture1, 1);
        setTexture("inputImageTexture3", lutTexture2, 2);
        setTexture("inputImageTexture4", maskTexture, 3);
        setUniform("intensity", "1f", intensity);

        super.draw();
    }


}
