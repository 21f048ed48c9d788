/*
 * Static helpers for the effect stages. getPool returns a new BufferPool on every call, never a
 * shared one. getSurfaceSize reads the size of the current EGL draw surface.
 */
package com.calvinia.muscle.editor.body.effect;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Size;

import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;

/**
 * Frame buffer pools for the effect stages. Every pool handed out belongs to the stage that asked
 * for it, which releases it with itself.
 */
final class FrameBufferFactory {
    private FrameBufferFactory() {
    }

    static BufferPool getPool() {
        return new BufferPool();
    }

    /**
     * Size of the surface the GL context of the calling thread draws to; 0 x 0 off the GL thread
     * or without a surface.
     */
    static Size getSurfaceSize() {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        int[] width = new int[1];
        int[] height = new int[1];
        // Without a current context or surface, the arrays keep their initial 0 and the result is
        // 0 x 0.
        if (display != null && surface != null && !surface.equals(EGL14.EGL_NO_SURFACE)) {
            EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, width, 0);
            EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, height, 0);
        }
        return new Size(width[0], height[0]);
    }
}
