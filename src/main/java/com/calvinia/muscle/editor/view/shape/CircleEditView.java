/*
 * Draws a circle overlay that the user can drag, and resize with an icon on its rim. Touch down
 * checks the zoom icon's box first, then the inside of the circle; touch move then either scales
 * the radius by the change in finger distance from center or moves the center by the finger delta.
 * Positions are kept in view coordinates as CircleInfo and exported in image coordinates through
 * the transform helper. setSize must run first, and nothing is drawn until bindTransformView
 * finishes.
 */
package com.calvinia.muscle.editor.view.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TransformChildLayout;

public class CircleEditView extends TransformChildLayout {
    /**
     * Set only at the end of bindTransformView; after that, setSize calls are ignored.
     */
    private boolean initialized;
    private int width;
    private int height;
    private PointF center;
    private float radius;
    /**
     * Zooming keeps radius between minRadius (28dp) and half the screen width.
     */
    private final float maxRadius = ScreenUtils.getScreenWidth() / 2.0f;
    private final float minRadius = ScreenUtils.dpToPx(28.0f);
    /**
     * Last event position; set on a circle grab and on zoom moves.
     */
    private PointF touchPoint;
    private boolean moving;
    private float prevDistance;
    private boolean zooming; // 是否正在缩放
    private Paint strokePaint;
    private Paint shadowPaint;
    private float strokeWidth = ScreenUtils.dpToPx(1.5f);
    private float shadowWidth = strokeWidth * 2;
    private Bitmap zoomIcon;
    private boolean showGuidelines = true;
    private CircleListener listener;
    /**
     * Center and radius from bindTransformView, returned by getOriginalPos.
     */
    private CircleInfo originalPos;

