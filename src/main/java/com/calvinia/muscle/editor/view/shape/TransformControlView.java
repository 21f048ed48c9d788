/*
 * Overlay for placing a rotatable box over the displayed image. It stores a center, width, height
 * and rotation in view coordinates, works out the handle points and a dashed outline in an
 * unrotated local frame, and draws them through a matrix that rotates about the center.
 * GestureHelper feeds the touches: on down its listener maps the touch into the local frame and
 * hit-tests the handles, and on each move it resizes, scales and rotates, or moves the box, then
 * tells the ControlListener. getButtPos and setButtPos convert between this state and a position
 * normalized to the content size through transformHelper. center is created only in resetControls,
 * so that must run before setButtPos, setSide, drawing or touch handling, and bindTransformView
 * loads the icon bitmaps and sets the visible flag that onDraw needs.
 */
package com.calvinia.muscle.editor.view.shape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.prilaren.utils.QuadUtil;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.core.graphics.math.vector.VectorMath;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TransformChildLayout;

public class TransformControlView extends TransformChildLayout {

    /**
     * Holds only the rotation about center, so it maps local handle positions to screen positions,
     * and its inverse maps screen touches back into the local frame.
     */
    private final Matrix matrix = new Matrix();
    private final Path outlinePath = new Path();
    private final Paint linePaint = new Paint();
    private final Paint shadowPaint;

    private Bitmap centerIcon;
    private Bitmap leftIcon;
    private Bitmap rightIcon;
    private Bitmap zoomIcon;
    private Bitmap upIcon;
    private Bitmap downIcon;

    /**
     * All handle and corner points are in the unrotated local frame; updateGeometry rebuilds them
     * from center, boxWidth, boxHeight and side.
     */
    private PointF topHandle, bottomHandle;
    private PointF leftHandle, rightHandle;
    private PointF topLeft, topRight;
    private PointF bottomLeft, bottomRight;
    private PointF zoomHandle;
    private PointF center;

    private float boxWidth, boxHeight; //控制框的宽高
    private float rotation; //旋转角度，弧度
    /**
     * Side 0 shows both side curves and handles, 1 shows only the left, 2 shows only the right.
     */
    private int side;
    /**
     * Set by resetControls to the normalized default box placement.
     */
    private ButtPosition originalPos = new ButtPosition();

    private boolean visible; //是否显示控制框
    private boolean showGuidLines = true; //是否显示引导线

