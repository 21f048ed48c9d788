/*
 * Draws and drives a horizontal value slider. Values map to x positions through valueToX and back
 * through xToValue, both linear over the track between trackLeft and trackRight, so drawing and
 * touch share one scale. A drag runs in order: ACTION_DOWN fires the start callback and saves
 * startProgress, each move calls onProgressChanged with fromUser true, and UP or CANCEL fires the
 * stop callback. Changes made in code go through setProgress and report fromUser false. progress
 * stays within getMin()..max on both paths, because setProgress clamps the value and xToValue
 * clamps its fraction.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Intensity slider drawn by hand: a track, a fill from the origin to the thumb, the thumb and,
 * while touched, the value above the thumb. A bidirectional bar runs from -max to max with its
 * origin in the middle; a plain one runs from 0 to max. getAbsoluteMax() is the length of the whole
 * range, so 2 * max for a bidirectional bar.
 */
public class AdjustSeekBar extends View {

    /**
     * Namespace for the custom app: attributes, which the layout constructor reads without any
     * styleable declaration.
     */
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    /**
     * Fixed at construction; it decides getMin(), getAbsoluteMax() and whether the origin sits
     * mid-track.
     */
    private final boolean bidirectional;
    private final boolean showProgressText;
    private int max = 100;
    private int progress;
    /**
     * Value at ACTION_DOWN, kept so isProgressChanged can compare against it after the drag.
     */
    private int startProgress;
    /**
     * True from ACTION_DOWN until UP or CANCEL; it gates the value text in onDraw.
     */
    private boolean touching;
    private SeekBarListener listener;

    private Drawable trackDrawable;
    private Drawable thumbDrawable;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These sizes are converted to pixels once, at construction, through ScreenUtils.
     */
    private final float trackHeight = ScreenUtils.dpToPx(2.5f);
    private final float thumbRadius = ScreenUtils.dpToPx(8f);
    /**
     * Inset of the track from each side; trackLeft caps it at a quarter of the width.
     */
    private final float sidePadding = ScreenUtils.dpToPx(24f);

    /**
     * From a layout, app:bidirectional and app:showProgressText (both booleans) set the two modes.
     */
    public AdjustSeekBar(Context context, AttributeSet attrs) {
        // Without attrs the bar is plain and shows its text; an attribute missing from attrs falls
        // back to those same defaults.
        this(context, attrs,
                attrs != null && attrs.getAttributeBooleanValue(APP_NS, "bidirectional", false),
                attrs == null || attrs.getAttributeBooleanValue(APP_NS, "showProgressText", true));
    }

    public AdjustSeekBar(Context context, AttributeSet attrs, boolean bidirectional, boolean showProgressText) {
        super(context, attrs);
        this.bidirectional = bidirectional;
        this.showProgressText = showProgressText;
        trackPaint.setColor(Color.parseColor("#66FFFFFF"));
        // The fill is drawn only over the painted track, never over a track drawable.
        fillPaint.setColor(Color.parseColor("#5272FD"));
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(ScreenUtils.dpToPx(2f), 0, 0, Color.parseColor("#40000000"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ScreenUtils.spToPx(12f));
    }

    public interface SeekBarListener {
        void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser);

        /**
         * Panels name the start and stop callbacks in one of three ways; the bar calls this pair,
         * whose defaults pass on to the other two.
         */
        default void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Both defaults run, so a panel that overrides only one of the other names still hears
            // the event.
            onStartTracking(seekBar);
            onStartTouch(seekBar);
        }

        default void onStopTrackingTouch(AdjustSeekBar seekBar) {
            onStopTracking(seekBar);
            onStopTouch(seekBar);
        }

        default void onStartTracking(AdjustSeekBar seekBar) {
        }

        default void onStopTracking(AdjustSeekBar seekBar) {
        }

        default void onStartTouch(AdjustSeekBar seekBar) {
        }

