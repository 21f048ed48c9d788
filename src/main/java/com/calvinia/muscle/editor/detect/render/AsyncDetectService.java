/*
 * Runs offline detection over a video by decoding frames onto a renderer surface, reading each
 * frame's cropped pixels and handing them to every registered FrameSink that has not yet recorded
 * that timestamp. The decoder asks the frame filter here whether any sink still needs a timestamp,
 * so unneeded frames are dropped before rendering. After a rendered frame is processed,
 * resumeDrain lets the decoder release the next one. When the decoder reaches the range end or end
 * of stream, onEnd either finishes, once every sink accepts the decoder's recorded timestamp set,
 * or seeks back to the range start for another pass.
 */
package com.calvinia.muscle.editor.detect.render;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用于离线逐帧检测
 */
public class AsyncDetectService {

    /**
     * Registered sinks. Every access is synchronized on this list, and readers iterate over the
     * copy from getTasks, so sinks can be added while a frame is being processed.
     */
    private final List<FrameSink> tasks = new ArrayList<>(6);
    /**
     * Normalized crop region, the full frame by default. processFrame scales the decoder's size by
     * it, so a 1080-wide video with a crop width of 0.5 yields 540-pixel-wide frames. setCropRect
     * changes it in place, and start hands it to the renderer.
     */
    private final RectF cropRect = new RectF(0f, 0f, 1f, 1f);
    private final DetectDecoder decoder;
    private final DetectRenderer frameProcessor;
    /**
     * Range bounds, where -1 means unset; the decoder then uses 0 and the duration. They are only
     * passed on in attachSurface, so they must be set before start.
     */
    public long startTime = -1;
    public long endTime = -1;
    private DetectListener listener;
    /**
     * There is no queue: each submitted task goes straight to its own thread, up to ten threads,
     * and idle threads end after ten seconds.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 10, 10, TimeUnit.SECONDS, new SynchronousQueue<>());
    /**
     * Position of the most recent seek request; a newly added sink restarts decoding from here.
     */
    private long lastSeek;

    public AsyncDetectService(String path) {
        decoder = new DetectDecoder(path);
        frameProcessor = new DetectRenderer();
    }

    /**
     * Done requires the decoder's range pass to be complete and every sink's hasTimestamps to
     * accept the timestamps recorded on that pass. An empty task list counts as done.
     */
    private boolean allTasksDone() {
        // 判断所有任务是否完成，可以判断解码器状态和所有任务状态
        if (!decoder.isFinished()) {
            return false;
        }
        Set<Long> skippedTimes = decoder.getSkippedTimes();

        boolean done = true;
        for (FrameSink task : getTasks()) {
            if (task.hasTimestamps(skippedTimes)) {
                continue;
            }
            done = false;
            break;
        }
        return done;
    }

    public void release() {
        decoder.releaseAll();
        frameProcessor.release();
        executor.shutdown();
    }

    /**
     * The decoder consults this filter for each output buffer before rendering it, and tells it
     * when a pass ends.
     */
    private final DetectDecoder.FrameFilter decoderCallback = new DetectDecoder.FrameFilter() {
        @Override
        public boolean needsFrame(long timestamp) {
            // 有任务尚未处理该时间戳时才需要该帧
            List<FrameSink> tasks = getTasks();
            // Returns true as soon as one sink lacks the timestamp. With no sinks it returns
            // false, so every frame is dropped without rendering.
            for (FrameSink task : tasks) {
                if (task.hasTimestamp(timestamp)) {
                    continue;
                }
                return true;
            }
            return false;
        }

        @Override
        public void onEnd() {
            // Reached for a rendered frame at or past the range end, or at end of stream. If any
            // sink is not done, decoding loops back to the range start so frames that were missed
            // are rendered again.
            if (allTasksDone()) {
                // 所有任务完成，暂停解码
                decoder.markInputEnded();
                if (listener != null) {
                    ThreadUtils.runOnMainThread(() -> listener.onFinished());
                }
                Log.d("AsyncDetectService", "onReachedEndOfStream: 检测完成，暂停解码");
            } else {
                // 从头重启解码
                seekTo(decoder.getRangeStart());
                Log.d("AsyncDetectService", "onReachedEndOfStream: 未测检测完成，从0开始");
            }
        }
    };

