/*
 * A self-drawn on/off switch. The click listener set in the constructor flips the state, redraws
 * and passes the view id and new state to the OnSwitchListener; setOn changes the state without
 * telling the listener. onDraw paints a pill-shaped track in the padded area, coloured by state,
 * then a white circle at the right end when on and at the left end when off.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch drawn as a rounded track with a round thumb. A tap flips it and tells the
 * listener (with this view's id); setOn changes the state from code without telling it.
 */
public class SwitchButtonView extends View {
    private static final int COLOR_ON = Color.parseColor("#5272FD");
    private static final int COLOR_OFF = Color.parseColor("#D8D8D8");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    /**
     * Starts false, meaning off, until setOn is called or the switch is tapped.
     */
    private boolean on;
    private OnSwitchListener listener;

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> {
            on = !on;
            invalidate();
            if (listener != null) {
                listener.onSwitch(getId(), on);
            }
        });
    }

    public void setOn(boolean on) {
        // Redraws only when the state actually changes.
        if (this.on != on) {
            this.on = on;
            invalidate();
        }
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Padding can leave no room, for example in a zero-width view before layout; then nothing
        // is drawn.
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Half the height, so the track's ends are semicircles and the thumb's centre sits one
        // radius in from an end.
        float radius = h / 2f;
        track.set(left, top, left + w, top + h);
        paint.setColor(on ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        // The thumb is smaller than the track's round end by 10% of the height; for h = 40 its
        // radius is 20 − 4 = 16, leaving a 4 px rim.
        float inset = h * 0.1f;
        float cx = on ? left + w - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, radius - inset, paint);
    }

    public interface OnSwitchListener {
        void onSwitch(int id, boolean isOn);
    }
}
