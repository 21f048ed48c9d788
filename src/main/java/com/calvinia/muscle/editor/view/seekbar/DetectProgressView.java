/*
 * Draws a detection progress strip for the video seek bar: a grey background with one blue cell
 * for each frame the DetectDataStore singleton has results for, placed by its time within
 * seekBar.durationUs. The linked VideoSeekBar picks which result kinds count through detectType,
 * and once the matching ready flags are set the strip draws nothing. Keys are merged into member
 * sets on every draw and are emptied only by clearDetected, so results seen in earlier draws stay
 * visible. Nothing is drawn until setVideoSeekBar has been called.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.facedata.DetectDataStore;

import java.util.HashSet;
import java.util.Set;

/**
 * 检测进度条
 */
public class DetectProgressView extends FrameLayout {

    private final Paint backgroundPaint = new Paint();
    private final Paint progressPaint = new Paint();
    /**
     * These sets grow across draws. faceSet and segmentSet hold frame keys, while bodySet holds
     * frame keys under BODY but converted times under BODY_SEGMENT.
     */
    private final Set<Long> faceSet = new HashSet<>();
    private final Set<Long> bodySet = new HashSet<>();
    private final Set<Long> segmentSet = new HashSet<>();
    private final RectF rect = new RectF();
    private VideoSeekBar seekBar;

