/*
 * Paints an editable mask bitmap through the inherited bitmapCanvas. drawStroke maps each finger
 * segment into image coordinates, draws it with DST_OVER in freeze mode or DST_OUT otherwise, and
 * appends its endpoints to pointList. drawMaskInfo rebuilds the whole mask by erasing it and
 * replaying ReshapeInfoBean entries in order, and loadMaskBeans runs that rebuild on the main
 * thread before hasPaintedPixels reports whether anything is painted. The brush size comes from
 * getCurUseRadius, which picks radius or unfreezeRadius by reshapeType.
 */
package com.calvinia.muscle.editor.view.surface.reshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.reshape.ReshapeType;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.RoundReshapeInfo;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.view.brush.BaseEditView;

import java.util.List;

/**
 * 塑形遮罩绘制视图.
 */
public class ReshapeView extends BaseEditView {
    private List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList;
    private ReshapeType reshapeType;
    // 解冻模式下使用的画笔半径，绘制时除以 transformer 的缩放倍数
    protected float unfreezeRadius = EditConst.RESHAPE_FREEZE_DEFAULT;

    public ReshapeView(Context context) {
        super(context);
    }

    /** Creates the mask bitmap at the transform helper's view size. */
    public void init() {
        bindTransformView();
    }

    /**
     * Floods the whole mask with strokeColor; clearMask does the opposite and wipes every pixel to
     * transparent.
     */
    public void fillMask() {
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(strokeColor);
            invalidate();
        }
    }

    public void clearMask() {
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidate();
        }
    }

    /** Draws the mask where it shows on screen; the canvas is already scaled to the view. */
    public void drawToCanvas(Canvas canvas, float scaleX, float scaleY) {
        if (transformHelper != null && ImageUtils.isBitmapUsable(getCanvasBitmap())) {
            canvas.drawBitmap(getCanvasBitmap(), transformHelper.getDisplayMatrix(), null);
        }
    }

    /**
     * Rebuilds the mask from the beans (callable off the UI thread; the work runs on the UI thread)
     * and reports whether it holds painted pixels.
     */
    public void loadMaskBeans(List<RoundReshapeInfo.ReshapeInfoBean> beans, Consumer<Boolean> callback) {
        // The callback runs right after the rebuild inside the same task, so it reflects the new
        // beans and is called on the main thread.
        Runnable task = () -> {
            maskInfoBeanList = beans;
            redrawMask();
            invalidate();
            hasPaintedPixels(beans, callback::accept);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // Off the main thread the rebuild is only queued, so the mask still holds its old
            // content when this method returns.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public void setMaskInfoBeanList(final List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList) {
        this.maskInfoBeanList = maskInfoBeanList;
        redrawMask();
        invalidate();
    }

    public void setReshapeType(ReshapeType reshapeType) {
        this.reshapeType = reshapeType;
        invalidate();
    }

    public void setUnfreezeRadius(float unfreezeRadius) {
        this.unfreezeRadius = unfreezeRadius;
        invalidate();
    }

    public void finishReshape() {
        if (drawListener != null) {
            drawListener.onFinish();
        }
    }

    public void drawCursor(Canvas canvas, float x, float y) {
        if (pressed && enabled) {
            // The circle's radius is half of getCurUseRadius, so its diameter equals the value
            // drawStroke uses for stroke width before display scaling.
            canvas.drawCircle(x, y, getCurUseRadius() / 2, circlePaint);
        }
    }

    @Override
    protected void drawShape() {
        if (transformHelper != null && bitmapCanvas != null) {
            if (ImageUtils.isBitmapUsable(getCanvasBitmap())) {
                // Draws from the stored down point to the last touch point; drawStroke then moves
                // the down point forward.
                drawStroke(bitmapCanvas, downX, downY, lastX, lastY);
            }
        }
    }

    public void finishDraw() {
        if (drawListener != null) {
            drawListener.onFinish();
        }
    }

    @Override
    public float getCurUseRadius() {
        // Freeze mode uses the base radius; any other type uses unfreezeRadius.
        return ReshapeType.isFreeze(reshapeType) ? radius : unfreezeRadius;
    }

    public List<RoundReshapeInfo.ReshapeInfoBean> getMaskInfoBeanList() {
        return maskInfoBeanList;
    }

    public float getRadiusUnfreeze() {
        return unfreezeRadius;
    }

    protected void redrawMask() {
        drawMaskInfo(bitmapCanvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCursor(canvas, lastX, lastY);
    }

    public void drawStroke(final Canvas canvas, float downX, float downY, float moveX, float moveY) {
        // 未初始化时直接返回
        if (transformHelper == null) {
            return;
        }
        // When the move is not outside the down point nothing is drawn and the down point is kept,
        // so small moves add up into one later segment.
        if (!isOutsideDownPoint(moveX, moveY)) {
            return;
        }
        if (drawListener == null || !pressed) {
            return;
        }
        if (!enabled) {
            return;
        }
        // drawStarted makes onStart fire once per stroke, before the first point update.
        if (!drawStarted) {
            drawListener.onStart();
        }
        drawListener.onPointUpdate(true, new float[]{moveX, moveY});
        drawStarted = true;

        // DST_OVER adds paint only where the mask is not yet covered, while DST_OUT removes mask
        // under the line, so freeze paints and the other mode erases; the width is in mask units,
        // e.g. 40 at display scale 2 gives 20.
        paint.setXfermode(ReshapeType.isFreeze(reshapeType) ? dstOverMode : dstOutMode);
        // paint's stroke width will change with the transformer.
        paint.setStrokeWidth(getCurUseRadius() / transformHelper.getDisplayScale());

        float x1 = downX, y1 = downY, x2 = moveX, y2 = moveY;
        float[] points = new float[]{x1, y1, x2, y2};
        // The mask bitmap is in image space, so both endpoints are mapped before drawing, and
        // pointList receives them as a start-end pair.
        mapToImage(points);
        canvas.drawLine(points[0], points[1], points[2], points[3], paint);
        pointList.add(new PointF(points[0], points[1]));
        pointList.add(new PointF(points[2], points[3]));

        // 记录最后一个落点的位置，为 以后的操作做准备。
        setDownPosition(moveX, moveY);
        drawListener.onReset();
    }

    /**
     * 判断遮罩位图上是否有绘制的像素
     */
    public void hasPaintedPixels(List<RoundReshapeInfo.ReshapeInfoBean> infoBeanList, PixelCheckCallback callback) {
        if (callback == null) {
            return;
        }
        // An empty or missing list reports false without reading the bitmap, even if the mask
        // still holds pixels.
        if (infoBeanList == null || infoBeanList.size() == 0 || transformHelper == null) {
            callback.onFinish(false);
            return;
        }
        Bitmap maskBitmap = getCanvasBitmap();
        if (!ImageUtils.isBitmapUsable(maskBitmap)) {
            callback.onFinish(false);
            return;
        }
        boolean hasMaskPixel = false;
        // Reads every pixel synchronously on the calling thread, e.g. 4 MB of ints for a 1000 ×
        // 1000 mask; only fully transparent (0) and opaque white (-1) pixels count as unpainted.
        int[] pixels = new int[maskBitmap.getWidth() * maskBitmap.getHeight()];
        maskBitmap.getPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel != 0 && pixel != -1) {
                hasMaskPixel = true;
                break;
            }
        }
        callback.onFinish(hasMaskPixel);
    }

    private void drawMaskInfo(final Canvas canvas) {
        if (maskInfoBeanList != null && ImageUtils.isBitmapUsable(getCanvasBitmap())) {
            // Erasing first makes the result depend only on the list; beans apply in order, so
            // stroke A, clear, stroke B leaves only B.
            getCanvasBitmap().eraseColor(Color.TRANSPARENT);
            for (RoundReshapeInfo.ReshapeInfoBean infoBean : maskInfoBeanList) {
                if (infoBean.isClear()) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } else if (infoBean.isFill()) {
                    canvas.drawColor(strokeColor);
                } else {
                    // drawLines treats each consecutive pair of points as its own segment,
                    // matching how drawStroke stored them.
                    List<PointF> pointFList = infoBean.getPointFList();
                    float[] points = new float[pointFList.size() * 2];
                    for (int i = 0; i < pointFList.size(); i++) {
                        points[i * 2] = pointFList.get(i).x;
                        points[i * 2 + 1] = pointFList.get(i).y;
                    }
                    canvas.drawLines(points, infoBean.getPaint());
                }
            }
        }
    }

    public interface PixelCheckCallback {
        void onFinish(boolean data);
    }
}
