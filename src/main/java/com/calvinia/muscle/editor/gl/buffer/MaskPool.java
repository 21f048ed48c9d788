/*
 * Rotates through a fixed set of framebuffers, pairing each bind with an unbind around one pass;
 * release frees them all and starts the rotation over.
 */
package com.calvinia.muscle.editor.gl.buffer;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * A ring of framebuffers for chained passes: each bind takes the next one, so the textures of
 * the last size-1 passes stay readable while the next pass draws.
 */
public class MaskPool {
    private final FrameBuffer[] buffers;
    private int current = -1;

    public MaskPool(int size) {
        // There are at least two buffers, so the pass just finished is never the one being drawn.
        // With size 3, binds use indexes 0, 1, 2, 0.
        buffers = new FrameBuffer[Math.max(2, size)];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new FrameBuffer();
        }
    }

    public void bind(int width, int height) {
        current = (current + 1) % buffers.length;
        buffers[current].bind(width, height);
    }

    /** Ends the pass and gives the texture it drew into. */
    public int unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Gives -1 before the first bind or after release.
        return current < 0 ? -1 : buffers[current].getTextureId();
    }

    public void release() {
        for (FrameBuffer buffer : buffers) {
            buffer.release();
        }
        current = -1;
    }
}