    public DetectProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        backgroundPaint.setColor(Color.parseColor("#e3e3e3"));
        progressPaint.setColor(Color.parseColor("#5272FD"));
    }

    private void drawProgress(Canvas canvas) {
        try {
            rect.set(0, 0, getWidth(), getHeight());
            // When detection for the current type is ready, nothing is drawn, not even the
            // background.
            if (hasDetectionForType()) {
                return;
            }
            canvas.drawRect(rect, backgroundPaint);

            long baseTimeUs = DetectDataStore.getInstance().frameCounter;
            // The width of one frame is the view width divided by the frame count. Example: 1000
            // px for 10 s at 30 fps gives 300 frames and 3.33 px per cell.
            float cellWidthPx = getWidth() / (seekBar.durationUs / 1e6f * seekBar.frameRate); // 单帧宽

            for (Long key : getDetectedSet()) {
                // Converts the frame key to microseconds and shifts it back by DetectDataStore's
                // frameCounter; times before that base are skipped.
                long timeUs = DetectDataStore.toTimeUs(key) - baseTimeUs;
                if (timeUs < 0) continue;

                // A cell starts at its share of the duration: 5,000,000 us in a 10,000,000 us clip
                // on a 1000 px view starts at 500 px. rect, which held the background, is reused
                // for each cell.
                float startX = ((float) timeUs / (float) seekBar.durationUs) * getWidth();
                rect.set(startX, 0, startX + cellWidthPx, getHeight());
                canvas.drawRect(rect, progressPaint);
            }
        } catch (Exception e) {
            // Any exception is printed and the remaining cells of this draw are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Keeps each frame-index key of originalSet whose frame time is in detectedSet.
     */
    private Set<Long> filterByDetected(Set<Long> detectedSet, Set<Long> originalSet) {
        Set<Long> result = new HashSet<>();

        for (Long time : originalSet) {
            long align =
                    DetectDataStore.toTimeUs(time); // 帧号转成时间戳

            if (detectedSet.contains(align)) {
                result.add(time);
            }
        }

        return result;
    }

    /**
     * 判断当前SeekBar的检测类型是否已满足“就绪”条件，以便不再绘制进度条。
     * @return true 表示无需再画进度条（已就绪）；false 表示需要绘制进度条。
     */
    private boolean hasDetectionForType() {
        // NONE counts as ready, so nothing is drawn, and the combined types need both flags. Any
        // other value returns false and keeps drawing.
        switch (seekBar.detectType) {
            case FACE:              return DetectDataStore.getInstance().faceReady;
            case BODY:              return DetectDataStore.getInstance().bodyReady;
            case SEGMENT:           return DetectDataStore.getInstance().humanSegmentReady;
            case FACE_SEGMENT:      return DetectDataStore.getInstance().faceReady && DetectDataStore.getInstance().humanSegmentReady;
            case BODY_SEGMENT:      return DetectDataStore.getInstance().bodyReady && DetectDataStore.getInstance().humanSegmentReady;
            case NONE:              return true;
            default:                return false;
        }
    }

    /**
     * 根据 detectType 将对应的检测结果 key 集合合并到成员变量 faceSet / bodySet / segmentSet 中，
     * 并按需求返回一个最终可用的 key 集合。
     * @return 对应 detectType 下的检测结果 key 集合
     */
    private Set<Long> getDetectedSet() {
        switch (seekBar.detectType) {
            case FACE:
                // 人脸检测结果累加到 faceSet
                faceSet.addAll(DetectDataStore.getInstance().getFaceKeys());
                return faceSet;

            case BODY:
                // 人体检测结果累加到 bodySet
                bodySet.addAll(DetectDataStore.getInstance().getBodyKeys());
                return bodySet;

            case SEGMENT:
                // 分割检测结果累加到 segmentSet
                segmentSet.addAll(DetectDataStore.getInstance().getHumanSegmentKeys());
                return segmentSet;

            case FACE_SEGMENT:
                // 人脸检测结果累加到 faceSet
                faceSet.addAll(DetectDataStore.getInstance().getFaceKeys());
                // 分割检测结果累加到 segmentSet
                segmentSet.addAll(DetectDataStore.getInstance().getHumanSegmentKeys());
                // 返回二者都检测到有效的交集 key
                return intersectSets(faceSet, segmentSet);

            // Here bodySet is filled with times. The result holds the segment keys whose time
            // appears in it, which are the frames that have both body and segment results.
            case BODY_SEGMENT:
                // 人体检测结果累加到 bodySet
                bodySet.addAll( mapTimes( DetectDataStore.getInstance().getBodyKeys()) );
                // 分割检测结果累加到 segmentSet
                segmentSet.addAll(DetectDataStore.getInstance().getHumanSegmentKeys());
                // 过滤出在 bodySet 中且在 segmentSet 中的所有 key
                return filterByDetected(bodySet, segmentSet);

            default:
                // 默认返回 faceSet（空集合或上次有效集合）
                return faceSet;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawProgress dereferences seekBar, hence this guard.
        if (seekBar == null) return;

        if (seekBar.detectType == VideoSeekBar.DetectType.FACE && !seekBar.isDetecting) {
        }
        progressPaint.setColor(Color.parseColor("#5272FD"));
        drawProgress(canvas);
    }

    public void setVideoSeekBar(VideoSeekBar seek) {
        seekBar = seek;
    }

    /**
     * The only place the accumulated sets are emptied; until it is called, old keys keep being
     * drawn.
     */
    public void clearDetected() {
        bodySet.clear();
        faceSet.clear();
        segmentSet.clear();
    }

    private Set<Long> mapTimes(Set<Long> source) {
        // Converts each frame key with DetectDataStore.toTimeUs, and keys that map to the same
        // time collapse into one entry.
        Set<Long> result = new HashSet<>();
        for (Long frame : source) {
            result.add(DetectDataStore.toTimeUs(frame));
        }
        return result;
    }

    private Set<Long> intersectSets(Set<Long> a, Set<Long> b) {
        // Keeps the elements of a that are also in b, comparing raw values, so both sets must use
        // the same unit (frame keys under FACE_SEGMENT).
        Set<Long> result = new HashSet<>();
        for (Long time : a) {
            if (b.contains(time)) {
                result.add(time);
            }
        }
        return result;
    }

    public void syncWidthToSeekBar() {
        if (seekBar == null) {
            return;
        }
        // The cast requires this view to sit in a RelativeLayout; its width is set to
        // thumbnailView's current width.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.width = seekBar.thumbnailView.getWidth();
        setLayoutParams(layoutParams);
    }
}
