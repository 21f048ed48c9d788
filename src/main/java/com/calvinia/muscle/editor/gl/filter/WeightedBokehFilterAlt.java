/*
 * Merges two intermediate textures with a depth texture in one pass. It uploads size, a
 * two-component "weight" from setWeights, focus depth, max radius and the shared kernelWeights
 * table on each draw. BokehProcessor's renderSecondPass feeds it the outputs of bokehFilterB and
 * bokehFilter and writes the result to blurPasses[2].
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1fv;

public class WeightedBokehFilterAlt extends GLBaseFilter {
    private int width;
    private int height;
    /**
     * Stored without copying; it must be set to an array of at least two values before the first
     * draw, because onBeforeDraw reads indices 0 and 1.
     */
    private float[] weights;
    private float focusDepth;
    private float maxRadius;
    private int totalLocation;

    public WeightedBokehFilterAlt() {
        initFragmentShader(resolveTempPath("45399bcf35a3d0ee4d1068f0f47910b3"));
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
        // setWeights stores the caller's array, so a change to it before draw alters the uploaded
        // weight.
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
        // Sampler order for draw: realTex on unit 0, imagTex on unit 1 and depthTexture on unit 2.
        textureLocations = new int[3];
        textureLocations[0] = glGetUniformLocation(programHandle, "realTex");
        textureLocations[1] = glGetUniformLocation(programHandle, "imagTex");
        textureLocations[2] = glGetUniformLocation(programHandle, "depthTexture");
        totalLocation = glGetUniformLocation(programHandle, "total");
    }
}
