/*
 * Applies a tone curve by drawing the input through the "tone_curves" shader, which looks each
 * level up in a 256-entry curve texture. setStrength and setImageSize only record state. apply and
 * render both go through drawInto, which rebuilds the curve texture only when the strength changed
 * since the last upload, obtains a pool buffer, draws into it and hands it back. buildCurve is
 * static and touches no GL state, while uploadCurve, bindUniforms and release need a current
 * context.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Tone curve. The strength (neutral 0, -1..1) bends an S curve through (0,0), (0.25, 0.25 - 0.1s),
 * (0.75, 0.75 + 0.1s) and (1,1); the curve is evaluated as a monotone cubic into a 256 x 1 lookup
 * texture that the shader reads on unit 1.
 */
public class CurvesEffect extends ShaderFilter {

    private float strength = 0.0f;
    /**
     * NaN never compares equal to any strength, so the first uploadCurve always builds the curve.
     */
    private float builtStrength = Float.NaN;
    private int width;
    private int height;
    private final int[] curveTexture = {0};
    private int curveHandle;

    public CurvesEffect() {
        super("tone_curves");
    }

    public void setStrength(float strength) {
        this.strength = Math.max(-1f, Math.min(1f, strength));
    }

    public void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Draws into a pool buffer of the image size, limited to maxWidth x maxHeight when those are
     * set, keeping the aspect ratio.
     */
    public FrameBuffer apply(BufferPool pool, int textureId, int maxWidth, int maxHeight) {
        float scale = 1f;
        // Only shrinks, never enlarges. A 4000 x 3000 image capped at 2048 x 2048 gives scale =
        // min(1, 0.512, 0.683) = 0.512 and a 2048 x 1536 output; a cap of 0 or an unset image size
        // keeps scale 1.
        if (maxWidth > 0 && maxHeight > 0 && width > 0 && height > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        return drawInto(pool, textureId, Math.round(width * scale), Math.round(height * scale),
                GlUtils.DEFAULT_VERTEX_BUFFER, GlUtils.DEFAULT_TEXTURE_COORD_BUFFER);
    }

    /**
     * Draws at the full image size with caller-supplied geometry and no cap.
     */
    public FrameBuffer render(BufferPool pool, int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        return drawInto(pool, textureId, width, height, vertexBuffer, texBuffer);
    }

    private FrameBuffer drawInto(BufferPool pool, int textureId, int w, int h,
                                 FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // Uploads first, so that bindUniforms, called inside draw, binds a texture that already
        // holds the current strength's curve.
        uploadCurve();
        FrameBuffer output = pool.obtain(w, h);
        pool.bind(output);
        GLES20.glViewport(0, 0, w, h);
        draw(textureId, vertexBuffer, texBuffer);
        // The returned buffer carries the one reference from obtain; the caller releases it.
        pool.unbind();
        return output;
    }

    /**
     * 256 levels of the curve for the current strength.
     */
    static byte[] buildCurve(float strength) {
        float[] xs = {0f, 0.25f, 0.75f, 1f};
        // With strength 0 the middle points lie on y = x, every slope is 1 and the Hermite sum
        // reproduces the line, so curve[v] = v. With strength 1 the middle points become 0.15 and
        // 0.85.
        float[] ys = {0f, 0.25f - 0.1f * strength, 0.75f + 0.1f * strength, 1f};
        int n = xs.length;
        float[] d = new float[n - 1];
        for (int i = 0; i < n - 1; i++) {
            d[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
        }
        // Fritsch-Carlson tangents keep the curve monotone
        float[] m = new float[n];
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int i = 1; i < n - 1; i++) {
            m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
        }
        for (int i = 0; i < n - 1; i++) {
            if (d[i] == 0) {
                m[i] = m[i + 1] = 0;
            } else {
                // Rescales a tangent pair whose (a, b) lies outside the circle of radius 3, the
                // known sufficient condition for a monotone cubic segment. With strength 1, d =
                // {0.6, 1.4, 0.6} and m = {0.6, 1, 1, 0.6}, so s stays below 9 and nothing
                // changes.
                float a = m[i] / d[i], b = m[i + 1] / d[i];
                float s = a * a + b * b;
                if (s > 9) {
                    float t = (float) (3 / Math.sqrt(s));
                    m[i] = t * a * d[i];
                    m[i + 1] = t * b * d[i];
                }
            }
        }
        byte[] curve = new byte[256];
        for (int v = 0; v < 256; v++) {
            float x = v / 255f;
            // Picks the segment holding x. v = 255 gives x = 1, k = 2 and t = 1, which yields
            // exactly ys[3].
            int k = x < xs[1] ? 0 : (x < xs[2] ? 1 : 2);
            float hk = xs[k + 1] - xs[k];
            float t = (x - xs[k]) / hk;
            float t2 = t * t, t3 = t2 * t;
            float y = (2 * t3 - 3 * t2 + 1) * ys[k] + (t3 - 2 * t2 + t) * hk * m[k]
                    + (-2 * t3 + 3 * t2) * ys[k + 1] + (t3 - t2) * hk * m[k + 1];
            // Clamped to 0..1 and rounded to 0..255. The byte cast turns values above 127
            // negative, but the bit pattern is what GL_UNSIGNED_BYTE reads.
            curve[v] = (byte) Math.round(Math.max(0f, Math.min(1f, y)) * 255f);
        }
        return curve;
    }

    private void uploadCurve() {
        if (curveTexture[0] != 0 && builtStrength == strength) {
            return;
        }
        if (curveTexture[0] == 0) {
            GLES20.glGenTextures(1, curveTexture, 0);
        }
        builtStrength = strength;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture[0]);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 256, 1, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(buildCurve(strength)));
        // Linear filtering blends neighbouring levels, and clamping keeps lookups at either end
        // from wrapping to the opposite end.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        curveHandle = GLES20.glGetUniformLocation(this.program, "curveTexture");
    }

    @Override
    protected void bindUniforms() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture[0]);
        GLES20.glUniform1i(curveHandle, 1);
    }

    @Override
    public void release() {
        super.release();
        if (curveTexture[0] != 0) {
            GLES20.glDeleteTextures(1, curveTexture, 0);
            curveTexture[0] = 0;
        }
    }
}
