/*
 * Multiplies every channel, alpha included, by one intensity and draws into the filter's own
 * framebuffer; process sets the value, onDraw uploads it while the program is in use.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES20;


/**
 * Fades a texture by an intensity (its colour and alpha scaled by it) into its own framebuffer.
 */
public class AdjustFilter extends DrawFilter {
    private static final String ADJUST_FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uIntensity;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord) * uIntensity;\n"
            + "}\n";

    private final int intensityLoc;
    private float intensity = 1f;

    public AdjustFilter() {
        super(ADJUST_FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
        // The program already exists here, because the DrawFilter constructor linked it.
        intensityLoc = GLES20.glGetUniformLocation(program, "uIntensity");
    }

    @Override
    protected void onDraw() {
        // At 0.5, a texel (0.8, 0.4, 0.2, 1.0) becomes (0.4, 0.2, 0.1, 0.5).
        GLES20.glUniform1f(intensityLoc, intensity);
    }

    /** The returned texture belongs to this filter and is overwritten by the next call. */
    public int process(int textureId, int width, int height, float intensity) {
        this.intensity = intensity;
        return drawToOwnBuffer(textureId, width, height);
    }
}
