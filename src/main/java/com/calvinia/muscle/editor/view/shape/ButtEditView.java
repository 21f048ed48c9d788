/*
 * Draws an interactive overlay with a pair of side handles, a zoom handle and a center handle, and
 * lets the user place, size and rotate it over an image. Its state is a center point, a half span
 * (the distance from the center to each side handle), a scale for the line graphics and a rotation
 * in degrees. Drawing and hit tests share one matrix that rotates around the center, so all
 * geometry is computed unrotated and then mapped. Touch down picks one mode (zoom handle, then
 * either side handle, then the center circle), touch move updates state in that mode, and touch up
 * clears it. Positions go out and come in as ButtsEditInfo.ButtPos, converted through the
 * transform helper's display scale and center offsets.
 */
package com.calvinia.muscle.editor.view.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.model.ButtsEditInfo;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TransformChildLayout;

import static com.calvinia.muscle.editor.view.shape.GeometryUtil.angleOf;

public class ButtEditView extends TransformChildLayout {
    /**
     * Base half span; after each move halfSpan is kept at or above half of this times the current
     * scale.
     */
    private static final int DEFAULT_HALF_SPAN = ScreenUtils.dpToPx(40.0f);
    /**
     * Set by setSize before it calls bindTransformView, so when bindTransformView calls setSize
     * the inner call returns at once.
     */
    private boolean initialized;
    private int width;
    private int height;
    /**
     * Handle center in view coordinates; it is null until bindTransformView runs, and onDraw draws
     * nothing while it is null.
     */
    private PointF center;
    /**
     * Only passed to and from ButtPos; drawing and hit tests use halfSpan instead.
     */
    private float radius = ScreenUtils.dpToPx(100.0f);
    private float halfSpan = DEFAULT_HALF_SPAN;
    /**
     * Multiplier for the line icon size and the zoom handle offset; zooming keeps it within 0.5 to
     * 3.
     */
    private float scale;
    private final float minRadius = ScreenUtils.dpToPx(28.0f);
    private float strokeWidth = ScreenUtils.dpToPx(1.5f);
    private float shadowWidth = strokeWidth * 2;
    private Paint dashPaint = new Paint();
    private Paint dashShadowPaint = new Paint();
    // 拖动的是中心点
    private boolean draggingCenter;
    private boolean draggingSide;
    private boolean showGuidelines = true;
    private ButtListener listener;
    /**
     * Degrees, applied around center by updateRotationMatrix and exported as radians.
     */
    private float rotation;
    /**
     * Finger distance from center at the last down or move event; span and scale changes are
     * measured against it.
     */
    private float prevDistance;
    private boolean zooming; // 是否正在缩放
    private Paint linePaint;
    private Paint shadowPaint;
    /**
     * Rebuilt from rotation and center before each use, so it follows changes to either.
     */
    private Matrix rotationMatrix = new Matrix();
    // 上一次的触摸点
    private PointF touchPoint;
    private Bitmap leftIcon;
    private Bitmap rightIcon;
    private Bitmap leftLineIcon;
    private Bitmap rightLineIcon;
    private Bitmap centerIcon;
    private Bitmap zoomIcon;
    /**
     * Shared result of getLeftLineDstRectF and getRightLineDstRectF; each call overwrites it, so
     * read one result before asking for the other.
     */
    private RectF dstRect = new RectF();
    // 临时的罢了
    private RectF arcRect = new RectF();
    private Rect srcRect = new Rect();
    /**
     * Scratch pair for mapping one handle point through rotationMatrix in the hit tests.
     */
    private float[] tmpPoints = new float[2];
    /**
     * When true, center drags stay inside the view inset by the helper's center offsets; otherwise
     * the full view bounds apply.
     */
    private boolean limitCenter;

    public ButtEditView(Context context) {
        super(context);
    }

    // 初始化画笔、图标和初始位置
    public void bindTransformView() {
        // When not yet initialized, this first goes through setSize, which marks the view
        // initialized and runs this method again before this call goes on. Center, span, radius,
        // rotation and scale are then reset, and onReady fires last.
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setFilterBitmap(true);

        // Copies linePaint, so only width, color, alpha and blur differ.
        shadowPaint = new Paint(linePaint);
        shadowPaint.setStrokeWidth(shadowWidth);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);

