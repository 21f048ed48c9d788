/*
 * Turns touch input into edits of a shared ControlPosMatrix. onTouchEvent tracks up to two pointer
 * ids, then on each move sends one finger to applySingleDrag (only when singleDrag is on) and two
 * fingers to applyTwoFingerMove, which pans and then pinch-scales around the fingers' midpoint.
 * Pixel deltas become normalized units in which the view's full width or height spans 2, with y
 * flipped. startPoint and endPoint hold the last seen positions of the first and second finger and
 * are overwritten after each step, so each move applies only the change since the previous event.
 * Lifting a finger starts animateRestore, which eases any scale below 1 back to 1.
 */
package com.calvinia.muscle.editor.view.shape;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 处理单指拖拽、双指平移和缩放的触摸控制视图
 */
public class SurfaceControlView extends View {

    protected boolean firstPointerDown = false;
    protected boolean secondPointerDown = false;
    // 记录两个点的id
    protected int[] pointerIds = new int[]{-1, -1};
    // 记录两个点在屏幕上的位置
    protected PointF startPoint, endPoint;
    // 图片矩阵管理类
    protected ControlPosMatrix transformer;
    protected ControlListener controlListener;

    // 是否允许单指拖拽
    protected boolean singleDrag = false;
    /**
     * 缩放中心：两指中点相对视图中心的位置，以视图宽高的一半为单位。
     */
    protected PointF scaleCenter;

    // 恢复动画
    protected ValueAnimator animator;

    public SurfaceControlView(Context context, ControlPosMatrix transformer) {
        super(context);
        this.transformer = transformer;
    }

    /**
     * Returns true only when the finger is more than 2 px from startPoint; since applySingleDrag
     * resets startPoint after every step, this filters jitter between consecutive steps rather
     * than from the first touch.
     */
    protected boolean isPointMoved(float x, float y) {
        PointF newPoint = new PointF(x, y);
        float distance = GeometryUtil.distance(startPoint, newPoint);
        return !(distance <= 2);
    }

    // 单指拖拽
    protected void applySingleDrag(float x, float y, ControlPosMatrix transformer) {
        // Example: on a 1080 × 1920 view, moving 54 px right and 96 px down becomes translate(0.1,
        // -0.1).
        float dx = x - startPoint.x;
        float dy = y - startPoint.y;
        if (controlListener == null || transformer == null) {
            Log.d("SurfaceControlViewLog", "makeSingleDrag : there's no listener available.");
        } else {
            // 换算为归一化坐标，y 轴方向相反
            transformer.translate(2.0f * dx / getWidth(), -2.0f * dy / getHeight());
        }
        // 记录当前坐标点
        startPoint.set(x, y);
        if (controlListener != null) {
            controlListener.onDragChanged();
            controlListener.onTransformChanged();
        }
    }

