/*
 * Blends two textures in one full-frame draw using a blend mode, an alpha, a brightness and a
 * blend level. The inline vertex shader multiplies positions by vertexMatrix and texture
 * coordinates by textureMatrix; the fragment shader is read from an asset.
 */
package com.calvinia.muscle.editor.p.n.blend;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.GlImageFilter;

public class AlphaBrightnessBlendProgram extends GlImageFilter {

    public AlphaBrightnessBlendProgram() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlImageFilter.readTmpAsset("ed6c3b1d020a61c77c9a6c8750d0524f"), true);
        GlUtil.log("6666");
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
     * 图片混合
     * @param brightness 亮度
     */
    public void render(int inputTexture, int outputTexture, int blendMode, float alpha, float brightness, float brightnessFactor) {
        // The program must be in use before the texture and uniform uploads below.
        GLES20.glUseProgram(programId);
        setTexture("inputImageTexture", inputTexture, 0);
        GlUtil.log("1111");
        // The outputTexture argument is sampled as the second input, on texture unit 1.
        setTexture("inputImageTexture2", outputTexture, 1);
        GlUtil.log("2222");
        setUniform("blendMode", "1i", blendMode);
        GlUtil.log("3333");
        setUniform("alpha", "1f", alpha);
        GlUtil.log("4444");
        setUniform("brightness", "1f", brightness);
        GlUtil.log("5555");
        // brightnessFactor reaches the shader under the name blendLevel.
        setUniform("blendLevel", "1f", brightnessFactor);
        GlUtil.log("6666");
        // Draws without flipping either input.
        super.drawFrame(false, false);
    }



}
