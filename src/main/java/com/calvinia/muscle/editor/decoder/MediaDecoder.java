package com.calvinia.muscle.editor.decoder;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;

/**
 * Decodes a video file onto a SurfaceTexture (through VideoDecoder) and paces the frames: each
 * decoded frame is announced to the listener, and decoding goes on once the frame has been drawn
 * (onFrameRendered) or the wait times out. Decoding runs on its own thread between startDecoding
 * and the end of the stream or stop.
 */
public class MediaDecoder {
    private static final String TAG = "MediaDecoder";

    public interface DecoderListener {
        /** A frame is ready on the surface texture; call onFrameRendered once drawn. */
        void onFrameAvailable(SurfaceTexture surface, long pts, long realPts);

        /** An audio sample of the source; false stops decoding. */
        boolean onSample(byte[] data, long pts);

        void onStopped();

        void onIdle();

        void onEndOfStream(long pts, long rawPts, boolean sync);

        /** A frame was not drawn in time. */
        void onStalled();

        void onProgress(long posUs, long ptsUs, long durationUs, long index, long frameCount);

        void onFrameInfo(long index, long duration, long iFrameIndex, long pts, long dts, long realPts);
    }

    private final VideoDecoder decoder = new VideoDecoder();
    private final Object frameLock = new Object();
    private DecoderListener listener;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean prepared;
    private boolean started;
    private volatile boolean running;
    private boolean frameRendered;
    private Thread decodeThread;
    private long startTimeUs;
    private long endTimeUs = -1;
    private volatile long positionUs;
    private volatile long currentPts;

    /** Opens the file; onReady runs once it is known (frame rate, rotation, duration ...). */
    public boolean prepare(String path, Runnable onReady) {
        prepared = decoder.initFromPath(path);
        if (prepared && onReady != null) {
            onReady.run();
        }
        return prepared;
    }

    /** Same, for an opened file (a content Uri's descriptor). */
    public boolean prepare(FileDescriptor fd, Runnable onReady) {
        prepared = decoder.initFromFd(fd);
        if (prepared && onReady != null) {
            onReady.run();
        }
        return prepared;
    }

    /**
     * Decodes into a SurfaceTexture on the GL texture (an external texture of the calling GL
     * thread); its frame callbacks arrive on handler.
     */
    public void bindOutputTexture(int textureId, Handler handler) {
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(st -> {
            if (listener != null) {
                listener.onFrameAvailable(st, currentPts, currentPts);
            }
        }, handler);
        surface = new Surface(surfaceTexture);
        started = prepared && decoder.startDecoder(surface);
        if (!started) {
            Log.e(TAG, "bindOutputTexture: decoder not started");
        }
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** Limits decoding to start..end (end -1: to the end of the file). */
    public void setRange(long startUs, long endUs) {
        startTimeUs = Math.max(0, startUs);
        endTimeUs = endUs;
    }

    public long getStartTime() {
        return startTimeUs;
    }

    /** The time the written stream counts from: the start of the range. */
    public long getFormat() {
        return startTimeUs;
    }

    public long getCurrentPts() {
        return currentPts;
    }

    public long getDuration() {
        return decoder.getDurationUs();
    }

    public int getBitrate() {
        return decoder.getBitrate();
    }

    public int getFrameRate() {
        return decoder.getFrameRate();
    }

    public int getRotation() {
        return decoder.getRotation();
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    /** Where decoding goes on from; the next decoded frame is the one at or after it. */
    public void seekTo(long timeUs) {
        positionUs = Math.max(0, timeUs);
        if (started) {
            synchronized (decoder) {
                decoder.seekTo(positionUs);
            }
        }
    }

    /** Decodes the frame at timeUs onto the surface; false when none came out. */
    public boolean decodeFrame(long timeUs) {
        if (!started) {
            return false;
        }
        synchronized (decoder) {
            int result = decoder.decodeFrameAt(timeUs);
            if (result == 3) {
                currentPts = decoder.getCurrentTimeUs();
                positionUs = currentPts;
                return true;
            }
            return false;
        }
    }

    /** The frame announced last has been drawn: decoding may go on. */
    public void onFrameRendered() {
        synchronized (frameLock) {
            frameRendered = true;
            frameLock.notifyAll();
        }
    }

    public void startDecoding(int frameRate, int timeoutMs) {
        startDecoding(frameRate, (long) timeoutMs);
    }

    /**
     * Decodes every frame from the current position, waiting up to timeoutMs for each to be
     * drawn. Ends with onEndOfStream at the end (of the range), or onStopped after stop.
     */
    public void startDecoding(int frameRate, long timeoutMs) {
        if (!started || running) {
            return;
        }
        running = true;
        long intervalUs = frameRate > 0 ? 1000000L / frameRate : decoder.getFrameIntervalUs();
        decodeThread = new Thread(() -> decodeLoop(intervalUs, timeoutMs), "MediaDecoder");
        decodeThread.start();
    }

    private void decodeLoop(long intervalUs, long timeoutMs) {
        long index = 0;
        long total = Math.max(1, (getDuration() - startTimeUs) / Math.max(1, intervalUs));
        long target = positionUs;
        int misses = 0;
        while (running) {
            int result;
            synchronized (decoder) {
                result = decoder.decodeFrameAt(target);
            }
            boolean ended = result == 2 || (endTimeUs > 0 && decoder.getCurrentTimeUs() > endTimeUs);
            if (ended) {
                running = false;
                if (listener != null) {
                    listener.onEndOfStream(currentPts, currentPts, true);
                }
                return;
            }
            if (result == 3) {
                misses = 0;
                currentPts = decoder.getCurrentTimeUs();
                positionUs = currentPts;
                index++;
                if (!awaitFrame(timeoutMs) && listener != null) {
                    listener.onStalled();
                }
                if (listener != null) {
                    listener.onProgress(positionUs, currentPts, getDuration(), index, total);
                }
                target = currentPts + intervalUs;
            } else if (result == 1) {
                target += intervalUs;
            } else if (++misses > 50) {
                running = false;
                if (listener != null) {
                    listener.onStalled();
                }
                return;
            }
        }
        if (listener != null) {
            listener.onStopped();
        }
    }

    private boolean awaitFrame(long timeoutMs) {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!frameRendered && running) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            boolean rendered = frameRendered;
            frameRendered = false;
            return rendered;
        }
    }

    /** Stops the decode thread; its listener hears onStopped. */
    public void stop() {
        running = false;
        onFrameRendered();
    }

    public void release() {
        stop();
        synchronized (decoder) {
            decoder.release();
        }
        started = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
