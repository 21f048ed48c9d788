/*
 * Applies one fixed radial bulge at the image centre and renders it into a buffer this filter
 * owns. The buffer is created on first use and released with the filter.
 */
package com.calvinia.muscle.editor.gl.program.warp;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.nio.FloatBuffer;

/**
 * The "fullness" source: a soft bulge of the image centre, drawn into this filter's own buffer.
 */
public class WarpFilter extends LocalWarpFilter {
    private FrameBuffer output;

    /** The returned texture belongs to this filter and is overwritten by the next call. */
    public int renderTexture(int textureId, FloatBuffer vertexCoords, FloatBuffer textureCoords) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        if (output == null) {
            output = new FrameBuffer();
        }
        // The caller's coordinate buffers replace the inherited ones and stay in use for later
        // draws.
        vertexBuffer = vertexCoords;
        texCoordBuffer = textureCoords;
        reset();
        // On 1000×800 the radius is 400, and a pixel 200 px out samples 7.5 px nearer the centre
        // (w² 0.25 × 0.15 × 200).
        addWarp(w / 2f, h / 2f, Math.min(w, h) * 0.5f, -0.15f);
        output.bind(w, h);
        // The viewport is set to match the buffer and is not restored afterwards.
        GLES20.glViewport(0, 0, w, h);
        draw(textureId);
        output.unbind();
        return output.getTextureId();
    }

    @Override
    public void release() {
        super.release();
        if (output != null) {
            output.release();
            output = null;
        }
    }
}