    private TransformControlView.ControlListener controlListener;
    private final GestureHelper gestureHelper =
            new GestureHelper(getContext(), new GestureHelper.Listener() {
                private final float[] points = new float[2];
                private final Matrix inverse = new Matrix();
                private final PointF touchPoint = new PointF();
                // The touch radius around a handle that grabs it.
                private final float handleRadius = ScreenUtils.dpToPx(20);
                // The smallest allowed box side, one tenth of the screen width.
                private final float minSize = ScreenUtils.getScreenWidth() * 0.1f;
                private boolean moveCenter, rightDrag, leftDrag,
                        topDrag, bottomDrag, zoomDrag;
                private boolean started;

                private void mapToLocal(float x, float y) {
                    points[0] = x;
                    points[1] = y;
                    // The inverse is recomputed on every down because the matrix changes whenever
                    // the box rotates or moves.
                    matrix.invert(inverse);
                    inverse.mapPoints(points);
                    touchPoint.set(points[0], points[1]);
                }

                private void scaleByZoom(float dx, float dy) {
                    // dx/dy are already in the local frame; the scale is the ratio of the dragged
                    // zoom point's distance from center to its old distance, e.g. 100 → 150 px
                    // gives 1.5.
                    float cx = zoomHandle.x + dx;
                    float cy = zoomHandle.y + dy;
                    float oDis = VectorMath.distance(center.x, center.y, zoomHandle.x, zoomHandle.y);
                    float dis = VectorMath.distance(center.x, center.y, cx, cy);
                    float scale = dis / oDis;
                    // Both clamps keep each side at minSize or more: with boxWidth 120, minSize
                    // 108 and scale 0.5, the scale becomes 0.9 and the width 108.
                    scale = Math.max(scale, minSize / boxWidth);
                    scale = Math.max(scale, minSize / boxHeight);
                    boxWidth *= scale;
                    boxHeight *= scale;

                    float oA = VectorMath.angle(center.x, center.y, zoomHandle.x, zoomHandle.y);
                    float a = VectorMath.angle(center.x, center.y, cx, cy);
                    float da = a - oA;
                    // The change in the handle's angle around center is added to rotation, so the
                    // zoom handle rotates and scales at once.
                    rotation += da;

                    updateGeometry();
                    invalidate();
                }

                private void applyDrag(float dx, float dy) {
                    // Rotating the screen delta by -rotation gives the movement along the box's
                    // own axes, which the edge handles need.
                    PointF localTrans = VectorMath.rotate(dx, dy, -rotation);
                    if (zoomDrag) {
                        scaleByZoom(localTrans.x, localTrans.y);
                    } else if (topDrag) {
                        // The box stays centered, so an edge moves both sides at once: the size
                        // changes by twice the local delta, e.g. dragging the top handle up 10 px
                        // adds 20 px of height.
                        boxHeight -= localTrans.y * 2;
                        boxHeight = Math.max(boxHeight, minSize);
                        updateGeometry();
                        invalidate();
                    } else if (bottomDrag) {
                        boxHeight += localTrans.y * 2;
                        boxHeight = Math.max(boxHeight, minSize);
                        updateGeometry();
                        invalidate();
                    } else if (leftDrag) {
                        boxWidth -= localTrans.x * 2;
                        boxWidth = Math.max(boxWidth, minSize);
                        updateGeometry();
                        invalidate();
                    } else if (rightDrag) {
                        boxWidth += localTrans.x * 2;
                        boxWidth = Math.max(boxWidth, minSize);
                        updateGeometry();
                        invalidate();
                    } else if (moveCenter) {
                        center.x += dx;
                        center.y += dy;
                        updateGeometry();
                        invalidate();
                    }
                }

                @Override
                public boolean shouldHandle(MotionEvent event) {
                    if (!isShown()) {
                        return false;
                    }
                    // True only while the last down landed on a handle or inside the box.
                    return moveCenter || leftDrag || rightDrag ||
                            topDrag || bottomDrag || zoomDrag;
                }

                @Override
                public void onSingleTap(float x, float y) {
                    GestureHelper.Listener.super.onSingleTap(x, y);
                }

                @Override
                public void onMove(float dx, float dy, float x, float y) {
                    // onStart fires on the first move of a gesture only, since started is cleared
                    // at each down.
                    if (!started && controlListener != null) {
                        controlListener.onStart();
                    }
                    started = true;
                    applyDrag(dx, dy);
                    if (controlListener != null) {
                        controlListener.onChange();
                    }
                }

                @Override
                public void onDown(float x, float y) {
                    mapToLocal(x, y);
                    // Each handle is tested separately, so several flags can be true; applyDrag
                    // then goes in order: zoom, top, bottom, left, right, center.
                    leftDrag = VectorMath.pointDistance(touchPoint, leftHandle) <= handleRadius;
                    rightDrag = VectorMath.pointDistance(touchPoint, rightHandle) <= handleRadius;
                    topDrag = VectorMath.pointDistance(touchPoint, topHandle) <= handleRadius;
                    bottomDrag = VectorMath.pointDistance(touchPoint, bottomHandle) <= handleRadius;
                    zoomDrag = VectorMath.pointDistance(touchPoint, zoomHandle) <= handleRadius;
                    moveCenter = QuadUtil.contains(touchPoint.x, touchPoint.y, topLeft, topRight, bottomLeft, bottomRight);
                    started = false;
                }

                @Override
                public void onPointerCountChanged(int pointerCount) {
                    GestureHelper.Listener.super.onPointerCountChanged(pointerCount);
                }

                @Override
                public void onUp(float x, float y) {
                    // onEnd pairs with onStart, so a down and up with no move send neither.
                    if (started && controlListener != null) {
                        controlListener.onEnd();
                    }
                }
            });

