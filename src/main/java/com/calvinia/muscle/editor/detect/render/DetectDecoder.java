/*
 * Decodes one video track with MediaCodec in asynchronous mode onto a caller-supplied surface,
 * serializing control work through post on a private handler thread. Output buffers collect in
 * pendingOutputs, and drainOutput releases them oldest first, one rendered frame at a time; after
 * rendering, it waits until resumeDrain reports the frame processed. A FrameFilter decides which
 * frames to render and is told when the range end or end of stream is reached. The first pass from
 * the range start records each in-range frame timestamp into skippedTimes, then sets finished.
 * Call setRange and setFilter before configure, then restart to drain, and releaseAll to end the
 * thread.
 */
package com.calvinia.muscle.editor.detect.render;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.ExtractorUtil;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 检测用视频解码器
 */
public class DetectDecoder {

    private String path;
    private Uri uri;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * True from flushCodec until the posted start runs; codec buffer callbacks are ignored in
     * between.
     */
    private boolean flushing;
    private volatile long durationUs;
    /**
     * New outputs are added at the head and drained from the tail, so order is first in, first
     * out. The list is cleared on flush because flushed indices are no longer valid.
     */
    private final LinkedList<Pair<Integer, MediaCodec.BufferInfo>> pendingOutputs = new LinkedList<>();
    private long lastPresentationTime = -1;
    /**
     * Frames with earlier timestamps are released without rendering, because seeking to a previous
     * sync frame decodes them first.
     */
    private long seekTime = 0;
    /**
     * Set while a rendered frame awaits processing; resumeDrain clears it.
     */
    private boolean outputPending = false;
    private volatile boolean endOfStream = false;
    private FrameFilter filter;
    /**
     * While set, drainOutput does nothing, which pauses output; restart clears it.
     */
    private volatile boolean inputEnded = false;
    /**
     * Both stay -1 until configure clamps them to the track.
     */
    private long rangeStart = -1;
    private long rangeEnd = -1;
    /**
     * Set when the range pass completes; it blocks input and output callbacks until seekToSync
     * clears it.
     */
    private volatile boolean seeking = false;
    /**
     * Timestamps of every frame below rangeEnd seen on the pass from rangeStart. Each seek clears
     * them until that pass finishes.
     */
    private final Set<Long> skippedTimes = new HashSet<>();
    private volatile boolean finished = false;
    private volatile int width;
    private volatile int height;

    public DetectDecoder(String path) {
        this.path = path;
        startThread();
    }

    public DetectDecoder(Uri uri) {
        this.uri = uri;
        startThread();
    }

