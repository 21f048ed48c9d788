/*
 * Hosts the thumbnail strip, time marks, detection progress and scroll view from one layout and
 * shares its duration, scroll offset and callback with them. setTimeRange must come before
 * setVideoPath, which sets the mark offset and container margins, links the scroll and mark views,
 * sizes and loads the thumbnails, and then links the progress view. Touch handling keeps each
 * gesture after its down event and clears the scroll lock when the gesture ends.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class VideoSeekBar extends TouchFrameLayout {
    /**
     * Microseconds; the mark view reads durationUs on every draw, but the thumbnail strip gets
     * both values only in loadThumbnails.
     */
    public long durationUs;
    public long startUs;
    public VideoSeekBar.SeekBarCallback callback;
    /** 刻度视图的水平偏移 */
    public int markOffset;

    /**
     * Used until setDetectType replaces it.
     */
    public DetectType detectType = DetectType.FACE;
    /** 检测是否正在进行 */
    public boolean isDetecting;
    /**
     * setFrameRate keeps this at 24 unless it is given a positive value.
     */
    public float frameRate = 24f;

    RelativeLayout mantleLayout;
    View shadowView;
    MScrollView scrollView;
    RelativeLayout containerLayout;
    ThumbnailView thumbnailView;
    DetectProgressView detectProgressView;
    VideoTimeMarkView timeMarkView;

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setWillNotDraw(false);
        // Inflating into this view adds the layout's children, which bindViews then finds by id.
        LayoutInflater.from(getContext()).inflate(R.layout.view_video_seek_bar, this);
        setClipChildren(false);
        bindViews();
    }

    private void bindViews() {
        mantleLayout = findViewById(R.id.rl_mantle_layout);
        timeMarkView = findViewById(R.id.videoMarkView);
        thumbnailView = findViewById(R.id.thumbnailView);
        detectProgressView = findViewById(R.id.detectProgressView);
        shadowView = findViewById(R.id.shadow);
        containerLayout = findViewById(R.id.rl_container_layout);
        scrollView = findViewById(R.id.scrollView);
        // time marks are hidden by default
        timeMarkView.setVisibility(View.INVISIBLE);
    }

    private void applyContainerMargin() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        p.leftMargin = getContainerMargin();
        p.rightMargin = getContainerMargin();
        containerLayout.setLayoutParams(p);
    }

    private void initMarkOffset() {
        // 25 dp, shared by bindTimeMark and the mark view's first label position.
        markOffset = ScreenUtils.dpToPx(25.0f);
    }

    private void bindDetectProgress() {
        detectProgressView.setVideoSeekBar(this);
        detectProgressView.post(() -> detectProgressView.syncWidthToSeekBar());
    }

    private void bindScrollView() {
        scrollView.setVideoSeekBar(this);
    }

    private void bindTimeMark() {
        RelativeLayout.LayoutParams _markViewLP = (RelativeLayout.LayoutParams) timeMarkView.getLayoutParams();
        // Centers the first label on the screen: the view starts at screenWidth/2 - markOffset and
        // the label at markOffset - textWidth/2 inside it, which nets screenWidth/2 - textWidth/2.
        _markViewLP.leftMargin = ScreenUtils.getScreenWidth() / 2 - markOffset;
        timeMarkView.setLayoutParams(_markViewLP);
        timeMarkView.setVideoSeekBar(this);
    }

    /** 设置视频路径 */
    public void setVideoPath(String videoPath) {
        // 计算刻度视图的偏移
        initMarkOffset();
        // 计算每一段滑动视图container的margin
        applyContainerMargin();
        bindScrollView();
        bindTimeMark();
        // Reads durationUs and startUs, so setTimeRange has to have run already.
        loadThumbnails(videoPath);
        bindDetectProgress();
    }

    /** 触摸结束，滚动锁取消 */
    @Override
    public void onTouchUp(MotionEvent event) {
        scrollView.scrollLocked = false;
    }

    /**
     * Returning true for the down event keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {return true;}

    @Override
    public boolean onTouchMove(MotionEvent event) {return false;}

    int getContainerMargin() {
        // 屏幕宽度的50%
        return (int) (ScreenUtils.getScreenWidth() * 0.5f);
    }

    /**
     * 0 until the scroll view exists; ThumbnailView turns this offset into its visible and request
     * ranges.
     */
    int getScroll() {
        if (scrollView != null) {
            return scrollView.getScrollX();
        } else {
            return 0;
        }
    }

    public void setDetectType(DetectType detectType, boolean isDetecting) {
        this.detectType = detectType;
        this.isDetecting = isDetecting;
        refreshDetectProgress();
    }

    public void refreshDetectProgress() {
        detectProgressView.invalidate();
    }

    public long getCurrentTimeUs() {
        return scrollView.getMidTimeUs();
    }

    public VideoSeekBar.SeekBarCallback getCallback() {
        return callback;
    }

    public void setCallback(VideoSeekBar.SeekBarCallback callback) {
        this.callback = callback;
    }

    public void setDetectProgressViewVisibility(boolean visible) {
        detectProgressView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setFrameRate(float frameRate) {
        // Zero, negative values and NaN fail this test and are ignored.
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    public void setSpeedFactor(float speedFactor) {
        if (scrollView != null) {
            scrollView.setSpeedFactor(speedFactor);
        }
    }

    public void scrollToTime(long timeUs) {
        // Maps time to a pixel in proportion to the strip width: 3 s of 12 s on a 2400 px strip
        // seeks to 600. Time runs from 0 to durationUs, not from startUs. With durationUs 0 only
        // time 0 passes, 0/0 gives NaN, and Math.round(NaN) returns 0.
        if (timeUs >= 0 && timeUs <= durationUs) {
            float per = timeUs * 1f / durationUs;
            int i = Math.round(per * thumbnailView.getWidth());
            scrollView.smoothSeekTo(i);
        }
    }

    public void setThumbCropRect(RectF rect) {
        if (thumbnailView != null) {
            thumbnailView.setThumbCropRect(rect);
        }
    }

    private void loadThumbnails(String videoPath) {
        // The strip needs this link before any request, since its range math reads the scroll
        // offset and width from it.
        thumbnailView.setVideoSeekBar(this);
        thumbnailView.setTimeRange(durationUs, startUs);
        // Only called when the host survives the load, and then always with true.
        thumbnailView.loadVideo(videoPath, value -> {
            if (callback != null) {
                callback.onThumbnailsLoaded(value);
            }
        });
    }

    public void releaseResources() {
        // Any exception, including a failed cast of a mantle child, is swallowed and skips every
        // step after it.
        try {
            thumbnailView.release();
            detectProgressView.clearDetected();
            for (int i = 0; i < mantleLayout.getChildCount(); i++) {
                MantleRangeView view = (MantleRangeView) mantleLayout.getChildAt(i);
                view.release();
            }
        } catch (Exception e) {
        }
    }

    public void setTimeRange(long durationUs, long startUs) {
        // Only stores the values; they reach the thumbnail strip when setVideoPath runs.
        this.durationUs = durationUs;
        this.startUs = startUs;
    }

    public void invalidateMark() {
        timeMarkView.invalidate();
    }

    /** 滑动条滚动的状态回调 */
    public interface SeekBarCallback {
        /** 时间改变的回调，参数fromUser表示是否是用户滑动导致的改变 */
        void onTimeChanged(long currentTime, boolean fromUser);
        void onTimeUpdate(long currentTimeUs);
        /** 滚动停止时的回调 */
        void onScrollEnd();
        /** 寻找到某一时间点的回调 */
        void onTimeSeek(long currentTime);
        /** 视频缩略图加载完成 */
        void onThumbnailsLoaded(boolean success);
        /** 按下时间轴手柄 */
        default void onTouchDown() {}
    }

    /** 检测类型 */
    public enum DetectType {
        NONE,
        FACE,
        BODY,
        SEGMENT,
        FACE_SEGMENT,
        BODY_SEGMENT
    }
}
