/*
 * Ties one EGL surface to a Surface for the life of this object. The constructor creates it at
 * once; the caller then makes it current, draws, sets a time and swaps. release frees the EGL
 * surface before the Surface under it.
 */
package com.calvinia.muscle.editor.media.gl;

import android.opengl.EGLSurface;
import android.view.Surface;

import com.calvinia.muscle.editor.gl.egl.EglCore;

/**
 * An EGL window surface over a Surface (for example an encoder's input surface), made with an
 * EglCore. releaseSurface also releases the Surface when asked at creation.
 */
public class EglWindowSurface {
    private EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    private final boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /** Presentation time of the next swapped frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        if (eglCore != null) {
            // Because eglCore and surface are nulled below, a second call to release does nothing.
            eglCore.releaseSurface(eglSurface);
        }
        eglSurface = null;
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
        eglCore = null;
    }
}
