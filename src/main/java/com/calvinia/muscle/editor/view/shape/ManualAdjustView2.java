/*
 * Draws and drives an on-screen guide frame that a single finger can stretch, move, rotate and
 * scale. The frame is a center icon, left/right/top/bottom edge icons, a zoom-rotate icon and
 * three vertical lines. The geometry lives twice, as six PointF positions used for hit testing and
 * maths and as nine Matrix objects used to draw the bitmaps, and every gesture updates both
 * together. A first-finger press picks one drag mode, each move applies the change since the
 * previous event, and release animates handles that left the bounds rectangle back onto its edge
 * while controlListener is told of starts, changes and ends. setViewSize must run before any
 * geometry exists, because it triggers bitmap loading and layout; getCurrentPos and setPos
 * snapshot and restore the frame, and the two corner getters report it in normalized coordinates.
 */
package com.calvinia.muscle.editor.view.shape;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Uses inherited state: startPoint as the previous touch position, endPoint, pointerIds where -1
 * marks a free pointer slot, controlListener, animator and transformer.
 */
public class ManualAdjustView2 extends SurfaceControlView {
    // 左右把手距中心点的最小距离
    private static final float MIN_WIDTH_DIST = 60f;
    // 上下把手之间的最小距离
    private static final float MIN_HEIGHT_DIST = 240f;
    // 画面不是横向时，左右把手到中心点的距离按画面宽度除以这个值计算
    private static final float SIZE_FACTOR_WIDTH = 4f;
    // 画面宽大于高时使用的除数
    private static final float SIZE_FACTOR_HEIGHT = 5f;

    // 左边位置标尺
    private Bitmap leftIcon;
    // 右边位置标尺
    private Bitmap rightIcon;
    // 上边位置标尺
    private Bitmap upIcon;
    // 下边位置标尺
    private Bitmap downIcon;
    // 放大缩小、旋转控制手柄
    private Bitmap zoomIcon;
    // 拖动手柄
    private Bitmap centerIcon;
    // 线
    private Bitmap leftLine;
    /**
     * All three line bitmaps are decoded separately from the same resource at the same target
     * size, so they share dimensions.
     */
    private Bitmap rightLine;
    private Bitmap centerLine;
    // 中心点
    private PointF centerPoint;
    // 左边缘把手中心点
    private PointF leftPoint;
    // 上边缘把手中心点
    private PointF topPoint;
    // 右边缘把手中心点
    private PointF rightPoint;
    // 下边缘把手中心点
    private PointF bottomPoint;
    // 旋转缩放手柄中心点
    private PointF rotatePoint;
    // 缩放旋转手柄尺寸的一半
    private float zoomRadius;
    // 标尺尺寸的一半
    private float handleRadius;
    // 拖动手柄尺寸的一半
    private float centerRadius;
    // 左边缘距离中心点距离
    private float leftDist;
    // 右边缘距离中心点距离
    private float rightDist;
    // 上下边缘把手之间的距离
    private float heightDist;
    // 角度，弧度制
    private float rotation;

    /**
     * Index map, as used by onDraw: 0 left icon, 1 right icon, 2 up icon, 3 down icon, 4 zoom
     * icon, 5 left line, 6 right line, 7 center line, 8 center icon. Icon matrices are moved
     * incrementally; line matrices 5–7 are rebuilt from the points by updateLineMatrices.
     */
    private Matrix[] handleMatrices;
    // 临时使用的
    private Matrix tempMatrix;

    /**
     * Track whether the two pointer slots in pointerIds are held; both true switches moves to
     * applyTwoFingerMove.
     */
    private boolean pointer0Down = false;
    private boolean pointer1Down = false;
    /**
     * Single-finger drag modes; chooseDragTarget sets one of them per first-finger press, and a
     * second finger, release or cancel clears them all.
     */
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private boolean draggingTop = false;
    private boolean draggingBottom = false;
    private boolean rotating = false;
    private boolean moving = false;
    /**
     * Guards setViewSize so sizing and initPoints happen once per instance.
     */
    private boolean sized;
    /**
     * Scratch point for the current touch in rotateByTouch, so no PointF is allocated per move
     * event.
     */
    private PointF touchPoint = new PointF();
    /**
     * Reused by isInsideControl to hold each icon matrix's inverse.
     */
    private Matrix invertMatrix = new Matrix();

    /**
     * Reset on every press and set by any applied single-finger move; onTouchEnd is only reported
     * when it is true.
     */
    private boolean changed;
    /**
     * Snap target area; null until setTransformRect is called, then getTransformRect falls back to
     * the full view.
     */
    private RectF bounds;

    private String controlTag;
    /**
     * Layout snapshot taken at the end of layoutHandles, before any gesture.
     */
    private ControlPoint originalPos;

    // 是否显示轮廓线
    private boolean showGuidelines = true;
    /**
     * Set only by setViewSize; layout and the height cap read these rather than
     * getWidth/getHeight.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Snap-back animators; each snap replaces its field with a new animator, and pressing the same
     * target again cancels it so the drag does not fight the animation.
     */
    private ValueAnimator moveAnimator;
    private ValueAnimator rotateAnimator;
    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;
    private ValueAnimator topAnimator;
    private ValueAnimator bottomAnimator;

    // 为true时，按下点不在控制图标上则不处理这次触摸
    private boolean dragIconTransform = false;

