/*
 * Clips everything its children draw to a rounded rectangle whose two left corners use leftRadius
 * and whose two right corners use rightRadius. The constructor reads the roundRadius attribute as
 * raw text and turns it into pixels with parseDimension. setLR and setRR change one side at run
 * time and redraw. dispatchDraw rebuilds the clip path from the current size on every pass.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ConstraintLayout clipped to rounded corners: the left pair of corners has radius LR, the right
 * pair RR (pixels). From a layout, app:roundRadius (a dimension) sets both.
 */
public class RoundConstraintLayout extends ConstraintLayout {

    private float leftRadius;
    private float rightRadius;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The value is read as the raw attribute text in the app namespace; text that does not
            // parse as a number, such as a resource reference, gives 0 and so no rounding.
            String radius = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "roundRadius");
            if (radius != null) {
                leftRadius = rightRadius = parseDimension(radius);
            }
        }
    }

    private float parseDimension(String value) {
        try {
            float density = getResources().getDisplayMetrics().density;
            // Trailing lower-case letters are stripped before parsing. Example: "12dp" gives 12 ×
            // density, which is 36 on a density-3 screen, while "12px" or a plain "12" gives 12
            // pixels unchanged.
            if (value.endsWith("dp") || value.endsWith("dip")) {
                return Float.parseFloat(value.replaceAll("[a-z]+$", "")) * density;
            }
            return Float.parseFloat(value.replaceAll("[a-z]+$", ""));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public void setLR(int radius) {
        leftRadius = radius;
        invalidate();
    }

    public void setRR(int radius) {
        rightRadius = radius;
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // With both radii zero or less nothing is clipped and the children draw directly.
        if (leftRadius <= 0 && rightRadius <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        // addRoundRect takes x/y radius pairs clockwise from the top-left corner (top-left,
        // top-right, bottom-right, bottom-left), so the first and last pairs form the left side.
        clipPath.addRoundRect(bounds, new float[]{leftRadius, leftRadius, rightRadius, rightRadius,
                rightRadius, rightRadius, leftRadius, leftRadius}, Path.Direction.CW);
        // Restoring to the saved count keeps the clip from affecting whatever the canvas draws
        // after this layout.
        int count = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
