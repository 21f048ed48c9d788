/*
 * Drives decoding and rendering on one dedicated HandlerThread. The public calls post their work
 * to glHandler, so loads, seeks, play, pause and release run one at a time in call order. The
 * decoder hands each frame to decoderListener, which stamps the pipeline with the frame time,
 * latches and draws the frame, swaps it to the window surface and, while playing, paces the
 * decoder to the clock. The EditorPage gets renderHost, whose runOnGl redraws the current frame
 * after every settings change.
 */
package com.calvinia.muscle.editor.video.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvinia.muscle.editor.decoder.MediaDecoder;
import com.calvinia.muscle.editor.filter.FilterHost;
import com.calvinia.muscle.editor.gl.egl.EglCore;

/**
 * Plays a video through an EditorPage onto a SurfaceView. A GL thread owns the EGL context (on a
 * 1x1 offscreen surface until the view's surface exists), the pipeline and the decoder's output
 * texture; every operation is posted there in call order. Seeking shows the frame at the time;
 * playing decodes from the position to the end of the play range at the video's frame rate.
 */
public class VideoPlayer {
    private static final String TAG = "VideoPlayer";

    /**
     * STATE_IDLE holds until a load succeeds and again after release; drawFrame and play do
     * nothing in it.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;

    private final HandlerThread glThread;
    private final Handler glHandler;
    private EglCore eglCore;
    private EGLSurface offscreenSurface;
    private EGLSurface windowSurface;

    private MediaDecoder decoder;
    private EditorPage renderer;
    /**
     * When false, release leaves the pipeline to whoever supplied it.
     */
    private boolean releaseRenderer;
    private RenderTarget listener;

    /**
     * These three are volatile because their getters may be called off the GL thread.
     */
    private volatile int state = STATE_IDLE;
    private volatile boolean seeking;
    private volatile long positionUs;
    private long startUs;
    /**
     * -1 means no end has been set; the first successful open replaces it with the duration.
     */
    private long endUs = -1;
    /**
     * The pacing anchor: uptime in milliseconds and frame time in microseconds at the moment play
     * started.
     */
    private long playStartClock;
    private long playStartPts;
    private Size videoSize = new Size(0, 0);
    /**
     * Null until set; getOutputSize and applySizes fall back to videoSize.
     */
    private Size outputSize;
    private Size viewSize;

    public VideoPlayer() {
        glThread = new HandlerThread("VideoPlayerGL");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        // Posted first, so every later task finds a current context. The 1x1 offscreen surface
        // lets GL work start before the view's surface exists.
        glHandler.post(() -> {
            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            offscreenSurface = eglCore.createOffscreenSurface(1, 1);
            eglCore.makeCurrent(offscreenSurface);
        });
    }

    // ---- setup ----

    public void setRenderer(EditorPage renderer, boolean releasable) {
        this.renderer = renderer;
        this.releaseRenderer = releasable;
    }

    public EditorPage getRenderer() {
        return renderer;
    }

    public EditorPage getCurrentPage() {
        return renderer;
    }

    public EditorPage getPreview() {
        return renderer;
    }

    public void setListener(RenderTarget listener) {
        this.listener = listener;
    }

    public void setCallback(PlayerCallback callback) {
        this.listener = callback;
    }

    /** The listener, or null to silence the player (while another user borrows its decoder). */
    public void setRenderTarget(RenderTarget target) {
        this.listener = target;
    }

    public RenderTarget getRenderTarget() {
        return listener;
    }

    public void setRenderView(SurfaceView view) {
        // Only the callback is registered; drawing reaches the view once surfaceCreated has made
        // its window surface current.
        view.getHolder().addCallback(surfaceCallback);
    }

