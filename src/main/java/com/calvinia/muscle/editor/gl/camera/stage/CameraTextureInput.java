/*
 * Turns each latched camera or decoder frame into an ordinary pooled framebuffer texture for the
 * stages after it. The external texture is created in the constructor and kept until release. For
 * each frame, setSurfaceTexture runs after updateTexImage to refresh the transform, and then
 * applyFilter draws the external texture through that transform. The incoming framebuffer is not
 * read.
 */
package com.calvinia.muscle.editor.gl.camera.stage;

import android.graphics.SurfaceTexture;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.filter.GlRenderer;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * First stage of a video pipeline: owns the external texture a decoder or camera draws into and
 * copies its latest frame, through the SurfaceTexture's transform, into a pooled buffer. Built on
 * the GL thread.
 */
public class CameraTextureInput extends AbstractFilter {
    private final int textureId;
    /**
     * Starts as identity, and keeps the last transform when setSurfaceTexture receives null.
     */
    private final float[] transform = GlUtil.createIdentityMatrix();
    private GlRenderer renderer;

    public CameraTextureInput(FilterContext context) {
        super(context);
        textureId = GlUtil.createOesTexture();
        renderer = new GlRenderer();
    }

    public int getTextureId() {
        return textureId;
    }

    /** Takes the transform of the frame just latched. */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(transform);
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        BufferPool pool = context.getFramePool();
        FrameBuffer out = pool.obtain(width, height);
        pool.bind(out);
        renderer.draw(textureId, null, transform);
        pool.unbind();
        return out;
    }

    @Override
    public void release() {
        super.release();
        // The external texture is deleted here because this stage made it in its constructor.
        GlUtil.deleteTexture(textureId);
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }
}
