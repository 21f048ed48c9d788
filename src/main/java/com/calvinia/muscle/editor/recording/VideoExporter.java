/*
 * Transcodes a media file on its own HandlerThread with its own EGL context. startExport prepares
 * a MediaDecoder, and in the decoder's ready callback it derives bitrate and frame rate and
 * prepares a VideoWriter; it then makes an EGL window surface on the writer's input current and
 * binds the decoder's output to the renderer's input texture. drainDecoder starts decoding, and
 * each frame goes through renderFrame and encodeFrame into the writer. End of stream or a stop
 * from either side calls stopExport, which releases everything and quits the thread, so an
 * instance handles one export.
 */
package com.calvinia.muscle.editor.recording;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.calvinia.muscle.editor.decoder.MediaDecoder;
import com.calvinia.muscle.editor.media.encoder.VideoWriter;
import com.calvinia.muscle.editor.filter.FilterHost;
import com.calvinia.muscle.editor.gl.egl.EglCore;
import com.calvinia.muscle.editor.media.gl.EglWindowSurface;
import com.calvinia.muscle.editor.video.player.EditorPage;

import java.io.File;

public class VideoExporter {
    /**
     * Monitor shared by renderFrame's notify and waitForFrame.
     */
    private final Object lock = new Object();
    private MediaDecoder decoder;
    private EditorPage renderer; // GPU renderer
    private VideoWriter writer;
    /**
     * Only when true does releaseRenderer release the renderer; otherwise the caller keeps
     * ownership.
     */
    private boolean rendererReleasable;
    private EglCore eglCore;
    /**
     * Null after stopExport quits the thread, after which postToEncodeThread drops every task.
     */
    private Handler handler;
    private EglWindowSurface windowSurface;

    /**
     * -1 until configureRates runs, and stays -1 when file size or duration is unknown; it is
     * passed to the writer as is.
     */
    private int bitrate = -1;
    /**
     * 30 is kept whenever the decoder reports a frame rate of zero or less; the value also goes to
     * startDecoding.
     */
    private int frameRate = 30;
    private int width;
    private int height;
    private ExportListener listener;

    /**
     * Each instance starts its own thread immediately; only stopExport ends it.
     */
    public VideoExporter() {
        startEncodeThread();
    }

    /**
     * Runs after initEgl, so the writer's surface is current while the renderer initialises;
     * decoder frames are bound to the renderer's input texture and delivered on the encode
     * thread's handler, and the renderer is sized to the writer's output.
     */
    private void setupRenderer() {
        renderer.init();
        renderer.setFilterHost(glExecutor);
        int textureId = renderer.getInputTextureId();
        decoder.bindOutputTexture(textureId, handler);

        Size size = new Size(width, height);
        renderer.onSizeChanged(size, size);
    }