    // 双指移动：平移和缩放
    protected void applyTwoFingerMove(MotionEvent event) {
        try {
            int ptrId1 = pointerIds[0];
            int ptrId2 = pointerIds[1];
            // findPointerIndex gives -1 when a tracked id is not in this event; reading
            // coordinates then throws, the catch skips this step, and listeners are still notified
            // below.
            int ptrIndex1 = event.findPointerIndex(ptrId1);
            int ptrIndex2 = event.findPointerIndex(ptrId2);
            float x1 = event.getX(ptrIndex1);
            float y1 = event.getY(ptrIndex1);
            float x2 = event.getX(ptrIndex2);
            float y2 = event.getY(ptrIndex2);

            // 这两个点的中心点，作为缩放的中心点
            scaleCenter.x = (x1 + x2 - getWidth()) / getWidth();
            scaleCenter.y = (y1 + y2 - getHeight()) / getHeight();

            // 拖拽和缩放
            applyDoubleDrag(x1, y1, x2, y2, transformer);
            applyDoubleScale(x1, y1, x2, y2, transformer);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (controlListener != null) {
            controlListener.onDragChanged();
            controlListener.onTransformChanged();
        }
    }

    /**
     * Pans by the first finger's movement, but per axis only when both fingers moved the same way;
     * a product at or below zero means a pinch or a still finger, so that axis is zeroed. E.g. dx1
     * = 10, dx2 = -8 pans nothing in x, while dx1 = 10, dx2 = 12 pans 10 px. The pan is also added
     * to scaleCenter so the following scale pivots around the moved midpoint.
     */
    protected void applyDoubleDrag(float x1, float y1, float x2, float y2, ControlPosMatrix transformer) {
        float dx1 = x1 - startPoint.x;
        float dy1 = y1 - startPoint.y;
        float dx2 = x2 - endPoint.x;
        float dy2 = y2 - endPoint.y;
        // 两个点方向如果一致才算平移
        if (dx1 * dx2 <= 0) {
            dx1 = 0.0f;
        }
        if (dy1 * dy2 <= 0) {
            dy1 = 0.0f;
        }

        if (controlListener == null || transformer == null) {
            Log.d("SurfaceControlViewLog", "makeDoubleDrag : there's no listener available.");
        } else {
            // 换算为归一化坐标，y 轴方向相反
            transformer.translate(2.0f * dx1 / getWidth(), -2.0f * dy1 / getHeight());
            scaleCenter.x += 2.0f * dx1 / getWidth();
            scaleCenter.y += (-2.0f) * dy1 / getHeight();
        }
    }

    /**
     * The factor follows the change in finger gap relative to view height: at height 2000 px, a
     * gap growing from 400 to 500 px gives 100 / 2000 + 1 = 1.05, and a shrinking gap gives a
     * factor below 1.
     */
    protected void applyDoubleScale(float x1, float y1, float x2, float y2, ControlPosMatrix transformer) {
        float length0 = (float) Math.sqrt(Math.pow((endPoint.x - startPoint.x), 2) + Math.pow((endPoint.y - startPoint.y), 2));
        float length1 = (float) Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
        float scale = (length1 - length0) / getHeight() + 1.0f;

        if (controlListener == null || transformer == null) {
            Log.d("SurfaceControlViewLog", "makeDoubleScale : there's no listener available.");
        } else {
            float originX = 0 + transformer.getTranslateX();
            float originY = 0 - transformer.getTranslateY();
            // 按 scale 缩放
            transformer.postScale(scale);
            // 根据缩放中心补偿平移
            transformer.translate((originX - scaleCenter.x) * (scale - 1.0f), (scaleCenter.y - originY) * (scale - 1.0f));
        }

        // Storing the current positions makes the next move measure both pan and scale from here.
        startPoint.set(x1, y1);
        endPoint.set(x2, y2);
    }

    /**
     * These points are created only here in this class and onTouchEvent calls startPoint.set on
     * the first down, so this must run before any touch arrives.
     */
    protected void initPoints() {
        startPoint = new PointF(-100, -100);
        endPoint = new PointF(-100, -100);
        scaleCenter = new PointF(-100, -100);
    }

    /* 动画恢复原始大小 */
    protected void animateRestore(final ControlPosMatrix transformer) {
        if (this.transformer == null) {
            return;
        }
        float scaleNow = transformer.getScale();
        // Only a zoom-out below 1 is animated back; a scale at or above 1 stays as the gesture
        // left it.
        if (scaleNow >= 1.0f) {
            return;
        }

        final float scaleValue = scaleNow;
        float scaleRange = 1.0f - scaleNow;
        // Cancelling any running restore first keeps two animators from setting the scale at once.
        cancelAnimator(animator);
        // With one value the animator runs from 0 up to scaleRange, so scaleValue plus it ends at
        // 1; duration is proportional, e.g. scale 0.6 gives range 0.4 and 400 ms.
        animator = ValueAnimator.ofFloat(scaleRange);
        animator.setDuration((int) (1000 * scaleRange)).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                if (SurfaceControlView.this.transformer != null) {
                    float originX = 0 + transformer.getTranslateX();
                    float originY = 0 - transformer.getTranslateY();
                    // Each frame sets an absolute scale, so the compensating translate uses the
                    // ratio to the previous frame: going from 0.8 to 0.9 is a factor 1.125,
                    // shifting by (origin − scaleCenter) × 0.125.
                    float before = transformer.getScale();
                    transformer.setScale(scaleValue + scale);
                    transformer.translate((originX - scaleCenter.x) * ((scaleValue + scale) / before - 1.0f), (scaleCenter.y - originY) * ((scaleValue + scale) / before - 1.0f));
                }
                if (controlListener != null) {
                    controlListener.onTransformChanged();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                boolean touchActionDown = false;
                int index = event.getActionIndex();
                // A new pointer takes the first free slot; a third finger finds both taken, is
                // ignored, and the event returns false.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(index);
                    firstPointerDown = true;
                    touchActionDown = true;
                    startPoint.set(event.getX(index), event.getY(index));
                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(index);
                    secondPointerDown = true;
                    // The first finger is re-read here so both baselines for the first two-finger
                    // move come from the same event.
                    int firstIndex = event.findPointerIndex(pointerIds[0]);
                    startPoint.set(event.getX(firstIndex), event.getY(firstIndex));
                    touchActionDown = true;
                    endPoint.x = event.getX(index);
                    endPoint.y = event.getY(index);
                }
                if (touchActionDown) {
                    if (controlListener != null) {
                        controlListener.onTouchStart();
                    }
                }
                return touchActionDown;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                // Only the lifting pointer's slot is cleared, so the other finger stays tracked.
                if (event.getPointerId(index) == pointerIds[0]) {
                    firstPointerDown = false;
                    pointerIds[0] = -1;
                } else if (event.getPointerId(index) == pointerIds[1]) {
                    secondPointerDown = false;
                    pointerIds[1] = -1;
                }

                if (controlListener != null) {
                    controlListener.onTouchEnd();
                }
                animateRestore(transformer);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel clears all tracking without calling onTouchEnd or starting a restore.
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                firstPointerDown = false;
                secondPointerDown = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (firstPointerDown && secondPointerDown) {
                    // 说明两个手指都按下。
                    if (pointerIds[0] != -1 && pointerIds[1] != -1) {
                        applyTwoFingerMove(event);
                    }
                } else if (firstPointerDown) {
                    // 处理一个手指的情况
                    if (singleDrag && isPointMoved(event.getX(), event.getY())) {
                        applySingleDrag(event.getX(), event.getY(), transformer);
                    }
                }
                break;
            }
        }
        return true;
    }

    public void setControlListener(final ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setSingleDrag(boolean singleDrag) {
        this.singleDrag = singleDrag;
    }

    /**
     * 释放资源.
     */
    public void release() {
        if (controlListener != null) {
            controlListener = null;
        }
        if (animator != null) {
            cancelAnimator(animator);
        }
    }

    protected void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    protected void cancelAnimator(ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
        }
    }

    public interface ControlListener {
        void onScaleStart();

        void onTouchEnd();

        void onDragChanged();

        void onGestureEnd();

        void onTouchStart();

        void onTransformChanged();
    }

}
