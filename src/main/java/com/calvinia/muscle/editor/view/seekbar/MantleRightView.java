/*
 * Mirror of the left mantle: an image view clipped to a rectangle whose right corners are rounded
 * by 5 dp. The path is rebuilt on every size change and clips the whole draw, background included.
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

public class MantleRightView extends AppCompatImageView {

    private float[] cornerRadii;
    private final Path clipPath = new Path();

    public MantleRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCornerRadii();
        setWillNotDraw(false);
    }

    /**
     * Indices 2–3 and 4–5 are the x,y radii of the top-right and bottom-right corners; the left
     * corners stay square.
     */
    private void initCornerRadii() {
        cornerRadii = new float[8];
        int dpToPx = ScreenUtils.dpToPx(5f);
        Arrays.fill(cornerRadii, 0);
        cornerRadii[2] = dpToPx;
        cornerRadii[3] = dpToPx;
        cornerRadii[4] = dpToPx;
        cornerRadii[5] = dpToPx;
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
