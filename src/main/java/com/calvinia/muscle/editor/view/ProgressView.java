/*
 * Draws a pill-shaped translucent track across the whole view, then a pill filled from the left to
 * progress percent of the width; setProgress clamps the value and asks for a redraw.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Flat progress bar with round ends: a dim track filled from the left with the progress (0..100).
 */
public class ProgressView extends View {

    private int progress;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#33FFFFFF"));
        barPaint.setColor(Color.parseColor("#5272FD"));
    }

    /**
     * Clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, trackPaint);
        // Example: with width 300 and progress 25, right is 75; with height 20 the bar is drawn to
        // max(75, 40) = 75.
        float right = getWidth() * progress / 100f;
        if (right > 0f) {
            // The bar is never narrower than its height, so a small progress still shows two full
            // round ends rather than a squashed shape; progress 0 draws no bar at all.
            canvas.drawRoundRect(0, 0, Math.max(right, radius * 2f), getHeight(), radius, radius, barPaint);
        }
    }
}