    /**
     * Handles only the oldest pending output per call. It reschedules itself through post while
     * more remain, so other posted work can run in between.
     */
    private void drainOutput() {
        if (inputEnded) {
            return;
        }
        if (outputPending) {
            return;
        }
        if (pendingOutputs.size() == 0) {
            return;
        }

        try {
            Pair<Integer, MediaCodec.BufferInfo> output = pendingOutputs.getLast();
            int index = output.first;
            MediaCodec.BufferInfo info = output.second;
            boolean shouldRender = true;
            boolean isEos = false;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                isEos = true;
                shouldRender = false;
            }
            // Example: after seeking to 2,000,000, a frame at 1,966,666 decoded from the previous
            // sync frame is dropped here.
            if (shouldRender && info.presentationTimeUs < seekTime) {
                shouldRender = false;
            }

            if (shouldRender && filter != null) {
                shouldRender = filter.needsFrame(info.presentationTimeUs);
            }
            if (endOfStream && shouldRender) {
                return;
            }

            // Rendering sends the buffer to the surface and on to processFrame. outputPending then
            // holds back further output until resumeDrain runs.
            if (shouldRender) {
                outputPending = true;
                lastPresentationTime = info.presentationTimeUs;
                pendingOutputs.removeLast();
                codec.releaseOutputBuffer(index, true);
            } else {
                pendingOutputs.removeLast();
                codec.releaseOutputBuffer(index, false);
            }
            // Only a rendered frame at or past rangeEnd, or end of stream, ends the pass; dropped
            // frames past the end do not.
            if ((shouldRender && lastPresentationTime >= rangeEnd) || isEos) {
                if (filter != null) {
                    filter.onEnd();
                }
            }
            if (pendingOutputs.size() > 0) {
                scheduleDrain();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In asynchronous mode the codec stays idle after flush until start is called again, which
     * startCodec does later. The flushing flag keeps callbacks out until then.
     */
    private void flushCodec() {
        pendingOutputs.clear();
        codec.flush();
        flushing = true;
    }

    private void startThread() {
        handlerThread = new HandlerThread("DetectDecoder_Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void scheduleDrain() {
        post(() -> drainOutput());
    }

    /**
     * Posted rather than run at once, so start happens after the current handler message, such as
     * a seek, has finished.
     */
    private void startCodec() {
        post(() -> {
            try {
                if (flushing) {
                    codec.start();
                    flushing = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void resumeDrain() {
        post(() -> {
            outputPending = false;
            drainOutput();
        });
    }

    public void markInputEnded() {
        inputEnded = true;
    }

    /**
     * Teardown runs on the handler thread after work that was already posted. Clearing handler
     * makes post drop anything still queued or posted afterwards.
     */
    public void releaseAll() {
        post(() -> {
            try {
                flushCodec();
                codec.stop();
            } catch (Error | Exception e) {
                e.printStackTrace();
            } finally {
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }

                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread = null;
                }
                handler = null;
            }
        });
    }

    public void restart() {
        inputEnded = false;
        scheduleDrain();
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public Set<Long> getSkippedTimes() {
        return skippedTimes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public long getLastPresentationTime() {
        return lastPresentationTime;
    }

    public boolean isInputEnded() {
        return inputEnded;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Both buffer callbacks do nothing while flushing or while seeking is set.
     */
    private final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            try {
                if (flushing || seeking) {
                    return;
                }
                ByteBuffer buffer = DetectDecoder.this.codec.getInputBuffer(index);
                // A negative size means the extractor has no more samples, so an empty buffer
                // flagged as end of stream is queued instead.
                int size = extractor.readSampleData(buffer, 0);
                long timstamp = extractor.getSampleTime();
                if (size >= 0) {
                    DetectDecoder.this.codec.queueInputBuffer(index, 0, size, timstamp, 0);
                    extractor.advance();
                } else {
                    DetectDecoder.this.codec.queueInputBuffer(index, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (flushing || seeking) {
                return;
            }
            // Only a pass that started exactly at rangeStart records timestamps. The first output
            // at or past rangeEnd, or end of stream, marks the pass finished and sets seeking,
            // halting later callbacks. That frame itself is still queued and drained, so onEnd can
            // fire.
            if (seekTime == rangeStart && !finished) {
                // 从区间起点解码时记录区间内各帧的时间戳，到达区间末尾即完成
                boolean isEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.presentationTimeUs < rangeEnd && !isEos) {
                    skippedTimes.add(info.presentationTimeUs);
                } else {
                    seeking = true;
                    finished = true;
                }
            }
            pendingOutputs.addFirst(new Pair<>(index, info));
            drainOutput();
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.d("DetectDecoder", "onOutputFormatChanged: " + e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d("DetectDecoder", "onOutputFormatChanged: " + format);
        }
    };

    public void setFilter(FrameFilter filter) {
        this.filter = filter;
    }

    public void configure(Surface surface, Runnable callback) {
        post(() -> {
            try {
                extractor = new MediaExtractor();
                if (!TextUtils.isEmpty(path)) {
                    extractor.setDataSource(path);
                } else {
                    ParcelFileDescriptor fileDescriptor = ExtractorUtil.openDescriptor(App.appContext, uri);
                    extractor.setDataSource(fileDescriptor.getFileDescriptor());
                    fileDescriptor.close();
                }
                int videoTrack = ExtractorUtil.findVideoTrack(extractor);
                extractor.selectTrack(videoTrack);
                MediaFormat format = extractor.getTrackFormat(videoTrack);
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
                // A rotation of 90 or 270 swaps width and height so they describe the displayed
                // frame; for example, 1920 by 1080 with rotation 90 becomes 1080 by 1920.
                int rotation = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                    }
                }
                if (rotation % 180 != 0) {
                    int temp = width;
                    width = height;
                    height = temp;
                }

                // Example: an unset range of -1 to -1 on a 10-second track becomes 0 to 10,000,000
                // microseconds. An end past the duration is cut to the duration.
                rangeStart = Math.max(0, rangeStart);
                rangeEnd = rangeEnd > 0 ? Math.min(durationUs, rangeEnd) : durationUs;
                extractor.seekTo(rangeStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                // 解码输出尺寸固定为 256x256
                format.setInteger(MediaFormat.KEY_WIDTH, 256);
                format.setInteger(MediaFormat.KEY_HEIGHT, 256);

                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.setCallback(codecCallback);
                codec.configure(format, surface, null, 0);
                codec.start();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The callback runs even if setup failed, so the caller continues either way.
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public void setRange(long start, long end) {
        if (extractor != null) {
            // 创建后不能再调整
            return;
        }
        rangeStart = start;
        rangeEnd = end;
    }

    public long getDuration() {
        return durationUs;
    }

    private void seekToSync(long time) {
        // Times outside the range, inclusive at both ends, are logged and ignored.
        if (time >= rangeStart && time <= rangeEnd) {
            extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            flushCodec();
            startCodec();
            seeking = false;
            seekTime = time;
            // Before the range pass finishes, a seek restarts its timestamp record; after it
            // finishes, the record is kept.
            if (!finished) {
                skippedTimes.clear();
            }
        } else {
            Log.e("DetectDecoder", "seekToSync: illegal time: " + time);
        }
    }

    /**
     * The callback always receives true, even when the time was rejected or the seek threw.
     */
    public void seekAsync(long time, Consumer<Boolean> callback) {
        post(() -> {
            try {
                seekToSync(time);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.accept(true);
                }
            }
        });
    }

    /**
     * The handler is checked both when posting and when running, so tasks queued before releaseAll
     * cleared it are skipped.
     */
    private void post(Runnable task) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(() -> {
                if (this.handler != null) {
                    task.run();
                }
            });
        }
    }

    public interface FrameFilter {
        boolean needsFrame(long timestamp);
        void onEnd();
    }
}