    public void setListener(DetectListener listener) {
        this.listener = listener;
    }

    public void start() {
        frameProcessor.setCropRect(cropRect);
        // Frames arrive at processFrame once the renderer is ready. The second callback attaches
        // the renderer's surface to the decoder, and that is when the decoder gets configured.
        frameProcessor.init(st -> processFrame(st), () -> attachSurface(frameProcessor.getSurface()));
    }

    /**
     * Null and duplicate sinks are ignored. A new sink gets release with the duration, and
     * decoding resumes from the last seek even if an earlier finish had paused it. Before
     * configure completes the duration is still 0, but the configure callback calls release again
     * with the real value.
     */
    public void addTask(FrameSink sink) {
        if (sink == null) {
            return;
        }
        synchronized (tasks) {
            if (!tasks.contains(sink)) {
                tasks.add(sink);
                sink.release(decoder.getDuration());
                decoder.seekAsync(lastSeek, null);
                decoder.restart();
            }
        }
    }

    public void seekTo(long timestamp) {
        seekAndNotify(timestamp, null);
    }

    public AsyncDetectService(Uri uri) {
        decoder = new DetectDecoder(uri);
        frameProcessor = new DetectRenderer();
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock.
     */
    public List<FrameSink> getTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    private void attachSurface(Surface surface) {
        // The range is fixed here, before configure creates the extractor; later setRange calls on
        // the decoder are ignored. Input is marked ended so that nothing drains until the
        // configure callback restarts decoding for existing sinks.
        decoder.setRange(startTime, endTime);
        decoder.markInputEnded();
        decoder.setFilter(decoderCallback);
        decoder.configure(surface, new Runnable() {
            @Override
            public void run() {
                // 根据解码器配置，对后续任务初始化
                List<FrameSink> tasks = getTasks();
                if (tasks.size() > 0) {
                    for (FrameSink t : tasks) {
                        t.release(decoder.getDuration());
                    }
                    decoder.restart();
                }
            }
        });
    }

    /**
     * Runs for each frame the renderer receives. The output size is the decoder's display size
     * scaled by the crop. The timestamp is the one drainOutput recorded when it released this
     * frame. A single pending sink runs on this thread; several run in parallel, and invokeAll
     * waits for all of them.
     */
    private void processFrame(SurfaceTexture st) {
        int w = (int) (decoder.getWidth() * cropRect.width());
        int h = (int) (decoder.getHeight() * cropRect.height());
        long time = decoder.getLastPresentationTime();
        try {
            st.updateTexImage();
            st.getTransformMatrix(frameProcessor.transformMatrix);
            byte[] bytes = frameProcessor.readPixelBytes(w, h);

            List<Callable<Boolean>> tasks = new ArrayList<>();

            for (FrameSink task : getTasks()) {
                if (task.hasTimestamp(time)) {
                    continue;
                }
                // 若存在待处理任务则继续执行
                tasks.add(() -> {
                    task.onFrameData(bytes, w, h, time);
                    return true;
                });
            }
            if (tasks.size() > 0) {
                if (tasks.size() > 1) {
                    executor.invokeAll(tasks);
                } else {
                    tasks.get(0).call();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the decoder's pending-output flag is cleared and
            // the next frame can be released. Without this step, decoding would stall.
            decoder.resumeDrain();
            if (listener != null) {
                ThreadUtils.runOnMainThread(() -> listener.onFrameDone(time));
            }
        }
    }

    /**
     * The position is recorded even when the seek is skipped. While the decoder is paused, the
     * callback gets false at once on the calling thread; otherwise it gets the seek result on the
     * main thread.
     */
    public void seekAndNotify(long timestamp, Consumer<Boolean> callback) {
        lastSeek = timestamp;
        if (decoder.isInputEnded()) {
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }
        decoder.seekAsync(timestamp, result -> {
            if (callback != null) {
                ThreadUtils.runOnMainThread(() -> callback.accept(result));
            }
        });
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect.set(cropRect);
    }

    public void setRange(long start, long end) {
        startTime = start;
        endTime = end;
    }

    public interface DetectListener {
        void onFrameDone(long timectl);
        void onFinished();
    }
}
