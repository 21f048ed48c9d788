/*
 * Depth-aware shader pass that BokehProcessor draws into blurPasses[0] at the start of
 * renderFirstPass. Its setters store the size, focus depth and radius. onBeforeDraw pushes those
 * values, plus the shared kernelWeights array, to the program once per draw. Focus depth stays 0
 * until forwarded by BokehProcessor.setFocusDepth.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1fv;

public class BokehFilterC extends GLBaseFilter {
    private int width;
    private int height;
    private float focusDepth;
    private float maxRadius;
    /**
     * Kept from fetchLocations so each draw can upload the "total" array without another location
     * query.
     */
    private int totalLocation;

    public BokehFilterC() {
        initFragmentShader(resolveTempPath("77dc01390a9a2671e252280c28c6b8ba"));
    }

    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    @Override
    public void onBeforeDraw() {
        // Called from draw with the program already bound; uniforms the shader lacks are reported
        // in the log and ignored.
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
        // Texture ids given to draw map in order: image to unit 0, depth to unit 1.
        textureLocations = new int[2];
        textureLocations[0] = glGetUniformLocation(programHandle, "inputImageTexture");
        textureLocations[1] = glGetUniformLocation(programHandle, "depthTexture");
        totalLocation = glGetUniformLocation(programHandle, "total");
    }
}