    public CircleEditView(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        if (initialized) return;
        this.width = width;
        this.height = height;
        bindTransformView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            return;
        }
        super.onDraw(canvas);
        if (showGuidelines) {
            // 画圆, 用-shadowWidth是为了让描边完全在圆里面
            canvas.drawCircle(center.x, center.y, radius - shadowWidth, shadowPaint);
            canvas.drawCircle(center.x, center.y, radius - shadowWidth, strokePaint);
            // 画缩放icon
            int left = getZoomIconLeft();
            int top = getZoomIconTop();
            canvas.drawBitmap(zoomIcon, left, top, strokePaint);
        }
    }

    private int getZoomIconTop() {
        // Cast to int, so the position is truncated to whole pixels.
        return (int) (center.y + radius * Math.sin(Math.PI / 3) - zoomIcon.getHeight() / 2.0f);
    }

    private int getZoomIconLeft() {
        return (int) (center.x + radius * Math.cos(Math.PI / 3) - zoomIcon.getWidth() / 2.0f);
    }

    // 初始化画笔、图标和初始位置
    public void bindTransformView() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);

        shadowPaint = new Paint(strokePaint);
        shadowPaint.setStrokeWidth(shadowWidth);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);

        // Decoded again each time bindTransformView runs.
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_muscle_manual_zoom);
        touchPoint = new PointF();
        // Centered on the size passed to setSize.
        center = new PointF(width / 2.0f, height / 2.0f);
        radius = ScreenUtils.dpToPx(28.0f);
        originalPos = new CircleInfo(center.x, center.y, radius);
        if (listener != null) {
            listener.onReady();
        }
        initialized = true;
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
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onTwoPointerMove(MotionEvent event) {

    }

    @Override
    public void onSecondPointerDown(MotionEvent event) {

    }

    @Override
    public void onSecondPointerUp(MotionEvent event) {
        if (listener != null) {
            listener.onFinish();
        }
    }

    private boolean handleTouchDown(MotionEvent event) {
        // The zoom icon is checked first, so it wins where it overlaps the circle.
        if (isOnZoomIcon(event.getX(), event.getY())) {
            zooming = true;
            prevDistance = GeometryUtil.distance(center.x, center.y, event.getX(), event.getY());
            if (listener != null) {
                listener.onStart();
            }
            return true;
        }
        // Cleared so a zoom from the previous gesture does not carry over.
        zooming = false;
        if (!isInsideCircle(event.getX(), event.getY())) {
            moving = false;
            return false;
        }
        // Only a move grab records the start point; zooming uses prevDistance instead.
        touchPoint.set(event.getX(), event.getY());
        moving = true;
        if (listener != null) {
            listener.onStart();
        }
        if (listener != null) {
            listener.onChange();
        }

        return true;
    }

    private void handleTouchMove(MotionEvent event) {
        if (zooming) {
            float distance = GeometryUtil.distance(center.x, center.y, event.getX(), event.getY());
            // Scales by the distance ratio: prevDistance 80 and distance 100 multiply radius by
            // 1.25, then it is clamped to 28dp..half the screen width.
            radius *= (distance / prevDistance);
            radius = Math.max(minRadius, Math.min(maxRadius, radius));
            touchPoint.set(event.getX(), event.getY());
            prevDistance = distance;
            moving = false;
        } else if (moving) {
            float dx = event.getX() - touchPoint.x;
            float dy = event.getY() - touchPoint.y;
            center.set(center.x + dx, center.y + dy);
            // The center may reach the view edges, so part of the circle can fall outside.
            center.x = Math.max(0, Math.min(getWidth(), center.x));
            center.y = Math.max(0, Math.min(getHeight(), center.y));

            touchPoint.set(event.getX(), event.getY());
        }
        if (listener != null) {
            listener.onChange();
        }

        invalidate();
    }

    private boolean isOnZoomIcon(float x, float y) {
        int left = getZoomIconLeft();
        int top = getZoomIconTop();
        int right = left + zoomIcon.getWidth();
        int bottom = top + zoomIcon.getHeight();
        // A box test with inclusive edges, not a round one.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private boolean isInsideCircle(float x, float y) {
        // Points on the rim count as inside.
        return GeometryUtil.distance(x, y, center.x, center.y) <= radius;
    }

    public CircleInfo getCurrentPos() {
        // View coordinates, in a new object on each call.
        return new CircleInfo(center.x, center.y, radius);
    }

    public void setPos(CircleInfo pos) {
        if (pos == null) return;
        // Applied without clamping.
        center.x = pos.centerX;
        center.y = pos.centerY;
        radius = pos.radius;
        if (listener != null) {
            listener.onChange();
        }
        invalidate();
    }

    public BoobsEditInfo.BreastPos getCurrentImagePos() {
        float[] pts = new float[2];
        pts[0] = center.x; // 初始点 x 坐标
        pts[1] = center.y; // 初始点 y 坐标
        // 使用逆变换矩阵将圆心坐标从界面坐标系映射到图片坐标系
        transformHelper.getInverseDisplayMatrix().mapPoints(pts);
        float cx = pts[0] - transformHelper.getCenterOffsetX(); // 映射后的 x 坐标
        float cy = pts[1] - transformHelper.getCenterOffsetY(); // 映射后的 y 坐标
        float r = radius / transformHelper.getDisplayScale(); // 映射后的半径

        return new BoobsEditInfo.BreastPos(cx, cy, r);
    }

    public int getSizeHeight() {
        return height;
    }

    public int getSizeWidth() {
        return width;
    }

    public void setControlListener(CircleListener l) {
        listener = l;
    }

    public void setShowGuidelines(boolean showGuidelines) {
        if (this.showGuidelines == showGuidelines) return;
        this.showGuidelines = showGuidelines;
        invalidate();
    }

    /**
     * Returns the same instance on each call, so changes a caller makes to it show up in later
     * calls.
     */
    public CircleInfo getOriginalPos() {
        return originalPos;
    }

    /**
     * Mutable center and radius in view coordinates.
     */
    public static class CircleInfo {
        public float centerX;
        public float centerY;
        public float radius;

        public CircleInfo(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    /**
     * onReady fires from bindTransformView, onStart on a grabbing touch down, onChange on moves,
     * setPos and circle grabs, and onFinish on touch up and second pointer up.
     */
    public interface CircleListener {
        void onReady();

        void onStart();

        void onChange();

        void onFinish();
    }
}
