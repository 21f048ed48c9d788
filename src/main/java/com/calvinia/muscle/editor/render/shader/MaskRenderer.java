/*
 * Draws the input with a mask texture over it in one shader pass. render makes the program
 * current, binds the input to unit 0 and the mask to unit 1, and draws a quad.
 */
package com.calvinia.muscle.editor.render.shader;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.MultiInputFilter;

/**
 * Lays a mask image (a watermark, stored top row first) over the input by the mask's alpha.
 */
public class MaskRenderer extends MultiInputFilter {
    /**
     * The mask is read with y flipped. A mask alpha of 0.25 moves the colour a quarter of the way
     * to the mask, and the output alpha is the larger of the two.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uInput;\n"
            + "uniform sampler2D uMask;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(uInput, vTexCoord);\n"
            + "    vec4 mask = texture2D(uMask, vec2(vTexCoord.x, 1.0 - vTexCoord.y));\n"
            + "    gl_FragColor = vec4(mix(base.rgb, mask.rgb, mask.a), max(base.a, mask.a));\n"
            + "}\n";

    public MaskRenderer() {
        super(FRAGMENT_SHADER);
    }

    public void render(int inputTexture, int maskTexture) {
        GLES20.glUseProgram(program);
        bindTexture(0, "uInput", inputTexture);
        bindTexture(1, "uMask", maskTexture);
        drawQuad();
    }
}
