/*
 * Draws a circular color marker: a white outer ring with a soft shadow and a small white inner
 * ring at the center, plus, while color display is on, a thick colored band with a glow just
 * inside the outer ring and a filled colored disc inside the inner ring. setColor changes the one
 * fill paint that both colored parts use, and setShowColor turns them on or off; both trigger a
 * redraw. The paints are set up once in the constructor, and onDraw then changes their stroke
 * width, style and shadow before each circle, so the order of the draw calls matters.
 */
package com.calvinia.muscle.editor.view.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

public class ColorCircleView extends View {

    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();

    private int strokeWidth = ScreenUtils.dpToPx(2) + 1;
    private int innerStrokeWidth = ScreenUtils.dpToPx(1) + 1;
    private int circleSize = ScreenUtils.dpToPx(25);
    private int glowWidth = ScreenUtils.dpToPx(2);
    private int shadowRadius = ScreenUtils.dpToPx(1);
    private int shadowColor = Color.parseColor("#80000000");

    private boolean showColor = false;

    public ColorCircleView(Context context) {
        this(context, null);
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // Paint shadow layers on shapes are only drawn on hardware-accelerated views from API 28
        // on, so a software layer is used to keep the ring shadows visible on older devices.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = (int) (getWidth() * 0.5f);
        int cy = (int) (getHeight() * 0.5f);
        // The radius is half the smaller side, so on a non-square view every circle still fits
        // across the short side.
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);

        strokePaint.setStrokeWidth(strokeWidth);
        // The ring's radius takes off half the stroke and the shadow radius, so the stroke's outer
        // edge and its shadow stay inside the view; e.g. radius 100, stroke 7, shadow 3 puts the
        // stroke centre at 93.5, its outer edge at 97, and leaves 3 px for the shadow.
        canvas.drawCircle(
                cx,
                cy,
                radius - strokeWidth / 2f - shadowRadius,
                strokePaint
        );

        if (showColor) {
            fillPaint.setStyle(Paint.Style.STROKE);
            // The glow stroke sits within the band drawn next, so once the band covers it only its
            // 8 dp blurred shadow shows past the band's inner edge.
            fillPaint.setStrokeWidth(glowWidth);
            fillPaint.setShadowLayer(ScreenUtils.dpToPx(8), 0, 0, shadowColor);
            canvas.drawCircle(
                    cx,
                    cy,
                    radius - strokeWidth - shadowRadius - circleSize + glowWidth,
                    fillPaint
            );

            fillPaint.setStrokeWidth(circleSize);
            fillPaint.clearShadowLayer();
            // The band's outer edge is radius - strokeWidth - shadowRadius + 1, one pixel beyond
            // the white ring's inner edge, so the two overlap and no gap shows between them.
            canvas.drawCircle(
                    cx,
                    cy,
                    radius - strokeWidth - shadowRadius - circleSize / 2f + 1f,
                    fillPaint
            );
        }

        // The inner ring always has a 25 dp diameter, whatever the size of the view.
        float innerRadius = ScreenUtils.dpToPx(25) / 2f;
        strokePaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawCircle(
                cx,
                cy,
                innerRadius - innerStrokeWidth / 2f,
                strokePaint
        );

        if (showColor) {
            // The style has to go back to FILL, because the band above left fillPaint in STROKE
            // mode.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.clearShadowLayer();
            // The disc radius reaches one pixel past the inner ring's inner edge (innerRadius -
            // innerStrokeWidth), so the colored disc meets the white ring.
            canvas.drawCircle(cx, cy, innerRadius - innerStrokeWidth + 1f, fillPaint);
        }
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setShowColor (boolean show) {
        // Setting the same value again returns before invalidate, so no needless redraw happens.
        if (showColor == show) return;
        showColor = show;
        invalidate();
    }

}
