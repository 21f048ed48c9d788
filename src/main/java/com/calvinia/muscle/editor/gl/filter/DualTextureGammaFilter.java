/*
 * Draws two textures in one shader pass, c1Tex on unit 0 and c2Tex on unit 1, uploading the stored
 * gamma on each draw. BokehProcessor uses it with gamma 5 to merge its two blur branches.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;

public class DualTextureGammaFilter extends GLBaseFilter {
    private float gamma;

    public DualTextureGammaFilter() {
        initFragmentShader(resolveTempPath("e12bb81c840331afa2c5c505772037b3"));
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        textureLocations = new int[2];
        textureLocations[0] = glGetUniformLocation(programHandle, "c1Tex");
        textureLocations[1] = glGetUniformLocation(programHandle, "c2Tex");
    }

    @Override
    public void onBeforeDraw() {
        super.onBeforeDraw();
        setFloat("gamma", gamma);
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
