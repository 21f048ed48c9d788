/*
 * Keeps two rectangles in view pixels. videoRect is the largest rectangle of videoAspect centred
 * in the view; cropRect is the largest of cropAspect inside videoRect, placed by offsetX and
 * offsetY. setCropAspectRatio and onSizeChanged rebuild both through updateRects, which runs fit
 * twice and then placeCrop. Drags change only the offsets and call placeCrop. Each change reports
 * the box's left and top through notifyChanged, and nothing is drawn or dragged until
 * setCropAspectRatio has been called once.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Crop box over the video preview. The video is fitted (centred) into the view with its aspect
 * ratio; the box has the chosen ratio, is as large as fits inside the video and starts centred.
 * Dragging moves the box inside the video. Outside the box the video is dimmed; the box has a
 * border and a rule-of-thirds grid. Positions are reported as fractions of the video frame.
 */
public class VideoCropFrameView extends View {

    public interface CropRectChangedListener {
        /**
         * left and top of the box as fractions (0..1) of the video width and height.
         */
        void onCropRectChanged(float left, float top);
    }

    private float videoAspect = 1f;
    private float cropAspect = 1f;
    private final RectF videoRect = new RectF();
    private final RectF cropRect = new RectF();
    /**
     * The box's left and top in the free space of the video, 0..1 each, so a resize keeps the place.
     */
    private float offsetX = 0.5f, offsetY = 0.5f;
    /**
     * False until the first setCropAspectRatio; until then touches are refused, nothing is drawn
     * and the relative rect is the whole frame.
     */
    private boolean aspectSet;
    /**
     * Pointer position of the previous event; each move is applied as the difference from it.
     */
    private float lastX, lastY;
    private CropRectChangedListener listener;
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();

    public VideoCropFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.parseColor("#99000000"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ScreenUtils.dpToPx(2f));
        borderPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(ScreenUtils.dpToPx(0.5f));
        gridPaint.setColor(Color.parseColor("#B3FFFFFF"));
    }

    public void setCropRectChangedListener(CropRectChangedListener listener) {
        this.listener = listener;
    }

    /**
     * videoAspect is the video's width over height as shown, cropAspect that of the box. The box
     * is centred again.
     */
    public void setCropAspectRatio(float videoAspect, float cropAspect) {
        // A zero or negative video aspect falls back to square, and a zero or negative crop aspect
        // falls back to the video's own, which makes the box fill the video.
        this.videoAspect = videoAspect > 0 ? videoAspect : 1f;
        this.cropAspect = cropAspect > 0 ? cropAspect : this.videoAspect;
        aspectSet = true;
        offsetX = offsetY = 0.5f;
        updateRects();
        // Listeners hear the reset position at once, even before the view has a size; videoRect is
        // then empty, so 0, 0 of the whole frame is reported.
        notifyChanged();
        invalidate();
    }

    /**
     * The box as fractions of the video frame; the whole frame until a ratio is set.
     */
    public RectF getRelativeCropRect() {
        if (!aspectSet || videoRect.isEmpty()) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        float w = videoRect.width(), h = videoRect.height();
        // Example: videoRect 0,100..1080,700 and cropRect 240,100..840,700 give about 0.222, 0,
        // 0.778, 1.
        return new RectF((cropRect.left - videoRect.left) / w, (cropRect.top - videoRect.top) / h,
                (cropRect.right - videoRect.left) / w, (cropRect.bottom - videoRect.top) / h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRects();
        if (aspectSet) {
            notifyChanged();
        }
    }

    private void updateRects() {
        int w = getWidth(), h = getHeight();
        // Before the first layout the size is 0 and the rects are left as they are; onSizeChanged
        // builds them once the size is known.
        if (w <= 0 || h <= 0) {
            return;
        }
        fit(0, 0, w, h, videoAspect, videoRect);
        // The box is first fitted and centred inside videoRect; placeCrop then moves it by the
        // saved offsets without changing its size.
        fit(videoRect.left, videoRect.top, videoRect.width(), videoRect.height(), cropAspect, cropRect);
        placeCrop();
    }

    private static void fit(float left, float top, float width, float height, float aspect, RectF out) {
        // Tries full width first and switches to full height when that would be too tall. Example:
        // a 1080×1920 area with aspect 16/9 gives 1080 × 607.5, placed at top 656.25.
        float w = width, h = width / aspect;
        if (h > height) {
            h = height;
            w = height * aspect;
        }
        out.set(left + (width - w) / 2f, top + (height - h) / 2f, left + (width + w) / 2f, top + (height + h) / 2f);
    }

    private void placeCrop() {
        float w = cropRect.width(), h = cropRect.height();
        // offsetX 0 puts the box at the video's left edge, 1 at its right edge and 0.5 in the
        // middle; the free space is the video size minus the box size, which is zero on an axis
        // the box fills.
        float left = videoRect.left + (videoRect.width() - w) * offsetX;
        float top = videoRect.top + (videoRect.height() - h) * offsetY;
        cropRect.set(left, top, left + w, top + h);
    }

    private void notifyChanged() {
        if (listener != null) {
            RectF relative = getRelativeCropRect();
            listener.onCropRectChanged(relative.left, relative.top);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before a ratio is set lets the touches go to the views below.
        if (!aspectSet) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float freeX = videoRect.width() - cropRect.width();
                float freeY = videoRect.height() - cropRect.height();
                // An axis with half a pixel of free space or less is not dragged, which also
                // avoids dividing by zero. Example: with freeX 200, a 50 px finger move adds 0.25
                // to offsetX before clamping to 0..1.
                if (freeX > 0.5f) {
                    offsetX = clamp(offsetX + (event.getX() - lastX) / freeX);
                }
                if (freeY > 0.5f) {
                    offsetY = clamp(offsetY + (event.getY() - lastY) / freeY);
                }
                lastX = event.getX();
                lastY = event.getY();
                placeCrop();
                notifyChanged();
                invalidate();
                return true;
            }
        }
        // Other actions, such as up or cancel, are taken without changing anything.
        return true;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!aspectSet || cropRect.isEmpty()) {
            return;
        }
        dimPath.reset();
        // With even-odd fill the crop rectangle becomes a hole in the video rectangle, so only the
        // video outside the box is dimmed.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(videoRect, Path.Direction.CW);
        dimPath.addRect(cropRect, Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
        // i = 1 and i = 2 draw the lines at one third and two thirds of the box on each axis.
        for (int i = 1; i < 3; i++) {
            float x = cropRect.left + cropRect.width() * i / 3f;
            float y = cropRect.top + cropRect.height() * i / 3f;
            canvas.drawLine(x, cropRect.top, x, cropRect.bottom, gridPaint);
            canvas.drawLine(cropRect.left, y, cropRect.right, y, gridPaint);
        }
        canvas.drawRect(cropRect, borderPaint);
    }
}
