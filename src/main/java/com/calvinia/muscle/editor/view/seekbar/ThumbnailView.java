/*
 * Shows a strip of square video thumbnails whose width scales with a zoom factor, and asks a
 * thumbnail client only for frames near the current scroll position. setTimeRange sizes the strip
 * from the clip duration. loadVideo builds the media item on a background thread, then creates the
 * manager and client on the UI thread. Each scroll or zoom change goes through requestThumbs,
 * which turns the scroll offset and widths into a fraction range, a frame count and a start
 * margin. Every request gets a fresh id, and ThumbnailLoadCallback applies frames only while its
 * id still equals requestCounter.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.math.MathUtils;
import androidx.core.util.Consumer;

import com.media.lib.source.item.MediaItem;
import com.prilaren.album.bean.MediaType;
import app.thumb.ThumbClient;
import app.thumb.ThumbManager;
import app.thumb.ThumbSlot;

import com.calvinia.muscle.editor.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩略图视图
 */
public class ThumbnailView extends LinearLayout {
    /* 所有可视化缩略图的区域 */
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    /**
     * Source of every child view; recycleViews hands children back and release clears it.
     */
    private final ThumbViewPool pool;

    /**
     * Microseconds; startUs is added to every requested frame time, while range fractions scale
     * durationUs.
     */
    private long startUs;
    private long durationUs;
    /** 视频帧间隔时间，最小0.1s，最大值为总时长 */
    private long baseIntervalUs;
    /**
     * Current spacing between frames in microseconds, kept between 100000 and baseIntervalUs by
     * applyZoom.
     */
    private long frameIntervalUs;
    /** 缩略图宽度 */
    private int thumbWidth;
    /** 缩略图高度 */
    private int thumbHeight;
    /** 所有缩略图的宽度和 */
    private int totalWidth;
    /** 缩放倍数 */
    public float zoom = 1.0f;
    /** 最大zoom值 */
    private float maxZoom;
    private VideoSeekBar seekBar;
    /**
     * Created in onAfterDecodeVideo and shut down in release; it also takes back delivered slots
     * in clearThumbs.
     */
    private ThumbManager extractor;
    /**
     * Null until the video is loaded, so requestThumb sends nothing before then.
     */
    private ThumbClient thumbRequester;
    /**
     * Slots currently on screen, held until the next delivery or release hands them back to
     * extractor.
     */
    private List<ThumbSlot> thumbs;
    /** 正在显示中的范围 */
    private float[] lastRange;
    /** 请求缩略图的id */
    private int requestCounter;

    public boolean autoLoad = true;
    public boolean zoomed;

    /** 调用次数，用于节流 */
    private int clickCount;

