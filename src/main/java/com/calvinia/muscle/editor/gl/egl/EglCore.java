/*
 * The constructor sets up one EGL display, one config and one GLES2 context. The core then makes
 * window or pbuffer surfaces with that same config and switches which one is current. A typical
 * order is construct, create a surface, makeCurrent, draw, swapBuffers, then releaseSurface for
 * each surface before release, since release terminates the display those surfaces belong to.
 */
package com.calvinia.muscle.editor.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL14 display and GLES2 context, optionally sharing textures with another context, and the
 * surfaces made from it. FLAG_RECORDABLE asks for a config that a MediaCodec input surface takes.
 * Failures are logged with the EGL error, as the calls report them.
 */
public class EglCore {
    private static final String TAG = "EglCore";
    public static final int FLAG_RECORDABLE = 1;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;

    public EglCore(EGLContext sharedContext, int flags) {
        // Null means no sharing: EGL_NO_CONTEXT gives a context with its own textures and
        // programs.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions land in version[0] and version[1]; a failure is logged and
        // construction goes on.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            logError("eglInitialize");
        }
        boolean recordable = (flags & FLAG_RECORDABLE) != 0;
        // Without FLAG_RECORDABLE the recordable pair becomes EGL_NONE, 0, which ends the list
        // early, so the trailing EGL_NONE is only reached when the pair is present. Either way the
        // config asks for 8 bits per channel, alpha included, and GLES2 support.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, recordable ? 1 : 0,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is requested and the first is taken as given; count receives
        // how many matched.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, count, 0)) {
            logError("eglChooseConfig");
        }
        config = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
        logError("eglCreateContext");
    }

    /**
     * eglGetError reports the last EGL call on this thread, so this must run right after the call
     * it names; it only logs and never throws.
     */
    private static void logError(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            Log.e(TAG, op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    /** A window surface for a Surface or SurfaceTexture. */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0);
        logError("eglCreateWindowSurface");
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        logError("eglCreatePbufferSurface");
        return eglSurface;
    }

    public void makeCurrent(EGLSurface surface) {
        // The same surface is used for drawing and for reading, and GL calls on this thread target
        // it until the next makeCurrent.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            logError("eglMakeCurrent");
        }
    }

    public void makeNothingCurrent() {
        // Detaches the context and surfaces from this thread so another thread can make the
        // context current.
        if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            logError("eglMakeCurrent(none)");
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Returns EGL's result as is; a false is not logged, so a caller who wants the reason must
        // call eglGetError.
        return EGL14.eglSwapBuffers(display, surface);
    }

    /** Sets the time stamp (ns) the encoder gives the next frame of this surface. */
    public void setPresentationTime(EGLSurface surface, long nsecs) {
        // Must be called before swapBuffers for the frame it stamps; 33 ms is 33000000 ns.
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    public void releaseSurface(EGLSurface surface) {
        if (surface != null) {
            EGL14.eglDestroySurface(display, surface);
        }
    }

    /** Destroys the context and leaves the display; the core is unusable afterwards. */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound first so it is not current when destroyed and the thread's
            // EGL state is released; eglTerminate then frees what remains on the display.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Resetting the fields makes a second release skip the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
