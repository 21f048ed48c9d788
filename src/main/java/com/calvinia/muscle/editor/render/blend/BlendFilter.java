/*
 * Composites an overlay onto an input texture in one fragment shader pass. draw makes the program
 * current, puts the input on unit 0 and the overlay on unit 1, uploads the fixed mode and the
 * strength, and draws a quad. drawBlend makes the same call.
 */
package com.calvinia.muscle.editor.render.blend;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.MultiInputFilter;

/**
 * Blends an overlay image (stored top row first) onto the input by one blend mode, at a strength:
 * 0 normal, 1 multiply, 2 screen, 3 overlay, 4 soft light, 5 add; other modes draw normal.
 */
public class BlendFilter extends MultiInputFilter {
    /**
     * Overlay mode works per channel, using 2bo where b < 0.5 and the screen form elsewhere. The
     * result is mixed back by overlay alpha times strength: a multiply with b = 0.8, o = 0.5,
     * alpha 1 and strength 0.5 gives mix(0.8, 0.4, 0.5) = 0.6. The input alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uInput;\n"
            + "uniform sampler2D uOverlay;\n"
            + "uniform int uMode;\n"
            + "uniform float uStrength;\n"
            + "void main() {\n"
            + "    vec4 b = texture2D(uInput, vTexCoord);\n"
            + "    vec4 o = texture2D(uOverlay, vec2(vTexCoord.x, 1.0 - vTexCoord.y));\n"
            + "    vec3 r = o.rgb;\n"
            + "    if (uMode == 1) r = b.rgb * o.rgb;\n"
            + "    else if (uMode == 2) r = 1.0 - (1.0 - b.rgb) * (1.0 - o.rgb);\n"
            + "    else if (uMode == 3) r = mix(2.0 * b.rgb * o.rgb, 1.0 - 2.0 * (1.0 - b.rgb) * (1.0 - o.rgb), step(0.5, b.rgb));\n"
            + "    else if (uMode == 4) r = (1.0 - 2.0 * o.rgb) * b.rgb * b.rgb + 2.0 * o.rgb * b.rgb;\n"
            + "    else if (uMode == 5) r = min(b.rgb + o.rgb, 1.0);\n"
            + "    gl_FragColor = vec4(mix(b.rgb, r, o.a * uStrength), b.a);\n"
            + "}\n";

    /**
     * Fixed for the filter's life, so a different mode needs another instance.
     */
    public final int blendMode;

    public BlendFilter(int blendMode) {
        super(FRAGMENT_SHADER);
        this.blendMode = blendMode;
    }

    public void draw(int inputTexture, int overlayTexture, float strength) {
        GLES20.glUseProgram(program);
        bindTexture(0, "uInput", inputTexture);
        bindTexture(1, "uOverlay", overlayTexture);
        GLES20.glUniform1i(uniform("uMode"), blendMode);
        GLES20.glUniform1f(uniform("uStrength"), strength);
        drawQuad();
    }

    public void drawBlend(int inputTexture, int overlayTexture, float strength) {
        draw(inputTexture, overlayTexture, strength);
    }
}
