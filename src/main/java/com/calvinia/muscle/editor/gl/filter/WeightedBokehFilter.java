/*
 * Merges two intermediate textures with a depth texture in one pass. Besides size, focus depth,
 * max radius and the shared kernelWeights table, it uploads a two-component "weight" taken from
 * setWeights. BokehProcessor's renderFirstPass feeds it the outputs of bokehFilterC and
 * bokehFilterAlt and writes the result to blurPasses[3].
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1fv;

public class WeightedBokehFilter extends GLBaseFilter {
    private int width;
    private int height;
    /**
     * Held by reference; it must be set, with at least two entries, before draw, which reads only
     * indices 0 and 1.
     */
    private float[] weights;
    private float focusDepth;
    private float maxRadius;
    private int totalLocation;

    public WeightedBokehFilter() {
        initFragmentShader(resolveTempPath("4b75181023519f27ef3cb0c01d1521cc"));
    }

    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    @Override
    public void onBeforeDraw() {
        super.onBeforeDraw();
        setFloat2("size", width, height);
        setFloat2("weight", weights[0], weights[1]);
        setFloat("focusDepth", focusDepth);
        setFloat("maxRadius", maxRadius);
        glUniform1fv(totalLocation, BokehProcessor.kernelWeights.length, BokehProcessor.kernelWeights, 0);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setWeights(float[] weights) {
        this.weights = weights;
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        // Units: 0 is realTex, 1 is imagTex and 2 is depthTexture, matching the [pass0, pass1,
        // depth] order BokehProcessor passes.
        textureLocations = new int[3];
        textureLocations[0] = glGetUniformLocation(programHandle, "realTex");
        textureLocations[1] = glGetUniformLocation(programHandle, "imagTex");
        textureLocations[2] = glGetUniformLocation(programHandle, "depthTexture");
        totalLocation = glGetUniformLocation(programHandle, "total");
    }
}
