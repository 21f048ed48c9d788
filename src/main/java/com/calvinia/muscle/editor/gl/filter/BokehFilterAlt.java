/*
 * Holds the state for a depth-aware shader pass that BokehProcessor draws into blurPasses[1] in
 * renderFirstPass. The setters just store size, focus depth and max radius. onBeforeDraw sends
 * them as uniforms, together with the whole shared kernelWeights table. Focus depth stays 0 unless
 * BokehProcessor.setFocusDepth forwards a value.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1fv;

public class BokehFilterAlt extends GLBaseFilter {
    private int width;
    private int height;
    private float focusDepth;
    private float maxRadius;
    /**
     * Looked up once after linking, since the array upload needs the location directly instead of
     * setFloat's per-call lookup.
     */
    private int totalLocation;

    public BokehFilterAlt() {
        initFragmentShader(resolveTempPath("79da218dd6ecb5ab11b92e93f7e89c09"));
    }

    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    @Override
    public void onBeforeDraw() {
        // Runs inside draw after glUseProgram, so these values reach this program; a uniform
        // missing from the shader is logged and skipped.
        super.onBeforeDraw();
        setFloat2("size", width, height);
        setFloat("focusDepth", focusDepth);
        setFloat("maxRadius", maxRadius);
        glUniform1fv(totalLocation, BokehProcessor.kernelWeights.length, BokehProcessor.kernelWeights, 0);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        // The sampler order defines what draw expects: index 0 is the image, index 1 the depth
        // texture.
        textureLocations = new int[2];
        textureLocations[0] = glGetUniformLocation(programHandle, "inputImageTexture");
        textureLocations[1] = glGetUniformLocation(programHandle, "depthTexture");
        totalLocation = glGetUniformLocation(programHandle, "total");
    }
}
