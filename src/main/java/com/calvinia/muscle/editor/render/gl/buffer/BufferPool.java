/*
 * Keeps every framebuffer it has made in all, and the ones with no references in free. obtain
 * takes the first free buffer of the exact size or makes a new one, and FrameBuffer.release calls
 * onFree at zero references to put it back. Between beginFrame and endFrame each requested size is
 * recorded. endFrame destroys free buffers of any other size and leaves buffers in use alone.
 */
package com.calvinia.muscle.editor.render.gl.buffer;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reuses framebuffers by size. obtain hands out a buffer with one reference; when its last
 * reference is released it comes back here. bind also sets the viewport to the buffer's size.
 * Free buffers of a size that a frame (beginFrame..endFrame) did not ask for are freed at its end.
 */
public class BufferPool {
    private final List<FrameBuffer> all = new ArrayList<>();
    private final List<FrameBuffer> free = new ArrayList<>();
    private final Set<Long> frameSizes = new HashSet<>();
    private boolean inFrame;

    public BufferPool() {
    }

    public FrameBuffer obtain(int width, int height) {
        // Sizes are raised to at least 1, so a 0 x 0 request yields a 1 x 1 buffer.
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (inFrame) {
            // Packs the size into one key with width in the upper 32 bits: 1080 x 1920 gives 1080
            // * 2^32 + 1920. Height is at least 1, so the OR never sign-extends.
            frameSizes.add(((long) width << 32) | height);
        }
        FrameBuffer fb = null;
        for (Iterator<FrameBuffer> it = free.iterator(); it.hasNext(); ) {
            FrameBuffer candidate = it.next();
            if (candidate.getWidth() == width && candidate.getHeight() == height) {
                it.remove();
                fb = candidate;
                break;
            }
        }
        if (fb == null) {
            fb = new FrameBuffer(this, width, height);
            all.add(fb);
        }
        fb.setRetainCount(1);
        return fb;
    }

    public void bind(FrameBuffer frameBuffer) {
        frameBuffer.bind(frameBuffer.getWidth(), frameBuffer.getHeight());
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void end() {
        unbind();
    }

    public void endRender() {
        unbind();
    }

    /** Drops the caller's reference. */
    public void recycle(FrameBuffer frameBuffer) {
        if (frameBuffer != null) {
            frameBuffer.release();
        }
    }

    void onFree(FrameBuffer frameBuffer) {
        // Ignores buffers no longer listed, such as ones still in use when release ran, and
        // ignores repeats from a second release at zero.
        if (all.contains(frameBuffer) && !free.contains(frameBuffer)) {
            free.add(frameBuffer);
        }
    }

    public void beginFrame() {
        inFrame = true;
        frameSizes.clear();
    }

    public void endFrame() {
        inFrame = false;
        for (Iterator<FrameBuffer> it = free.iterator(); it.hasNext(); ) {
            FrameBuffer fb = it.next();
            if (!frameSizes.contains(((long) fb.getWidth() << 32) | fb.getHeight())) {
                it.remove();
                all.remove(fb);
                fb.destroy();
            }
        }
    }

    /** Frees every buffer made here, in use or not. */
    public void release() {
        for (FrameBuffer fb : all) {
            fb.destroy();
        }
        all.clear();
        free.clear();
    }
}
