/*
 * Single-texture pass that uploads its stored gamma as a uniform before each draw; gamma is 0
 * until setGamma is called. BokehProcessor sets 5 and uses it on the reduced-size input.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;

public class GammaFilter extends GLBaseFilter {
    private float gamma;

    public GammaFilter() {
        initFragmentShader(resolveTempPath("294c7ada93e056fec862d5aff9628f07"));
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    @Override
    public void onBeforeDraw() {
        super.onBeforeDraw();
        setFloat("gamma", gamma);
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        textureLocations = new int[1];
        textureLocations[0] = glGetUniformLocation(programHandle, "inputImageTexture");
    }
}