    public void setSurfaceView(SurfaceView view) {
        setRenderView(view);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            glHandler.post(() -> {
                // Any previous window surface is released first, so at most one exists.
                releaseWindow();
                if (eglCore != null) {
                    windowSurface = eglCore.createWindowSurface(holder.getSurface());
                    eglCore.makeCurrent(windowSurface);
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Both calls post, so the size is applied before the redraw runs.
            setViewSize(width, height);
            requestRender();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            glHandler.post(VideoPlayer.this::releaseWindow);
        }
    };

    private void releaseWindow() {
        if (windowSurface != null && eglCore != null) {
            // The offscreen surface is made current first, so the window surface is not current
            // when it is released.
            eglCore.makeCurrent(offscreenSurface);
            eglCore.releaseSurface(windowSurface);
        }
        windowSurface = null;
    }

    private final FilterHost renderHost = new FilterHost() {
        @Override
        public void runOnGl(Runnable runnable) {
            // Each stage setting is followed by a redraw, so a paused video shows the change at
            // once.
            glHandler.post(() -> {
                runnable.run();
                drawFrame();
            });
        }

        @Override
        public void runOnGlFirst(Runnable runnable) {
            // Jumps ahead of all queued work and draws nothing.
            glHandler.postAtFrontOfQueue(runnable);
        }

        @Override
        public void runOnGlLast(Runnable runnable) {
            glHandler.post(runnable);
        }

        @Override
        public Size getOutputSize() {
            // Before the view reports its size, the video size is used.
            return viewSize != null ? viewSize : videoSize;
        }
    };

    // ---- loading ----

    public void load(String path) {
        glHandler.post(() -> open(null, path));
    }

    public void loadFromPath(String path) {
        load(path);
    }

    public void load(Context context, Uri uri) {
        glHandler.post(() -> open(context, uri));
    }

    public void loadFromUri(Context context, Uri uri) {
        load(context, uri);
    }

    private void open(Context context, Object source) {
        if (decoder != null) {
            // Only one decoder exists; the old one is released before the new one is made.
            decoder.release();
        }
        decoder = new MediaDecoder();
        boolean ok;
        // When a Context is given, URIs other than file URIs open through the ContentResolver.
        // File URIs, plain paths and URIs without a Context go to the decoder by path, and a null
        // path fails.
        if (source instanceof Uri && !"file".equals(((Uri) source).getScheme()) && context != null) {
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor((Uri) source, "r")) {
                ok = pfd != null && decoder.prepare(pfd.getFileDescriptor(), null);
            } catch (Exception e) {
                Log.e(TAG, "open: " + e);
                ok = false;
            }
        } else {
            String path = source instanceof Uri ? ((Uri) source).getPath() : (String) source;
            ok = path != null && decoder.prepare(path, null);
        }
        // Sent for success or failure before any pipeline setup.
        if (listener != null) {
            listener.onDecoderReady(ok);
        }
        if (ok && renderer != null) {
            int rotation = decoder.getRotation();
            // For a rotation of 90 or 270 the width and height swap; for example, a 1920x1080
            // stream with rotation 90 becomes 1080x1920.
            videoSize = rotation % 180 == 0
                    ? new Size(decoder.getWidth(), decoder.getHeight())
                    : new Size(decoder.getHeight(), decoder.getWidth());
            // init must come before getInputTextureId, because the input stage and its texture are
            // made during init. The host is set so that stage settings post to this thread.
            renderer.init();
            renderer.setHost(renderHost);
            decoder.bindOutputTexture(renderer.getInputTextureId(), glHandler);
            decoder.setListener(decoderListener);
            // A range set before the load is kept; otherwise the range ends at the duration.
            endUs = endUs < 0 ? decoder.getDuration() : endUs;
            decoder.setRange(startUs, endUs);
            applySizes();
            state = STATE_PREPARED;
        } else if (renderer == null) {
            // A decoder that opens with no pipeline is still reported as a failure.
            ok = false;
        }
        if (listener != null) {
            listener.onPrepared(ok);
            if (ok) {
                listener.onReady();
            }
        }
        if (ok) {
            // Shows the first frame of the range right after loading.
            showFrame(startUs);
        }
    }

    private void applySizes() {
        // Does nothing until the video size is known. It passes the view size, or else the edit
        // size, and then the edit size, or else the video size.
        if (renderer == null || videoSize.getWidth() <= 0) {
            return;
        }
        Size input = outputSize != null ? outputSize : videoSize;
        renderer.onSizeChanged(viewSize != null ? viewSize : input, input);
    }

    // ---- rendering ----

    private void drawFrame() {
        // Nothing is drawn before a successful load or after release.
        if (renderer == null || eglCore == null || state == STATE_IDLE) {
            return;
        }
        renderer.draw();
        // Without a window surface the frame is drawn offscreen and never shown.
        if (windowSurface != null) {
            eglCore.swapBuffers(windowSurface);
        }
    }

    /** Draws the current frame again. */
    public void requestRender() {
        glHandler.post(this::drawFrame);
    }

    public void setViewSize(int width, int height) {
        glHandler.post(() -> {
            viewSize = new Size(width, height);
            applySizes();
        });
    }

    /** The size frames are edited at (a crop of the video). */
    public void setOutputSize(int width, int height) {
        glHandler.post(() -> {
            outputSize = new Size(width, height);
            applySizes();
        });
    }

    public Size getOutputSize() {
        return outputSize != null ? outputSize : videoSize;
    }

    private final MediaDecoder.DecoderListener decoderListener = new MediaDecoder.DecoderListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surface, long pts, long realPts) {
            if (renderer != null) {
                // The timestamp is set before latching and drawing, so the stages read their
                // segments for this very frame.
                renderer.setTimestamp(pts);
                renderer.updateTexImage(surface);
            }
            positionUs = pts;
            drawFrame();
            // Cleared only after the frame is drawn, which lets the next rough seek through.
            seeking = false;
            if (listener != null) {
                listener.onFrameUpdate(pts, startUs, positionUs, endUs, getDuration());
            }
            if (state == STATE_PLAYING) {
                // keeps the frames at the video's pace
                long due = playStartClock + (pts - playStartPts) / 1000;
                long wait = Math.max(0, due - SystemClock.uptimeMillis());
                // While playing, the decoder hears onFrameRendered only when the frame is due;
                // otherwise it hears it at once.
                glHandler.postDelayed(() -> {
                    // The decoder may have been released during the delay.
                    if (decoder != null) {
                        decoder.onFrameRendered();
                    }
                }, wait);
            } else if (decoder != null) {
                decoder.onFrameRendered();
            }
        }

