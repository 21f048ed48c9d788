/*
 * Draws a disc centred in the view whose diameter equals the shorter side, filled with a settable
 * colour. With the ring turned on, it adds a white band between 80% and 90% of the radius.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private final Paint fillPaint = new Paint();
    private final Paint ringPaint = new Paint();
    private boolean showRing;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        // Copied while the fill is still white, so later setColor calls leave the ring white.
        ringPaint.set(fillPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = (int) (getWidth() * 0.5F);
        int cy = (int) (getHeight() * 0.5F);
        // For a 100 x 60 px view: radius 30, ring band from 24 to 27 px.
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5F);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (showRing) {
            canvas.drawCircle(cx, cy, radius * 0.9f, ringPaint);
            canvas.drawCircle(cx, cy, radius * 0.8f, fillPaint);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse.
     */
    public void setColor(String color) {
        fillPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setShowRing(boolean show) {
        showRing = show;
        invalidate();
    }
}