    /**
     * Sizing is left to setTimeRange because it needs the laid-out height.
     */
    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.parseColor("#F4F3F3"));
        pool = new ThumbViewPool(context, 10, 50);
    }

    /**
     * Every child must be a CroppedImageView or the cast throws.
     */
    private void recycleViews() {
        List<CroppedImageView> views = new ArrayList<>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            views.add((CroppedImageView) getChildAt(i));
        }
        removeAllViews();
        pool.recycleAll(views);
    }

    /**
     * Only an Activity context can count as destroyed; any other context gives false.
     */
    private boolean isHostDestroyed() {
        if (getContext() instanceof Activity) {
            Activity a = (Activity) getContext();
            return a.isFinishing() || a.isDestroyed();
        }
        return false;
    }

    /**
     * Ids run from 1 to 2^30: once the counter passes 2^30 - 1 it restarts at 0, and the increment
     * yields 1 again.
     */
    private int getRequestThumbId() {
        if (requestCounter > (1 << 30) - 1) {requestCounter = 0;}

        return ++requestCounter;
    }

    /**
     * Bitmaps are detached from every child first, so no view still points at a slot's bitmap once
     * the slots go back to extractor.
     */
    private void clearThumbs() {
        if (thumbs == null) {return;}
        for (int i = 0; i < getChildCount(); i++) {
            ImageView v = (ImageView) getChildAt(i);
            v.setImageBitmap(null);
        }
        extractor.recycle(thumbs);
        thumbs = null;
    }

    /** 重新请求缩略图 */
    void reloadThumbs() {
        // Uses the current zoomed width; the request is still skipped when isRangeUnchanged
        // reports no change.
        int width = computeZoomWidth(1.0f);
        requestThumbs(width, false);
    }

    public void release() {
        // Slots go back to the manager before its client is released and the manager shuts down.
        clearThumbs();
        if (thumbRequester != null) {
            thumbRequester.release();
            thumbRequester = null;
        }
        if (extractor != null) {
            extractor.shutdown();
            extractor = null;
        }
        pool.clear();
    }

    /** 设置缩略图裁剪区域 */
    public void setThumbCropRect(RectF rect) {
        cropRect.set(rect);
    }

    void setVideoSeekBar(VideoSeekBar videoSeekBar) {seekBar = videoSeekBar;}

    /* 节流 */
    void throttledReload() {
        // Lets every other call through: the first call sees 0, proceeds and leaves 1; the next
        // sees 1, returns and resets to 0.
        if (clickCount++ % 2 != 0) {
            clickCount = 0;
            return;
        }
        int width = computeZoomWidth(1.0f);
        requestThumbs(width, false);
    }

    void setTimeRange(long durationUs, long startUs) {
        this.durationUs = durationUs;
        this.startUs = startUs;
        // Thumbnails are square and as tall as the view, so the view must already be laid out;
        // with a height of 0 every width derived here is 0.
        this.thumbWidth = getHeight();
        this.thumbHeight = getHeight();
        // Spreads thumbCount + 1 gaps over the duration: 12 s with 8 thumbnails gives 12000000 / 9
        // = 1333333 µs.
        int thumbCount = calcThumbCount(durationUs);

        this.frameIntervalUs = durationUs / (thumbCount + 1);
        this.frameIntervalUs = Math.max(frameIntervalUs, 100000);
        // When the interval hits the 0.1 s floor, the count is redone from it: 0.3 s starts at 4
        // thumbnails, 60000 is raised to 100000, and the count becomes ceil(3) = 3.
        if (frameIntervalUs == 100_000) {
            thumbCount = (int) Math.ceil(durationUs * 1f / frameIntervalUs);
        }

        int totalWidth = thumbWidth * thumbCount;
        this.totalWidth = totalWidth;

        // Zoom stops where each thumbnail would cover 0.1 s: 12 s over 8 thumbnails gives 15, and
        // 0.3 s over 3 gives 1.
        this.maxZoom = 1.0f * durationUs / (thumbCount * 100_000L);

        baseIntervalUs = frameIntervalUs;

        applyWidth(totalWidth, true);
    }

    /** 得到缩略图请求的区域 */
    private float[] computeThumbRange(int canvasWidth) {
        // Covers 80 thumbnail widths, starting half a window left of the scroll offset; when the
        // start clamps to 0 the window extends fully rightward. Example: width 100, canvas 20000
        // and scroll 5000 give 1000..9000, returned as 0.05..0.45.
        int scrollX = seekBar.getScroll();
        float len = thumbWidth * 80;
        float startX = scrollX - len * 0.5f;
        if (startX < 0) {startX = 0;}
        float stopX = startX + len;
        if (stopX > canvasWidth) {stopX = canvasWidth;}

        float startRange = startX / canvasWidth;
        float endRange = stopX / canvasWidth;
        return new float[]{startRange, endRange};
    }

    /** 得到看到可视区域 */
    private float[] computeViewRange(int canvasWidth) {
        // Treats the scroll offset as the seek bar's center, spans half its width each side,
        // clamps to the canvas and returns fractions of canvasWidth.
        int scrollX = seekBar.getScroll();
        float len = seekBar.getWidth() * 0.5f;
        float startX = scrollX - len;
        float stopX = scrollX + len;
        if (startX < 0) {startX = 0;}
        if (stopX > canvasWidth) {stopX = canvasWidth;}

        float startRange = startX / canvasWidth;
        float stopRange = stopX / canvasWidth;
        return new float[]{startRange, stopRange};
    }

    private void requestThumbs(int canvasWidth, boolean forceReload) {
        // 可视区域
        float[] viewRange = computeViewRange(canvasWidth);
        // Compares the last requested thumbnail range with the current visible range; forceReload
        // bypasses the check.
        if (lastRange != null && isRangeUnchanged(canvasWidth, lastRange, viewRange) && !forceReload) {
            return;
        }

        float[] range = computeThumbRange(canvasWidth);
        lastRange = range;

        // 加载长度
        float requestLength = (range[1] - range[0]) * canvasWidth;
        // A partial thumbnail rounds the count up and shifts the start left by its missing part:
        // 8050 px at width 100 gives 80.5, so 81 thumbnails and f = 0.5, moving a 1000 px start to
        // 950.
        float f_requestCount = requestLength / thumbWidth;
        int requestCount = (int) Math.ceil(f_requestCount);
        int f_int = (int) f_requestCount;
        float f = f_requestCount - f_int;
        if (f > 0) {f = 1.0f - f;} else {f = 0;}

        int startOffset = (int) Math.max(0.0f, (int) (range[0] * canvasWidth) - f * thumbWidth);
        requestThumb(range, requestCount, startOffset);
    }

    private int calcThumbCount(long durationUs) {
        final int min = 4, max = 12;
        // 每5s四张，数量限制在4到12之间
        int k = Math.round(durationUs / 5_000_000f);
        return MathUtils.clamp(k * 4, min, max);
    }

    void refreshZoom() {
        // Reapplies the current zoom with factor 1, then forces a request even when the range
        // looks unchanged.
        applyZoom(1.0f, zoomed);
        int width = computeZoomWidth(1.0f);
        requestThumbs(width, true);
    }

    /** 放大缩小 */
    void applyZoom(float factor, boolean force) {
        // With force false only zoom, frameIntervalUs and zoomed change; the width stays as it is.
        float max = maxZoom;
        zoom *= factor;
        zoom = Math.min(Math.max(1.0f, zoom), max);
        frameIntervalUs = (long) Math.min(Math.max(baseIntervalUs / zoom, 100_000), baseIntervalUs);
        zoomed = force;
        if (zoomed) {
            int newWidth = computeZoomWidth(1.0f);
            applyWidth(newWidth, true);
        }
    }

    /**
     * Scales the unzoomed total width by zoom * factor, clamped to the same bounds as applyZoom.
     */
    int computeZoomWidth(float factor) {
        float maxResult = maxZoom;
        float value = zoom * factor;

        value = Math.min(Math.max(1.0f, value), maxResult);
        int sum = (int) (totalWidth * value);

        return sum;
    }

    void applyWidth(int totalWidth, boolean post) {
        // Assumes the parent is a RelativeLayout; any other parent makes this cast throw.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = totalWidth;
        setLayoutParams(params);

        if (post) {
            // Runs after the new width is laid out, so getWidth() already reports it when seeking
            // the scroll view and resizing the progress view.
            post(() -> {
                if (seekBar == null) {return;}
                int totalW = ThumbnailView.this.getWidth();
                seekBar.scrollView.seekTo(totalW);
                if (ThumbnailView.this.seekBar.detectProgressView != null) {
                    seekBar.detectProgressView.syncWidthToSeekBar();
                }
            });
        }
    }

    /**
     * Equal pixel lengths count as unchanged wherever the ranges sit. Otherwise a range reaching
     * past either end of the last one is changed, and one inside it is unchanged only with more
     * than 10% of the last length to spare at both ends.
     */
    private boolean isRangeUnchanged(int canvasWidth, float[] lastRange, float[] range) {
        float lastRequestLength = (lastRange[1] - lastRange[0]) * canvasWidth;
        float currentRequestLength = (range[1] - range[0]) * canvasWidth;
        if (Math.abs(lastRequestLength - currentRequestLength) < 0.00001f) {return true;}

        if (lastRange[0] > range[0] || lastRange[1] < range[1]) {return false;}
        float len = (lastRange[1] - lastRange[0]) * 0.1f;
        if (range[0] - lastRange[0] > len) {
            return lastRange[1] - range[1] > len;
        }
        return false;
    }

    private CroppedImageView addThumbView(int marginStart) {
        CroppedImageView v = pool.obtain();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
        params.setMarginStart(marginStart);
        addView(v, params);
        v.setCropRect(cropRect);
        return v;
    }

    private void requestThumb(float[] range, int requestCount, int marginStart) {
        // An empty range yields a count of 0, so nothing is requested.
        if (requestCount <= 0) {
            Log.e("ThumbnailView", "requestThumb: requestCount=0");
            return;
        }

        // Fractions become clip times: with start 0, 12 s and 0.05..0.45, frames span
        // 600000..5400000 µs, split evenly by requestCount.
        long start = startUs + (long) (durationUs * range[0]);
        long end = startUs + (long) (durationUs * range[1]);
        long interval = (end - start) / requestCount;
        if (interval < 0 || start > end) {
            Log.e("ThumbnailView", "requestThumb: illegal argument");
        } else {
            if (thumbRequester != null) {
                int id = getRequestThumbId();
                // The new listener replaces the previous one; any late delivery for an older id is
                // dropped in onThumbs.
                ThumbClient.ThumbListener cb = new ThumbnailLoadCallback(id, requestCount, marginStart);
                thumbRequester.setListener(cb);
                thumbRequester.update(start, end, interval);
            }
        }
    }

    /** 加载缩略图 */
    void loadVideo(String videoPath, Consumer<Boolean> callback) {
        // The callback only ever receives true and is skipped when the host is gone at either
        // check.
        ThreadUtils.runInBackground(() -> {
            MediaItem mediaItem = new MediaItem(MediaType.VIDEO, videoPath, videoPath);
            if (isHostDestroyed()) {return;}
            post(() -> {
                if (isHostDestroyed()) {return;}
                onAfterDecodeVideo(mediaItem);
                callback.accept(true);
            });
        });
    }

    private void onAfterDecodeVideo(MediaItem mediaItem) {
        extractor = new ThumbManager();
        // The second argument is one thumbnail's pixel count, so setTimeRange must already have
        // set both sizes.
        extractor.init(1, thumbWidth * thumbHeight);
        thumbRequester = extractor.createClient(mediaItem);

        requestThumbs(totalWidth, false);
    }

    private class ThumbnailLoadCallback implements ThumbClient.ThumbListener {
        private final int requestId;
        private final int count;
        private final int marginStart;
        /** 是否是第一次加载 */
        private boolean firstLoad = true;

        public ThumbnailLoadCallback(int requestId, int count, int marginStart) {
            this.requestId = requestId;
            this.count = count;
            this.marginStart = marginStart;
        }

        @Override
        public void onThumbs(List<ThumbSlot> slots) {
            // Drops empty deliveries and any from a request that a newer one has replaced.
            if (slots == null || slots.isEmpty() || requestId != requestCounter) {
                return;
            }

            clearThumbs();
            thumbs = slots;

            int viewCount = getChildCount();
            // On the first delivery the old children give way to count new views, the first
            // carrying marginStart; later deliveries reuse the existing children in order.
            if (firstLoad) {
                recycleViews();
                viewCount = count;
            }

            for (int i = 0; i < viewCount; i++) {
                // Spreads slots evenly over views: 4 views and 10 slots take slots 0, 2, 5 and 7.
                int p = (int) ((float) i / viewCount * slots.size());
                CroppedImageView v;
                if (firstLoad) {
                    v = addThumbView(i == 0 ? marginStart : 0);
                } else {
                    v = (CroppedImageView) getChildAt(i);
                }
                ThumbSlot t = slots.get(p);
                v.setRotation(t.getRotation());
                v.setImageBitmap(t.getBitmap());
            }

            firstLoad = false;
        }
    }
}