        @Override
        public boolean onSample(byte[] data, long pts) {
            return true;
        }

        @Override
        public void onStopped() {
            // Posted so the listener hears this on the GL thread.
            glHandler.post(() -> {
                if (listener != null) {
                    listener.onPlaybackStopped();
                }
            });
        }

        @Override
        public void onIdle() {
            if (listener != null) {
                listener.onIdle();
            }
        }

        @Override
        public void onEndOfStream(long pts, long rawPts, boolean sync) {
            glHandler.post(() -> {
                // Marking the player paused lets a later play see the position at the end and
                // start again from startUs.
                state = STATE_PAUSED;
                if (listener != null) {
                    listener.onPlayPaused();
                    listener.onCompleted();
                }
            });
        }

        @Override
        public void onStalled() {
        }

        @Override
        public void onProgress(long posUs, long ptsUs, long durationUs, long index, long frameCount) {
            if (listener != null) {
                // The listener gets the frame's pts as the position.
                listener.onProgress(ptsUs, getDuration(), startUs, endUs);
            }
        }

        @Override
        public void onFrameInfo(long index, long duration, long iFrameIndex, long pts, long dts, long realPts) {
        }
    };

    public MediaDecoder.DecoderListener getDecoderListener() {
        return decoderListener;
    }

    // ---- playback ----

    private void showFrame(long timeUs) {
        if (decoder == null) {
            return;
        }
        // Set before the seek and left true until onFrameAvailable clears it, unless decodeFrame
        // returns false.
        seeking = true;
        decoder.seekTo(timeUs);
        positionUs = timeUs;
        if (!decoder.decodeFrame(timeUs)) {
            seeking = false;
        }
    }

    /**
     * Shows the frame at timeUs (kept inside the play range). A rough seek while dragging skips
     * requests that come while the last one is still decoding.
     */
    public void seekTo(long timeUs, boolean precise) {
        // Checked on the caller's thread, so a drag firing many rough seeks drops those made while
        // a frame is still pending; a precise seek always goes through.
        if (!precise && seeking) {
            return;
        }
        glHandler.post(() -> {
            if (state == STATE_PLAYING) {
                // Playback is paused first, so the decoder is stopped before the seek.
                pauseNow();
            }
            long end = endUs > 0 ? endUs : getDuration();
            // Example: with a range of 1,000,000 to 5,000,000 µs, a request at 7,000,000 shows
            // 5,000,000 and one at 200,000 shows 1,000,000.
            showFrame(Math.max(startUs, Math.min(timeUs, end)));
        });
    }

    public void setPlayRange(long startUs, long endUs) {
        glHandler.post(() -> {
            // A negative start becomes 0. An end of 0 or less makes seeks and play use the
            // duration instead.
            this.startUs = Math.max(0, startUs);
            this.endUs = endUs;
            if (decoder != null) {
                decoder.setRange(this.startUs, endUs);
            }
        });
    }

    public void play() {
        glHandler.post(() -> {
            // Ignored before a load, after release, or while already playing.
            if (decoder == null || state == STATE_PLAYING || state == STATE_IDLE) {
                return;
            }
            long end = endUs > 0 ? endUs : getDuration();
            // Within one frame of the end, play rewinds to the range start. At 30 fps the interval
            // is 33,333 µs, so with an end of 5,000,000 any position at or after 4,966,667
            // restarts.
            if (positionUs >= end - getFrameIntervalUs()) {
                decoder.seekTo(startUs);
                positionUs = startUs;
            } else {
                decoder.seekTo(positionUs);
            }
            state = STATE_PLAYING;
            // The anchors are taken after the seek; onFrameAvailable paces frames against them.
            playStartClock = SystemClock.uptimeMillis();
            playStartPts = positionUs;
            decoder.startDecoding(getFrameRate(), 2000L);
            if (listener != null) {
                listener.onPlayResumed();
            }
        });
    }

    private void pauseNow() {
        if (decoder != null) {
            // The decoder is stopped even when not playing, but the listener hears only a real
            // pause.
            decoder.stop();
        }
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            if (listener != null) {
                listener.onPlayPaused();
            }
        }
    }

    public void pause() {
        glHandler.post(this::pauseNow);
    }

    public void postOnGlThread(Runnable runnable) {
        glHandler.post(runnable);
    }

    public void runOnGlThread(Runnable runnable) {
        // On the GL thread itself the runnable runs at once instead of waiting behind queued
        // tasks.
        if (Thread.currentThread() == glThread) {
            runnable.run();
        } else {
            glHandler.post(runnable);
        }
    }

    /** Stops playback and frees the decoder, the pipeline (when owned) and the GL context. */
    public void release() {
        // The pipeline is released while the context is still current, then the window surface,
        // the offscreen surface and EGL in that order. quitSafely lets messages that are already
        // due run and drops delayed ones such as pending frame pacing; anything posted afterwards
        // never runs.
        glHandler.post(() -> {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (renderer != null && releaseRenderer) {
                renderer.release();
            }
            releaseWindow();
            if (eglCore != null) {
                eglCore.makeNothingCurrent();
                eglCore.releaseSurface(offscreenSurface);
                eglCore.release();
                eglCore = null;
            }
            state = STATE_IDLE;
            if (listener != null) {
                listener.onContextShutdown();
            }
            glThread.quitSafely();
        });
    }

    // ---- state ----

    public MediaDecoder getDecoder() {
        return decoder;
    }

    public EglCore getEglCore() {
        return eglCore;
    }

    /** What the edit session reports to the export (EditSession.getPlayerStatus): the source's frame rate. */
    public int getState() {
        return getFrameRate();
    }

    public boolean isPrepared() {
        return state != STATE_IDLE;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isSeeking() {
        return seeking;
    }

    /** Busy: playing or still showing a requested frame. */
    public boolean isReady() {
        // True while playing or while a requested frame has not yet been drawn.
        return state == STATE_PLAYING || seeking;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public Size getSize() {
        return videoSize;
    }

    public long getCurrentTimeUs() {
        return positionUs;
    }

    public long getCurrentTime() {
        return positionUs;
    }

    public long getPosition() {
        return positionUs;
    }

    public long getPositionUs() {
        return positionUs;
    }

    public long getDuration() {
        return decoder != null ? decoder.getDuration() : 0;
    }

    public long getDurationUs() {
        return getDuration();
    }

    public int getFrameRate() {
        // Falls back to 30 when the decoder is missing or reports no rate, which also keeps
        // getFrameIntervalUs from dividing by zero.
        return decoder != null && decoder.getFrameRate() > 0 ? decoder.getFrameRate() : 30;
    }

    public long getFrameIntervalUs() {
        // Integer division: 30 fps gives 33,333 µs.
        return 1000000L / getFrameRate();
    }

    public long getFrameCount() {
        // Multiplies before dividing so no precision is lost; 10,000,000 µs at 30 fps gives 300.
        return getDuration() * getFrameRate() / 1000000L;
    }

    public int getBitrate() {
        return decoder != null ? decoder.getBitrate() : -1;
    }

    /** For a source without a bit rate: about 0.2 bit a pixel a frame. */
    public int getDefaultBitrate() {
        Size size = getOutputSize();
        // Computed in long, with a floor of 1,000,000. For example, 1080x1920 at 30 fps gives
        // 12,441,600, while 320x240 at 30 gives 460,800 and is raised to 1,000,000.
        return (int) Math.max(1000000L, (long) size.getWidth() * size.getHeight() * getFrameRate() / 5);
    }
}
