/*
 * Combines two textures in one draw, passing a blend mode plus opacity, brightness and contrast to
 * a fragment shader read from an asset; the vertex stage is the shared inline shader.
 */
package com.calvinia.muscle.editor.p.n.blend;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlImageFilter;

public class OpacityBrightnessProgram extends GlImageFilter {

    public OpacityBrightnessProgram() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlImageFilter.readTmpAsset("5babe44f382c52fb71bfc4783e15d5e2"), true);
    }

    @Override
    protected void initialize(String vertexShader, String fragmentShader) {
        super.initialize(vertexShader, fragmentShader);
    }

    @Override
    public void release() {
        super.release();
    }

    public void render(int inputTexture, int outputTexture, int blendMode, float opacity, float brightness, float contrast) {
        // Order of steps: the program first, then inputTexture on unit 0 and outputTexture on unit
        // 1, then the int mode and the three float uniforms; drawFrame(false, false) draws with
        // both flip options off.
        GLES20.glUseProgram(programId);
        setTexture("inputImageTexture", inputTexture, 0);
        setTexture("inputImageTexture2", outputTexture, 1);
        setUniform("blendMode", "1i", blendMode);
        setUniform("opacity", "1f", opacity);
        setUniform("brightness", "1f", brightness);
        setUniform("contrast", "1f", contrast);
        super.drawFrame(false, false);
    }



}
