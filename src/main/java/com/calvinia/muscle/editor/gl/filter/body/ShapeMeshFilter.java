/*
 * Sets a band with setBand, or derives one from a pixel range with apply. onDraw uploads the band,
 * and the shader remaps each output row to a source row.
 */
package com.calvinia.muscle.editor.gl.filter.body;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.DrawFilter;

/**
 * Scales a horizontal band of the image vertically: the rows between bottom and top (pixels,
 * bottom-up) are drawn scale times as tall, and the rows above move up (or down) with them.
 */
public class ShapeMeshFilter extends DrawFilter {
    /**
     * band is the band's drawn height. Example: bottom 0.2, top 0.5, scale 1.2 gives band 0.36, so
     * output rows 0.2–0.56 show source 0.2–0.5 and output row 0.8 shows 0.74. Rows pushed past 1
     * fall out of the image, and with a scale below 1 the clamp repeats the top edge.
     */
    private static final String STRETCH_FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform vec2 uRange;\n"
            + "uniform float uScale;\n"
            + "void main() {\n"
            + "    vec2 c = vTexCoord;\n"
            + "    float band = (uRange.y - uRange.x) * uScale;\n"
            + "    if (c.y > uRange.x && c.y <= uRange.x + band) {\n"
            + "        c.y = uRange.x + (c.y - uRange.x) / uScale;\n"
            + "    } else if (c.y > uRange.x + band) {\n"
            + "        c.y = c.y - band + (uRange.y - uRange.x);\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(uTexture, clamp(c, 0.0, 1.0));\n"
            + "}\n";

    private final int rangeLoc;
    private final int scaleLoc;
    private float bottom;
    private float top;
    private float scale = 1f;

    public ShapeMeshFilter() {
        super(STRETCH_FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
        rangeLoc = GLES20.glGetUniformLocation(program, "uRange");
        scaleLoc = GLES20.glGetUniformLocation(program, "uScale");
    }

    /** range and height as normalised rows; a scale of 1 copies the image. */
    protected void setBand(float bottom, float top, float scale) {
        this.bottom = Math.min(bottom, top);
        this.top = Math.max(bottom, top);
        // A scale of 0 would divide by zero in the shader, so non-positive values fall back to a
        // plain copy.
        this.scale = scale <= 0 ? 1f : scale;
    }

    /**
     * After a shortening pass: stretches the band the legs kept (range, pixels) so the image
     * fills its height again.
     */
    public void prepare(float[] points, int limit, int width, int height, float[] range) {
        apply(points, limit, width, height, range);
    }

    public void apply(float[] points, int limit, int width, int height, float[] range) {
        if (range == null || range.length < 2 || height <= 0) {
            // An empty band with scale 1 leaves every row unchanged.
            setBand(0, 0, 1);
            return;
        }
        float b = range[0] / height;
        float t = range[1] / height;
        float span = Math.abs(t - b);
        // Grows the band by a tenth of the space above it, capped at 1.5. Example: range 100,500
        // over 1000 rows gives (0.4 + 0.5 × 0.1) / 0.4 = 1.125.
        setBand(b, t, span > 0 ? Math.min(1.5f, (span + (1 - Math.max(b, t)) * 0.1f) / span) : 1f);
    }

    @Override
    protected void onDraw() {
        GLES20.glUniform2f(rangeLoc, bottom, top);
        GLES20.glUniform1f(scaleLoc, scale);
    }

    public void draw(int textureId) {
        draw(textureId, null, null);
    }

    public void setInputTexture(int textureId) {
        draw(textureId);
    }
}
