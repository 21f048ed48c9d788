/*
 * Draws a bitmap over the whole view from a source rectangle chosen by a normalized crop window.
 * setCropRect and setImageBitmap store their input and invalidate. onDraw then asks
 * getBitmapCropRect for a pixel rectangle centered in the crop box and trimmed to the view's
 * aspect ratio. The bitmap never reaches the superclass, so only this path draws it.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CroppedImageView extends AppCompatImageView {

    // 裁剪窗（归一化坐标：left, top, right, bottom）
    private final RectF cropRect = new RectF(0f, 0f, 1f, 1f);
    private Bitmap bitmap;

    private final Rect cropRectOut = new Rect(); // 防止多次创建对象
    private final Rect viewRect = new Rect();

    public CroppedImageView(Context context) {
        this(context, null);
    }

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scales the crop box to bitmap pixels, then trims the longer side so the box matches the
     * view's ratio. Example: a 1000x500 bitmap, full crop and a 200x200 view give viewRatio 1
     * below boxRatio 2. The height stays 500, the width becomes 500, insetX is 250 and the result
     * is (250,0,750,500). The returned Rect is the shared cropRectOut and is overwritten on each
     * call.
     */
    private Rect getBitmapCropRect() {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();

        float left = cropRect.left * bw;
        float top = cropRect.top * bh;
        float right = cropRect.right * bw;
        float bottom = cropRect.bottom * bh;

        float boxW = right - left;
        float boxH = bottom - top;

        float viewRatio = (float) getWidth() / getHeight();
        float boxRatio = boxW / boxH;

        float targetW, targetH;
        if (viewRatio < boxRatio) {
            targetH = boxH;
            targetW = boxH * viewRatio;
        } else {
            targetW = boxW;
            targetH = boxW / viewRatio;
        }

        float insetX = (boxW - targetW) * 0.5f;
        float insetY = (boxH - targetH) * 0.5f;

        float finalLeft = left + insetX;
        float finalRight = right - insetX;
        float finalTop = top + insetY;
        float finalBottom = bottom - insetY;
        cropRectOut.set(
                (int) finalLeft,
                (int) finalTop,
                (int) finalRight,
                (int) finalBottom
        );

        return cropRectOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) return;

        Rect src = getBitmapCropRect();
        // An empty source, for instance when the view has zero width and the inset takes the whole
        // box, draws nothing.
        if (src.width() <= 0 || src.height() <= 0) return;

        viewRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bitmap, src, viewRect, null);
    }


    /**
     * 设置裁剪窗（归一化坐标）
     * @param rect left, top, right, bottom 范围均为 [0,1]
     */
    public void setCropRect(RectF rect) {
        cropRect.set(rect);
        invalidate();
    }

    /**
     * 设置 Bitmap
     */
    @Override
    public void setImageBitmap(Bitmap bmp) {
        bitmap = bmp;
        invalidate();
    }
}
