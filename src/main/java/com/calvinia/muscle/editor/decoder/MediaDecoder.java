/*
 * Wraps a VideoDecoder and an optional MediaExtractor for the audio track under one lifecycle.
 * prepare opens both, and bindOutputTexture creates the Surface and starts the decoder; only after
 * that do seekTo, decodeFrame and startDecoding act. The decoder object also serves as the lock
 * for every VideoDecoder and extractor call, shared by the decode thread, callers that seek or
 * step, and release. frameLock pairs the decode thread's wait in awaitFrame with onFrameRendered
 * and stop. Listener calls from the decode thread are made outside the decoder lock.
 */
package com.calvinia.muscle.editor.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Decodes a video file onto a SurfaceTexture (through VideoDecoder) and paces the frames: each
 * decoded frame is announced to the listener, and decoding goes on once the frame has been drawn
 * (onFrameRendered) or the wait times out. Decoding runs on its own thread between startDecoding
 * and the end of the stream or stop. The source's AAC track is read alongside: before each frame its
 * samples up to the frame's end are handed to onSample in time order, each as an ADTS frame (a
 * 7-byte header telling the profile, sample rate and channels, then the sample), the rest at the end.
 */
public class MediaDecoder {
    private static final String TAG = "MediaDecoder";
    /** The sample rates an ADTS header can name, by their index. */
    public static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * All callbacks come from the decode thread except onFrameAvailable, which arrives on the
     * handler given to bindOutputTexture. This class never calls onIdle or onFrameInfo.
     */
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

    /**
     * Also the monitor that serialises decoder and audio extractor access between threads.
     */
    private final VideoDecoder decoder = new VideoDecoder();
    /**
     * Guards frameRendered; the decode thread waits on it for each frame.
     */
    private final Object frameLock = new Object();
    private DecoderListener listener;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean prepared;
    private boolean started;
    /**
     * Read by the decode thread and cleared by stop, by the end of the stream, or by a stall.
     */
    private volatile boolean running;
    /**
     * Set once the announced frame is drawn, or by stop, and consumed and reset by awaitFrame.
     */
    private boolean frameRendered;
    private Thread decodeThread;
    private long startTimeUs;
    /**
     * A value of 0 or -1 means no end, since every end check requires a positive value.
     */
    private long endTimeUs = -1;
    /**
     * Where decoding resumes; moved by seekTo and by each frame that comes out.
     */
    private volatile long positionUs;
    private volatile long currentPts;
    private MediaExtractor audio;
    /**
     * ADTS header template filled once per track in openAudio; handAudio adds the length bits for
     * each sample.
     */
    private final byte[] adtsHeader = new byte[7];
    private ByteBuffer audioBuffer;
    /**
     * Audio samples before this time are read and dropped, because the extractor seeks back to a
     * sync sample.
     */
    private long audioFromUs;

    /** Opens the file; onReady runs once it is known (frame rate, rotation, duration ...). */
    public boolean prepare(String path, Runnable onReady) {
        // The audio track is looked for only when the video opened.
        prepared = decoder.initFromPath(path);
        if (prepared) {
            openAudio(path);
        }
        // onReady runs on the calling thread before prepare returns.
        if (prepared && onReady != null) {
            onReady.run();
        }
        return prepared;
    }

    /** Same, for an opened file (a content Uri's descriptor). */
    public boolean prepare(FileDescriptor fd, Runnable onReady) {
        prepared = decoder.initFromFd(fd);
        if (prepared) {
            openAudio(fd);
        }
        if (prepared && onReady != null) {
            onReady.run();
        }
        return prepared;
    }

