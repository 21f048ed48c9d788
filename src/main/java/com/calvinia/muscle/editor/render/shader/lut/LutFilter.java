/*
 * Grades the input texture through a lookup texture with one full-screen quad. The caller binds
 * the input and the lookup on texture units 0 and 1 and sets progress and offset on every draw;
 * alpha always comes from the input.
 */
package com.calvinia.muscle.editor.render.shader.lut;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.MultiInputFilter;

/**
 * Colour grading through a 512x512 lookup image (8x8 tiles of 64x64, blue picks the tile), mixed
 * with the input by progress; offset shifts the brightness of the graded colour.
 */
public class LutFilter extends MultiInputFilter {
    /**
     * Blue is scaled to 0..63, and the two nearest tiles are blended by its fraction. For example,
     * blue 0.5 gives b 31.5: tile 31 (column 7, row 3) and tile 32 each contribute half. The 0.5
     * and 63 keep red and green samples on texel centres inside the tile.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uInput;\n"
            + "uniform sampler2D uLut;\n"
            + "uniform float uProgress;\n"
            + "uniform float uOffset;\n"
            + "vec4 lookup(vec3 c, float blue) {\n"
            + "    vec2 tile = vec2(mod(blue, 8.0), floor(blue / 8.0));\n"
            + "    vec2 uv = (tile * 64.0 + 0.5 + c.rg * 63.0) / 512.0;\n"
            + "    return texture2D(uLut, uv);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 src = texture2D(uInput, vTexCoord);\n"
            + "    float b = src.b * 63.0;\n"
            + "    vec4 graded = mix(lookup(src.rgb, floor(b)), lookup(src.rgb, ceil(b)), fract(b));\n"
            + "    graded.rgb = clamp(graded.rgb + uOffset, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(src.rgb, graded.rgb, uProgress), src.a);\n"
            + "}\n";

    public LutFilter() {
        super(FRAGMENT_SHADER);
    }

    /**
     * Progress 0 returns the input unchanged and progress 1 returns the fully graded colour;
     * values in between blend linearly. The offset is added before clamping, so it also applies at
     * full progress.
     */
    public void draw(int inputTexture, int lutTexture, float progress, float offset) {
        GLES20.glUseProgram(program);
        bindTexture(0, "uInput", inputTexture);
        bindTexture(1, "uLut", lutTexture);
        GLES20.glUniform1f(uniform("uProgress"), progress);
        GLES20.glUniform1f(uniform("uOffset"), offset);
        drawQuad();
    }
}
