/*
 * Wraps a GL framebuffer and its colour texture, in three kinds that differ in who frees them.
 * allocate creates the texture when it is owned and missing or resized, and creates a framebuffer
 * attached to the current texture when none exists, leaving framebuffer 0 bound afterwards. bind
 * runs allocate and then binds this framebuffer. release uses counted to choose between dropping a
 * reference and destroying. destroy deletes the framebuffer and, only when owned, the texture.
 */
package com.calvinia.muscle.editor.render.gl.buffer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;

/**
 * A framebuffer object with an RGBA colour texture.
 * <p>
 * Standalone buffers (new FrameBuffer()) are bound with bind/setSize, which (re)allocate on a size
 * change, and release frees their GL objects. Pooled buffers (BufferPool.obtain) and wrapped
 * textures (wrap/fromTexture) are reference counted instead: they start at one reference,
 * retain adds one and release drops one; a pooled buffer goes back to its pool at zero.
 */
public class FrameBuffer {
    protected int frameBufferId = -1;
    protected int textureId = -1;
    protected int width;
    protected int height;

    /**
     * False only for wrapped textures, whose deletion is left to whoever created them.
     */
    private boolean ownsTexture = true;
    private boolean counted;
    private int retainCount;
    private BufferPool pool;

    public FrameBuffer() {
    }

    /** A buffer whose texture holds a copy of the bitmap; the bitmap may be recycled after. */
    public FrameBuffer(Bitmap bitmap) {
        // A null or recycled bitmap leaves textureId at -1 and size 0, so the first bind creates
        // an empty texture instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            textureId = GlUtil.createTexture(bitmap);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    /**
     * Allocates at once, so a pooled buffer has its texture and framebuffer before it is first
     * bound; obtain sets its reference count.
     */
    FrameBuffer(BufferPool pool, int width, int height) {
        this.pool = pool;
        this.counted = true;
        allocate(width, height);
    }

    /** Wraps a texture this buffer does not own, with one reference. -1 stands for no texture. */
    public static FrameBuffer wrap(int textureId, int width, int height) {
        FrameBuffer fb = new FrameBuffer();
        fb.textureId = textureId;
        fb.width = width;
        fb.height = height;
        fb.ownsTexture = false;
        fb.counted = true;
        fb.retainCount = 1;
        return fb;
    }

    public static FrameBuffer fromTexture(int textureId, int width, int height) {
        return wrap(textureId, width, height);
    }

    private void allocate(int w, int h) {
        // For an unowned texture only the recorded size changes, since that texture is never
        // replaced. An owned one is recreated on any size change, and its old framebuffer is
        // deleted so the new one attaches the new texture.
        if (ownsTexture && (textureId == -1 || w != width || h != height)) {
            if (textureId != -1) {
                GlUtil.deleteTexture(textureId);
            }
            textureId = GlUtil.createTexture(w, h);
            deleteFrameBuffer();
        }
        width = w;
        height = h;
        if (frameBufferId == -1) {
            int[] fbo = new int[1];
            GLES20.glGenFramebuffers(1, fbo, 0);
            frameBufferId = fbo[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            // Leaves framebuffer 0 bound; bind rebinds this one straight after.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void deleteFrameBuffer() {
        if (frameBufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = -1;
        }
    }

    /** Makes this the draw target at the given size. The caller sets the viewport. */
    public void bind(int width, int height) {
        allocate(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public void setSize(int width, int height) {
        bind(width, height);
    }

    public void bindFrameBuffer(int width, int height) {
        bind(width, height);
    }

    /** Draws go to the default (window) framebuffer again. */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void unbindFrameBuffer() {
        unbind();
    }

    public int getTextureId() {
        return textureId;
    }

    public int getTexture() {
        return textureId;
    }

    public int getAttachedTexture() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRetainCount() {
        return retainCount;
    }

    /** Adds a reference, for a pass that hands its input on as its output. */
    public void retain() {
        retainCount++;
    }

    void setRetainCount(int count) {
        retainCount = count;
    }

    /**
     * Drops a reference of a pooled or wrapped buffer (a pooled one returns to its pool at zero);
     * frees the GL objects of a standalone one.
     */
    public void release() {
        if (counted) {
            // The count never goes below zero. A wrapped buffer has no pool, so at zero nothing is
            // freed.
            if (retainCount > 0) {
                retainCount--;
            }
            if (retainCount == 0 && pool != null) {
                pool.onFree(this);
            }
            return;
        }
        destroy();
    }

    /** Frees the framebuffer and, when owned, its texture. */
    void destroy() {
        deleteFrameBuffer();
        if (ownsTexture && textureId != -1) {
            GlUtil.deleteTexture(textureId);
        }
        // width and height are kept, so a later bind of an owned buffer at the same size finds
        // textureId -1 and creates a new texture.
        textureId = -1;
    }
}
