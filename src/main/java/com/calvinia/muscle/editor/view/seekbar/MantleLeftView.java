/*
 * Image view clipped to a rectangle with its left corners rounded by 5 dp and its right corners
 * left square. The clip path is rebuilt in onSizeChanged and is applied around the whole draw,
 * background included.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.Arrays;

public class MantleLeftView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private float[] cornerRadii;

    public MantleLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCornerRadii();
        setWillNotDraw(false);
    }

    /**
     * Radii come in x,y pairs ordered top-left, top-right, bottom-right, bottom-left, so indices
     * 0–1 and 6–7 round only the two left corners.
     */
    private void initCornerRadii() {
        cornerRadii = new float[8];
        int dpToPx = ScreenUtils.dpToPx(5f);
        Arrays.fill(cornerRadii, 0);
        cornerRadii[0] = dpToPx;
        cornerRadii[1] = dpToPx;
        cornerRadii[6] = dpToPx;
        cornerRadii[7] = dpToPx;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        clipPath.reset();
        RectF rect = new RectF(0, 0, w, h);
        clipPath.addRoundRect(rect, cornerRadii, Path.Direction.CCW);
    }
}
