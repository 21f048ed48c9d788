/*
 * Image view that paints a translucent colour wash over its whole area, after the image itself.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MantleMidView extends AppCompatImageView {

    private Paint paint;

    public MantleMidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    public void setColor(int color) {
        // Alpha is set after the colour because setColor replaces it, so any colour ends up at
        // alpha 150 of 255.
        paint.setColor(color);
        paint.setAlpha(150);
    }
}