        dashPaint = new Paint();
        dashPaint.setColor(Color.WHITE);            // 设置线条颜色
        dashPaint.setStyle(Paint.Style.STROKE);     // 设置样式为描边
        dashPaint.setStrokeWidth(6.0f); // 设置线条宽度
        dashPaint.setAntiAlias(true);               // 开启抗锯齿
        dashPaint.setPathEffect(new DashPathEffect(new float[]{24.0f, 12.0f}, 0));

        // Black copy of the dash style, drawn under dashPaint on the same arc as a contrast
        // outline.
        dashShadowPaint = new Paint(dashPaint);
        dashShadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

        loadBitmaps();

        touchPoint = new PointF();
        if (!initialized) {
            setSize(transformHelper.getScaledContentWidth(), transformHelper.getScaledHeight());
        }
        // Centered on the helper's view, not on the width and height stored by setSize.
        center = new PointF(transformHelper.viewWidth / 2f, transformHelper.viewHeight / 2f);
        srcRect.set(0, 0, leftLineIcon.getWidth(), leftLineIcon.getHeight());

        halfSpan = DEFAULT_HALF_SPAN;
        radius = ScreenUtils.dpToPx(28.0f);
        rotation = 0;
        scale = 1;
        invalidate();
        if (listener != null) {
            listener.onReady();
        }
    }

    public void setSize(int width, int height) {
        if (initialized) return;
        initialized = true;
        this.width = width;
        this.height = height;
        bindTransformView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (center == null) {
            return;
        }
        if (showGuidelines) {
            // Decodes all icons again if zoomIcon is unusable, so drawing still works after
            // recycleBitmaps.
            loadBitmaps();
            // zoom的坐标
            PointF zoom = getZoom();
            // left的坐标
            PointF left = getLeftPoint();
            // right的坐标
            PointF right = getRightPoint();

            canvas.save();
            // Everything below is laid out unrotated and turned around center by the canvas.
            updateRotationMatrix();
            canvas.concat(rotationMatrix);
            // 绘制左侧虚线
            RectF leftLineDstRectF = getLeftLineDstRectF();
            // The arc box starts at the horizontal middle of the scaled left line icon and is half
            // as wide as it is tall, so the 135° to 225° sweep puts the arc's leftmost point on
            // the left handle. Example: a 40x120 icon at scale 1 with the left point at x=100
            // gives dst left 80 and an arc box from 100 to 160.
            float arcLeft = leftLineDstRectF.left + leftLineIcon.getWidth() / 2.0f * scale;
            float arcRight = arcLeft + leftLineDstRectF.height() / 2.0f;
            arcRect.set(arcLeft, leftLineDstRectF.top, arcRight, leftLineDstRectF.bottom);
            canvas.drawArc(arcRect, 135, 90, false, dashShadowPaint);
            canvas.drawArc(arcRect, 135, 90, false, dashPaint);
            // 绘制右侧虚线
            RectF rightLineDstRectF = getRightLineDstRectF();
            // Mirror of the left arc: the box ends at the middle of the right line icon, and the
            // -45° to 45° sweep meets the right handle.
            float arcRight2 = rightLineDstRectF.right - rightLineIcon.getWidth() / 2.0f * scale;
            float arcLeft2 = arcRight2 - rightLineDstRectF.height() / 2.0f;
            arcRect.set(arcLeft2, rightLineDstRectF.top, arcRight2, rightLineDstRectF.bottom);
            canvas.drawArc(arcRect, -45, 90, false, dashShadowPaint);
            canvas.drawArc(arcRect, -45, 90, false, dashPaint);

            // Handle icons are drawn unscaled, centered on their points.
            canvas.drawBitmap(leftIcon,
                    left.x - leftIcon.getWidth() / 2.0f,
                    left.y - leftIcon.getHeight() / 2.0f,
                    linePaint);
            canvas.drawBitmap(rightIcon,
                    right.x - rightIcon.getWidth() / 2.0f,
                    right.y - rightIcon.getHeight() / 2.0f,
                    linePaint);
            canvas.drawBitmap(zoomIcon,
                    zoom.x - zoomIcon.getWidth() / 2.0f,
                    zoom.y - zoomIcon.getHeight() / 2.0f,
                    linePaint);
            canvas.drawBitmap(centerIcon,
                    center.x - zoomIcon.getWidth() / 2.0f,
                    center.y - zoomIcon.getHeight() / 2.0f,
                    linePaint);
            canvas.restore();
        }
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        handleTouchMove(event);
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        return handleTouchDown(event);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        // Mode flags are cleared before onFinish, so the next gesture picks its mode afresh.
        resetFlags();

        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onTwoPointerMove(MotionEvent event) {

    }

    @Override
    public void onSecondPointerDown(MotionEvent event) {
        active = true;
    }

    @Override
    public void onSecondPointerUp(MotionEvent event) {
        if (listener != null) {
            listener.onFinish();
        }
    }


    private boolean handleTouchDown(MotionEvent event) {
        // Stored on every down, so a center drag or a rotation starts from this touch.
        touchPoint.set(event.getX(), event.getY());
        // The check order settles overlaps: zoom handle first, then either side handle, then the
        // circle of radius halfSpan.
        if (isOnZoomHandle(event.getX(), event.getY())) {
            zooming = true;
            // Baseline for both the distance difference and the ratio used in handleTouchMove.
            prevDistance = GeometryUtil.distance(center.x, center.y, event.getX(), event.getY());
            if (listener != null) {
                listener.onStart();
            }
            return true;
        } else if (isOnLeftHandle(event.getX(), event.getY()) || isOnRightHandle(event.getX(), event.getY())) {
            // Both side handles share one mode: the span follows the finger's distance from
            // center, so dragging either side moves both.
            draggingSide = true;
            prevDistance = GeometryUtil.distance(center.x, center.y, event.getX(), event.getY());
            if (listener != null) {
                listener.onStart();
            }
            return true;
        }
        // A touch outside every handle and the circle returns false, so the event is not claimed
        // here.
        if (!isInsideCircle(event.getX(), event.getY())) {
            draggingCenter = false;
            return false;
        }
        draggingCenter = true;
        if (listener != null) {
            listener.onStart();
        }
        if (listener != null) {
            listener.onChange();
        }
        return true;
    }

    /**
     * Every branch ends with halfSpan clamped between DEFAULT_HALF_SPAN times 0.5 times scale and
     * half the screen width; at scale 2 the floor is the full default.
     */
    private void handleTouchMove(MotionEvent event) {
        // Rotation turns around center, so this raw distance needs no mapping.
        float distance = GeometryUtil.distance(center.x, center.y, event.getX(), event.getY());
        if (zooming) {
            // Zoom changes span, scale and rotation together. Example: prevDistance 100 and
            // distance 120 add 20 px to halfSpan and multiply scale by 1.2, before scale is
            // clamped to 0.5..3.
            halfSpan += (distance - prevDistance);
            scale *= distance / prevDistance;
            scale = Math.max(Math.min(scale, 3), 0.5f);
            // Must run before touchPoint is updated, because the angle is measured from the
            // previous touch.
            float rotationDelta = getRotationDelta(event.getX(), event.getY());
            // 累加上一次的旋转角度
            rotation += rotationDelta;
            touchPoint.set(event.getX(), event.getY());
            prevDistance = distance;
            draggingCenter = false;
        } else if (draggingSide) {
            // Span grows by the distance gained; scale and rotation stay as they are.
            halfSpan += (distance - prevDistance);
            prevDistance = distance;
        } else if (draggingCenter) {
            // Moves by the raw finger delta, then clamps to the view's own width and height.
            float dx = event.getX() - touchPoint.x;
            float dy = event.getY() - touchPoint.y;
            center.set(center.x + dx, center.y + dy);
            float centerLeft = limitCenter ? transformHelper.getCenterOffsetX() : 0;
            float centerRight = limitCenter ? getWidth() - transformHelper.getCenterOffsetX() : getWidth();
            float centerTop = limitCenter ? transformHelper.getCenterOffsetY() : 0;
            float centerBottom = limitCenter ? getHeight() - transformHelper.getCenterOffsetY() : getHeight();

            center.x = Math.max(centerLeft, Math.min(centerRight, center.x));
            center.y = Math.max(centerTop, Math.min(centerBottom, center.y));
            touchPoint.set(event.getX(), event.getY());
        }
        // halfSpan做限制
        halfSpan = Math.min(Math.max(halfSpan, DEFAULT_HALF_SPAN * 0.5f * scale),
                ScreenUtils.getScreenWidth() / 2.0f);

        // Fires on every move, even with no active mode.
        if (listener != null) {
            listener.onChange();
        }

        invalidate();
    }

    private boolean isOnZoomHandle(float x, float y) {
        GeometryUtils current = new GeometryUtils(x, y);
        PointF zoom = getZoom();
        // The handle is computed unrotated and mapped through the rotation, so it can be compared
        // with raw touch coordinates.
        tmpPoints[0] = zoom.x;
        tmpPoints[1] = zoom.y;
        updateRotationMatrix();
        rotationMatrix.mapPoints(tmpPoints);
        // The hit radius is half the zoom icon width plus 3dp.
        return current.distanceTo(tmpPoints[0], tmpPoints[1]) <
                zoomIcon.getWidth() / 2.0f + ScreenUtils.dpToPx(3.0f);
    }

    private void resetFlags() {
        draggingSide = false;
        zooming = false;
        draggingCenter = false;
    }

    private void loadBitmaps() {
        // Only zoomIcon is checked; when it is unusable, all six icons are decoded together.
        if (!ImageUtils.isBitmapUsable(zoomIcon)) {
            zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
            leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
            rightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
            leftLineIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.butt_adjust_line_left);
            rightLineIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.butt_adjust_line_right);
            centerIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.edit_icon_manual_center);
        }
    }

    private boolean isOnLeftHandle(float x, float y) {
        GeometryUtils current = new GeometryUtils(x, y);
        // Same mapping and radius as isOnZoomHandle, around the left point.
        PointF left = getLeftPoint();
        tmpPoints[0] = left.x;
        tmpPoints[1] = left.y;
        updateRotationMatrix();
        rotationMatrix.mapPoints(tmpPoints);
        return current.distanceTo(tmpPoints[0], tmpPoints[1]) <
                zoomIcon.getWidth() / 2.0f + ScreenUtils.dpToPx(3.0f);
    }

    private boolean isOnRightHandle(float x, float y) {
        GeometryUtils current = new GeometryUtils(x, y);
        // Same test around the right point.
        PointF left = getRightPoint();
        tmpPoints[0] = left.x;
        tmpPoints[1] = left.y;
        updateRotationMatrix();
        rotationMatrix.mapPoints(tmpPoints);
        return current.distanceTo(tmpPoints[0], tmpPoints[1]) <
                zoomIcon.getWidth() / 2.0f + ScreenUtils.dpToPx(3.0f);
    }

    private boolean isInsideCircle(float x, float y) {
        // halfSpan serves as the radius, so the draggable area grows with the span.
        return GeometryUtil.distance(x, y, center.x, center.y) <= halfSpan;
    }

    private PointF getRightPoint() {
        // Unrotated; rotation is applied only when drawing or hit testing.
        return new PointF(center.x + halfSpan, center.y);
    }

    private PointF getLeftPoint() {
        return new PointF(center.x - halfSpan, center.y);
    }

    private RectF getLeftLineDstRectF() {
        PointF leftPoint = getLeftPoint();
        // The scaled icon is centered on the left point. Example: a 40x120 icon at scale 1.5
        // around (100,200) gives (70,110) to (130,290).
        float left = leftPoint.x - leftLineIcon.getWidth() / 2.0f * scale;
        float top = leftPoint.y - leftLineIcon.getHeight() / 2.0f * scale;
        float right = left + leftLineIcon.getWidth() * scale;
        float bottom = top + leftLineIcon.getHeight() * scale;
        dstRect.set(left, top, right, bottom);
        return dstRect;
    }

    private RectF getRightLineDstRectF() {
        PointF rightPoint = getRightPoint();
        float left = rightPoint.x - rightLineIcon.getWidth() / 2.0f * scale;
        float top = rightPoint.y - rightLineIcon.getHeight() / 2.0f * scale;
        float right = left + rightLineIcon.getWidth() * scale;
        float bottom = top + rightLineIcon.getHeight() * scale;
        dstRect.set(left, top, right, bottom);
        return dstRect;
    }

    private PointF getZoom() {
        PointF right = getRightPoint();
        PointF zoom = new PointF();

        // 1dp left of the right handle and 2dp below the scaled right line icon, so the gap grows
        // with scale.
        zoom.set(right.x - ScreenUtils.dpToPx(1.0f),
                right.y + rightLineIcon.getHeight() / 2.0f * scale + ScreenUtils.dpToPx(2.0f));
        return zoom;
    }

    private float getRotationDelta(float x, float y) {
        // Angle change around center from the last touch to this one, turned from radians into the
        // degrees postRotate takes.
        float start2 = angleOf(x - center.x, y - center.y);
        float start1 = angleOf(touchPoint.x - center.x, touchPoint.y - center.y);
        return (start2 - start1) * 180f / ((float) Math.PI);
    }

    private void updateRotationMatrix() {
        // Reset first so the matrix holds only the current rotation, not earlier ones.
        rotationMatrix.reset();
        rotationMatrix.postRotate(rotation, center.x, center.y);
    }

    public ButtsEditInfo.ButtPos getCurrentImagePos() {
        // Center goes through the inverse display matrix, then loses the center offsets; sizes are
        // divided by the display scale. Example: halfSpan 80 at display scale 2 gives width 80.
        float[] pts = new float[2];
        pts[0] = center.x; // 初始点 x 坐标
        pts[1] = center.y; // 初始点 y 坐标
        // 使用逆变换矩阵将圆心坐标从界面坐标系映射到图片坐标系
        transformHelper.getInverseDisplayMatrix().mapPoints(pts);

        float width = halfSpan * 2 / transformHelper.getDisplayScale();
        // Height is the scaled line icon height in image units.
        float height = leftLineIcon.getHeight() * scale / transformHelper.getDisplayScale();
        float radian = (float) (rotation / 180f * Math.PI);
        return new ButtsEditInfo.ButtPos(
                pts[0] - transformHelper.getCenterOffsetX(),
                pts[1] - transformHelper.getCenterOffsetY(),
                radius / transformHelper.getDisplayScale(), radian, width, height);
    }

    public int getSizeHeight() {
        return height;
    }

    public int getSizeWidth() {
        return width;
    }

    public ButtsEditInfo.ButtPos getCurrentPos() {
        // Center stays in view units less the offsets and radius is passed unchanged, while width
        // and height are still divided by the display scale.
        float width = halfSpan * 2 / transformHelper.getDisplayScale();
        float height = leftLineIcon.getHeight() * scale / transformHelper.getDisplayScale();
        float radian = (float) (rotation / 180f * Math.PI);
        return new ButtsEditInfo.ButtPos(
                center.x - transformHelper.getCenterOffsetX(),
                center.y - transformHelper.getCenterOffsetY(),
                radius, radian, width, height);
    }

    public void setControlListener(ButtListener l) {
        listener = l;
    }

    public void setShowGuidelines(boolean showGuidelines) {
        // Repeating the current value skips the redraw.
        if (this.showGuidelines == showGuidelines) return;
        this.showGuidelines = showGuidelines;
        invalidate();
    }

    public void setPos(ButtsEditInfo.ButtPos pos) {
        if (pos == null) return;
        center.x = pos.getCenterX() + transformHelper.getCenterOffsetX();
        center.y = pos.getCenterY() + transformHelper.getCenterOffsetY();
        radius = pos.getRadius();
        // Reverses the width export: width 80 at display scale 2 gives halfSpan 80. Scale is left
        // as it is and no clamp runs.
        halfSpan = pos.getWidth() * transformHelper.getDisplayScale() / 2f;
        // Radians back to degrees.
        rotation = (float) (pos.getRadian() * 180f / Math.PI);
        if (listener != null) {
            listener.onChange();
        }
        invalidate();
    }

    public void setLimitCenter(boolean limitCenter) {
        // Takes effect on the next center drag move.
        this.limitCenter = limitCenter;
    }

    public void recycleBitmaps() {
        // When loadBitmaps later finds zoomIcon unusable, it decodes all icons again.
        ImageUtils.recycleBitmap(zoomIcon);
        ImageUtils.recycleBitmap(leftIcon);
        ImageUtils.recycleBitmap(rightIcon);
        ImageUtils.recycleBitmap(leftLineIcon);
        ImageUtils.recycleBitmap(rightLineIcon);
        ImageUtils.recycleBitmap(centerIcon);
    }

    /**
     * onReady fires at the end of bindTransformView, onStart on a grabbing touch down, onChange on
     * moves, setPos and center grabs, and onFinish on touch up and second pointer up.
     */
    public interface ButtListener {
        void onReady();

        void onStart();

        void onChange();

        void onFinish();
    }
}
