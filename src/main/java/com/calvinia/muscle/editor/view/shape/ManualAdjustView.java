/*
 * Draws an adjustment frame from three line bitmaps and six icon bitmaps, each placed by one of
 * nine matrices, around a center point with left, right, top, bottom and zoom handles, and lets
 * the user reshape it by touch. Setup runs once: setViewSize stores the size and calls initPoints,
 * which decodes the bitmaps and lays out the handles; onDraw triggers this with the view's own
 * size if nobody did. A first finger picks a handle in startDrag, and ACTION_MOVE routes to a
 * resize, rotate or move method; these keep the handle points and the matrices in step through the
 * stretch, translateAll and rotateAll helpers, while a second finger hands moves to the base
 * class. On lift, clampHandles animates any handle that left the transform rectangle back to its
 * edge, and controlListener hears about touches, drag changes and gesture ends. Callers read
 * positions as ControlPoint snapshots or as coordinates normalized to the view minus padding.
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
 * Holds the frame in two parallel forms: PointF handle positions, used for hit tests, geometry and
 * normalized output, and the nine matrices used for drawing. Each mutator shown here updates both
 * forms together.
 */
public class ManualAdjustView extends SurfaceControlView {

    private String controlTag;
    /**
     * One-shot flag set by setViewSize; once true, later setViewSize calls are ignored, so the
     * first size given fixes the layout.
     */
    private boolean initialized;

    private Bitmap lineLeft;
    private Bitmap lineRight;
    private Bitmap lineCenter;

    private Bitmap iconLeft;
    private Bitmap iconRight;
    private Bitmap iconUp;
    private Bitmap iconDown;
    private Bitmap iconZoom;
    private Bitmap iconCenter;

    /**
     * Half the left icon's width. It is the hit radius for the four side handles, the offset that
     * centers icons 0–3 on their points, and the inset applied to the clamp quad in clampHandles.
     */
    private float centerRadius;           //图标中心点到边框的宽度
    //缩放的把手半径
    private float zoomRadius;
    /**
     * 中心点的半径
     */
    private float iconCenterRadius;

    /**
     * When true, an ACTION_DOWN that misses every icon returns false, so the event is not consumed
     * by this view.
     */
    private boolean dragIconTransform = false;

    /**
     * Index map: 0 left icon, 1 right icon, 2 up icon, 3 down icon, 4 zoom icon, 5 left line, 6
     * right line, 7 center line, 8 center icon. Entries 5 to 7 are rebuilt from the points by
     * refreshHandles; the rest are only ever moved incrementally.
     */
    private Matrix[] handleMatrices;

    /**
     * Pivot for rotation and the point the side handles measure from. stretchTop and stretchBottom
     * keep it midway between the top and bottom handles by moving it half as far as the handle
     * they stretch.
     */
    private PointF centerPoint;

    /**
     * Handle positions in view pixels; they hold -1,-1 until layoutHandles fills them.
     */
    private PointF topHandle;
    private PointF bottomHandle;
    private PointF leftHandle;
    private PointF rightHandle;
    private PointF zoomHandle;

    /**
     * Mirror whether the base class's pointerIds slots 0 and 1 are occupied; both true switches
     * ACTION_MOVE to the two-finger path.
     */
    private boolean pointer1Down = false;
    private boolean pointer2Down = false;
    /**
     * Reset on every finger down and set after a single-finger move changes the frame; together
     * with the clamp result it decides whether onTouchEnd fires.
     */
    private boolean moved;

    /**
     * startDrag sets exactly one of these for the first finger; a second finger, the first
     * finger's lift or a cancel clears them all.
     */
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private boolean draggingTop = false;
    private boolean draggingBottom = false;
    private boolean draggingZoom = false;
    private boolean draggingCenter = false;

    /**
     * Latest rotate() position, compared with startPoint to get the radial size ratio.
     */
    private PointF touchPoint = new PointF();
    /**
     * Angle in radians of the vector from the left handle to the right handle. The stretch helpers
     * move handles along it, and refreshHandles converts it to degrees for the line matrices.
     */
    private float rotation;

    /**
     * Distances from the center to the left and right handles. layoutHandles sets them from the
     * layout formula, and resizeLeft and resizeRight re-measure them before applying the 60 px
     * floor.
     */
    private float leftHalfWidth;
    private float rightHalfWidth;
    /**
     * Holds the full distance between the top and bottom handles, not half of it. It is
     * re-measured on every first-finger down and after each vertical resize, and the top and
     * bottom clamp animations adjust it step by step.
     */
    private float verticalHalfHeight;

    /**
     * When false, onDraw returns at once, so neither the frame nor the base class drawing appears
     * and lazy setup is put off too.
     */
    private boolean showGuidelines = true;

    /**
     * Snapshot taken at the end of layoutHandles, before any user input.
     */
    private ControlPoint originalPos;

    /**
     * Scratch matrix reused by rotateAll to map the handle points.
     */
    private Matrix tempMatrix;

    /**
     * Each clamp keeps its animator in the matching field. startDrag cancels it when that handle
     * is grabbed again, and release cancels it on teardown.
     */
    private ValueAnimator centerAnimator;
    private ValueAnimator zoomAnimator;

    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;
    private ValueAnimator topAnimator;
    private ValueAnimator bottomAnimator;

    /**
     * Rectangle the center and handles are clamped to. It stays null until set or until
     * getTransformRect first reads it, which then fills it with the view bounds.
     */
    private RectF transformBounds;

    /**
     * Reused output for the inverted icon matrices in isInside.
     */
    private Matrix hitMatrix = new Matrix();

    /**
     * Size given to setViewSize. Layout, the height cap and normalization use these values, not
     * the live getWidth and getHeight.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Shared by every clamp animator, and each animator that ends reports onGestureEnd on its own.
     * A vertical clamp that starts both the top and bottom animations therefore reports twice, and
     * clampCenter attaches this listener only when asked to animate.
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
     * Only forwards to the base class; bitmaps and points stay unset until setViewSize runs
     * initPoints.
     */
    public ManualAdjustView(Context context, ControlPosMatrix controlPosMatrix) {
        super(context, controlPosMatrix);
    }

    public String getControlTag() {
        return controlTag;
    }


    /**
     * Ratio of the scaled left line bitmap's width to half the current view width. For example, a
     * 40 px line on a 1080 px view gives 40 / 540 ≈ 0.074. It needs initPoints to have loaded
     * lineLeft.
     */
    public float getLineWidth() {
        return lineLeft.getWidth() / (getWidth() / 2f);
    }

    /**
     * Builds a snapshot from fresh PointF copies of every handle, the nine matrices as value
     * arrays and the rotation, so later drags do not change the returned object.
     */
    public ControlPoint getCurrentPos() {
        return new ControlPoint(getMatricesValues(),
                new PointF(centerPoint.x, centerPoint.y),
                new PointF(leftHandle.x, leftHandle.y),
                new PointF(topHandle.x, topHandle.y),
                new PointF(rightHandle.x, rightHandle.y),
                new PointF(bottomHandle.x, bottomHandle.y),
                new PointF(zoomHandle.x, zoomHandle.y),
                rotation);
    }

    /**
     * Returns a copy so callers cannot alter the stored layout snapshot; the result is null before
     * initPoints has run.
     */
    public ControlPoint getOriginalPos() {
        return originalPos != null ? originalPos.copy() : null;
    }

    /**
     * Reads the angle from the left icon's matrix. For a matrix that is only translated and
     * rotated by θ, MSCALE_X is cos θ and MSKEW_X is −sin θ, so the result is −θ in radians. The
     * corner getters rely on that sign to un-rotate the frame.
     */
    public float getRadian() {
        if (handleMatrices == null || handleMatrices.length == 0) {
            return 0;
        }
        float[] values = new float[9];
        handleMatrices[0].getValues(values);
        float radian = (float) Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
        return radian;
    }

