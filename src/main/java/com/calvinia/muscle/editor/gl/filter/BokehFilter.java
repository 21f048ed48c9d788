/*
 * Wraps one depth-aware shader pass. The setters only store values; each draw uploads them as the
 * "size", "focusDepth" and "maxRadius" uniforms, along with the shared
 * BokehProcessor.kernelWeights table. BokehProcessor sets the size and radius before drawing this
 * filter into blurPasses[1] in renderSecondPass. Focus depth stays 0 until
 * BokehProcessor.setFocusDepth forwards a value.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1fv;

public class BokehFilter extends GLBaseFilter {
    private int width;
    private int height;
    private float focusDepth;
    private float maxRadius;
    /**
     * Cached once in fetchLocations, because the "total" array is sent with glUniform1fv rather
     * than through the name-lookup helpers.
     */
    private int totalLocation;

    public BokehFilter() {
        initFragmentShader(resolveTempPath("c0dca34c51439e8b855a10791daaf5b8"));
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
        // draw binds the first texture id to unit 0 (image) and the second to unit 1 (depth), so
        // callers must pass them in that order.
        textureLocations = new int[2];
        textureLocations[0] = glGetUniformLocation(programHandle, "inputImageTexture");
        textureLocations[1] = glGetUniformLocation(programHandle, "depthTexture");
        totalLocation = glGetUniformLocation(programHandle, "total");
    }
}