        default void onStopTouch(AdjustSeekBar seekBar) {
        }
    }

    public void setSeekBarListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    /**
     * Example: max 100 gives 200 when bidirectional, the span from -100 to 100.
     */
    public int getAbsoluteMax() {
        return bidirectional ? max * 2 : max;
    }

    private int getMin() {
        return bidirectional ? -max : 0;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the value and tells the listener, with fromUser false.
     */
    public void setProgress(int progress) {
        setProgress(progress, true);
    }

    /**
     * The value is clamped to the range. With notify false the listener hears nothing.
     */
    public void setProgress(int progress, boolean notify) {
        // Clamp: with max 100 and bidirectional, 150 becomes 100 and -150 becomes -100; on a plain
        // bar, -5 becomes 0.
        this.progress = Math.max(getMin(), Math.min(max, progress));
        invalidate();
        if (notify && listener != null) {
            listener.onProgressChanged(this, this.progress, false);
        }
    }

    /**
     * updateProgress, changeProgress, setProgressValue and applyProgress are aliases; each one
     * runs setProgress(progress, notify).
     */
    public void updateProgress(int progress, boolean notify) {
        setProgress(progress, notify);
    }

    public void changeProgress(int progress, boolean notify) {
        setProgress(progress, notify);
    }

    public void setProgressValue(int progress, boolean notify) {
        setProgress(progress, notify);
    }

    public void applyProgress(int progress, boolean notify) {
        setProgress(progress, notify);
    }

    public boolean isTouching() {
        return touching;
    }

    /**
     * Reads the same flag as isTouching and isDragging.
     */
    public boolean isTracking() {
        return touching;
    }

    public boolean isDragging() {
        return touching;
    }

    /**
     * Whether the last (or current) drag ended on another value than it started from.
     */
    public boolean isProgressChanged() {
        // startProgress is refreshed only at ACTION_DOWN, so a setProgress call after the drag
        // also makes this true.
        return progress != startProgress;
    }

    public void setTrackDrawable(int resId) {
        // Resource id 0 clears the drawable and brings back the painted track and fill.
        trackDrawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setThumbIvDrawable(int resId) {
        // Id 0 brings back the drawn circle thumb.
        thumbDrawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setProgressTvColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Wanted height is the thumb diameter, plus twice the text size for the value text, plus
        // 8dp. The width just takes whatever size the spec gives.
        int wanted = (int) (thumbRadius * 2 + textPaint.getTextSize() * 2 + ScreenUtils.dpToPx(8f));
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    private float trackLeft() {
        // Capped at a quarter of the width so a narrow view keeps half its width for the track. At
        // 3x density 24dp is 72px, so a 200px view gets 50px per side.
        return Math.min(sidePadding, getWidth() / 4f);
    }

    private float trackRight() {
        return getWidth() - trackLeft();
    }

    private float trackY() {
        // The track sits near the bottom, one thumb radius plus 4dp up, leaving the space above
        // for the value text.
        return getHeight() - thumbRadius - ScreenUtils.dpToPx(4f);
    }

    private float valueToX(int value) {
        // Linear map. Bidirectional, max 100, track 72..328 px: value 50 gives fraction (50 + 100)
        // / 200 = 0.75, so x = 72 + 256 * 0.75 = 264.
        float fraction = (value - getMin()) / (float) getAbsoluteMax();
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    private int xToValue(float x) {
        // Inverse of valueToX. The divisor is at least 1, so a zero-width track can't divide by
        // zero, and an x outside the track clamps to its ends. On the same track, x 264 gives back
        // 50.
        float fraction = (x - trackLeft()) / Math.max(1f, trackRight() - trackLeft());
        fraction = Math.max(0f, Math.min(1f, fraction));
        // Rounding gives each value the half-step around its own x.
        return Math.round(getMin() + fraction * getAbsoluteMax());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft(), right = trackRight(), y = trackY();
        float half = trackHeight / 2f;
        if (trackDrawable != null) {
            // A track drawable gets twice trackHeight, reaching one full track height above and
            // below the centre line.
            trackDrawable.setBounds((int) left, (int) (y - half * 2), (int) right, (int) (y + half * 2));
            trackDrawable.draw(canvas);
        } else {
            canvas.drawRoundRect(left, y - half, right, y + half, half, half, trackPaint);
        }
        float thumbX = valueToX(progress);
        // The fill starts at 0 on a bidirectional bar and at the left end otherwise. Math.min and
        // Math.max order the edges, so a negative value fills leftward from the middle.
        float originX = valueToX(bidirectional ? 0 : getMin());
        if (trackDrawable == null) {
            canvas.drawRoundRect(Math.min(originX, thumbX), y - half, Math.max(originX, thumbX), y + half,
                    half, half, fillPaint);
        }
        if (bidirectional) {
            // A small dot marks the origin; it is drawn before the thumb, so the thumb covers it
            // at 0.
            canvas.drawCircle(originX, y, half * 1.5f, thumbPaint);
        }
        if (thumbDrawable != null) {
            thumbDrawable.setBounds((int) (thumbX - thumbRadius), (int) (y - thumbRadius),
                    (int) (thumbX + thumbRadius), (int) (y + thumbRadius));
            thumbDrawable.draw(canvas);
        } else {
            canvas.drawCircle(thumbX, y, thumbRadius, thumbPaint);
        }
        if (showProgressText && touching) {
            // The value text sits 6dp above the top of the thumb and shows only while a finger is
            // down.
            canvas.drawText(String.valueOf(progress), thumbX, y - thumbRadius - ScreenUtils.dpToPx(6f), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar takes no touches, so they can reach views below.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                startProgress = progress;
                // Stops scrolling parents from taking the gesture once the drag has begun.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // On touch down the thumb jumps straight to the finger.
                moveTo(event.getX());
                // Returning true on DOWN is what makes the view receive the MOVE and UP events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL ends the drag just like UP, so the start and stop callbacks always come
                // in pairs.
                touching = false;
                // Redraws to hide the value text.
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return true;
    }

    private void moveTo(float x) {
        int value = xToValue(x);
        // When the value is unchanged it only redraws and skips the listener, so the listener
        // hears each value once per drag; on ACTION_DOWN this redraw is what shows the text.
        if (value == progress) {
            invalidate();
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
        }
    }
}