    /**
     * Allocates the nine matrices, decodes the six icons at full size and the three line bitmaps
     * at a shared scale, then lays out the handles. It reads viewWidth and viewHeight, so
     * setViewSize must store them first.
     */
    @Override
    protected void initPoints() {
        super.initPoints();

        handleMatrices = new Matrix[9];
        for (int i = 0; i < 9; i++) {
            handleMatrices[i] = new Matrix();
        }
        tempMatrix = new Matrix();

        iconLeft = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
        iconRight = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
        iconUp = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_up);
        iconDown = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_down);
        iconZoom = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
        iconCenter = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_center);

        Size sizeLC = ImageUtils.readResourceSize(getResources(), R.drawable.manual_adjust_line_center);
        float maxScale = 0.5f;   //线条的缩放比例，内容高度超出视图时再缩小
        // The check uses the unscaled line height plus two up-icon heights. Example: a 1600 px
        // line and a 100 px icon give 1800; on an 800 px tall view the scale drops to 800/1800 ≈
        // 0.44, while on a 1920 px view it stays 0.5.
        float contentHeight = sizeLC.getHeight() + 2 * iconUp.getHeight();
        if (contentHeight > viewHeight) {
            maxScale = Math.min(maxScale, (float) viewHeight / contentHeight);
        }
        // A zero view height drives maxScale to 0, and the scale then falls back to 0.5 so the
        // decoded sizes stay positive.
        float scale = maxScale > 0 ? maxScale : 0.5f;

        //加载manual的线条
        Size l = ImageUtils.readResourceSize(getResources(), R.drawable.manual_adjust_line_left);
        // Target sizes are truncated to whole pixels before the sampled decode, so each line keeps
        // its aspect ratio to within a pixel.
        int lw = (int) (l.getWidth() * scale);
        int lh = (int) (l.getHeight() * scale);
        lineLeft = ImageUtils.decodeSampledResource(getResources(), R.drawable.manual_adjust_line_left, lw, lh);
        Size r = ImageUtils.readResourceSize(getResources(), R.drawable.manual_adjust_line_right);
        int rw = (int) (r.getWidth() * scale);
        int rh = (int) (r.getHeight() * scale);
        lineRight = ImageUtils.decodeSampledResource(getResources(), R.drawable.manual_adjust_line_right, rw, rh);
        int cw = (int) (sizeLC.getWidth() * scale);
        int ch = (int) (sizeLC.getHeight() * scale);
        lineCenter = ImageUtils.decodeSampledResource(getResources(), R.drawable.manual_adjust_line_center, cw, ch);

        // Radii come from the decoded icon widths, so the hit areas match the drawn icons.
        centerRadius = iconLeft.getWidth() / 2f;
        zoomRadius = iconZoom.getWidth() / 2f;
        iconCenterRadius = iconCenter.getWidth() / 2f;

        rotation = 0;

        leftHalfWidth = 0;
        rightHalfWidth = 0;

        // Points start at -1,-1; layoutHandles fills them in right after.
        centerPoint = new PointF(-1, -1);
        leftHandle = new PointF(-1, -1);
        rightHandle = new PointF(-1, -1);
        topHandle = new PointF(-1, -1);
        bottomHandle = new PointF(-1, -1);
        zoomHandle = new PointF(-1, -1);

        layoutHandles();
    }

    /**
     * Centers the frame in the view. Each side reaches viewWidth / 4 from the center (viewWidth /
     * 5 in landscape), and the side handle sits a line-bitmap width inside that reach. Example: a
     * 1080 × 1920 view with a 40 px left line gives center x 540, left handle x 540 − 270 + 40 =
     * 310, and zoom handle x 540 + 270 = 810, level with the bottom handle.
     */
    private void layoutHandles() {
        float scaleWHRatio = 4f;
        if (viewWidth > viewHeight) {
            scaleWHRatio = 5f;
        }
        leftHalfWidth = viewWidth / scaleWHRatio - lineLeft.getWidth();
        rightHalfWidth = viewWidth / scaleWHRatio - lineRight.getWidth();

        centerPoint.set(viewWidth / 2f, viewHeight / 2f);
        bottomHandle.set(centerPoint.x, centerPoint.y + lineCenter.getHeight() / 2f);
        topHandle.set(centerPoint.x, centerPoint.y - lineCenter.getHeight() / 2f);

        leftHandle.set(centerPoint.x - viewWidth / scaleWHRatio + lineLeft.getWidth(),
                centerPoint.y);
        rightHandle.set(centerPoint.x + viewWidth / scaleWHRatio - lineRight.getWidth(),
                centerPoint.y);

        zoomHandle.set(centerPoint.x + viewWidth / scaleWHRatio, bottomHandle.y);
        // The matrices are only pre-translated here, so this expects the fresh identity matrices
        // allocated in initPoints. Each icon's top-left corner is offset by its radius so the icon
        // is centered on its point.
        handleMatrices[0].preTranslate(leftHandle.x - centerRadius,
                leftHandle.y - centerRadius);
        handleMatrices[1].preTranslate(rightHandle.x - centerRadius,
                rightHandle.y - centerRadius);
        handleMatrices[2].preTranslate(topHandle.x - centerRadius,
                topHandle.y - centerRadius);
        handleMatrices[3].preTranslate(bottomHandle.x - centerRadius,
                bottomHandle.y - centerRadius);
        handleMatrices[4].preTranslate(zoomHandle.x - zoomRadius,
                zoomHandle.y - zoomRadius);

        // The left line's right edge sits on the left handle, the right line starts at the right
        // handle, and the center line and center icon are centered on the center point.
        handleMatrices[5].preTranslate(leftHandle.x - lineLeft.getWidth(),
                leftHandle.y - lineLeft.getHeight() / 2f);
        handleMatrices[6].preTranslate(rightHandle.x,
                rightHandle.y - lineRight.getHeight() / 2f);
        handleMatrices[7].preTranslate(centerPoint.x - lineCenter.getWidth() / 2f,
                centerPoint.y - lineCenter.getHeight() / 2f);
        handleMatrices[8].preTranslate(centerPoint.x - iconCenterRadius,
                centerPoint.y - iconCenterRadius);

        // Taken last, so the snapshot holds the fully laid-out positions and matrices.
        originalPos = getCurrentPos();
    }

    /**
     * Draws the lines first and the icons over them, then lets the base class draw on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!showGuidelines) {   //引导线不显示时不做任何处理
            return;
        }

        // Lazy setup: if nobody called setViewSize, the size at the first visible draw fixes the
        // layout.
        if (!initialized) {
            setViewSize(getWidth(), getHeight());
        }
        // Skips drawing until the line bitmaps exist. The isRecycled checks below keep drawing
        // after release from touching recycled bitmaps.
        if (lineLeft == null || lineRight == null) {
            return;
        }

        if (lineLeft != null
                && !lineLeft.isRecycled()) {
            canvas.drawBitmap(lineLeft, handleMatrices[5], null);
        }
        if (lineRight != null
                && !lineRight.isRecycled()) {
            canvas.drawBitmap(lineRight, handleMatrices[6], null);
        }
        if (lineCenter != null
                && !lineCenter.isRecycled()) {
            canvas.drawBitmap(lineCenter, handleMatrices[7], null);
        }

        if (iconLeft != null
                && !iconLeft.isRecycled()) {
            canvas.drawBitmap(iconLeft, handleMatrices[0], null);
        }
        if (iconRight != null
                && !iconRight.isRecycled()) {
            canvas.drawBitmap(iconRight, handleMatrices[1], null);
        }
        if (iconUp != null
                && !iconUp.isRecycled()) {
            canvas.drawBitmap(iconUp, handleMatrices[2], null);
        }
        if (iconDown != null
                && !iconDown.isRecycled()) {
            canvas.drawBitmap(iconDown, handleMatrices[3], null);
        }
        if (iconZoom != null
                && !iconZoom.isRecycled()) {
            canvas.drawBitmap(iconZoom, handleMatrices[4], null);
        }
        if (iconCenter != null
                && !iconCenter.isRecycled()) {
            canvas.drawBitmap(iconCenter, handleMatrices[8], null);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // ACTION_DOWN falls through into ACTION_POINTER_DOWN, so the first finger goes through
            // the same slot assignment.
            case MotionEvent.ACTION_DOWN: {
                // 开启图标拖动模式时，按下点不在控制图标上则不处理
                if (dragIconTransform && !isInside(event.getX(), event.getY())) {
                    // Returning false leaves the rest of the gesture to whatever lies below this
                    // view.
                    return false;
                }
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // moved restarts for every finger that goes down, the second one included.
                moved = false;
                boolean update = false;

                int index = event.getActionIndex();
                // First free slot: record the start point, re-measure the top-to-bottom distance
                // from the current handles, and pick the handle under the finger.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(index);
                    pointer1Down = true;
                    startPoint.x = event.getX(index);
                    startPoint.y = event.getY(index);
                    verticalHalfHeight = (float) Math.sqrt(Math.pow(bottomHandle.x - topHandle.x, 2) + Math.pow(bottomHandle.y - topHandle.y, 2));
                    startDrag();
                    update = true;
                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(index);
                    pointer2Down = true;
                    endPoint.x = event.getX(index);
                    endPoint.y = event.getY(index);
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingZoom = false;
                    draggingCenter = false;
                    cancelAnimator(animator);
                    update = true;
                }

                if (update && controlListener != null) {
                    controlListener.onTouchStart();
                }
                return update;
            }
            case MotionEvent.ACTION_MOVE: {
                // Both fingers down hands the move to the base class; the drag flags were already
                // cleared when the second finger arrived.
                if (pointer1Down && pointer2Down) {
                    applyTwoFingerMove(event);
                } else if (pointer1Down) {
                    // getX() and getY() read pointer index 0, which this branch treats as the
                    // first finger.
                    float x = event.getX();
                    float y = event.getY();

                    // Ignores moves that fail the base class movement check and moves with no
                    // active drag. After a second finger comes and goes, every flag stays false,
                    // so the remaining finger drags nothing until a new down.
                    if (!isPointMoved(x, y) || !(draggingLeft
                            || draggingRight
                            || draggingTop
                            || draggingBottom
                            || draggingZoom
                            || draggingCenter)) {
                        break;
                    }

                    // The flags are tested in a fixed order, but startDrag sets only one of them.
                    if (draggingLeft) {
                        resizeLeft(x, y);
                    } else if (draggingRight) {
                        resizeRight(x, y);
                    } else if (draggingTop) {
                        resizeTop(x, y);
                    } else if (draggingBottom) {
                        resizeBottom(x, y);
                    } else if (draggingCenter) {
                        moveCenter(x, y);
                    } else if (draggingZoom) {
                        rotate(x, y);
                    }

                    moved = true;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                boolean update = true;
                boolean clamped = false;

                int index = event.getActionIndex();
                // Lifting the first finger clamps before the flags are cleared, because
                // clampHandles uses those flags to choose what to clamp.
                if (event.getPointerId(index) == pointerIds[0]) {
                    clamped = clampHandles();
                    pointer1Down = false;
                    pointerIds[0] = -1;
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingZoom = false;
                    draggingCenter = false;

                    invalidate();
                } else if (event.getPointerId(index) == pointerIds[1]) {
                    pointer2Down = false;
                    pointerIds[1] = -1;
                } else {
                    // A pointer in neither slot, such as a third finger, changes nothing and
                    // triggers no callbacks.
                    update = false;
                }

                // Any tracked lift calls onScaleStart and starts the base class restore animation
                // with its transformer.
                if (update) {
                    if (controlListener != null) {
                        controlListener.onScaleStart();
                    }
                    animateRestore(transformer);
                }

                // onTouchEnd is skipped after a clamp; the clamp animators report onGestureEnd
                // through animationEndListener instead.
                if (update && (moved && !clamped) && controlListener != null) {
                    controlListener.onTouchEnd();
                }
                break;
            }
            // Cancel resets all tracking and flags without clamping or calling the listener.
            case MotionEvent.ACTION_CANCEL: {
                pointer1Down = false;
                pointer2Down = false;
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                draggingLeft = false;
                draggingRight = false;
                draggingTop = false;
                draggingBottom = false;
                draggingZoom = false;
                draggingCenter = false;
                invalidate();
                break;
            }

        }
        // Every event that reaches here counts as consumed, including moves that changed nothing.
        return true;
    }

    /**
     * 给出新旋转角度，矫正每个旋转组件的位置
     */
    private void rotate(float x, float y) {
        // The angle change is the difference between the finger's angles about the center now and
        // at the previous move, so each call applies only the increment. Example: 0.30 rad now and
        // 0.25 rad before rotate everything by 0.05 rad.
        float degree1 = GeometryUtil.angleOf(x - centerPoint.x,
                y - centerPoint.y);
        float degree2 = GeometryUtil.angleOf(startPoint.x - centerPoint.x,
                startPoint.y - centerPoint.y);
        float rotate = degree1 - degree2;

        touchPoint.set(x, y);
        rotateAll(rotate);

        // rotation is re-derived from the handles rather than summed, so it matches the
        // left-to-right direction the stretch helpers move along.
        rotation = GeometryUtil.angleOf(rightHandle.x - leftHandle.x,
                rightHandle.y - leftHandle.y);

        // Minimum half-width: 80% of the center icon's width, or 10 dp once that bitmap is gone.
        float cw = iconCenter != null
                && !iconCenter.isRecycled() ?
                iconCenter.getWidth() * 0.8f : ScreenUtils.dpToPx(10f);

        // The finger's distance from the center, compared with the last move, also resizes the
        // frame: a ratio below 1 shrinks it and above 1 grows it. The floor works out to cw /
        // width, so one step cannot take the half-width below cw, and growth is capped at 8% per
        // move.
        float ratio = GeometryUtil.distance(touchPoint, centerPoint)
                / GeometryUtil.distance(startPoint, centerPoint);
        float width = GeometryUtil.distance(leftHandle, centerPoint);
        float restrict = (width - (width - cw)) / width;
        ratio = Math.max(ratio, restrict);
        ratio = Math.min(ratio, 1.08f);

        // dx is how far each side handle moves inward. Example: width 200 and ratio 0.9 give dx =
        // 20; stretchLeft moves the left handle 20 px toward the center along rotation, and
        // stretchRight(-20) pulls the right handle in by the same amount.
        float dx = width - width * ratio;
        stretchRight(-dx);
        stretchLeft(dx);

        // The vertical pair gets the same ratio: top moves by dx and bottom by −dx along the
        // perpendicular, so their half moves of the center cancel. The line scale is computed from
        // the length before this step's stretch.
        float length = GeometryUtil.distance(bottomHandle, centerPoint);
        dx = length - length * ratio;
        float scale = length / (lineCenter.getHeight() / 2f);
        stretchTop(dx, scale);
        stretchBottom(-dx, scale);

        // startPoint advances to this move so the next call measures only new motion.
        startPoint.set(x, y);

        invalidate();

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 旋转所有的handleMatrices和几个handle点
     *
     * @see Matrix#postRotate(float, float, float)
     */
    private void rotateAll(float rotate) {
        // Rotates every matrix and the five handle points by the same angle, converted from
        // radians to degrees, about the center. The center itself stays put.
        for (int i = 0; i < 9; i++) {
            handleMatrices[i].postRotate((float) 180 * rotate / (float) Math.PI,
                    centerPoint.x,
                    centerPoint.y);
        }
        // Packs the five handles as x,y pairs so one mapPoints call rotates them all; the unpack
        // order below must match this packing.
        float[] handle = new float[10];
        handle[0] = leftHandle.x;
        handle[1] = leftHandle.y;
        handle[2] = rightHandle.x;
        handle[3] = rightHandle.y;
        handle[4] = topHandle.x;
        handle[5] = topHandle.y;
        handle[6] = bottomHandle.x;
        handle[7] = bottomHandle.y;
        handle[8] = zoomHandle.x;
        handle[9] = zoomHandle.y;

        tempMatrix.reset();
        tempMatrix.postRotate((float) 180 * rotate / (float) Math.PI,
                centerPoint.x,
                centerPoint.y);
        tempMatrix.mapPoints(handle);
        leftHandle.set(handle[0], handle[1]);
        rightHandle.set(handle[2], handle[3]);
        topHandle.set(handle[4], handle[5]);
        bottomHandle.set(handle[6], handle[7]);
        zoomHandle.set(handle[8], handle[9]);
    }

    private void moveCenter(float x, float y) {
        // Translates everything by the finger's offset since the last move, then advances
        // startPoint so offsets are not applied twice.
        translateAll(x - startPoint.x, y - startPoint.y);
        startPoint.set(x, y);

        invalidate();

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 平推所有的handleMatrices和几个handle点
     *
     * @see Matrix#postTranslate(float, float)
     */
    private void translateAll(float dx, float dy) {
        // Moves all nine matrices and all six points by the same offset, keeping drawing and hit
        // testing aligned.
        for (int i = 0; i < 9; i++) {
            handleMatrices[i].postTranslate(dx, dy);
        }
        centerPoint.offset(dx, dy);
        leftHandle.offset(dx, dy);
        rightHandle.offset(dx, dy);
        topHandle.offset(dx, dy);
        bottomHandle.offset(dx, dy);
        zoomHandle.offset(dx, dy);
    }

    private void resizeBottom(float x, float y) {
        // Projects the finger's old and new positions onto the top-to-bottom axis, measured from
        // the top handle; the difference dy is how far the finger moved along that axis. Both ends
        // then move apart by dy, so the height grows by 2·dy while the center stays put. Example:
        // a finger sliding 15 px straight down an upright frame gives dy = 15 and a frame 30 px
        // taller.
        float angle1 = GeometryUtil.angleOf(bottomHandle.x - topHandle.x,
                bottomHandle.y - topHandle.y);             //bottom-top旋转弧度
        float angle2 = GeometryUtil.angleOf(x - topHandle.x,
                y - topHandle.y);                       //x-top弧度
        float angle3 = GeometryUtil.angleOf(startPoint.x - topHandle.x,
                startPoint.y - topHandle.y);             //startPoint-top弧度

        float dlenght = (float) Math.sqrt(Math.pow(x - topHandle.x, 2)
                + Math.pow(y - topHandle.y, 2));            //x-top距离
        float dlenght2 = (float) Math.sqrt(Math.pow(startPoint.x - topHandle.x, 2)
                + Math.pow(startPoint.y - topHandle.y, 2));    //startPoint-top距离

        float dy = (float) (dlenght * Math.cos(angle1 - angle2))    //top到bottom的新距离
                - (float) (dlenght2 * Math.cos(angle1 - angle3));   //top到bottom的旧距离

        float finalHeight = verticalHalfHeight + 2 * dy;
        // Limits: at least 240 px, at most 1.5 times the view height. Example: verticalHalfHeight
        // 300 and a 100 px inward drag would give 100, so dy becomes -30.
        if (finalHeight < 240) {
            dy = (240 - verticalHalfHeight) / 2;
            finalHeight = 240;
        }

        // When the upper cap applies, dy is recomputed so the final distance lands exactly on 1.5
        // × viewHeight.
        float maxHeight = 1.5f * (float) viewHeight;
        if (finalHeight > maxHeight) {
            finalHeight = Math.min(maxHeight, finalHeight);
            dy = (finalHeight - verticalHalfHeight) / 2;
        }

        // The line scale is the target distance over the center line bitmap's height, so the
        // center line spans the whole frame.
        float scaleY = finalHeight / lineCenter.getHeight();

        // Bottom first, then top. Each call rebuilds the line matrices from the current points
        // with the same scale, so the final state does not depend on the order, but onDragChanged
        // fires once per call.
        stretchBottom(dy, scaleY);
        stretchTop(-dy, scaleY);

        // Re-measured from the moved handles for the next move event.
        verticalHalfHeight = (float) Math.sqrt(Math.pow(bottomHandle.x - topHandle.x, 2)
                + Math.pow(bottomHandle.y - topHandle.y, 2));
        startPoint.set(x, y);
        invalidate();
    }

    public void setClampedRect(RectF rect) {
        // Limits the rectangle horizontally to 0..viewWidth, keeps top and bottom as given, then
        // pulls the center inside at once; passing false means no onGestureEnd is reported.
        transformBounds = new RectF(Math.max(0, rect.left), rect.top,
                Math.min(rect.right, viewWidth), rect.bottom);
        clampCenter(false);
    }

    private void resizeTop(float x, float y) {
        // Mirror of resizeBottom with the axis measured from the bottom handle toward the top, so
        // dragging the top handle outward gives a positive dy. The same 240 px floor and 1.5 ×
        // viewHeight cap apply.
        float angle1 = GeometryUtil.angleOf(topHandle.x - bottomHandle.x,
                topHandle.y - bottomHandle.y);          //top-bottom旋转弧度
        float angle2 = GeometryUtil.angleOf(x - bottomHandle.x,
                y - bottomHandle.y);                    //x-bottom弧度
        float angle3 = GeometryUtil.angleOf(startPoint.x - bottomHandle.x,
                startPoint.y - bottomHandle.y);          //startPoint-bottom弧度

        float dlenght = (float) Math.sqrt(Math.pow(x - bottomHandle.x, 2)
                + Math.pow(y - bottomHandle.y, 2));     //x-bottom距离
        float dlenght2 = (float) Math.sqrt(Math.pow(startPoint.x - bottomHandle.x, 2)
                + Math.pow(startPoint.y - bottomHandle.y, 2)); //startPoint-bottom距离

        float dy = (float) (dlenght * Math.cos(angle1 - angle2))    //bottom到top的新距离
                - (float) (dlenght2 * Math.cos(angle1 - angle3));   //bottom到top的旧距离

        float finalHeight = verticalHalfHeight + 2 * dy;
        if (finalHeight < 240) {
            dy = (240 - verticalHalfHeight) / 2;
            finalHeight = 240;
        }

        float maxHeight = 1.5f * (float) viewHeight;
        if (finalHeight > maxHeight) {
            finalHeight = Math.min(maxHeight, finalHeight);
            dy = (finalHeight - verticalHalfHeight) / 2;
        }

        float scaleY = finalHeight / lineCenter.getHeight();

        // stretchTop takes −dy because its positive direction points from top toward bottom.
        stretchTop(-dy, scaleY);
        stretchBottom(dy, scaleY);

        verticalHalfHeight = (float) Math.sqrt(Math.pow(bottomHandle.x - topHandle.x, 2)
                + Math.pow(bottomHandle.y - topHandle.y, 2));
        startPoint.set(x, y);
        invalidate();
    }

    private void resizeLeft(float x, float y) {
        // dx is how far the finger advanced along the center-to-left axis since the last move,
        // positive outward. Both side handles then move by dx in opposite directions, so the frame
        // widens or narrows evenly about the center.
        float angle1 = GeometryUtil.angleOf(leftHandle.x - centerPoint.x,
                leftHandle.y - centerPoint.y);                          //left-center旋转弧度
        float angle2 = GeometryUtil.angleOf(x - centerPoint.x,
                y - centerPoint.y);                                     //x-center弧度
        float angle3 = GeometryUtil.angleOf(startPoint.x - centerPoint.x,
                startPoint.y - centerPoint.y);                          //startPoint-center弧度

        float dlenght = (float) Math.sqrt(Math.pow(x - centerPoint.x, 2)
                + Math.pow(y - centerPoint.y, 2));                      //(x, y)-center距离
        float dlenght2 = (float) Math.sqrt(Math.pow(startPoint.x - centerPoint.x, 2)
                + Math.pow(startPoint.y - centerPoint.y, 2));             //(startPoint)-center距离

        float dx = (float) (dlenght * Math.cos(angle1 - angle2))        //left到center的新距离
                - (float) (dlenght2 * Math.cos(angle1 - angle3));       //left到center的旧距离

        leftHalfWidth = GeometryUtil.distance(leftHandle, centerPoint);
        rightHalfWidth = GeometryUtil.distance(rightHandle, centerPoint);
        // Keeps the narrower side at 60 px or more. Example: half-widths 100 and 80 with dx = −30
        // would leave 50, so dx becomes −20.
        if (Math.min(leftHalfWidth, rightHalfWidth) + dx < 60) {
            dx = 60 - Math.min(leftHalfWidth, rightHalfWidth);
        }

        // stretchLeft moves along rotation, which points from left to right, so −dx moves the left
        // handle outward when dx is positive.
        stretchLeft(-dx);
        stretchRight(dx);

        leftHalfWidth = (float) Math.sqrt(Math.pow(leftHandle.x - centerPoint.x, 2)
                + Math.pow(leftHandle.y - centerPoint.y, 2));
        startPoint.set(x, y);
        invalidate();
    }

    private void resizeRight(float x, float y) {
        // Same as resizeLeft with the axis taken from the center toward the right handle, so
        // stretchRight gets +dx and stretchLeft gets −dx.
        float angle1 = GeometryUtil.angleOf(rightHandle.x - centerPoint.x,
                rightHandle.y - centerPoint.y);                         //right-center旋转弧度
        float angle2 = GeometryUtil.angleOf(x - centerPoint.x,
                y - centerPoint.y);                                     //x-center弧度
        float angle3 = GeometryUtil.angleOf(startPoint.x - centerPoint.x,
                startPoint.y - centerPoint.y);                          //startPoint-center弧度

        float dlenght = (float) Math.sqrt(Math.pow(x - centerPoint.x, 2)
                + Math.pow(y - centerPoint.y, 2));                      //(x, y)-center距离
        float dlenght2 = (float) Math.sqrt(Math.pow(startPoint.x - centerPoint.x, 2)
                + Math.pow(startPoint.y - centerPoint.y, 2));             //(startPoint)-center距离

        float dx = (float) (dlenght * Math.cos(angle1 - angle2))        //right到center的新距离
                - (float) (dlenght2 * Math.cos(angle1 - angle3));       //right到center的旧距离

        leftHalfWidth = GeometryUtil.distance(leftHandle, centerPoint);
        rightHalfWidth = GeometryUtil.distance(rightHandle, centerPoint);
        if (Math.min(leftHalfWidth, rightHalfWidth) + dx < 60) {
            dx = 60 - Math.min(leftHalfWidth, rightHalfWidth);
        }

        stretchRight(dx);
        stretchLeft(-dx);

        rightHalfWidth = (float) Math.sqrt(Math.pow(rightHandle.x - centerPoint.x, 2)
                + Math.pow(rightHandle.y - centerPoint.y, 2));

        startPoint.set(x, y);
        invalidate();
    }

    private boolean clampLeft(PointF a, PointF b, PointF c, PointF d) {
        // Returns false when the left handle already lies inside the quad or no edge crossing is
        // found. Otherwise it animates the handle back to where the center-to-handle segment
        // crosses the quad, pulling the right handle in by the same amount. The duration is half a
        // second times the overshoot over the half-width; for example, 50 px past the edge on a
        // 250 px half-width takes 100 ms.
        if (GeometryUtil.isInsideQuad(a, b, c, d, leftHandle)) {
            return false;
        }

        PointF destination = findIntersection(a, b, c, d, centerPoint, leftHandle);
        float distanceToCenter = GeometryUtil.distance(leftHandle, destination);
        if (distanceToCenter != 0) {
            // The animated value runs from 0 to the overshoot, and each update applies only the
            // increment since the previous frame.
            leftAnimator = ValueAnimator.ofFloat(distanceToCenter);
            long duration = (long) (distanceToCenter * 1000f
                    / GeometryUtil.distance(leftHandle, centerPoint) * 0.5f);
            leftAnimator.setDuration(duration).start();
            leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float dx = value - lastValue;

                    // 获取当前半径
                    float radius = (float) Math.sqrt(Math.pow(leftHandle.x - centerPoint.x, 2) + Math.pow(leftHandle.y - centerPoint.y, 2));
                    if (radius - dx < 60) {
                        dx = 60 - radius;
                    }

                    if (dx == 0.0f) return;
                    // stretchLeft(+dx) moves the left handle inward along rotation and
                    // stretchRight(−dx) moves the right one inward, so the frame narrows evenly
                    // about the center.
                    stretchLeft(dx);
                    stretchRight(-dx);
                    lastValue = value;

                    // 重绘
                    invalidate();
                }

            });
            leftAnimator.addListener(animationEndListener);
            return true;
        }
        return false;
    }

    private boolean clampRight(PointF a, PointF b, PointF c, PointF d) {
        // Same as clampLeft for the right handle. Here the increment is negated, so stretchRight
        // receives a negative step that moves the right handle inward, and stretchLeft a positive
        // one.
        if (GeometryUtil.isInsideQuad(a, b, c, d, rightHandle)) {
            return false;
        }

        PointF destination = findIntersection(a, b, c, d, centerPoint, rightHandle);
        float distanceToCenter = GeometryUtil.distance(rightHandle, destination);
        if (distanceToCenter != 0) {
            rightAnimator = ValueAnimator.ofFloat(distanceToCenter);
            long duration = (long) (distanceToCenter * 1000f
                    / GeometryUtil.distance(rightHandle, centerPoint) * 0.5f);
            rightAnimator.setDuration(duration).start();
            rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float dx = lastValue - value;

                    // 获取当前半径
                    float radius = (float) Math.sqrt(Math.pow(rightHandle.x - centerPoint.x, 2) + Math.pow(rightHandle.y - centerPoint.y, 2));
                    if (radius - dx < 60) {
                        dx = 60 - radius;
                    }

                    if (dx == 0.0f) return;
                    stretchRight(dx);
                    stretchLeft(-dx);
                    lastValue = value;

                    // 重绘
                    invalidate();
                }

            });
            rightAnimator.addListener(animationEndListener);
            return true;
        }
        return false;
    }

    private boolean clampCenter(boolean animated) {
        // Computes the offset that brings the center back inside the full transform rectangle, not
        // the inset quad, and applies it through a zero-duration animator. Each update moves to
        // startCenter + delta·value/distance, an absolute position, so repeated updates do not add
        // up. Example: center x 1100 with right bound 1080 gives dx = −20, dy = 0 and distance 10,
        // and the final value 10 moves it exactly −20.
        RectF rect = getTransformRect();
        float leftBound = rect.left;
        float rightBound = rect.right;
        float topBound = rect.top;
        float bottomBound = rect.bottom;

        float dx = 0;
        float dy = 0;

        if (centerPoint.x > rightBound) {
            dx = rightBound - centerPoint.x;
        } else if (centerPoint.x < leftBound) {
            dx = leftBound - centerPoint.x;
        }

        if (centerPoint.y > bottomBound) {
            dy = bottomBound - centerPoint.y;
        } else if (centerPoint.y < topBound) {
            dy = topBound - centerPoint.y;
        }

        if (dx != 0.0f || dy != 0.0f) {
            final float distance = (Math.abs(dx) + Math.abs(dy)) / 2;

            // distance is only the animator's range; dividing by it again turns the value back
            // into a 0–1 fraction of the offset.
            centerAnimator = ValueAnimator.ofFloat(distance);

            final float deltaDx = dx;
            final float deltaDy = dy;
            centerAnimator.setDuration(0).start();
            centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Captured when the listener is created, right after start and before the first
                // update.
                PointF startCenter = new PointF(centerPoint.x, centerPoint.y);

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    translateAll(startCenter.x + deltaDx * value / distance - centerPoint.x,
                            startCenter.y + deltaDy * value / distance - centerPoint.y);
                    invalidate();
                }
            });
            // animated only decides whether onGestureEnd is reported; the move happens either way.
            if (animated) {
                centerAnimator.addListener(animationEndListener);
            }
            return true;
        }

        return false;
    }

    private boolean clampBottom(PointF a, PointF b, PointF c, PointF d) {
        // Moves only the bottom handle back toward the quad, with the same timing rule as
        // clampLeft. The top stays where it is, so the center shifts by half the correction, and
        // each step shortens the stored top-to-bottom distance and rescales the lines to it.
        if (GeometryUtil.isInsideQuad(a, b, c, d, bottomHandle)) {
            return false;
        }

        PointF destination = findIntersection(a, b, c, d, centerPoint, bottomHandle);
        float distanceToCenter = GeometryUtil.distance(bottomHandle, destination);
        if (distanceToCenter != 0) {
            bottomAnimator = ValueAnimator.ofFloat(distanceToCenter);
            long duration = (long) (distanceToCenter * 1000f
                    / GeometryUtil.distance(bottomHandle, centerPoint) * 0.5f);
            bottomAnimator.setDuration(duration).start();
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Negative increments move the bottom handle toward the top.
                    float dy = lastValue - value;

                    verticalHalfHeight += dy;
                    float scaleY = verticalHalfHeight / lineCenter.getHeight();
                    stretchBottom(dy, scaleY);
                    lastValue = value;

                    // 重绘
                    invalidate();
                }

            });
            bottomAnimator.addListener(animationEndListener);
            return true;
        }
        return false;
    }

    private boolean clampTop(PointF a, PointF b, PointF c, PointF d) {
        // Mirror of clampBottom: positive increments move the top handle toward the bottom and
        // reduce the stored distance by the same amount.
        if (GeometryUtil.isInsideQuad(a, b, c, d, topHandle)) {
            return false;
        }

        PointF destination = findIntersection(a, b, c, d, centerPoint, topHandle);
        float distanceToCenter = GeometryUtil.distance(topHandle, destination);
        if (distanceToCenter != 0) {
            topAnimator = ValueAnimator.ofFloat(distanceToCenter);
            long duration = (long) (distanceToCenter * 1000f
                    / GeometryUtil.distance(topHandle, centerPoint) * 0.5f);
            topAnimator.setDuration(duration).start();
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float dy = value - lastValue;

                    verticalHalfHeight -= dy;
                    float scaleY = verticalHalfHeight / lineCenter.getHeight();
                    stretchTop(dy, scaleY);
                    lastValue = value;

                    // 重绘
                    invalidate();
                }

            });
            topAnimator.addListener(animationEndListener);
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        // The base class releases its own resources first; then all nine bitmaps are recycled and
        // the six clamp animators cancelled. onDraw's isRecycled checks skip the recycled bitmaps
        // afterwards.
        super.release();

        recycleBitmap(iconLeft);
        recycleBitmap(iconRight);
        recycleBitmap(iconUp);
        recycleBitmap(iconDown);
        recycleBitmap(iconZoom);
        recycleBitmap(iconCenter);

        recycleBitmap(lineLeft);
        recycleBitmap(lineRight);
        recycleBitmap(lineCenter);

        cancelAnimator(centerAnimator);
        cancelAnimator(zoomAnimator);
        cancelAnimator(leftAnimator);
        cancelAnimator(rightAnimator);
        cancelAnimator(topAnimator);
        cancelAnimator(bottomAnimator);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching from the window frees the bitmaps and stops the animators.
        release();
    }

    public void setControlTag(String controlTag) {
        this.controlTag = controlTag;
    }

    public void setDragIconTransform(boolean dragIconTransform) {
        // Takes effect at the next ACTION_DOWN.
        this.dragIconTransform = dragIconTransform;
    }

    public void setPos(ControlPoint pos) {
        // Restores a snapshot from getCurrentPos: points, rotation and all nine matrix value
        // arrays. The PointF objects returned by pos's getters become the live fields and are
        // changed in place by later drags, and the top-to-bottom distance is re-measured at the
        // next first-finger down.
        if (pos == null) {
            return;
        }

        centerPoint = pos.getCenter();
        leftHandle = pos.getLeft();
        topHandle = pos.getTop();
        rightHandle = pos.getRight();
        bottomHandle = pos.getBottom();
        zoomHandle = pos.getZoom();
        rotation = pos.getRotation();

        // The values need at least one row per matrix, each holding nine floats.
        setMatricesValues(pos.getMatricesValues());

        invalidate();
    }

    public void setShowGuidelines(boolean show) {
        // Redraws only when the value actually changes.
        if (showGuidelines != show) {
            showGuidelines = show;
            invalidate();
        }
    }

    public void setTransformRect(RectF rect) {
        // Stores a copy without limiting it to the view and without moving the center; the
        // rectangle takes effect at the next clamp.
        transformBounds = new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        // One-shot: the first call fixes the size and lays out the frame, and later calls are
        // ignored, even with a different size.
        if (initialized) {
            return;
        }
        initialized = true;

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        initPoints();
    }

    private boolean clampHandles() {
        // Builds the clamp quad by insetting the transform rectangle by the side icon's radius, so
        // a clamped handle's icon stays fully inside. Only the dragged handle is checked, except
        // in vertical drags, where both ends are.
        RectF rect = getTransformRect();
        PointF a = new PointF(rect.left + centerRadius, rect.top + centerRadius);   // top-left
        PointF b = new PointF(rect.right - centerRadius, rect.top + centerRadius);  // top-right
        PointF c = new PointF(rect.right - centerRadius, rect.bottom - centerRadius); // bottom-right
        PointF d = new PointF(rect.left + centerRadius, rect.bottom - centerRadius);  // bottom-left

        boolean changed = false;
        if (draggingCenter) {
            changed = clampCenter(true);
        } else if (draggingTop) {
            // |= does not short-circuit, so both vertical clamps run, starting with the dragged
            // end.
            changed |= clampTop(a, b, c, d);
            changed |= clampBottom(a, b, c, d);
        } else if (draggingBottom) {
            changed |= clampBottom(a, b, c, d);
            changed |= clampTop(a, b, c, d);
        } else if (draggingLeft) {
            changed = clampLeft(a, b, c, d);
        } else if (draggingRight) {
            changed = clampRight(a, b, c, d);
        }

        return changed;
    }

    public PointF getLeftNormalized(Matrix matrix, float adjustPaddingW, float adjustPaddingH) {
        // The four single-handle getters share toNormalized: map the handle through matrix when
        // one is given, then express it as a fraction of the view minus padding.
        return toNormalized(matrix, leftHandle, adjustPaddingW, adjustPaddingH);
    }

    public PointF getTopNormalized(Matrix matrix, float adjustPaddingW, float adjustPaddingH) {
        return toNormalized(matrix, topHandle, adjustPaddingW, adjustPaddingH);
    }

    public PointF getRightNormalized(Matrix matrix, float adjustPaddingW, float adjustPaddingH) {
        return toNormalized(matrix, rightHandle, adjustPaddingW, adjustPaddingH);
    }

    public PointF getBottomNormalized(Matrix matrix, float adjustPaddingW, float adjustPaddingH) {
        return toNormalized(matrix, bottomHandle, adjustPaddingW, adjustPaddingH);
    }

    public PointF getTopLeftNormalized(Matrix matrix, float adjustPaddingW, float adjustPaddingH) {
        // Un-rotates the left and top handles about the origin by getRadian, which is the negated
        // frame angle. It combines the left handle's x with the top handle's y into the upright
        // corner and rotates that corner back, giving the frame's top-left corner in view
        // coordinates before normalizing.
        Matrix mx = new Matrix();
        float angle = (float) Math.toDegrees(getRadian());

        mx.postRotate(angle);
        float[] pointLeft = {leftHandle.x, leftHandle.y};
        float[] pointTop = {topHandle.x, topHandle.y};
        mx.mapPoints(pointLeft);
        mx.mapPoints(pointTop);
        float[] leftTop = {pointLeft[0], pointTop[1]};
        mx.reset();
        mx.postRotate(-angle);
        mx.mapPoints(leftTop);
        return toNormalized(matrix, new PointF(leftTop[0], leftTop[1]), adjustPaddingW, adjustPaddingH);
    }

    public PointF getBottomRightNormalized(Matrix matrix, float adjustPaddingW, float adjustPaddingH) {
        // Same construction with the right handle's x and the bottom handle's y, giving the
        // bottom-right corner.
        Matrix mx = new Matrix();
        float angle = (float) Math.toDegrees(getRadian());

        mx.postRotate(angle);
        float[] pointRight = {rightHandle.x, rightHandle.y};
        float[] pointBottom = {bottomHandle.x, bottomHandle.y};
        mx.mapPoints(pointRight);
        mx.mapPoints(pointBottom);
        float[] rightBottom = {pointRight[0], pointBottom[1]};
        mx.reset();
        mx.postRotate(-angle);
        mx.mapPoints(rightBottom);
        return toNormalized(matrix, new PointF(rightBottom[0], rightBottom[1]), adjustPaddingW, adjustPaddingH);
    }

    public PointF getTranslateCenterBottom() {
        // The getTranslateCenter getters normalize against the whole view, with no mapping and no
        // padding.
        return getBottomNormalized(null, 0, 0);
    }

    public PointF getTranslateCenterTop() {
        return getTopNormalized(null, 0, 0);
    }

    public PointF getTranslateCenterLeft() {
        return getLeftNormalized(null, 0, 0);
    }

    public PointF getTranslateCenterRight() {
        return getRightNormalized(null, 0, 0);
    }

    private void startDrag() {
        // 中心图标的判定范围额外放宽10像素
        if (Math.sqrt(Math.pow(startPoint.x - centerPoint.x, 2)
                + Math.pow(startPoint.y - centerPoint.y, 2)) < iconCenterRadius + 10) {
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        } else if (Math.sqrt(Math.pow(startPoint.x - zoomHandle.x, 2)
                + Math.pow(startPoint.y - zoomHandle.y, 2)) < zoomRadius) {
            cancelAnimator(zoomAnimator);
            draggingZoom = true;
        } else if (Math.sqrt(Math.pow(startPoint.x - leftHandle.x, 2)
                + Math.pow(startPoint.y - leftHandle.y, 2)) < centerRadius) {
            cancelAnimator(leftAnimator);
            draggingLeft = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - rightHandle.x, 2)
                + Math.pow(startPoint.y - rightHandle.y, 2)) < centerRadius) {
            cancelAnimator(rightAnimator);
            draggingRight = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - topHandle.x, 2)
                + Math.pow(startPoint.y - topHandle.y, 2)) < centerRadius) {
            cancelAnimator(topAnimator);
            draggingTop = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - bottomHandle.x, 2)
                + Math.pow(startPoint.y - bottomHandle.y, 2)) < centerRadius) {
            cancelAnimator(bottomAnimator);
            draggingBottom = true;
            invalidate();
        } else {
            // 未命中任何把手时默认拖动中心
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        }
    }

    /**
     * 沿旋转后的垂直方向移动上把手，中心及左右把手随之移动一半，并按scaleY刷新线条
     *
     * @see Matrix#postScale(float, float, float, float)
     */
    private void stretchTop(float dy, float scaleY) {
        // 因为默认top在上底中点，应该沿y轴正交方向拉伸
        float rotationPlus90Deg = rotation + (float) Math.PI / 2;
        // The wrap into [0, 2π) leaves cos and sin unchanged. Positive dy points from top toward
        // bottom, which is straight down when rotation is 0.
        if (rotationPlus90Deg >= 2 * Math.PI) {
            rotationPlus90Deg -= 2 * Math.PI;
        }
        float transX = dy * (float) Math.cos(rotationPlus90Deg);
        float transY = dy * (float) Math.sin(rotationPlus90Deg);

        // 平移中心点时，其余三个点也要同时平移
        centerPoint.offset(transX / 2, transY / 2);
        // The center and side handles move half as far as the top, keeping the center midway
        // between top and bottom. Example: dy = 20 with rotation 0 moves the top 20 px down and
        // the center 10 px down.
        leftHandle.offset(transX / 2, transY / 2);
        rightHandle.offset(transX / 2, transY / 2);
        topHandle.offset(transX, transY);

        handleMatrices[0].postTranslate(transX / 2, transY / 2);
        handleMatrices[1].postTranslate(transX / 2, transY / 2);
        // Matrices 0, 1 and 8 are the left, right and center icons; matrix 2 is the top icon.
        handleMatrices[8].postTranslate(transX / 2, transY / 2);
        handleMatrices[2].postTranslate(transX, transY);

        // The line matrices are rebuilt from the new points rather than shifted.
        refreshHandles(scaleY);

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 沿旋转后的垂直方向移动下把手和缩放把手，中心及左右把手随之移动一半，并按scaleY刷新线条
     *
     * @see Matrix#postScale(float, float, float, float)
     */
    private void stretchBottom(float dy, float scaleY) {
        // 因为默认bottom在下底中点，应该沿y轴正交方向拉伸
        float rotationPlus90Deg = rotation + (float) Math.PI / 2;
        // Same direction rule as stretchTop; the zoom handle and icon ride along with the bottom
        // handle.
        if (rotationPlus90Deg >= 2 * Math.PI) {
            rotationPlus90Deg -= 2 * Math.PI;
        }
        float transX = dy * (float) Math.cos(rotationPlus90Deg);
        float transY = dy * (float) Math.sin(rotationPlus90Deg);

        // 平移中心点时，其余三个点也要同时平移
        centerPoint.offset(transX / 2, transY / 2);
        leftHandle.offset(transX / 2, transY / 2);
        rightHandle.offset(transX / 2, transY / 2);
        bottomHandle.offset(transX, transY);
        zoomHandle.offset(transX, transY);

        handleMatrices[0].postTranslate(transX / 2, transY / 2);
        handleMatrices[1].postTranslate(transX / 2, transY / 2);
        handleMatrices[8].postTranslate(transX / 2, transY / 2);
        // Matrix 3 is the bottom icon and matrix 4 the zoom icon.
        handleMatrices[3].postTranslate(transX, transY);
        handleMatrices[4].postTranslate(transX, transY);

        refreshHandles(scaleY);

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 按当前把手位置、纵向缩放和旋转角度重建三条线的矩阵
     *
     * @see Matrix#postScale(float, float, float, float)
     */
    private void refreshHandles(float scaleY) {
        // rotate为目标角度，而不是旋转量
        handleMatrices[5].reset();
        // Each line matrix is rebuilt as translate, then scale in y about its anchor, then rotate
        // about the same anchor, because post-concatenation applies them in that order. The anchor
        // stays fixed under both the scaling and the rotation.
        handleMatrices[5].postTranslate(leftHandle.x - lineLeft.getWidth(),
                leftHandle.y - lineLeft.getHeight() / 2f);
        // 因为默认left在中心点，应该沿y轴缩放
        handleMatrices[5].postScale(1, scaleY, leftHandle.x, leftHandle.y);
        handleMatrices[5].postRotate(
                (float) 180 * rotation / (float) Math.PI, leftHandle.x, leftHandle.y);

        handleMatrices[6].reset();
        // The right line's left edge is anchored at the right handle.
        handleMatrices[6].postTranslate(rightHandle.x,
                rightHandle.y - lineRight.getHeight() / 2f);
        // 因为默认right在中心点，应该沿y轴缩放
        handleMatrices[6].postScale(1, scaleY, rightHandle.x, rightHandle.y);
        handleMatrices[6].postRotate(
                (float) 180 * rotation / (float) Math.PI, rightHandle.x, rightHandle.y);

        handleMatrices[7].reset();
        handleMatrices[7].postTranslate(centerPoint.x - lineCenter.getWidth() / 2f,
                centerPoint.y - lineCenter.getHeight() / 2f);
        // The center line scales about the center, so a scaleY of 2 stretches it equally above and
        // below.
        handleMatrices[7].postScale(1, scaleY, centerPoint.x, centerPoint.y);
        handleMatrices[7].postRotate(
                (float) 180 * rotation / (float) Math.PI, centerPoint.x, centerPoint.y);
    }

    private boolean isInside(float x, float y) {
        // Maps the touch into each icon's own bitmap space through the inverse of its matrix and
        // tests it against the left icon's width and height for every icon. Setting i to 8 makes
        // the next increment give 9, which ends the loop; the strict comparisons leave the icon
        // edges out.
        hitMatrix.reset();
        // 依次检测图标0~4，再检测中心图标8
        for (int i = 0; i <= 5; i++) {
            if (i == 5) {
                i = 8;
            }

            float[] point = new float[2];
            point[0] = x;
            point[1] = y;

            // The inverse undoes both rotation and translation, so a rotated icon is hit-tested in
            // its rotated shape.
            handleMatrices[i].invert(hitMatrix);
            hitMatrix.mapPoints(point, new float[]{x, y});
            if (point[0] > 0 && point[0] < iconLeft.getWidth()
                    && point[1] > 0 && point[1] < iconLeft.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 沿当前旋转方向移动右把手、缩放把手和右侧线条
     */
    private void stretchRight(float dx) {
        // 因为默认right在右侧中点，应该沿x轴拉伸长度
        float transX = dx * (float) Math.cos(rotation);
        float transY = dx * (float) Math.sin(rotation);

        // The zoom handle and icon move with the right handle, keeping the zoom icon at the right
        // end of the frame.
        rightHandle.offset(transX, transY);
        zoomHandle.offset(transX, transY);

        handleMatrices[1].postTranslate(transX, transY);
        handleMatrices[4].postTranslate(transX, transY);
        handleMatrices[6].postTranslate(transX, transY);

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 沿当前旋转方向移动左把手和左侧线条
     */
    private void stretchLeft(float dx) {
        // 因为默认left在左侧中点，应该沿x轴拉伸长度
        float transX = dx * (float) Math.cos(rotation);
        // A positive dx moves the left handle toward the right, which is inward; only the left
        // icon and the left line move with it.
        float transY = dx * (float) Math.sin(rotation);

        leftHandle.offset(transX, transY);

        handleMatrices[0].postTranslate(transX, transY);
        handleMatrices[5].postTranslate(transX, transY);

        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * 计算点point经matrix映射后，相对于去掉内边距的视图区域的标准化x y坐标
     */
    private PointF toNormalized(Matrix matrix, PointF point,
                                float adjustPaddingW, float adjustPaddingH) {
        // Example: a 1080 px wide view with 40 px padding has an inner width of 1000, so x = 540
        // maps to 0.5. Points outside the padded area give values below 0 or above 1. Padding must
        // stay under half the view size, or the division by a zero or negative size yields
        // infinity, NaN or flipped values.
        if (matrix != null) {
            float[] mappedPoint = {point.x, point.y};
            matrix.mapPoints(mappedPoint);
            // A new PointF is created, so the caller's point is left unchanged.
            point = new PointF(mappedPoint[0], mappedPoint[1]);
        }

        PointF normalizedPoint = new PointF();
        float ax = point.x;
        float ay = point.y;

        float w = viewWidth - 2 * adjustPaddingW;
        float h = viewHeight - 2 * adjustPaddingH;
        float nx = ax - adjustPaddingW;
        float ny = ay - adjustPaddingH;

        normalizedPoint.x = nx / w;
        normalizedPoint.y = ny / h;
        return normalizedPoint;
    }

    private RectF getTransformRect() {
        // Defaults to the view's current bounds on first use and keeps that rectangle afterwards,
        // even if the view size changes later.
        if (transformBounds == null) {
            transformBounds = new RectF(0, 0, getWidth(), getHeight());
        }
        return transformBounds;
    }

    private PointF findIntersection(PointF a, PointF b, PointF c, PointF d,
                                    PointF centerPoint, PointF handlePoint) {
        // Tests the quad's edges in the order ab, bc, cd, da against the center-to-handle segment
        // and returns the crossing with the first edge that intersects. With no crossing it
        // returns a copy of the handle, so the caller measures a distance of 0 and skips the
        // clamp.
        PointF destination = null;
        if (GeometryUtil.segmentsIntersect(a, b, centerPoint, handlePoint)) {
            destination = GeometryUtil.lineIntersection(a, b, centerPoint, handlePoint);
        } else if (GeometryUtil.segmentsIntersect(b, c, centerPoint, handlePoint)) {
            destination = GeometryUtil.lineIntersection(b, c, centerPoint, handlePoint);
        } else if (GeometryUtil.segmentsIntersect(c, d, centerPoint, handlePoint)) {
            destination = GeometryUtil.lineIntersection(c, d, centerPoint, handlePoint);
        } else if (GeometryUtil.segmentsIntersect(d, a, centerPoint, handlePoint)) {
            destination = GeometryUtil.lineIntersection(d, a, centerPoint, handlePoint);
        }
        if (destination == null) {
            destination = new PointF();
            destination.set(handlePoint);
        }
        return destination;
    }

    private float[][] getMatricesValues() {
        // Copies the nine values of each matrix into a fresh array, one row per matrix.
        float[][] handleMatricesValues = new float[handleMatrices.length][9];
        for (int i = 0; i < handleMatrices.length; i++) {
            handleMatrices[i].getValues(handleMatricesValues[i]);
        }
        return handleMatricesValues;
    }

    private void setMatricesValues(float[][] values) {
        // Overwrites each matrix from its row in order.
        for (int i = 0; i < handleMatrices.length; i++) {
            handleMatrices[i].setValues(values[i]);
        }
    }
}
