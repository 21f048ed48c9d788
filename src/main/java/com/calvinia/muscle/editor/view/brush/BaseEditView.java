/*
 * Base for brush-style editing overlays that share one touch model: a single finger draws and
 * reports to a DrawControlListener, while a second finger switches the view into transform mode
 * and forwards events to transformView. The fields pressed, active and drawStarted are shared
 * between the touch callbacks and a delayed runnable, so the order in which they are set and reset
 * matters. Subclasses render through drawShape, usually into canvasBitmap, which bindTransformView
 * must create first and release hands back. The inherited transformHelper supplies the display
 * matrix and the sizes used for mapping and for bounds.
 */
package com.calvinia.muscle.editor.view.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.core.math.MathUtils;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.view.TransformChildLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEditView extends TransformChildLayout {
    public boolean enabled;
    /**
     * Read on a finger lift or a second finger to decide whether onFinish is owed, and cleared
     * after both.
     */
    public boolean drawStarted;

    protected Paint paint = new Paint();
    protected Paint fadePaint = new Paint();
    protected Paint circlePaint = new Paint();
    protected Canvas bitmapCanvas;
    protected DrawControlListener drawListener;
    protected float downX, downY;
    protected float lastX, lastY;
    protected float radius = EditConst.RESHAPE_FREEZE_DEFAULT;
    protected boolean pressed;
    protected Bitmap canvasBitmap;
    public boolean drawRadius;
    public boolean eraser;
    protected int strokeColor = Color.parseColor("#5272FD");
    protected PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    protected PorterDuffXfermode dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

    /**
     * The displayed image rectangle in view pixels, filled in setupPaints only when transformView
     * is present.
     */
    protected Rect bounds = new Rect();
    private RectF rectF = new RectF();

    protected PointF downPoint = new PointF();
    /**
     * Cleared at each touch down; getCurrentPointFList returns this live list rather than a copy.
     */
    protected List<PointF> pointList;

    public BaseEditView(Context context) {
        super(context);
        enabled = true;
        pointList = new ArrayList<>();
    }

    /**
     * Runs on each attach, so stroke and preview widths take the radius at that moment. bounds
     * spans from the centering offset to the offset plus the scaled content size, e.g. offset (40,
     * 100) with a scaled size of 1000×800 gives (40, 100, 1040, 900).
     */
    private void setupPaints() {
        if (transformView != null) {
            bounds.set((int) transformHelper.getCenterOffsetX(),
                    (int) transformHelper.getCenterOffsetY(),
                    (int) (transformHelper.getScaledContentWidth() + transformHelper.getCenterOffsetX()),
                    (int) (transformHelper.getScaledHeight() + transformHelper.getCenterOffsetY()));
        }

        paint.setColor(strokeColor);
        paint.setStrokeWidth(getCurUseRadius());
        // DST_OVER puts new stroke pixels behind what is already on the target canvas.
        paint.setXfermode(dstOverMode);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // Recreated rather than reset, so settings made on the old instance before attach are
        // dropped.
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(getCurUseRadius());
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#80ffffff"));

        fadePaint.setAlpha(178);
        setWillNotDraw(false);
    }

    protected abstract void drawShape();

    //将控件上的坐标点映射到图片上的坐标点
    protected float[] mapToImage(float[] ps) {
        // Maps x,y pairs in place through the inverse display matrix and returns the same array.
        // Matrix.invert leaves m as identity when the display matrix is singular, so the points
        // then come back unchanged.
        Matrix m = new Matrix();
        transformHelper.getDisplayMatrix().invert(m);
        m.mapPoints(ps);
        return ps;
    }

    public void setDownPosition(float x, float y) {
        downX = x; downY = y;
    }

    public void bindTransformView() {
        // Creates the offscreen bitmap lazily at the helper's view size. It does nothing while
        // ImageUtils.isBitmapUsable accepts the current bitmap or transformHelper is null, so
        // repeated calls keep the same bitmap.
        if (!ImageUtils.isBitmapUsable(canvasBitmap) && transformHelper != null) {
            canvasBitmap = Bitmap.createBitmap(transformHelper.viewWidth, transformHelper.viewHeight, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(canvasBitmap);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupPaints();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the preview sits on top, and hidden while a finger is down.
        // The radius is half the brush size scaled by 1.2, e.g. a size of 50 gives a 30 px circle
        // centred in the view.
        if (drawRadius && (!pressed)) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getCurUseRadius() / 2f * 1.2f, circlePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs on every invalidate, which the down, move and up handlers each issue.
        drawShape();
    }

    @Override
    public void onSecondPointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.onMultiUp(event);
        }
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        // In two-finger mode with a transform target the image is moved; otherwise the finger
        // position is stored for drawShape and for the delayed down callback. If active is set but
        // transformView is null, the move is handled as drawing.
        if (active && transformView != null) {
            transformView.onSingleMove(event);

        } else {
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
        }
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        // Clearing pressed first keeps a still-pending delayed down callback from firing after the
        // lift.
        pressed = false;
        if (!active) {
            // Outside two-finger mode a started stroke is finished first, and the lift position is
            // reported after that.
            if (drawStarted && drawListener != null) {
                drawListener.onFinish();
            }
        }
        if (!active && drawListener != null) {
            drawListener.onPointUpdate(false, new float[]{event.getX(), event.getY()});
        }
        // active is reset only when a transform target exists.
        if (transformView != null) {
            active = false;
            transformView.onTouchUp(event);
        }
        drawStarted = false;
        invalidate();
    }

    @Override
    public void onTwoPointerMove(MotionEvent event) {
        if (transformView != null) {
            transformView.onMultiMove(event);
            invalidate();
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        if (transformView != null) {
            transformView.onTouchDown(event);
        }
        pressed = true;
        // A new gesture resets the old points, the down anchor used by isOutsideDownPoint, and the
        // last position.
        pointList.clear();
        downX = event.getX();
        downY = event.getY();
        lastX = event.getX();
        lastY = event.getY();

        downPoint = new PointF(event.getX(), event.getY());
        if (drawListener != null) {//延时，判断点击または長押し。
            // After 200 ms the listener gets a down update, but only if the finger is still down
            // and no second finger arrived. lastX/lastY are read when the runnable runs, so it
            // carries the latest move position rather than the down position.
            postDelayed(() -> {
                if (!active && pressed) {
                    drawListener.onPointUpdate(true, new float[]{lastX, lastY});
                }
            }, 200);
        }
        invalidate();
        return true;
    }

    @Override
    public void onSecondPointerDown(MotionEvent event) {
        // Entering two-finger mode ends any stroke and sends a down=false update with a null
        // point, so listeners must accept null.
        active = true;
        if (transformView != null) {
            transformView.onMultiDown(event);
        }
        if (drawListener != null) {
            if (drawStarted) {
                drawListener.onFinish();
            }
            drawListener.onPointUpdate(false, null);
        }
        drawStarted = false;
        invalidate();
    }

    /**
     * Returns false while the point is within 20 px of the down point, or during two-finger mode.
     * The first point 20 px or more away latches: downPoint is nulled and every later call returns
     * true until the next touch down. Example: after a down at (100,100), (110,100) gives false,
     * (130,100) gives true, and (100,100) then also gives true.
     */
    public boolean isOutsideDownPoint(float x, float y) {
        if (downPoint == null) {
            return true;
        }

        if (MathUtils.pointDistance(downPoint, new PointF(x, y)) < 20 || active) {
            return false;
        } else {
            downPoint = null;
            return true;
        }
    }

    public Bitmap getCanvasBitmap() {
        return canvasBitmap;
    }

    public float getCurUseRadius() {
        return radius;
    }

    public List<PointF> getCurrentPointFList() {
        return pointList;
    }

    public Paint getPaint() {
        return paint;
    }

    public float getRadius() {
        return radius;
    }

    public void release() {
        // canvasBitmap keeps its reference; bindTransformView replaces it only when
        // ImageUtils.isBitmapUsable rejects it.
        ImageUtils.recycleBitmap(canvasBitmap);
        bitmapCanvas = null;
        Log.e("qwe123456", "release: bitmap");
    }

    public void setDrawRadius(boolean draw) {
        drawRadius = draw;
        invalidate();
    }

    public void setOnDrawControlListener(DrawControlListener listener) {
        this.drawListener = listener;
    }

    public void setRadius(float radius) {
        // Changes the size read by getCurUseRadius and by the preview circle, but paint and
        // circlePaint keep the width set by the last setupPaints.
        this.radius = radius;
        invalidate();
    }

    public interface DrawControlListener {
        /**
         * down is true from the delayed touch-down callback. It is false on a lift, and also on a
         * second finger, where the point array is null.
         */
        void onPointUpdate(boolean down, float[] downPoint);

        void onReset();

        void onFinish();

        void onStart();
    }
}