    private void startEncodeThread() {
        HandlerThread thread = new HandlerThread("encodeGLThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Needs the writer, so it runs only after startWriter succeeded; returns false instead of
     * throwing.
     */
    private boolean initEgl() {
        try {
            eglCore = new EglCore(null, 1);
            windowSurface = new EglWindowSurface(eglCore, writer.getInputSurface(), false);
            windowSurface.makeCurrent();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void pauseDecoder() {
        if (decoder != null) {
            decoder.onFrameRendered();
        }
    }

    private void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Each release method nulls its field, so a second call does nothing.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    private void releaseRenderer() {
        if (renderer != null && rendererReleasable) {
            renderer.release();
            renderer = null;
        }
    }

    private void releaseWriter() {
        if (writer != null) {
            writer.release();
            writer = null;
        }
    }

    /**
     * The context is detached before the window surface and then the core are released.
     */
    private void releaseEgl() {
        if (eglCore != null) {
            eglCore.makeNothingCurrent();
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Waits up to 1000 ms; a notify that arrives before the wait begins is lost, so this can take
     * the full second.
     */
    private void waitForFrame() {
        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached from the writer's stop or the decoder's onStopped; finish(false) ends the file
     * without the end-of-stream path, and stopExport queues the releases behind the current task.
     */
    private void stopAll() {
        if (decoder != null) {
            decoder.stop();
        }
        if (writer != null) {
            writer.finish(false);
        }
        if (listener != null) {
            listener.onStopped();
        }
        stopExport();
    }

    /******************************************************************************
     *                               Actions and Callbacks                                    *
     ******************************************************************************/

    public void startExport(String path, String outputPath, int width, int height) {
        // Runs the whole setup on the encode thread, where the EGL context and decoder callbacks
        // live.
        postToEncodeThread(() -> {
            boolean[] success = new boolean[1];

            // the decoder and the writer must both be ready
            boolean ready = startDecoder(path, () -> {
                // Passing path as the source makes the bitrate come from the input file's size;
                // success[0] is read only after prepare returns, so the writer result counts only
                // if onReady has run by then.
                configureRates(null, path);
                success[0] = startWriter(outputPath, width, height);
            }) && success[0];

            if (ready) {
                ready = initEgl();
            }

            if (ready) { // both decoder, render and encoder are ready
                // create renderer
                setupRenderer();
                // The listener is attached last, so no frame reaches renderFrame before the
                // renderer is set up; decoding itself starts only with drainDecoder.
                decoder.setListener(decoderListener);
            } else { // release the resources
                releaseDecoder();
                releaseWriter();
                releaseEgl();
                releaseRenderer();
            }

            // callback
            if (ready) {
                if (listener != null) {
                    listener.onStarted();
                }
            } else {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Posted behind any queued work; quitting the looper at the end makes this instance unusable,
     * since later posts are dropped.
     */
    public void stopExport() {
        postToEncodeThread(() -> {
            releaseDecoder();
            releaseWriter();
            releaseRenderer();
            releaseEgl();

            if (handler != null) {
                handler.getLooper().quit();
                handler = null;
            }
        });
    }

    /**
     * Starts decoding with the configured frame rate and a 5000L argument; does nothing before
     * startExport or after stopExport.
     */
    public void drainDecoder() {
        postToEncodeThread(() -> {
            if (decoder != null) {
                decoder.startDecoding(frameRate, 5000L);
            }
        });
    }

    public void stopDecoder() {
        postToEncodeThread(() -> {
            if (decoder != null) {
                decoder.stop();
            }
        });
    }

    /******************************************************************************
     *                               Functions                                    *
     ******************************************************************************/

    public void setRenderer(EditorPage renderer, boolean releasable) {
        this.renderer = renderer;
        this.rendererReleasable = releasable;
    }

    /**
     * Runs inside the decoder's ready callback, so the decoder's frame rate is known; startWriter
     * depends on both values being set first.
     */
    private void configureRates(Context context, Object source) {
        bitrate = computeBitrate(context, source);
        // set to decoding frame rate first
        int decodedFrameRate = decoder.getFrameRate();
        frameRate = decodedFrameRate <= 0 ? frameRate : decodedFrameRate;
    }

    private boolean startDecoder(String path, Runnable onReady) {
        decoder = new MediaDecoder();
        return decoder.prepare(path, onReady);
    }

    private boolean startWriter(String outputPath, int width, int height) {
        int orientation = decoder.getRotation();
        writer = new VideoWriter();
        boolean success = writer.prepare(outputPath, width, height, frameRate, bitrate, decoder.getFormat(), orientation);
        if (success) {
            writer.setListener(writerListener);
            this.width = writer.getWidth();
            // Output width and height come from the writer and may differ from the requested ones;
            // setupRenderer and getOutputSize use these.
            this.height = writer.getHeight();
        } else {
            writer = null;
        }
        return success;
    }

    /**
     * Divides the file size in bits by the duration. E.g. 10,000,000 bytes gives 80,000,000 bits;
     * with a duration of 20,000,000, duration / 1000 is 20,000, 80,000,000 / 20,000 is 4,000, and
     * times 1000 gives 4,000,000. A missing or empty file, or getStatSize returning -1, leaves -1.
     */
    private int computeBitrate(Context context, Object source) {
        long fileSize = -1;
        if (source instanceof String) {
            File file = new File((String) source);
            if (file.exists() && file.length() > 0) {
                fileSize = file.length() * 8;
            }
        } else if (source instanceof ParcelFileDescriptor) {
            ParcelFileDescriptor pfd = (ParcelFileDescriptor) source;
            fileSize = pfd.getStatSize() * 8;
        }

        long duration = getDuration();
        if (fileSize > 0 && duration > 0) {
            return (int) (fileSize / (duration / 1000) * 1000);
        }
        return -1;
    }

    /**
     * Exceptions are caught so that pauseDecoder and notifyWaiters always run; runOnGl also calls
     * this to redraw, so a redraw is encoded and reported to the decoder as another frame.
     */
    private void renderFrame(SurfaceTexture surfaceTexture, long pts) {
        try {
            renderer.setTimestamp(pts);
            renderer.updateTexImage(surfaceTexture);
            renderer.draw();
            encodeFrame(pts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pauseDecoder();
        notifyWaiters();
    }

    /**
     * pts times 1000 becomes the presentation time; here the buffer is swapped before the writer
     * is notified. There is no null check, so it relies on initEgl having succeeded.
     */
    public void encodeFrame(long pts) {
        windowSurface.setPresentationTime(pts * 1000);
        windowSurface.swapBuffers();
        writer.notifyFrameAvailable();
    }

    /******************************************************************************
     *                                 Public                                     *
     ******************************************************************************/

    public void postToEncodeThread(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * -1 before a decoder exists or after it was released.
     */
    public long getDuration() {
        return decoder != null ? decoder.getDuration() : -1;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /******************************************************************************
     *                               Listeners and Callbacks                                    *
     ******************************************************************************/

    private final VideoWriter.WriterListener writerListener = () -> stopAll();

    private final MediaDecoder.DecoderListener decoderListener = new MediaDecoder.DecoderListener() {
        @Override
        public void onIdle() {
        }

        @Override
        public void onEndOfStream(long pts, long rawPts, boolean sync) {
            waitForFrame();
            if (writer != null) {
                writer.finish(true);
            }

            if (listener != null) {
                listener.onCompleted(sync);
            }

            // After completion everything is released and the encode thread ends.
            stopExport();
        }

        @Override
        public void onStalled() {
            if (listener != null) {
                listener.onStalled();
            }
        }

        @Override
        public void onProgress(long pts, long rawPts, long duration, long frameIndex, long streamDTS) {
            if (listener != null) {
                // Forwards rawPts, duration, frameIndex and streamDTS as the listener's pts,
                // duration, output count and decoded count.
                listener.onProgress(rawPts, duration, frameIndex, streamDTS);
            }
        }

        @Override
        public void onFrameInfo(long index, long duration, long frameIndex, long rawPts, long streamDTS, long flags) {

        }

        @Override
        public void onFrameAvailable(SurfaceTexture surface, long pts, long rawPts) {
            renderFrame(surface, pts);
        }

        @Override
        public boolean onSample(byte[] data, long pts) {
            // Accepts every sample when there is no writer; otherwise the writer decides.
            return writer == null || writer.writeSample(data, pts);
        }

        @Override
        public void onStopped() {
            stopAll();
        }
    };

    /**
     * Given to the renderer in setupRenderer so filter work runs on the encode thread.
     */
    private final FilterHost glExecutor = new FilterHost() {
        @Override
        public void runOnGl(Runnable taskMustRunOnGl) {
            // draw the same image
            postToEncodeThread(() -> {
                taskMustRunOnGl.run();
                if (decoder != null && decoder.getSurfaceTexture() != null) {
                    renderFrame(decoder.getSurfaceTexture(), decoder.getCurrentPts());
                }
            });
        }

        @Override
        public void runOnGlFirst(Runnable taskMustRunOnGl) {
            // Queues the task with no redraw.
            if (handler != null) {
                handler.post(taskMustRunOnGl);
            }
        }

        @Override
        public void runOnGlLast(Runnable taskMustRunOnGl) {
            // Every call throws; only runOnGl and runOnGlFirst queue work.
            throw new UnsupportedOperationException("?");
        }

        @Override
        public Size getOutputSize() {
            // Reports the writer's output size, which is 0 by 0 before startWriter succeeds.
            return new Size(width, height);
        }
    };
}
