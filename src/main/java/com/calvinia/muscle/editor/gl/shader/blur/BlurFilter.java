/*
 * Mixes a 5×5 box blur into the source where the mask's alpha is high and the edge map's red is
 * low. It draws one quad with three textures on units 0 to 2.
 */
package com.calvinia.muscle.editor.gl.shader.blur;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.MultiInputFilter;

/**
 * Softens the source where a mask texture is opaque (a sticker's place), keeping the source's
 * edges (an edge map) sharp. Draws into the bound target at the viewport's size.
 */
public class BlurFilter extends MultiInputFilter {
    /**
     * Samples sit uTexel × uRadius apart, so radius 3 spans ±6 texels. amount = mask alpha × (1 −
     * edge), so a mask alpha of 1 over an edge value of 0.75 blends in 25% blur.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uSource;\n"
            + "uniform sampler2D uEdge;\n"
            + "uniform sampler2D uMask;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uRadius;\n"
            + "uniform float uFlipMask;\n"
            + "void main() {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int x = -2; x <= 2; x++) {\n"
            + "        for (int y = -2; y <= 2; y++) {\n"
            + "            sum += texture2D(uSource, vTexCoord + vec2(float(x), float(y)) * uTexel * uRadius);\n"
            + "        }\n"
            + "    }\n"
            + "    vec4 src = texture2D(uSource, vTexCoord);\n"
            + "    vec2 mc = uFlipMask > 0.5 ? vec2(vTexCoord.x, 1.0 - vTexCoord.y) : vTexCoord;\n"
            + "    float amount = texture2D(uMask, mc).a * (1.0 - texture2D(uEdge, vTexCoord).r);\n"
            + "    gl_FragColor = mix(src, sum / 25.0, amount);\n"
            + "}\n";

    public BlurFilter() {
        super(FRAGMENT_SHADER);
    }

    /**
     * @param radius     blur reach in texels
     * @param flipMask   whether the mask texture is stored upside down
     */
    public void render(int sourceTexture, int edgeTexture, int maskTexture, int radius, boolean flipMask) {
        int[] viewport = new int[4];
        // The texel size comes from the current viewport, so the viewport must already match the
        // target.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        // Must come before bindTexture, whose sampler uniforms apply to the program in use.
        GLES20.glUseProgram(program);
        bindTexture(0, "uSource", sourceTexture);
        bindTexture(1, "uEdge", edgeTexture);
        bindTexture(2, "uMask", maskTexture);
        GLES20.glUniform2f(uniform("uTexel"),
                1f / Math.max(1, viewport[2]), 1f / Math.max(1, viewport[3]));
        // Floored at 1 so the 25 samples never collapse onto one texel.
        GLES20.glUniform1f(uniform("uRadius"), Math.max(1, radius));
        GLES20.glUniform1f(uniform("uFlipMask"), flipMask ? 1f : 0f);
        drawQuad();
    }
}
