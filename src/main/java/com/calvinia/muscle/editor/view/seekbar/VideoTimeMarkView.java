/*
 * Draws the time scale above the thumbnail strip: mm:ss labels at whole steps, with fraction
 * labels and dots between them, spaced by the strip's width. Nothing is drawn until
 * setVideoSeekBar runs, and it also posts a resize that copies the strip's current width into
 * thumbViewWidth. Duration and the first label position are read from the seek bar on every draw.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 时间和轨道对应
 *
 * 刻度所在的视图
 * 00:00 ` ` ` 00:05
 * |     |   |   |
 */
public class VideoTimeMarkView extends FrameLayout {
    /** 笔刷 */
    private final Paint paint = new Paint();
    /** 圆点半径 */
    private float dotRadius = ScreenUtils.dpToPx(1.5f);
    /** 时间格式化 */
    private SimpleDateFormat timeFormat;
    /** 缩略图的宽度 */
    private int thumbViewWidth;
    /** 时间00:00宽度 */
    private float timeTextWidth;
    /** 0.0宽度 */
    private float zeroTextWidth;
    private VideoSeekBar seekBar;

    public VideoTimeMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);

        paint.setColor(Color.parseColor("#666666"));
        paint.setTextSize(ScreenUtils.spToPx(10.0f));
        paint.setAntiAlias(true);

        // Measured after the text size is set, since measureText uses the paint's current size.
        timeTextWidth = paint.measureText("00:00", 0, 5);
        timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
        zeroTextWidth = paint.measureText("0.0", 0, 3);
    }

    /**
     * 设置刻度宽度
     */
    public void setMarkWidth(int widthParam) {
        if (seekBar == null) {return;}

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();
        p.width = widthParam;
        setLayoutParams(p);

        // Read after this view's own resize; setThumbnailViewWidth then triggers a redraw with it.
        setThumbnailViewWidth(seekBar.thumbnailView.getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIfReady(canvas);
    }

    public void setThumbnailViewWidth(int width) {
        this.thumbViewWidth = width;
        invalidate();
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        // The posted resize runs on a later pass, setting the width to dpToPx(100000).
        this.seekBar = videoSeekBar;
        // 设置刻度宽度
        post(() -> setMarkWidth(ScreenUtils.dpToPx(100000.0f)));
    }

    private void drawIfReady(Canvas canvas) {
        if (seekBar == null) {return;}

        drawMarks(canvas);
    }

    private void drawMarks(Canvas canvas) {

        // Labels and dots past the strip width plus 20 dp are skipped.
        float clipLength = thumbViewWidth + ScreenUtils.dpToPx(20.0f);
        // Centers label 0 on markOffset.
        float timeStart = seekBar.markOffset - timeTextWidth / 2;

        // 间距
        float interval = ScreenUtils.dpToPx(20.0f);
        float y = ScreenUtils.dpToPx(10.0f);
        float py = ScreenUtils.dpToPx(6.5f);

        // 可容纳的时间文字个数
        int fitCount = (int) (thumbViewWidth / (timeTextWidth + interval));
        // Step stays 1 s unless the per-label share exceeds it, then becomes leading digit plus
        // one times its power of ten: 2345678 µs has 7 digits, pow 1000000, factor 3, so a 3 s
        // step.
        long unit = (long) Math.floor(seekBar.durationUs / (float) fitCount);
        long step = 1_000_000;
        if (unit > 1_000_000) {
            int pow = (int) Math.pow(10, String.valueOf(unit).length() - 1);
            int factor = (int) unit / pow + 1;
            step = factor * pow;
        }
        // 2400 px for 12 s at 1 s steps gives 200 px per step and 14 labels.
        float timeControlInterval = thumbViewWidth / (seekBar.durationUs / (float) step);
        int maxTimeCount = (int) (seekBar.durationUs / (float) step) + 2;
        float area = timeControlInterval - timeTextWidth;
        int count = (int) (area / (zeroTextWidth + interval));
        // Counts fraction labels that fit in the gap after a time label, less one if the leftover
        // is under one spacing, capped at 5.
        int extraCount2 = area - count * (zeroTextWidth + interval) < interval ? count - 1 : count;
        int fructionCount = Math.min(5, extraCount2);
        long currentTime = 0;
        for (int i = 0; i < maxTimeCount; i++) {
            // Labels count from 00:00, not from startUs.
            long totalSec = currentTime / 1_000_000;
            String timeStr = String.format(Locale.US, "%02d:%02d", totalSec / 60, totalSec % 60);
            float segmentX = i * timeControlInterval;
            float lineX = segmentX + timeStart;
            if (lineX < clipLength) {
                canvas.drawText(timeStr, lineX, y, paint);
            }
            currentTime += step;
            // With at most one fraction, a single dot sits midway between this label's text end
            // and the next label's start, less half the radius.
            if (fructionCount <= 1 && i < maxTimeCount - 1) {
                float nextX = timeControlInterval * (i + 1);
                float space = nextX - (timeControlInterval - timeTextWidth - timeStart);
                // 中间位置
                float cx = (nextX + timeStart + space) / 2 - dotRadius / 2;
                if (cx <= clipLength) {
                    canvas.drawCircle(cx, py, dotRadius, paint);
                }
            }
            int count2 = fructionCount - 1;
            // Gap between text items in a segment; the numerator is truncated to whole pixels
            // first.
            float interval1 = (long) (area - count2 * zeroTextWidth) / (float) fructionCount;
            if (fructionCount > 1) {
                for (int j = 0; j < count2; j++) {
                    int fraction = j + 1;
                    // Keeps the first three characters: 4 parts give 0.2, 0.5 and 0.7; 5 parts
                    // give 0.2, 0.4, 0.6 and 0.8.
                    String fractionStr = String.valueOf(1.0F / (float) fructionCount * (float) fraction).substring(0, 3);
                    float cx = lineX + timeTextWidth + (float) fraction * interval1 + (float) j * zeroTextWidth;
                    if (cx < clipLength) {
                        canvas.drawText(fractionStr, cx, y, paint);
                    }
                    // Dot centered in the gap before fraction j + 1.
                    float cx2 = lineX + timeTextWidth + interval1 / 2 + (float) j * (zeroTextWidth + interval1);
                    if (cx2 < clipLength) {
                        canvas.drawCircle(cx2, py, dotRadius, paint);
                    }
                }
                // Dot in the gap just before this time label, which is the previous segment's last
                // gap, so every gap gets one dot.
                float cx = segmentX - interval1 / 2 + timeStart;
                if (cx < clipLength) {
                    canvas.drawCircle(cx, py, dotRadius, paint);
                }
            }
        }
    }
}