    /** Selects the source's AAC track, if it has one whose rate ADTS can name. */
    private void openAudio(Object source) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (source instanceof String) {
                extractor.setDataSource((String) source);
            } else {
                extractor.setDataSource((FileDescriptor) source);
            }
            // The first AAC track with a rate the table can name is taken, and later tracks are
            // not examined.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                int rate = -1;
                // Finds the rate's index, for example 44100 gives 4 and 48000 gives 3; a rate not
                // in the table leaves -1.
                for (int r = 0; r < ADTS_SAMPLE_RATES.length; r++) {
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                            && ADTS_SAMPLE_RATES[r] == format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                        rate = r;
                    }
                }
                if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME)) || rate < 0) {
                    continue;
                }
                ByteBuffer csd = format.getByteBuffer("csd-0");
                // The top five bits of the first csd-0 byte are the AAC object type; without csd-0
                // the type is 2 (AAC LC).
                int profile = csd != null && csd.remaining() > 0 ? (csd.get(csd.position()) & 0xff) >> 3 : 2;
                // Only types 1 to 4 fit the 2-bit ADTS profile field, which stores the type minus
                // 1; any other type falls back to 2.
                profile = profile >= 1 && profile <= 4 ? profile : 2;
                // The ADTS channel field has three bits, so counts above 7 are capped.
                int channels = Math.min(7, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                // Sync word 0xFFF, then MPEG-4 and no CRC.
                adtsHeader[0] = (byte) 0xFF;
                adtsHeader[1] = (byte) 0xF1;
                // Holds the profile, the rate index and the top bit of the channel count; for LC
                // at 44100 Hz in stereo this byte is 0x50.
                adtsHeader[2] = (byte) ((profile - 1) << 6 | rate << 2 | channels >> 2);
                // Holds the channel count's low two bits; the frame length bits are ORed in for
                // each sample.
                adtsHeader[3] = (byte) ((channels & 3) << 6);
                // Buffer fullness is all ones, meaning variable rate, and there is one raw data
                // block; byte 5 receives the remaining fullness bits.
                adtsHeader[6] = (byte) 0xFC;
                // Sized to the track's largest sample when the format gives one, otherwise 64 KiB.
                audioBuffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 16);
                extractor.selectTrack(i);
                audio = extractor;
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "openAudio: " + e);
        }
        // Reached on failure or when no track fits; a selected extractor returns above and is
        // kept.
        extractor.release();
    }

    /**
     * Hands on the audio samples before untilUs (and the end of the range); false once the
     * listener wants no more.
     */
    private boolean handAudio(long untilUs) {
        while (true) {
            byte[] sample;
            long pts;
            // The extractor is read under the decoder lock so release cannot free it mid-read.
            synchronized (decoder) {
                if (audio == null || listener == null) {
                    return true;
                }
                pts = audio.getSampleTime();
                // A negative time means no samples are left. Samples at or past untilUs wait for a
                // later call, and samples past a positive range end are never handed on.
                if (pts < 0 || pts >= untilUs || (endTimeUs > 0 && pts > endTimeUs)) {
                    return true;
                }
                audioBuffer.clear();
                int size = audio.readSampleData(audioBuffer, 0);
                // The extractor advances before the checks, so a failed or dropped read still
                // moves on.
                audio.advance();
                if (size < 0 || pts < audioFromUs) {
                    continue;
                }
                // The ADTS frame length counts the 7 header bytes. A 371-byte sample gives 378,
                // written as 0 in byte 3's low bits, 47 in byte 4, and 0x5F in byte 5 together
                // with the fullness bits.
                int length = size + 7;
                sample = new byte[length];
                System.arraycopy(adtsHeader, 0, sample, 0, 7);
                sample[3] |= (byte) (length >> 11);
                sample[4] = (byte) (length >> 3);
                sample[5] = (byte) ((length & 7) << 5 | 0x1F);
                // readSampleData places the data from position 0, and it is copied in after the
                // header.
                audioBuffer.position(0);
                audioBuffer.get(sample, 7, size);
            }
            // Called outside the lock, so a slow consumer does not hold up seeks or decoding.
            if (!listener.onSample(sample, pts)) {
                return false;
            }
        }
    }

    /**
     * Decodes into a SurfaceTexture on the GL texture (an external texture of the calling GL
     * thread); its frame callbacks arrive on handler.
     */
    public void bindOutputTexture(int textureId, Handler handler) {
        surfaceTexture = new SurfaceTexture(textureId);
        // The Surface wraps this SurfaceTexture, so decoded frames land in the external texture
        // and trigger this callback.
        surfaceTexture.setOnFrameAvailableListener(st -> {
            if (listener != null) {
                // Both pts arguments carry the time of the last decoded frame.
                listener.onFrameAvailable(st, currentPts, currentPts);
            }
        }, handler);
        surface = new Surface(surfaceTexture);
        // If prepare did not succeed, the decoder is never started, and seekTo, decodeFrame and
        // startDecoding then do nothing.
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
        // Only records the range; it does not move the decode position, which only seekTo sets.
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
        // Before the decoder starts, only positionUs is kept, and startDecoding picks it up.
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
            // Result 3 is the only one taken as a frame on the surface. It also moves positionUs,
            // so later decoding goes on from this frame.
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
            // The flag is set before the notify, so a signal that arrives before awaitFrame begins
            // waiting still counts.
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
        // A second call while running, or a call before the decoder started, is ignored.
        if (!started || running) {
            return;
        }
        running = true;
        audioFromUs = positionUs;
        if (audio != null) {
            // The extractor seeks to the sync sample before the position, and handAudio drops the
            // samples before audioFromUs.
            audio.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // Integer microseconds: 30 fps gives 33333, and a frame rate of 0 or less uses the
        // decoder's own interval.
        long intervalUs = frameRate > 0 ? 1000000L / frameRate : decoder.getFrameIntervalUs();
        decodeThread = new Thread(() -> decodeLoop(intervalUs, timeoutMs), "MediaDecoder");
        decodeThread.start();
    }

    private void decodeLoop(long intervalUs, long timeoutMs) {
        long index = 0;
        // An estimated frame count for onProgress, at least 1; a 10 s file decoded from 0 at 33333
        // us gives 300.
        long total = Math.max(1, (getDuration() - startTimeUs) / Math.max(1, intervalUs));
        long target = positionUs;
        int misses = 0;
        while (running) {
            int result;
            synchronized (decoder) {
                result = decoder.decodeFrameAt(target);
            }
            // Result 2, or a frame past a positive range end, finishes decoding.
            boolean ended = result == 2 || (endTimeUs > 0 && decoder.getCurrentTimeUs() > endTimeUs);
            if (ended) {
                running = false;
                // Flushes the remaining samples up to the range end. onEndOfStream follows, and
                // onStopped is not called.
                handAudio(Long.MAX_VALUE);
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
                // Audio up to one interval past this frame is handed on first; a false from
                // onSample ends the loop with onStopped.
                if (!handAudio(currentPts + intervalUs)) {
                    running = false;
                    break;
                }
                // A timeout reports onStalled, but decoding goes on with the next frame.
                if (!awaitFrame(timeoutMs) && listener != null) {
                    listener.onStalled();
                }
                if (listener != null) {
                    listener.onProgress(positionUs, currentPts, getDuration(), index, total);
                }
                // The next request is one interval after the frame that actually came out, not
                // after the previous target.
                target = currentPts + intervalUs;
            } else if (result == 1) {
                // Result 1 moves the target on without producing a frame and without resetting
                // misses.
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
            // One deadline covers the whole wait, so spurious or early wakeups do not extend it.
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
            // The flag is reset for the next frame. Because of stop's signal this returns true, so
            // stopping never reports a stall.
            boolean rendered = frameRendered;
            frameRendered = false;
            return rendered;
        }
    }

    /** Stops the decode thread; its listener hears onStopped. */
    public void stop() {
        running = false;
        // Wakes a waiting awaitFrame, so the thread sees running as false without waiting out the
        // timeout.
        onFrameRendered();
    }

    public void release() {
        stop();
        Thread thread = decodeThread;
        // Not joined from the decode thread itself, such as from a listener callback, because that
        // join would wait forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Taken under the lock so that no decode or audio read is in progress when they are freed.
        synchronized (decoder) {
            decoder.release();
            if (audio != null) {
                audio.release();
                audio = null;
            }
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
