/*
 * Records what the player renders into a video file by borrowing the player's decoder and renderer
 * and pointing the renderer at an EGL surface made from a VideoWriter's input surface. The
 * constructor snapshots the player's decoder listener, render target, position and view size.
 * startRecording then rewinds the decoder, prepares the writer and switches rendering, all on the
 * player's GL thread, and seekTo starts decoding. Each decoded frame flows through renderFrame and
 * encodeFrame into the writer. At end of stream the writer is finished and setupPipeline hands the
 * snapshot back to the player before completion is reported.
 */
package com.calvinia.muscle.editor.recording;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.decoder.MediaDecoder;
import com.calvinia.muscle.editor.media.encoder.VideoWriter;
import com.calvinia.muscle.editor.media.gl.EglWindowSurface;
import com.calvinia.muscle.editor.video.player.EditorPage;
import com.calvinia.muscle.editor.video.player.RenderTarget;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public class SurfaceRecorder {
    private static final String TAG = "n";

    /**
     * Monitor that renderFrame notifies after each frame and waitForFrame waits on, so
     * end-of-stream handling can wait for the last frame to be drawn.
     */
    private final Object lock = new Object();
    private RenderTarget renderTarget;
    private EditorPage renderer;
    /**
     * The player's own decoder listener, put back by setupPipeline; decoderCallback replaces it
     * while recording.
     */
    private MediaDecoder.DecoderListener decoderListener;
    private VideoWriter writer;
    private RecorderListener listener;
    private int width;
    private int height;
    /**
     * Holds the player's position from host.getPosition(), which setupPipeline seeks back to after
     * recording.
     */
    private long bitrate;
    private MediaDecoder decoder;
    private final VideoPlayer host;
    private Size size;
    /**
     * Wraps the writer's input surface; null until createEncoder succeeds and again after
     * releaseEncoder, and encodeFrame skips frames while it is null.
     */
    private EglWindowSurface eglSurface;

    /**
     * The snapshot is taken here, so the state restored later is the player's state when this
     * recorder was built, not when recording starts.
     */
    public SurfaceRecorder(VideoPlayer host) {
        this.host = host;
        loadConfig();
    }

    /**
     * Runs on the player's GL thread and does nothing if startRecording has not yet assigned a
     * decoder.
     */
    public void stopDecoder() {
        host.postOnGlThread(() -> {
            if (decoder != null) {
                decoder.stop();
            }
        });
    }

    /**
     * Reached when the decoder or the writer reports it stopped; finish(false) ends the file
     * without the end-of-stream path, and the encoder release is posted to the GL thread, so it
     * runs after the current task.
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
        releaseEncoder();
    }

    /**
     * Reports each frame to the decoder through onFrameRendered, called by renderFrame whether or
     * not drawing succeeded.
     */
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
     * Installed by createDecoder in place of the player's listener for the length of a recording.
     */
    private final MediaDecoder.DecoderListener decoderCallback = new MediaDecoder.DecoderListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surface, long pts, long realPts) {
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

        @Override
        public void onIdle() {
        }

        @Override
        public void onEndOfStream(long pts, long rawPts, boolean sync) {
            // Waits up to 2000 ms for renderFrame's notify so the last frame is encoded before the
            // file is finished; a notify sent before this wait begins is not remembered, so the
            // call can take the full 2000 ms.
            waitForFrame();
            if (writer != null) {
                writer.finish(true);
            }
            // The player is restored before listeners hear of completion, so a listener sees the
            // player back in its normal state.
            setupPipeline();

            if (listener != null) {
                listener.onCompleted(sync);
            }

            releaseEncoder();
        }

        @Override
        public void onStalled() {
            if (listener != null) {
                listener.onStalled();
            }
        }

        @Override
        public void onProgress(long posUs, long ptsUs, long durationUs, long index, long frameCount) {
            // posUs is dropped; ptsUs, durationUs, index and frameCount are passed on in that
            // order.
            if (listener != null) {
                listener.onProgress(ptsUs, durationUs, index, frameCount);
            }
        }

        @Override
        public void onFrameInfo(long index, long duration, long iFrameIndex, long pts, long dts, long realPts) {

        }
    };

    private final VideoWriter.WriterListener writerListener = new VideoWriter.WriterListener() {
        @Override
        public void onStopped() {
            stopAll();
        }
    };

    // hands the decoder and the render target back to the player
    private void setupPipeline() {
        try {
            decoder.setListener(decoderListener);
            host.setRenderTarget(renderTarget);
            // Seeks back to the position captured in loadConfig.
            decoder.seekTo(bitrate);
            renderer.setRecording(false);
            // Without a saved video size the view size is left as recording set it.
            if (size != null) {
                host.setViewSize(size.getWidth(), size.getHeight());
            }
            host.requestRender();
        } catch (Exception e) {
            // Errors are only printed, so onEndOfStream still reports completion and releases the
            // encoder.
            e.printStackTrace();
        }
    }


    /**
     * Reuses the player's decoder rather than creating one, rewinds it to its start time and
     * routes its callbacks here.
     */
    private void createDecoder() {
        decoder = host.getDecoder();
        decoder.seekTo(decoder.getStartTime());
        decoder.setListener(decoderCallback);
    }

    /**
     * Must run after startWriter, because it needs the writer's input surface and the output width
     * and height startWriter copied from it. Makes that surface current on the player's EglCore,
     * detaches the player's own render target and resizes the renderer to the output size; returns
     * false on any exception, leaving the prepared writer in place.
     */
    private boolean createEncoder() {
        try {
            // This local Size shadows the saved view size field, which stays unchanged.
            Size size = new Size(this.width, this.height);
            eglSurface = new EglWindowSurface(host.getEglCore(), writer.getInputSurface(), false);
            eglSurface.makeCurrent();

            host.setRenderTarget(null);
            renderer = host.getRenderer();
            renderer.onSizeChanged(size, size);
            renderer.setRecording(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void waitForFrame() {
        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A bitrate of zero or less from the decoder falls back to the player's default, and frameRate
     * -1 means take the source rate, with 30 used when the decoder reports zero or less; e.g. -1
     * with a source rate of 0 gives 30.
     */
    private boolean startWriter(String path, int width, int height, int frameRate) {
        int videoBitrate = decoder.getBitrate();
        videoBitrate = videoBitrate <= 0 ? host.getDefaultBitrate() : videoBitrate;
        if (frameRate == -1) {
            frameRate = decoder.getFrameRate();
            frameRate = frameRate <= 0 ? 30 : frameRate;
        }

        int orientation = decoder.getRotation();
        writer = new VideoWriter();
        boolean success = writer.prepare(path, width, height, frameRate, videoBitrate, decoder.getFormat(), orientation);
        if (success) {
            writer.setListener(writerListener);
            // The writer's dimensions are used from here on and may differ from the requested
            // ones.
            this.width = writer.getWidth();
            this.height = writer.getHeight();
        } else {
            writer = null;
        }
        return success;
    }

    private void loadConfig() {
        decoderListener = host.getDecoderListener();
        renderTarget = host.getRenderTarget();
        bitrate = host.getPosition();
        size = host.getVideoSize();
    }

    /**
     * Runs on the player's GL thread in the order decoder, writer, encoder; the && skips
     * createEncoder once startWriter fails. Decoding itself does not start here, only through
     * seekTo.
     */
    public void startRecording(String path, int width, int height, int sourceFrameRate) {
        host.runOnGlThread(() -> {
            createDecoder();
            boolean[] success = new boolean[1];
            success[0] = startWriter(path, width, height, sourceFrameRate);
            success[0] = success[0] && createEncoder();

            if (success[0]) {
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
     * Exceptions are caught so that pauseDecoder and notifyWaiters always run, keeping the decoder
     * moving and any waiter woken even when a frame fails to draw.
     */
    private void renderFrame(SurfaceTexture surface, long pts) {
        try {
            renderer.setTimestamp(pts);
            renderer.updateTexImage(surface);
            renderer.draw();
            encodeFrame(pts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pauseDecoder();
        notifyWaiters();
    }

    /**
     * Rewinds to the start time, then passes value and a 2000 argument to startDecoding.
     */
    public void seekTo(int value) {
        host.postOnGlThread(() -> {
            if (decoder != null) {
                decoder.seekTo(decoder.getStartTime());
                decoder.startDecoding(value, 2000);
            }
        });
    }

    /**
     * pts is multiplied by 1000 before it becomes the surface presentation time, e.g. 33333
     * becomes 33333000; the writer is notified before the buffer swap.
     */
    public void encodeFrame(long pts) {
        if (eglSurface == null) {
            Log.e(TAG, "notifyEncoder: encode surface is null");
            return;
        }
        eglSurface.setPresentationTime(pts * 1000);
        writer.notifyFrameAvailable();
        eglSurface.swapBuffers();
    }

    /**
     * Posted to the GL thread; nulling both fields makes a second call do nothing and makes
     * encodeFrame skip later frames.
     */
    public void releaseEncoder() {
        host.postOnGlThread(() -> {
            if (writer != null) {
                writer.release();
                writer = null;
            }
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
        });
    }

    /**
     * Set before startRecording to receive onStarted or onFailed.
     */
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }
}
