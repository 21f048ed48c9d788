/*
 * Runs all EGL and drawing work for a preview on one HandlerThread. start creates the thread and
 * posts context creation; every later call posts a task, so tasks run one at a time in the order
 * posted, and the listener is always called on that thread. Attaching and detaching move the
 * context between the window surface and the offscreen surface. resetSurface asks the listener to
 * draw and then swaps. destroy tears everything down before the looper quits. Calls made before
 * start are dropped, since queue has no handler to post to.
 */
package com.calvinia.muscle.editor.render.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.calvinia.muscle.editor.gl.egl.EglCore;

/**
 * A GL thread for the image preview. It owns an EGL context that is current on its thread, on a
 * 1x1 offscreen surface until a window surface is attached. Every method posts its work to that
 * thread, so calls run in order. A render request (resetSurface) has the listener draw, then shows
 * the frame on the window surface if there is one.
 */
public class TextureRenderer {
    private static final String TAG = "TextureRenderer";

    public interface TextureListener {
        /** Draw the frame now; the EGL context is current. */
        void onTextureAvailable(SurfaceTexture target);

        void onReady();

        void onDestroy();

        void onResume();

        void onPause();

        void onError();
    }

    private HandlerThread thread;
    private Handler handler;
    private TextureListener listener;
    private EglCore eglCore;
    private EGLSurface offscreenSurface;
    private EGLSurface windowSurface;

    public void setListener(TextureListener listener) {
        this.listener = listener;
    }

    /** Starts the thread and makes the context current on it. */
    public void start() {
        // A second start is ignored, so only one thread and one context exist.
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("TextureRenderer");
        thread.start();
        handler = new Handler(thread.getLooper());
        queue(() -> {
            try {
                eglCore = new EglCore(null, 0);
                offscreenSurface = eglCore.createOffscreenSurface(1, 1);
                eglCore.makeCurrent(offscreenSurface);
                if (listener != null) {
                    listener.onReady();
                }
            } catch (RuntimeException e) {
                // On failure the listener gets onError instead of onReady. If EglCore itself
                // failed, eglCore stays null, and later attach and resetSurface tasks do nothing.
                Log.e(TAG, "start: " + e);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    public void queue(Runnable task) {
        if (handler != null && task != null) {
            handler.post(task);
        }
    }

    private void releaseWindow() {
        if (windowSurface != null && eglCore != null) {
            // Moves the context to the offscreen surface first, so the window surface is not
            // current when it is released.
            eglCore.makeCurrent(offscreenSurface);
            eglCore.releaseSurface(windowSurface);
        }
        windowSurface = null;
    }

    /**
     * Takes a Surface or a SurfaceTexture alike and hands it to createWindowSurface. Any previous
     * window is released first, and onResume fires only when a new window becomes current.
     */
    private void attach(Object surface) {
        releaseWindow();
        if (eglCore == null) {
            return;
        }
        if (surface == null) {
            eglCore.makeCurrent(offscreenSurface);
            return;
        }
        windowSurface = eglCore.createWindowSurface(surface);
        eglCore.makeCurrent(windowSurface);
        if (listener != null) {
            listener.onResume();
        }
    }

    /** Draws go to this window (a SurfaceView's surface) from now on. */
    public void attachSurface(Surface surface) {
        queue(() -> attach(surface));
    }

    /** Attaches a SurfaceTexture's window, or detaches the window when null. */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        queue(() -> attach(surfaceTexture));
    }

    /** The window surface is gone: draws go offscreen until another is attached. */
    public void release() {
        queue(this::releaseWindow);
    }

    /** Requests a frame: the listener draws, and the frame is shown on the window if any. */
    public void resetSurface(SurfaceTexture target) {
        queue(() -> {
            if (eglCore == null) {
                return;
            }
            if (listener != null) {
                listener.onTextureAvailable(target);
            }
            // Without a window, the listener's draw stays in the offscreen surface and nothing is
            // shown.
            if (windowSurface != null) {
                eglCore.swapBuffers(windowSurface);
            }
        });
    }

    public void pause() {
        queue(() -> {
            if (listener != null) {
                listener.onPause();
            }
        });
    }

    /** Frees the surfaces and the context, then ends the thread after the queued work. */
    public void destroy() {
        queue(() -> {
            releaseWindow();
            if (eglCore != null) {
                // The context is made current on no surface before its surfaces and then the
                // context itself are freed. quitSafely ends the looper once the tasks already due
                // have run.
                eglCore.makeNothingCurrent();
                eglCore.releaseSurface(offscreenSurface);
                eglCore.release();
                eglCore = null;
            }
            offscreenSurface = null;
            if (listener != null) {
                listener.onDestroy();
            }
            if (thread != null) {
                thread.quitSafely();
            }
        });
    }
}
