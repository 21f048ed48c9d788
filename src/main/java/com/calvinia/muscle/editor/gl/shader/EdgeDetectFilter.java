/*
 * Runs a 3×3 Sobel operator on luminance and writes a grey edge map into a buffer kept by the
 * filter. detect stores the texel size and strength, and onDraw uploads them for the shader.
 */
package com.calvinia.muscle.editor.gl.shader;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.DrawFilter;

/**
 * Sobel edge map of a texture: white where the luminance changes, scaled by strength, drawn into
 * this filter's own buffer.
 */
public class EdgeDetectFilter extends DrawFilter {
    /**
     * Luminance uses Rec. 601 weights. gx compares the right column with the left, and gy compares
     * the top row with the bottom. A hard black-to-white vertical edge gives gx 4 and gy 0, so
     * strength 0.25 reaches full white.
     */
    private static final String EDGE_FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uStrength;\n"
            + "float lum(vec2 c) { return dot(texture2D(uTexture, c).rgb, vec3(0.299, 0.587, 0.114)); }\n"
            + "void main() {\n"
            + "    float tl = lum(vTexCoord + uTexel * vec2(-1.0, 1.0));\n"
            + "    float t = lum(vTexCoord + uTexel * vec2(0.0, 1.0));\n"
            + "    float tr = lum(vTexCoord + uTexel * vec2(1.0, 1.0));\n"
            + "    float l = lum(vTexCoord + uTexel * vec2(-1.0, 0.0));\n"
            + "    float r = lum(vTexCoord + uTexel * vec2(1.0, 0.0));\n"
            + "    float bl = lum(vTexCoord + uTexel * vec2(-1.0, -1.0));\n"
            + "    float b = lum(vTexCoord + uTexel * vec2(0.0, -1.0));\n"
            + "    float br = lum(vTexCoord + uTexel * vec2(1.0, -1.0));\n"
            + "    float gx = -tl - 2.0 * l - bl + tr + 2.0 * r + br;\n"
            + "    float gy = -bl - 2.0 * b - br + tl + 2.0 * t + tr;\n"
            + "    float e = clamp(length(vec2(gx, gy)) * uStrength, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(vec3(e), 1.0);\n"
            + "}\n";

    private final int texelLoc;
    private final int strengthLoc;
    /**
     * Filled by detect and read by onDraw; all are zero until the first detect.
     */
    private float texelX, texelY, strength;

    public EdgeDetectFilter() {
        super(EDGE_FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
        texelLoc = GLES20.glGetUniformLocation(program, "uTexel");
        strengthLoc = GLES20.glGetUniformLocation(program, "uStrength");
    }

    @Override
    protected void onDraw() {
        GLES20.glUniform2f(texelLoc, texelX, texelY);
        GLES20.glUniform1f(strengthLoc, strength);
    }

    /** The returned texture belongs to this filter until release. */
    public int detect(int textureId, int width, int height, float strength) {
        // Floored at 1 so the texel size below stays finite.
        width = Math.max(1, width);
        height = Math.max(1, height);
        // One texel in texture coordinates, so the eight samples are the direct neighbours.
        this.texelX = 1f / width;
        this.texelY = 1f / height;
        this.strength = strength;
        return drawToOwnBuffer(textureId, width, height);
    }
}