    /**
     * Hit tests the press point against the handles in a fixed priority: center, zoom, left,
     * right, top, bottom. The first circle containing startPoint wins, so overlapping handles
     * resolve toward the front of this list.
     */
    private void chooseDragTarget() {
        // The center gets 10 px of extra radius, which makes it win near-misses that would
        // otherwise reach a neighbouring handle.
        if (Math.sqrt(Math.pow(startPoint.x - centerPoint.x, 2)
                + Math.pow(startPoint.y - centerPoint.y, 2)) < centerRadius + 10) {
            cancelAnimator(moveAnimator);
            moving = true;
        } else if (Math.sqrt(Math.pow(startPoint.x - rotatePoint.x, 2)
                + Math.pow(startPoint.y - rotatePoint.y, 2)) < zoomRadius) {
            cancelAnimator(rotateAnimator);
            rotating = true;
        } else if (Math.sqrt(Math.pow(startPoint.x - leftPoint.x, 2)
                + Math.pow(startPoint.y - leftPoint.y, 2)) < handleRadius) {
            cancelAnimator(leftAnimator);
            draggingLeft = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - rightPoint.x, 2)
                + Math.pow(startPoint.y - rightPoint.y, 2)) < handleRadius) {
            cancelAnimator(rightAnimator);
            draggingRight = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - topPoint.x, 2)
                + Math.pow(startPoint.y - topPoint.y, 2)) < handleRadius) {
            cancelAnimator(topAnimator);
            draggingTop = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - bottomPoint.x, 2)
                + Math.pow(startPoint.y - bottomPoint.y, 2)) < handleRadius) {
            cancelAnimator(bottomAnimator);
            draggingBottom = true;
            invalidate();
        } else {
            cancelAnimator(moveAnimator);
            moving = true;
        }
    }

    /**
     * Projects the previous and current touch positions onto the center→left axis and uses the
     * difference as the width change; projection keeps movement along the edge from stretching the
     * frame.
     */
    private void dragLeftHandle(float x, float y) {
        float ang = GeometryUtil.angleOf(leftPoint.x - centerPoint.x, leftPoint.y - centerPoint.y);
        float ang2 = GeometryUtil.angleOf(x - centerPoint.x, y - centerPoint.y);
        float ang3 = GeometryUtil.angleOf(startPoint.x - centerPoint.x, startPoint.y - centerPoint.y);

        float dist2 = (float) Math.sqrt(Math.pow(x - centerPoint.x, 2)
                + Math.pow(y - centerPoint.y, 2));
        float dist3 = (float)Math.sqrt(Math.pow(startPoint.x - centerPoint.x, 2)
                + Math.pow(startPoint.y - centerPoint.y, 2));

        // dist × cos(angle difference) is the component along the axis. Example with rotation 0,
        // center (500,500), left (300,500): a move from (300,500) to (280,500) gives proj2 220 and
        // proj3 200, so widthDelta is 20.
        float proj2 = (float) (dist2 * Math.cos(ang - ang2));
        float proj3 = (float) (dist3 * Math.cos(ang - ang3));

        float widthDelta = proj2 - proj3;
        leftDist = (float) Math.sqrt(Math.pow(leftPoint.x - centerPoint.x, 2)
                + Math.pow(leftPoint.y - centerPoint.y, 2));
        // Keeps the half-width at least 60: with leftDist 80 and widthDelta -50 the delta becomes
        // -20, leaving exactly 60.
        if (leftDist + widthDelta < MIN_WIDTH_DIST) {
            widthDelta = MIN_WIDTH_DIST - leftDist;
        }

        // Both sides move by the same amount in opposite directions, so the center stays put and
        // width changes symmetrically; negative stretchLeft moves the left point outward.
        stretchLeft(-widthDelta);
        stretchRight(widthDelta);
        leftDist = (float) Math.sqrt(Math.pow(leftPoint.x - centerPoint.x, 2)
                + Math.pow(leftPoint.y - centerPoint.y, 2));
        // Advancing startPoint makes the next move event measure only its own increment.
        startPoint.set(x, y);
        invalidate();
    }

    /**
     * Mirror of dragLeftHandle along the center→right axis; the clamp keeps the right half-width
     * at least MIN_WIDTH_DIST and the left side follows by the same amount.
     */
    private void dragRightHandle(float x, float y) {
        float ang = GeometryUtil.angleOf(rightPoint.x - centerPoint.x, rightPoint.y - centerPoint.y);
        float ang2 = GeometryUtil.angleOf(x - centerPoint.x, y - centerPoint.y);
        float ang3 = GeometryUtil.angleOf(startPoint.x - centerPoint.x, startPoint.y - centerPoint.y);

        float dist2 = (float)Math.sqrt(Math.pow(x - centerPoint.x, 2)
                + Math.pow(y - centerPoint.y, 2));
        float dist3 = (float)Math.sqrt(Math.pow(startPoint.x - centerPoint.x, 2)
                + Math.pow(startPoint.y - centerPoint.y, 2));

        float proj2 = (float) (dist2 * Math.cos(ang - ang2));
        float proj3 = (float) (dist3 * Math.cos(ang - ang3));

        float widthDelta = proj2 - proj3;
        rightDist = (float) Math.sqrt(Math.pow(rightPoint.x - centerPoint.x, 2)
                + Math.pow(rightPoint.y - centerPoint.y, 2));
        if (rightDist + widthDelta < MIN_WIDTH_DIST) {
            widthDelta = MIN_WIDTH_DIST - rightDist;
        }

        stretchRight(widthDelta);
        stretchLeft(-widthDelta);
        rightDist = (float) Math.sqrt(Math.pow(rightPoint.x - centerPoint.x, 2)
                + Math.pow(rightPoint.y - centerPoint.y, 2));
        startPoint.set(x, y);
        invalidate();
    }

    /**
     * Measures along the bottom→top axis from the bottom handle, so the change reflects the full
     * height rather than the distance to the center.
     */
    private void dragTopHandle(float x, float y) {
        float ang = GeometryUtil.angleOf(topPoint.x - bottomPoint.x, topPoint.y - bottomPoint.y);
        float ang2 = GeometryUtil.angleOf(x - bottomPoint.x, y - bottomPoint.y);
        float ang3 = GeometryUtil.angleOf(startPoint.x - bottomPoint.x, startPoint.y - bottomPoint.y);

        float dist2 = (float)Math.sqrt(Math.pow(x - bottomPoint.x, 2)
                + Math.pow(y - bottomPoint.y, 2));
        float dist3 = (float)Math.sqrt(Math.pow(startPoint.x - bottomPoint.x, 2)
                + Math.pow(startPoint.y - bottomPoint.y, 2));

        float proj2 = (float)(dist2 * Math.cos(ang - ang2));
        float proj3 = (float)(dist3 * Math.cos(ang - ang3));

        // Example with rotation 0, bottom (500,700), top (500,300): a move from (500,300) to
        // (500,280) gives heightDelta 20 and newHeight 420.
        float heightDelta = proj2 - proj3;
        float newHeight = heightDist + heightDelta;
        if (newHeight < MIN_HEIGHT_DIST) {
            heightDelta = MIN_HEIGHT_DIST - heightDist;
            newHeight = MIN_HEIGHT_DIST;
        }
        // 高度最多为画面高度的1.5倍
        float maxHeight = viewHeight * 1.5f;
        if (newHeight > maxHeight) {
            newHeight = Math.min(maxHeight, newHeight);
            heightDelta = newHeight - heightDist;
        }
        // Vertical scale for the line bitmaps so their drawn height equals newHeight.
        float scale = newHeight / centerLine.getHeight();

        // Half the change goes to each end: in the example top moves to 290 and bottom to 710, and
        // the half-offsets each stretch applies to the center cancel out.
        stretchTop(-heightDelta / 2f, scale);
        stretchBottom(heightDelta / 2f, scale);

        // Re-measured from the points rather than accumulated, so rounding in the stretches does
        // not drift.
        heightDist = (float) Math.sqrt(Math.pow(bottomPoint.x - topPoint.x, 2)
                + Math.pow(bottomPoint.y - topPoint.y, 2));
        startPoint.set(x, y);
        invalidate();
    }

    /**
     * Mirror of dragTopHandle measured from the top handle; the same [MIN_HEIGHT_DIST, 1.5 ×
     * viewHeight] clamp applies and both ends move by half.
     */
    private void dragBottomHandle(float x, float y) {
        float ang = GeometryUtil.angleOf(bottomPoint.x - topPoint.x, bottomPoint.y - topPoint.y);
        float ang2 = GeometryUtil.angleOf(x - topPoint.x, y - topPoint.y);
        float ang3 = GeometryUtil.angleOf(startPoint.x - topPoint.x, startPoint.y - topPoint.y);

        float dist2 = (float)Math.sqrt(Math.pow(x - topPoint.x, 2)
                + Math.pow(y - topPoint.y, 2));
        float dist3 = (float)Math.sqrt(Math.pow(startPoint.x - topPoint.x, 2)
                + Math.pow(startPoint.y - topPoint.y, 2));

        float proj2 = (float) (dist2 * Math.cos(ang - ang2));
        float proj3 = (float) (dist3 * Math.cos(ang - ang3));

        float heightDelta = proj2 - proj3;
        float newHeight = heightDist + heightDelta;
        if (newHeight < MIN_HEIGHT_DIST) {
            heightDelta = MIN_HEIGHT_DIST - heightDist;
            newHeight = MIN_HEIGHT_DIST;
        }
        // 高度最多为画面高度的1.5倍
        float maxHeight = viewHeight * 1.5f;
        if (newHeight > maxHeight) {
            newHeight = Math.min(maxHeight, newHeight);
            heightDelta = newHeight - heightDist;
        }
        float scale = newHeight / centerLine.getHeight();

        stretchBottom(heightDelta / 2f, scale);
        stretchTop(-heightDelta / 2f, scale);
        heightDist = (float) Math.sqrt(Math.pow(bottomPoint.x - topPoint.x, 2)
                + Math.pow(bottomPoint.y - topPoint.y, 2));
        startPoint.set(x, y);
        invalidate();
    }

    /**
     * Translates the whole frame by the finger's movement since the previous event.
     */
    private void moveCenter(float x, float y) {
        // 这两个是中心点移动的距离
        float dx = x - startPoint.x;
        float dy = y - startPoint.y;
        // 移动所有点和图标的位置
        translateAll(dx, dy);
        // 更新手指上一次的位置
        startPoint.set(x, y);
        // 刷新绘制
        invalidate();
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Rotates the frame by the angle the finger swept around the center, then scales width and
     * height by the change in the finger's distance from the center.
     */
    private void rotateByTouch(float x, float y) {
        // 当前触摸点相对中心点的角度
        float ang = GeometryUtil.angleOf(x - centerPoint.x, y - centerPoint.y);
        // 上一次触摸点相对中心点的角度
        float ang2 = GeometryUtil.angleOf(startPoint.x - centerPoint.x, startPoint.y - centerPoint.y);
        // 移动了多少弧度
        float ang3 = ang - ang2;
        // 更改临时点位置
        touchPoint.set(x, y);
        // 根据移动的角度，旋转其它边的位置和手势的位置
        rotateAll(ang3);
        // Recomputed from the left→right vector after rotating, so the stretch helpers below move
        // points along the new axes.
        rotation = GeometryUtil.angleOf(rightPoint.x - leftPoint.x, rightPoint.y - leftPoint.y);
        float min;
        if (centerIcon != null && !centerIcon.isRecycled()) {
            min = centerIcon.getWidth() * 0.8f;
        } else {
            min = ScreenUtils.dpToPx(10);
        }

        float dist3 = GeometryUtil.distance(startPoint, centerPoint);
        float dist2 = GeometryUtil.distance(touchPoint, centerPoint);
        float leftDistance = GeometryUtil.distance(leftPoint, centerPoint);
        // 触摸点当前距离除以上一次的距离，得到一个缩放比例，并限制最小值
        float scale = Math.max(dist2 / dist3, (leftDistance - (leftDistance - min)) / leftDistance);
        // 缩放的最大值
        if (scale > 1 + 0.08f) {
            scale = 1 + 0.08f;
        }
        // dist is leftDistance × (1 − scale); for scale 1.05 and leftDistance 200 it is -10, which
        // moves both side handles 10 px outward. The right side uses the left distance too, so
        // both sides change by the same absolute amount.
        float dist = GeometryUtil.distance(leftPoint, centerPoint) * scale;
        dist = GeometryUtil.distance(leftPoint, centerPoint) - dist;
        stretchRight(-dist);
        stretchLeft(dist);

        float bottomDistance = GeometryUtil.distance(bottomPoint, centerPoint);
        float heightDelta = bottomDistance * scale;
        heightDelta = bottomDistance - heightDelta;
        // Taken from the height before this step's change, so the line scale trails the points by
        // one event.
        float lineScale = bottomDistance / (centerLine.getHeight() / 2f);
        // Opposite deltas move top and bottom apart or together by the same amount while their
        // half-offsets to the center cancel out.
        stretchTop(heightDelta, lineScale);
        stretchBottom(-heightDelta, lineScale);

        startPoint.set(x, y);
        invalidate();
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Copies the rectangle, so later changes to the caller's RectF do not move the snap target.
     */
    public void setTransformRect(RectF rect) {
        bounds = new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Lazily defaults to the full view size the first time the rectangle is needed.
     */
    private RectF getTransformRect() {
        if (bounds == null) {
            bounds = new RectF(0f, 0f, getWidth(), getHeight());
        }
        return bounds;
    }

    /**
     * Called on primary-finger release while the drag flags are still set, and returns whether any
     * snap animation started. The four corners are inset by handleRadius so a snapped edge icon
     * stays fully inside the rectangle.
     */
    private boolean snapToBounds() {
        RectF rect = getTransformRect();
        PointF lTop = new PointF(rect.left + handleRadius, rect.top + handleRadius);
        PointF rTop = new PointF(rect.right - handleRadius, rect.top + handleRadius);
        PointF rBot = new PointF(rect.right - handleRadius, rect.bottom - handleRadius);
        PointF lBot = new PointF(rect.left + handleRadius, rect.bottom - handleRadius);
        // A move checks only the center against the un-inset rectangle, so the frame may hang
        // partly outside.
        if (moving) {
            return snapCenterToBounds();
        }
        boolean flag = false;
        // A vertical drag changes both ends, so both are checked, dragged end first.
        if (draggingTop) {
            flag |= snapTopToBounds(lTop, rTop, rBot, lBot);
            flag |= snapBottomToBounds(lTop, rTop, rBot, lBot);
        } else if (draggingBottom) {
            flag |= snapBottomToBounds(lTop, rTop, rBot, lBot);
            flag |= snapTopToBounds(lTop, rTop, rBot, lBot);
        } else if (draggingLeft) {
            flag |= snapLeftToBounds(lTop, rTop, rBot, lBot);
        } else if (draggingRight) {
            flag |= snapRightToBounds(lTop, rTop, rBot, lBot);
        }
        return flag;
    }

    /**
     * Computes the shift that puts the center back inside the rectangle on each axis and animates
     * the frame there, returning false when no shift is needed.
     */
    private boolean snapCenterToBounds() {
        RectF rect = getTransformRect();
        float left = rect.left;
        float right = rect.right;
        float top = rect.top;
        float bottom = rect.bottom;
        float dx = 0;
        if (centerPoint.x > right) {
            dx = right - centerPoint.x;
        } else if (centerPoint.x < left) {
            dx = left - centerPoint.x;
        }
        float dy = 0;
        if (centerPoint.y > bottom) {
            dy = bottom - centerPoint.y;
        } else if (centerPoint.y < top) {
            dy = top - centerPoint.y;
        }
        if (dx == 0 && dy == 0) {
            return false;
        }
        // One scalar drives both axes: the mean of |dx| and |dy| is the animated range, and each
        // axis takes its share of it.
        final float delta = (Math.abs(dx) + Math.abs(dy)) / 2f;
        moveAnimator = ValueAnimator.ofFloat(delta);
        // Duration in ms is 1000 × delta / centerLine height × 0.5; delta 100 with a 500 px line
        // gives 100 ms.
        moveAnimator.setDuration((long) (1000f * Math.abs(delta) / centerLine.getHeight() * 0.5f))
                .start();
        final float deltaX = dx;
        final float deltaY = dy;
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // 动画开始时中心点的位置
            PointF current = new PointF(centerPoint.x, centerPoint.y);

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animDelta = (float) animation.getAnimatedValue();
                // The target is computed from the position when the listener was created plus the
                // fraction done, and only the gap to the current center is applied, so updates
                // never accumulate error.
                translateAll(current.x + deltaX * animDelta / delta - centerPoint.x,
                        current.y + deltaY * animDelta / delta - centerPoint.y);
                invalidate();
            }
        });
        moveAnimator.addListener(animationEndListener);
        return true;
    }

    /**
     * If the top handle lies outside the inset quad, animates it inward along the center→top line
     * until it reaches the quad's edge; returns false when it is already inside or no distance
     * remains.
     */
    private boolean snapTopToBounds(PointF lTop, PointF rTop, PointF rBot, PointF lBot) {
        if (GeometryUtil.isInsideQuad(lTop, rTop, rBot, lBot, topPoint)) {
            return false;
        }
        // The crossing point of the center→top segment with the quad is where the handle should
        // end up.
        PointF intersection = findEdgeIntersection(lTop, rTop, rBot, lBot, centerPoint, topPoint);
        final float delta = GeometryUtil.distance(topPoint, intersection);
        if (delta == 0) {
            return false;
        }
        topAnimator = ValueAnimator.ofFloat(delta);
        // Duration scales with the distance to cover relative to the handle's current distance
        // from the center.
        topAnimator.setDuration((long)(1000f * delta / GeometryUtil.distance(topPoint, centerPoint) * 0.5f))
                .start();
        topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // 上一次回调的动画值
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animDelta = (float) animation.getAnimatedValue();
                // The listener reads the animated value as progress from 0 to delta and applies
                // only the increment since the last update, so heightDist and the point move by
                // the same step.
                heightDist -= (animDelta - lastValue);
                // A positive topDelta points from top toward bottom, so the top handle moves
                // inward; the center shifts by half, meaning the frame shrinks from the top only.
                stretchTop(animDelta - lastValue, heightDist / centerLine.getHeight());
                lastValue = animDelta;
                invalidate();
            }
        });
        topAnimator.addListener(animationEndListener);
        return true;
    }

    private boolean snapBottomToBounds(PointF lTop, PointF rTop, PointF rBot, PointF lBot) {
        if (GeometryUtil.isInsideQuad(lTop, rTop, rBot, lBot, bottomPoint)) {
            return false;
        }
        PointF intersection = findEdgeIntersection(lTop, rTop, rBot, lBot, centerPoint, bottomPoint);
        final float delta = GeometryUtil.distance(bottomPoint, intersection);
        if (delta == 0) {
            return false;
        }
        bottomAnimator = ValueAnimator.ofFloat(delta);
        bottomAnimator.setDuration((long)(1000f * delta / GeometryUtil.distance(bottomPoint, centerPoint) * 0.5f))
                .start();
        bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animDelta = (float) animation.getAnimatedValue();
                heightDist -= (animDelta - lastValue);
                // Negative delta moves the bottom handle toward the top, the inward direction for
                // that end.
                stretchBottom(lastValue - animDelta, heightDist / centerLine.getHeight());
                lastValue = animDelta;
                invalidate();
            }
        });
        bottomAnimator.addListener(animationEndListener);
        return true;
    }

    private boolean snapRightToBounds(PointF lTop, PointF rTop, PointF rBot, PointF lBot) {
        if (GeometryUtil.isInsideQuad(lTop, rTop, rBot, lBot, rightPoint)) {
            return false;
        }
        PointF intersection = findEdgeIntersection(lTop, rTop, rBot, lBot, centerPoint, rightPoint);
        final float delta = GeometryUtil.distance(rightPoint, intersection);
        if (delta == 0) {
            return false;
        }
        rightAnimator = ValueAnimator.ofFloat(delta);
        rightAnimator.setDuration((long)(1000f * delta / GeometryUtil.distance(rightPoint, centerPoint) * 0.5f))
                .start();
        rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animDelta = (float) animation.getAnimatedValue();
                // Negative increment: stretchRight pulls the right handle inward and stretchLeft
                // moves the left handle inward by the same amount, so the center stays fixed.
                float widthDelta = lastValue - animDelta;
                final float distFromCenter = (float) Math.sqrt(
                        Math.pow(rightPoint.x - centerPoint.x, 2)
                                + Math.pow(rightPoint.y - centerPoint.y, 2));
                if (distFromCenter - widthDelta < MIN_WIDTH_DIST) {
                    widthDelta = MIN_WIDTH_DIST - distFromCenter;
                }
                // A zero step returns before lastValue is updated, so it is carried into the next
                // update.
                if (widthDelta == 0) {
                    return;
                }
                stretchRight(widthDelta);
                stretchLeft(-widthDelta);
                lastValue = animDelta;
                invalidate();
            }
        });
        rightAnimator.addListener(animationEndListener);
        return true;
    }

    private boolean snapLeftToBounds(PointF lTop, PointF rTop, PointF rBot, PointF lBot) {
        if (GeometryUtil.isInsideQuad(lTop, rTop, rBot, lBot, leftPoint)) {
            return false;
        }
        PointF intersection = findEdgeIntersection(lTop, rTop, rBot, lBot, centerPoint, leftPoint);
        final float delta = GeometryUtil.distance(leftPoint, intersection);
        if (delta == 0) {
            return false;
        }
        leftAnimator = ValueAnimator.ofFloat(delta);
        leftAnimator.setDuration((long)(1000f * delta / GeometryUtil.distance(leftPoint, centerPoint) * 0.5f))
                .start();
        leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animDelta = (float) animation.getAnimatedValue();
                // Positive increment moves the left handle toward the right, inward, and the right
                // handle inward by the same amount.
                float widthDelta = animDelta - lastValue;
                final float distFromCenter = (float) Math.sqrt(
                        Math.pow(leftPoint.x - centerPoint.x, 2)
                                + Math.pow(leftPoint.y - centerPoint.y, 2));
                if (distFromCenter - widthDelta < MIN_WIDTH_DIST) {
                    widthDelta = MIN_WIDTH_DIST - distFromCenter;
                }
                if (widthDelta == 0) {
                    return;
                }
                stretchLeft(widthDelta);
                stretchRight(-widthDelta);
                lastValue = animDelta;
                invalidate();
            }
        });
        leftAnimator.addListener(animationEndListener);
        return true;
    }

    /**
     * Rotates all nine drawing matrices and the five handle points about the center by the same
     * angle, converted from radians to degrees; the center itself does not move.
     */
    private void rotateAll(float radian) {
        for (int i = 0; i < 9; i++) {
            // 弧度转换为角度后绕中心点旋转
            handleMatrices[i].postRotate(radian * 180f / (float) Math.PI,
                    centerPoint.x, centerPoint.y);
        }

        // Packed as x,y pairs so one mapPoints call rotates all five points.
        float[] posValues = new float[]{
                leftPoint.x, leftPoint.y,
                rightPoint.x, rightPoint.y,
                topPoint.x, topPoint.y,
                bottomPoint.x, bottomPoint.y,
                rotatePoint.x, rotatePoint.y
        };
        tempMatrix.reset();
        tempMatrix.postRotate(radian * 180f / (float) Math.PI,
                centerPoint.x, centerPoint.y);
        tempMatrix.mapPoints(posValues);
        leftPoint.set(posValues[0], posValues[1]);
        rightPoint.set(posValues[2], posValues[3]);
        topPoint.set(posValues[4], posValues[5]);
        bottomPoint.set(posValues[6], posValues[7]);
        rotatePoint.set(posValues[8], posValues[9]);
    }

    /**
     * Shifts every matrix and all six points by the same offset, so drawing and hit testing stay
     * aligned.
     */
    private void translateAll(float dx, float dy) {
        for (int i = 0; i < 9; i++) {
            handleMatrices[i].postTranslate(dx, dy);
        }
        centerPoint.offset(dx, dy);
        leftPoint.offset(dx, dy);
        rightPoint.offset(dx, dy);
        topPoint.offset(dx, dy);
        bottomPoint.offset(dx, dy);
        rotatePoint.offset(dx, dy);
    }

    /**
     * Moves the left handle along the frame's horizontal axis (cos, sin of rotation); negative
     * values move it away from the right side. Only the left icon (0) and left line (5) matrices
     * follow.
     */
    private void stretchLeft(float leftDelta) {
        float deltaX = leftDelta * (float) Math.cos(rotation);
        float deltaY = leftDelta * (float) Math.sin(rotation);

        leftPoint.offset(deltaX, deltaY);

        handleMatrices[0].postTranslate(deltaX, deltaY);
        handleMatrices[5].postTranslate(deltaX, deltaY);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    private void stretchRight(float rightDelta) {
        float deltaX = rightDelta * (float) Math.cos(rotation);
        float deltaY = rightDelta * (float) Math.sin(rotation);

        // The zoom handle rides with the right side horizontally, both as a point and through
        // matrix 4.
        rightPoint.offset(deltaX, deltaY);
        rotatePoint.offset(deltaX, deltaY);

        handleMatrices[1].postTranslate(deltaX, deltaY);
        handleMatrices[4].postTranslate(deltaX, deltaY);
        handleMatrices[6].postTranslate(deltaX, deltaY);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Moves the top handle along the frame's vertical axis, rotation + π/2, where positive points
     * from top toward bottom. The center and side handles move half as far so they stay midway
     * between top and bottom.
     */
    private void stretchTop(float topDelta, float scale) {
        float correctedRotation = rotation + (float) Math.PI / 2;
        if (correctedRotation >= Math.PI * 2) {
            correctedRotation = (float) (correctedRotation - Math.PI * 2);
        }
        float deltaX = topDelta * (float) Math.cos(correctedRotation);
        float deltaY = topDelta * (float) Math.sin(correctedRotation);

        // Halving keeps the center at the midpoint, since only one end moves here.
        centerPoint.offset(deltaX / 2, deltaY / 2);
        leftPoint.offset(deltaX / 2, deltaY / 2);
        rightPoint.offset(deltaX / 2, deltaY / 2);
        topPoint.offset(deltaX, deltaY);

        handleMatrices[8].postTranslate(deltaX / 2, deltaY / 2);

        handleMatrices[0].postTranslate(deltaX / 2, deltaY / 2);
        handleMatrices[1].postTranslate(deltaX / 2, deltaY / 2);

        handleMatrices[2].postTranslate(deltaX, deltaY);

        // Line matrices are rebuilt from the updated points, so their earlier translations are
        // discarded.
        updateLineMatrices(scale);
        if (controlListener != null)
            controlListener.onDragChanged();
    }

    /**
     * Same as stretchTop for the bottom end, except the zoom handle (point and matrix 4) moves the
     * full distance, so it stays level with the bottom handle.
     */
    private void stretchBottom(float bottomDelta, float scale) {
        float correctedRotation = rotation + (float) Math.PI / 2;
        if (correctedRotation >= Math.PI * 2) {
            correctedRotation = (float) (correctedRotation - Math.PI * 2);
        }
        float deltaX = bottomDelta * (float) Math.cos(correctedRotation);
        float deltaY = bottomDelta * (float) Math.sin(correctedRotation);

        centerPoint.offset(deltaX / 2, deltaY / 2);
        leftPoint.offset(deltaX / 2, deltaY / 2);
        rightPoint.offset(deltaX / 2, deltaY / 2);
        bottomPoint.offset(deltaX, deltaY);
        rotatePoint.offset(deltaX, deltaY);

        handleMatrices[8].postTranslate(deltaX / 2, deltaY / 2);

        handleMatrices[0].postTranslate(deltaX / 2, deltaY / 2);
        handleMatrices[1].postTranslate(deltaX / 2, deltaY / 2);

        handleMatrices[3].postTranslate(deltaX, deltaY);
        handleMatrices[4].postTranslate(deltaX, deltaY);

        updateLineMatrices(scale);
        if (controlListener != null)
            controlListener.onDragChanged();
    }

    /**
     * Rebuilds the three line matrices from scratch: place the bitmap relative to its anchor
     * point, scale it vertically about that point, then rotate it about that point by the current
     * rotation.
     */
    private void updateLineMatrices(float scale) {
        // for left line
        handleMatrices[5].reset();
        // The left line's right edge sits on leftPoint, vertically centered, so the line extends
        // outward from the handle.
        handleMatrices[5].postTranslate(leftPoint.x - leftLine.getWidth(),
                leftPoint.y - leftLine.getHeight()/2f);
        handleMatrices[5].postScale(1f, scale, leftPoint.x, leftPoint.y);
        handleMatrices[5].postRotate(rotation * 180f / (float) Math.PI,
                leftPoint.x, leftPoint.y);

        // for right line
        handleMatrices[6].reset();
        // The right line's left edge sits on rightPoint, mirroring the left line.
        handleMatrices[6].postTranslate(rightPoint.x, rightPoint.y - rightLine.getHeight()/2f);
        handleMatrices[6].postScale(1f, scale, rightPoint.x, rightPoint.y);
        handleMatrices[6].postRotate(rotation * 180f / (float) Math.PI,
                rightPoint.x, rightPoint.y);

        // for center line
        handleMatrices[7].reset();
        // The center line is centered on centerPoint in both directions.
        handleMatrices[7].postTranslate(centerPoint.x - centerLine.getWidth()/2f,
                centerPoint.y - centerLine.getHeight()/2f);
        handleMatrices[7].postScale(1f, scale, centerPoint.x, centerPoint.y);
        handleMatrices[7].postRotate(rotation * 180f / (float) Math.PI,
                centerPoint.x, centerPoint.y);
    }

    /**
     * Returns where the segment from→to first crosses the quad, testing edges in the order top,
     * right, bottom, left.
     */
    private PointF findEdgeIntersection(PointF lTop, PointF rTop, PointF rBot, PointF lBot, PointF from, PointF to) {
        PointF point = null;
        if (GeometryUtil.segmentsIntersect(lTop, rTop, from, to)) {
            point = GeometryUtil.lineIntersection(lTop, rTop, from, to);
        } else if (GeometryUtil.segmentsIntersect(rTop, rBot, from, to)) {
            point = GeometryUtil.lineIntersection(rTop, rBot, from, to);
        } else if (GeometryUtil.segmentsIntersect(rBot, lBot, from, to)) {
            point = GeometryUtil.lineIntersection(rBot, lBot, from, to);
        } else if (GeometryUtil.segmentsIntersect(lBot, lTop, from, to)) {
            point = GeometryUtil.lineIntersection(lBot, lTop, from, to);
        }
        // 没有交点时返回目标点本身
        if (point == null) {
            point = new PointF();
            point.set(to);
        }
        return point;
    }

    /**
     * Places the frame in the middle of the view. The half-span is viewWidth/4 in portrait or
     * square and viewWidth/5 in landscape; each side handle sits one line-width inside it.
     * Example: viewWidth 1080 portrait gives span 270, and with a 30 px line leftPoint.x is 540 −
     * 270 + 30 = 300.
     */
    private void layoutHandles() {
        float widthFactor = SIZE_FACTOR_WIDTH;
        if (viewWidth > viewHeight) {
            widthFactor = SIZE_FACTOR_HEIGHT;
        }

        // distance from center to edge
        leftDist = (viewWidth / widthFactor) - leftLine.getWidth();
        rightDist = (viewWidth / widthFactor) - rightLine.getWidth();
        centerPoint.set(viewWidth / 2f, viewHeight / 2f);
        // 上下的距离中心点的位置目前只与高度有关联
        bottomPoint.set(centerPoint.x, centerPoint.y + centerLine.getHeight() / 2f);
        topPoint.set(centerPoint.x, centerPoint.y - centerLine.getHeight() / 2f);
        leftPoint.set(centerPoint.x - (viewWidth / widthFactor) + leftLine.getWidth(), centerPoint.y);
        rightPoint.set(centerPoint.x + (viewWidth / widthFactor) - rightLine.getWidth(), centerPoint.y);
        // The zoom handle sits at the full span to the right, level with the bottom handle.
        rotatePoint.set(centerPoint.x + (viewWidth / widthFactor), bottomPoint.y);

        // preTranslate onto the fresh identity matrices from initPoints sets each bitmap's
        // top-left so its center lands on the point; calling this again without resetting them
        // would add the offsets twice.
        handleMatrices[0].preTranslate(leftPoint.x - handleRadius, leftPoint.y
                - handleRadius);
        handleMatrices[1].preTranslate(rightPoint.x - handleRadius,
                rightPoint.y - handleRadius);
        handleMatrices[2].preTranslate(topPoint.x - handleRadius, topPoint.y
                - handleRadius);
        handleMatrices[3].preTranslate(bottomPoint.x - handleRadius, bottomPoint.y
                - handleRadius);
        handleMatrices[4].preTranslate(rotatePoint.x - zoomRadius,
                rotatePoint.y - zoomRadius);
        handleMatrices[5].preTranslate(leftPoint.x - leftLine.getWidth(), leftPoint.y
                -leftLine.getHeight()/2f);
        handleMatrices[6].preTranslate(rightPoint.x,
                rightPoint.y - rightLine.getHeight()/2f);
        handleMatrices[7].preTranslate(centerPoint.x - centerLine.getWidth()/2f,
                centerPoint.y - centerLine.getHeight()/2f);
        handleMatrices[8].preTranslate(centerPoint.x - centerRadius, centerPoint.y - centerRadius);

        // Snapshot of the initial layout for getOriginalPos.
        originalPos = getCurrentPos();
    }

    /**
     * Expects one 9-value array per matrix, as getMatricesValues produces.
     */
    private void setMatricesValues(float[][] value) {
        for (int i = 0; i < handleMatrices.length; i++) {
            handleMatrices[i].setValues(value[i]);
        }
    }

    /**
     * Returns fresh arrays, so a snapshot is not changed by later gestures.
     */
    private float[][] getMatricesValues(){
        float[][] values = new float[handleMatrices.length][9];
        for (int i = 0; i < handleMatrices.length; i++) {
            handleMatrices[i].getValues(values[i]);
        }
        return values;
    }

    /**
     * Maps the touch into each icon's local bitmap space through the inverse matrix, which
     * accounts for rotation, and tests it against a box. The box is leftIcon's size for every
     * icon.
     */
    private boolean isInsideControl(float downX, float downY) {
        invertMatrix.reset();

        float[] dst = new float[2];
        float[] src = new float[]{downX, downY};

        // 检查索引0到4的图标和中心拖动图标（索引8）
        for (int i = 0; i <= 5; i++) {
            // Checks indices 0–4 and then jumps to 8; the following i++ makes i 9, which ends the
            // loop, so the line matrices 5–7 are never hit-tested.
            if (i == 5) i = 8;
            handleMatrices[i].invert(invertMatrix);
            invertMatrix.mapPoints(dst, src);
            if (dst[0] > 0 && dst[0] < leftIcon.getWidth()
                    && dst[1] > 0 && dst[1] < leftIcon.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allocates the matrices, decodes the bitmaps, sizes the lines to the view height and lays out
     * the handles. It reads viewHeight, so it must run after setViewSize has stored the size.
     */
    @Override
    protected void initPoints() {
        super.initPoints();
        handleMatrices = new Matrix[9];
        for (int i = 0; i < 9; i++) {
            handleMatrices[i] = new Matrix();
        }
        tempMatrix = new Matrix();

        leftIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.edit_icon_manual_l);
        rightIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.edit_icon_manual_r);
        upIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.edit_icon_manual_up);
        downIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.edit_icon_manual_down);
        zoomIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.edit_icon_manual_zoom);
        centerIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.edit_icon_manual_center);

        // 线的缩放比例最多0.5，线和上下图标放不下时按画面高度缩小
        Size centerLineSize = ImageUtils.readResourceSize(getResources(), R.drawable.manual_adjust_line_center);
        float factor = 0.5f;

        // The line plus an up icon above and below must fit the view. Example: a 1600 px line with
        // 100 px icons needs 1800; viewHeight 800 gives factor min(0.5, 0.444) = 0.444, while
        // viewHeight 1200 keeps 0.5.
        int desireHeight = (centerLineSize.getHeight() + upIcon.getHeight() * 2);
        if (desireHeight > viewHeight) {
            factor = Math.min(factor, viewHeight / (float) desireHeight);
        }

        int desireWidth = (int) (centerLineSize.getWidth() * factor);
        int desireHeight2 = (int) (centerLineSize.getHeight() * factor);
        leftLine = ImageUtils.decodeSampledResource(getResources(),
                R.drawable.manual_adjust_line_center, desireWidth, desireHeight2);
        rightLine = ImageUtils.decodeSampledResource(getResources(),
                R.drawable.manual_adjust_line_center, desireWidth, desireHeight2);
        centerLine = ImageUtils.decodeSampledResource(getResources(),
                R.drawable.manual_adjust_line_center, desireWidth, desireHeight2);

        // One radius serves all four edge icons, taken from the left icon.
        handleRadius = leftIcon.getWidth() / 2f;
        zoomRadius = zoomIcon.getWidth() / 2f;
        centerRadius = centerIcon.getWidth() / 2f;

        rotation = 0;
        leftDist = 0;
        rightDist = 0;

        // (-1,-1) only fills the fields until layoutHandles sets real positions just below.
        centerPoint = new PointF(-1f, -1f);
        leftPoint = new PointF(-1f, -1f);
        rightPoint = new PointF(-1f, -1f);
        topPoint = new PointF(-1f, -1f);
        bottomPoint = new PointF(-1f, -1f);
        rotatePoint = new PointF(-1f, -1f);

        layoutHandles();
    }

    public String getControlTag() {
        return controlTag;
    }

    public void setControlTag(String controlTag) {
        this.controlTag = controlTag;
    }

    public void setDragIconTransform(boolean dragIconTransform) {
        this.dragIconTransform = dragIconTransform;
    }

    /**
     * Redraws only when the value changes; while false, onDraw draws nothing, not even the
     * superclass layer.
     */
    public void setShowGuidelines(boolean showGuidelines) {
        if (this.showGuidelines != showGuidelines) {
            this.showGuidelines = showGuidelines;
            invalidate();
        }
    }

    /**
     * Restores a snapshot by taking the ControlPoint's points and matrix values; null is ignored.
     * heightDist, leftDist and rightDist are not restored here, and heightDist is re-measured on
     * the next press.
     */
    public void setPos(ControlPoint controlPoint) {
        if (controlPoint == null) {
            return;
        }
        centerPoint = controlPoint.getCenterPoint();
        leftPoint = controlPoint.getLeftPoint();
        topPoint = controlPoint.getTopPoint();
        rightPoint = controlPoint.getRightPoint();
        bottomPoint = controlPoint.getBottomPoint();
        rotatePoint = controlPoint.getRotatePoint();
        rotation = controlPoint.getRotation();
        setMatricesValues(controlPoint.getMatricesValues());
        invalidate();
    }

    /**
     * Copies every point and the matrix values, so the snapshot is independent of later gestures
     * on this view.
     */
    public ControlPoint getCurrentPos() {
        PointF center = new PointF(centerPoint.x,centerPoint.y);
        PointF left = new PointF(leftPoint.x,leftPoint.y);
        PointF top = new PointF(topPoint.x,topPoint.y);
        PointF right = new PointF(rightPoint.x,rightPoint.y);
        PointF bottom = new PointF(bottomPoint.x,bottomPoint.y);
        PointF round = new PointF(rotatePoint.x,rotatePoint.y);
        return new ControlPoint(getMatricesValues(), center, left, top, right, bottom, round, rotation);
    }

    /**
     * Draws the lines first and the icons on top, then the superclass content last. Recycled
     * bitmaps are skipped, so drawing after release does not throw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Returns before any drawing until the line bitmaps exist.
        if (leftLine == null || rightLine == null || !showGuidelines) {
            return;
        }
        // 因为图片计算需要先确定自身的尺寸，所以这里判断是否有了画面尺寸，没有则先设置
        if (!sized) {
            setViewSize(getWidth(), getHeight());
        }
        if (leftLine != null && !leftLine.isRecycled()) {
            canvas.drawBitmap(leftLine, handleMatrices[5], null);
        }
        if (rightLine != null && !rightLine.isRecycled()) {
            canvas.drawBitmap(rightLine, handleMatrices[6], null);
        }
        if (centerLine != null && !centerLine.isRecycled()) {
            canvas.drawBitmap(centerLine, handleMatrices[7], null);
        }
        if (leftIcon != null && !leftIcon.isRecycled()) {
            canvas.drawBitmap(leftIcon, handleMatrices[0], null);
        }
        if (rightIcon != null && !rightIcon.isRecycled()) {
            canvas.drawBitmap(rightIcon, handleMatrices[1], null);
        }
        if (upIcon != null && !upIcon.isRecycled()) {
            canvas.drawBitmap(upIcon, handleMatrices[2], null);
        }
        if (downIcon != null && !downIcon.isRecycled()) {
            canvas.drawBitmap(downIcon, handleMatrices[3], null);
        }
        if (zoomIcon != null && !zoomIcon.isRecycled()) {
            canvas.drawBitmap(zoomIcon, handleMatrices[4], null);
        }
        if (centerIcon != null && !centerIcon.isRecycled()) {
            canvas.drawBitmap(centerIcon, handleMatrices[8], null);
        }
        super.onDraw(canvas);
    }

    /**
     * Returns false only for a press outside the icons when dragIconTransform is set, or for a
     * third finger, so the gesture is not consumed; every other event returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean triggerDown = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (dragIconTransform) {
                    boolean hit = isInsideControl(event.getX(), event.getY());
                    if (hit == false) {
                        return false;
                    }
                }
            // ACTION_DOWN falls through deliberately so the first finger goes through the same
            // slot assignment as later ones.
            case MotionEvent.ACTION_POINTER_DOWN:
                changed = false;
                int pointerIndex = event.getActionIndex();
                // The first free slot becomes the primary finger. Its press point seeds
                // startPoint, heightDist is re-measured for the height drags, and a drag mode is
                // chosen.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(pointerIndex);
                    pointer0Down = true;
                    startPoint.x = event.getX(pointerIndex);
                    startPoint.y = event.getY(pointerIndex);
                    heightDist = (float)Math.sqrt(Math.pow(bottomPoint.x - topPoint.x, 2) +
                            Math.pow(bottomPoint.y - topPoint.y, 2));
                    chooseDragTarget();
                    triggerDown = true;
                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(pointerIndex);
                    pointer1Down = true;
                    endPoint.x = event.getX(pointerIndex);
                    endPoint.y = event.getY(pointerIndex);
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    rotating = false;
                    moving = false;
                    cancelAnimator(animator);
                    triggerDown = true;
                }
                if (triggerDown) {
                    if (controlListener != null) {
                        controlListener.onTouchStart();
                    }
                }
                // Stays false for a third finger because both slots are taken.
                return triggerDown;
            case MotionEvent.ACTION_MOVE:
                if (pointer0Down && pointer1Down) {
                    applyTwoFingerMove(event);
                } else if (pointer0Down) {
                    float x = event.getX();
                    float y = event.getY();
                    // Moves the inherited isPointMoved rejects are ignored, so they neither change
                    // the frame nor set changed.
                    if (isPointMoved(x, y)) {
                        if (draggingLeft || draggingRight
                                || draggingTop || draggingBottom
                                || moving || rotating) {
                            if (draggingLeft) {
                                dragLeftHandle(x, y);
                            } else if (draggingRight) {
                                dragRightHandle(x, y);
                            } else if (draggingTop) {
                                dragTopHandle(x, y);
                            } else if (draggingBottom) {
                                dragBottomHandle(x, y);
                            } else if (moving) {
                                moveCenter(x, y);
                            } else if (rotating) {
                                rotateByTouch(x, y);
                            }
                            changed = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                pointerIndex = event.getActionIndex();
                boolean animation = false;

                // Snapping must run before the flags are cleared, because snapToBounds picks its
                // action from them.
                if (event.getPointerId(pointerIndex) == pointerIds[0]) {
                    animation = snapToBounds();
                    pointer0Down = false;
                    pointerIds[0] = -1;
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    rotating = false;
                    moving = false;
                    invalidate();
                } else if (event.getPointerId(pointerIndex) == pointerIds[1]) {
                    pointer1Down = false;
                    pointerIds[1] = -1;
                } else {
                    // Release of a pointer held in neither slot is consumed with no further
                    // effect.
                    return true;
                }

                if (controlListener != null) {
                    controlListener.onScaleStart();
                }

                animateRestore(transformer);
                // When a snap animation started, the end is reported later by animationEndListener
                // as onGestureEnd instead of onTouchEnd here.
                if (changed && !animation) {
                    if (controlListener != null) {
                        controlListener.onTouchEnd();
                    }
                }
                break;
            // Cancel clears both slots and every mode without snapping or notifying the listener.
            case MotionEvent.ACTION_CANCEL:
                pointer0Down = false;
                pointer1Down = false;
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                draggingLeft = false;
                draggingRight = false;
                draggingTop = false;
                draggingBottom = false;
                rotating = false;
                moving = false;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Shared by every snap animator, so it reports once per animator that ends; a vertical drag
     * that snaps both ends reports twice.
     */
    private final AnimatorListenerAdapter animationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (controlListener != null) {
                controlListener.onGestureEnd();
            }
        }
    };

    /**
     * Left line width as a fraction of half the view width, e.g. 40 / 540 ≈ 0.074 on a 1080 px
     * view.
     */
    public float getLineWidth() {
        return leftLine.getWidth() / (getWidth() / 2f);
    }

    /**
     * Only the first call has any effect; later sizes are ignored, and the frame is never re-laid
     * out for a new size.
     */
    public void setViewSize(int width, int height) {
        if (sized) {
            return;
        }
        sized = true;
        viewWidth = width;
        viewHeight = height;
        initPoints();
    }

    /**
     * Reads the angle back from the left icon's matrix, which is only translated and rotated. For
     * a rotation of θ, MSKEW_X holds −sin θ and MSCALE_X holds cos θ, so this returns −θ; for
     * example a 30° rotation yields about −0.524.
     */
    public float getRadian() {
        if (handleMatrices == null || handleMatrices.length == 0) {
            return 0f;
        }
        float[] values = new float[9];
        handleMatrices[0].getValues(values);
        return (float) Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
    }

    public ControlPoint getOriginalPos() {
        return originalPos;
    }

    public ManualAdjustView2(Context context, ControlPosMatrix transformer) {
        super(context, transformer);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * Recycles all nine bitmaps and cancels the snap animators; it runs on detach, after which
     * onDraw skips the recycled bitmaps.
     */
    @Override
    public void release() {
        super.release();
        recycleBitmap(leftIcon);
        recycleBitmap(rightIcon);
        recycleBitmap(upIcon);
        recycleBitmap(downIcon);
        recycleBitmap(zoomIcon);
        recycleBitmap(centerIcon);

        recycleBitmap(leftLine);
        recycleBitmap(rightLine);
        recycleBitmap(centerLine);

        cancelAnimator(moveAnimator);
        cancelAnimator(rotateAnimator);
        cancelAnimator(leftAnimator);
        cancelAnimator(rightAnimator);
        cancelAnimator(topAnimator);
        cancelAnimator(bottomAnimator);
    }


    // 获取右下角点的归一化坐标
    public PointF getOppositeCornerPoint(Matrix matrix, float marginLeft, float marginTop) {
        // Rotating by getRadian's degrees undoes the frame's rotation about the origin, giving
        // axis-aligned coordinates; the right handle's x and the bottom handle's y then form the
        // lower-right corner, which is rotated back before normalizing.
        Matrix targetMat = new Matrix();
        float degrees = (float) Math.toDegrees(getRadian());
        targetMat.postRotate(degrees);
        float[] point3 = new float[]{rightPoint.x, rightPoint.y};
        float[] point4 = new float[]{bottomPoint.x, bottomPoint.y};
        targetMat.mapPoints(point3);
        targetMat.mapPoints(point4);
        // 取右边点的x和下边点的y组成角点
        float[] point5 = new float[]{point3[0], point4[1]};
        //重置并反向旋转
        targetMat.reset();
        targetMat.postRotate(-degrees);
        targetMat.mapPoints(point5);
        return normalizePoint(matrix, new PointF(point5[0], point5[1]), marginLeft, marginTop);
    }

    // 获取左上角点的归一化坐标
    public PointF getCornerPoint(Matrix matrix, float marginLeft, float marginTop) {
        // Same method as getOppositeCornerPoint, using the left handle's x and the top handle's y
        // to form the upper-left corner.
        Matrix targetMat = new Matrix();
        float degrees = (float) Math.toDegrees(getRadian());
        targetMat.postRotate(degrees);
        float[] point1 = new float[]{leftPoint.x, leftPoint.y};
        float[] point2 = new float[]{topPoint.x, topPoint.y};
        targetMat.mapPoints(point1);
        targetMat.mapPoints(point2);
        // 取左边点的x和上边点的y组成角点
        float[] point5 = new float[]{point1[0], point2[1]};
        //重置并反向旋转
        targetMat.reset();
        targetMat.postRotate(-degrees);
        targetMat.mapPoints(point5);
        return normalizePoint(matrix, new PointF(point5[0], point5[1]), marginLeft, marginTop);
    }

    // 标准化获取点坐标
    private PointF normalizePoint(Matrix matrix, PointF pointF, float marginLeft, float marginTop) {
        // An optional matrix maps the point first; then the margins are removed from the point and
        // from both sides of the view. Example: width 1080 with marginLeft 40 gives an inner width
        // of 1000, so x 540 becomes 0.5.
        if (!(matrix == null)) {
            float[] public1 = new float[]{pointF.x, pointF.y};
            matrix.mapPoints(public1);
            pointF = new PointF(public1[0], public1[1]);
        }
        // If a margin equals half the view size the divisor is 0, and float division then gives
        // Infinity or NaN instead of an exception.
        float inLeft = getWidth() - 2 * marginLeft;
        float inTest = getHeight() - 2 * marginTop;
        float resX = pointF.x - marginLeft;
        float resY = pointF.y - marginTop;
        PointF point = new PointF();
        point.x = resX / inLeft;
        point.y = resY / inTest;
        return point;
    }
}