    public TransformControlView(Context context) {
        super(context);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6);
        linePaint.setAntiAlias(true);
        // The dash pattern is 8 dp drawn and 4 dp blank.
        linePaint.setPathEffect(new DashPathEffect(new float[]{
                ScreenUtils.dpToPx(8),
                ScreenUtils.dpToPx(4),
        }, 0));
        // The shadow copies the dashed stroke, then turns black and blurred, so drawn under the
        // white line it gives an outline that shows on any background.
        shadowPaint = new Paint(linePaint);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
    }

    public ButtPosition getButtPos () {
        float[] pos = new float[2];
        pos[0] = center.x;
        pos[1] = center.y;
        // The inverse display matrix maps the view-space center back into content coordinates
        // before it is normalized.
        transformHelper.getInverseDisplayMatrix().mapPoints(pos);

        int w = transformHelper.getScaledContentWidth();
        int h = transformHelper.getScaledHeight();

        ButtPosition buttPosition = new ButtPosition();
        // E.g. w = 1000, a mapped x of 600 and a center offset of 100 give x = 0.5.
        buttPosition.x = (pos[0] - transformHelper.getCenterOffsetX()) / w;
        buttPosition.y = (pos[1] - transformHelper.getCenterOffsetY()) / h;
        // Sizes are divided by the display scale to leave view pixels, then by the content size,
        // giving fractions.
        buttPosition.width = boxWidth / transformHelper.getDisplayScale() / w;
        buttPosition.height = boxHeight / transformHelper.getDisplayScale() / h;
        buttPosition.rotation = rotation;
        return buttPosition;
    }

    public ButtPosition getOriginalPos() {
        return originalPos;
    }

    public int getSide() {
        return side;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (visible && showGuidLines) {
            canvas.save();
            // Concatenating the rotation lets drawControls work in unrotated local coordinates.
            canvas.concat(matrix);
            drawControls(canvas);
            canvas.restore();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the box is hidden or the view not shown, this returns false so touches go on to
        // other views; otherwise GestureHelper gets the first try.
        return visible && isShown() && (gestureHelper.onTouchEvent(event) || super.onTouchEvent(event));
    }

    public void setButtPos(ButtPosition buttonFinder) {
        int w = transformHelper.getScaledContentWidth();
        int h = transformHelper.getScaledHeight();

        float[] pos = new float[2];
        // This is the inverse of getButtPos: e.g. x = 0.5, w = 1000 and an offset of 100 give 600,
        // and the display matrix then maps it to view coordinates.
        pos[0] = buttonFinder.x * w + transformHelper.getCenterOffsetX();
        pos[1] = buttonFinder.y * h + transformHelper.getCenterOffsetY();

        transformHelper.getDisplayMatrix().mapPoints(pos);
        center.x = pos[0];
        center.y = pos[1];
        boxWidth = buttonFinder.width * w * transformHelper.getDisplayScale();
        boxHeight = buttonFinder.height * h * transformHelper.getDisplayScale();
        rotation = buttonFinder.rotation;
        this.updateGeometry();
        invalidate();
    }

    public void setOnControlListener(TransformControlView.ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setShowGuidLines(boolean showGuidLines) {
        this.showGuidLines = showGuidLines;
        invalidate();
    }

    public void setSide(int i) {
        this.side = i;
        // The side curves and the zoom handle depend on side, so the geometry is rebuilt.
        updateGeometry();
        invalidate();
    }

    private void drawControls(Canvas canvas) {
        // The blurred shadow path goes first so the white dashes lie on top of it.
        canvas.drawPath(outlinePath, shadowPaint);
        canvas.drawPath(outlinePath, linePaint);
        drawHandle(canvas, centerIcon, center);
        drawHandle(canvas, upIcon, topHandle);
        drawHandle(canvas, downIcon, bottomHandle);
        if (side == 0 || side == 1) {
            drawHandle(canvas, leftIcon, leftHandle);
        }
        if (side == 0 || side == 2) {
            drawHandle(canvas, rightIcon, rightHandle);
        }
        // The zoom handle is drawn for every side value, at whichever curve end updateGeometry
        // last gave it.
        drawHandle(canvas, zoomIcon, zoomHandle);
    }

    private void updateGeometry() {
        matrix.reset();
        // Only the matrix holds the rotation; every point below is built axis-aligned around
        // center.
        matrix.postRotate((float) Math.toDegrees(rotation), center.x, center.y);
        topHandle = VectorMath.offset(center, 0, -boxHeight / 2);
        bottomHandle = VectorMath.offset(center, 0, boxHeight / 2);
        leftHandle = VectorMath.offset(center, -boxWidth / 2, 0);
        rightHandle = VectorMath.offset(center, boxWidth / 2, 0);
        topLeft = new PointF(leftHandle.x, topHandle.y);
        topRight = new PointF(rightHandle.x, topHandle.y);
        bottomLeft = new PointF(leftHandle.x, bottomHandle.y);
        bottomRight = new PointF(rightHandle.x, bottomHandle.y);
        outlinePath.reset();
        outlinePath.moveTo(topHandle.x, topHandle.y);
        // The outline is a vertical line from the top handle to the bottom handle, plus an
        // outward-bulging curve at each shown side.
        outlinePath.lineTo(bottomHandle.x, bottomHandle.y);

        // E.g. width 300 and height 200 give w = min(20, 75) = 20 and h = 160, so the left curve
        // runs from (lx+20, cy-80) through the control point (lx-20, cy) to (lx+20, cy+80).
        float w = Math.min(boxHeight * 0.1f, boxWidth * 0.25f);
        float h = boxHeight * 0.8f;
        if (side == 0 || side == 1) {
            PointF c1 = VectorMath.offset(leftHandle, -w, 0);
            PointF p1 = VectorMath.offset(leftHandle, w, -h / 2);
            PointF p2 = VectorMath.offset(leftHandle, w, h / 2);
            outlinePath.moveTo(p1.x, p1.y);
            outlinePath.quadTo(c1.x, c1.y, p2.x, p2.y);
            if (side == 1) {
                // With only the left side shown, the zoom handle is the bottom end of the left
                // curve.
                zoomHandle = p2;
            }
        }

        if (side == 0 || side == 2) {
            PointF c2 = VectorMath.offset(rightHandle, w, 0);
            PointF p3 = VectorMath.offset(rightHandle, -w, -h / 2);
            PointF p4 = VectorMath.offset(rightHandle, -w, h / 2);
            outlinePath.moveTo(p3.x, p3.y);
            outlinePath.quadTo(c2.x, c2.y, p4.x, p4.y);
            // When the right side is shown, the zoom handle is the bottom end of the right curve.
            zoomHandle = p4;
        }
    }

    public void bindTransformView () {
        // visible is set only here, after the icons are loaded, so onDraw never reaches drawHandle
        // without them.
        visible = true;
        leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
        rightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
        upIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_up);
        downIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_down);
        centerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_center);
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
        invalidate();
    }

    public void resetControls () {
        int w = transformHelper.getScaledContentWidth();
        int h = transformHelper.getScaledHeight();
        float[] pos = new float[]{w / 2f + transformHelper.getCenterOffsetX(), h / 2f + transformHelper.getCenterOffsetY()};
        transformHelper.getDisplayMatrix().mapPoints(pos);
        center = new PointF(pos[0], pos[1]);
        // The box is centered on the content and sized from its shorter side: e.g. w = 800, h =
        // 1000 and scale 1 give a 240 × 200 box.
        boxWidth = Math.min(w, h) * 0.3f * transformHelper.getDisplayScale();
        boxHeight = Math.min(w, h) * 0.25f * transformHelper.getDisplayScale();
        rotation = 0;
        side = 0;
        updateGeometry();
        // Taken after updateGeometry so the stored default matches the box as drawn.
        originalPos = getButtPos();
        invalidate();
    }

    private void drawHandle(Canvas canvas, Bitmap icon, PointF pos) {
        // Each icon is centered on its point; the null paint draws it unmodified.
        canvas.drawBitmap(icon, pos.x - icon.getWidth() / 2f,
                pos.y - icon.getHeight() / 2f,
                null);
    }

    /**
     * onStart comes at the first move of a drag, onChange after every move, and onEnd on lift,
     * only if a move happened.
     */
    public interface ControlListener {

        void onStart ();

        void onChange();

        void onEnd();

    }

    public static class ButtPosition {
        /**
         * x and y are the center as fractions of the content size past the center offset, width
         * and height are fractions of that size, and rotation is in radians.
         */
        public float x, y, width, height, rotation;
    }

}
