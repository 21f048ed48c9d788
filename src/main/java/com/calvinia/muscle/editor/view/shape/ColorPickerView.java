/*
 * Holds one ColorCircleView over the image that the user drags to pick the point whose color is
 * sampled, and reports the circle's center to a ColorPickerListener. At touch down the dragging
 * flag decides who owns the whole gesture: a down inside the circle's box moves the circle, and
 * any other touch is forwarded to transformView. While dragging, each move shifts the circle by
 * the finger's movement, keeps its center inside both this view and the image bounds mapped by
 * transformHelper, and calls onRelease whenever that center changes. Lifting the finger sends
 * onDrag with the final center. Forwarded touches that are short and hardly move also raise onTap.
 */
package com.calvinia.muscle.editor.view.shape;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TransformChildLayout;

public class ColorPickerView extends TransformChildLayout {

    private int pickerWidth = ScreenUtils.dpToPx(134);
    private int pickerHeight = ScreenUtils.dpToPx(134);
    private ColorCircleView colorCircle;
    /**
     * Set again at every touch down, and read by every later event of the gesture to route it.
     */
    private boolean dragging;
    /**
     * While dragging, this is reset on each move so deltas are per event; for other touches it
     * keeps the down position, which lets onTouchUp measure the total movement.
     */
    private PointF lastTouchPoint;
    private ColorPickerListener colorListener;
    private PointF centerPoint = new PointF();
    /**
     * The center last reported to the listener, kept so onRelease fires only when clamping still
     * left the center moving.
     */
    private PointF lastCenterPoint = new PointF();
    /**
     * Only written for touches that start outside the circle, which are the only ones tested for a
     * tap.
     */
    private long touchDownTime;
    private RectF circleBounds = new RectF();

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastTouchPoint = new PointF();
        initCircle(context);
    }

    private void initCircle(Context context) {
        colorCircle = new ColorCircleView(context);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(pickerWidth, pickerHeight);
        // 0 is ConstraintLayout's parent id, so tying all four edges to the parent centres the
        // circle at first layout.
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.topToTop = 0;
        lp.bottomToBottom = 0;
        colorCircle.setLayoutParams(lp);
        addView(colorCircle);
    }

    private void updateCenter() {
        // getX/getY include the view's translation, so the result is the circle's current center
        // in this layout's coordinates.
        centerPoint.set(colorCircle.getX() + colorCircle.getWidth() / 2f,
                colorCircle.getY() + colorCircle.getHeight() / 2f);
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (dragging) {
            float deltaX = event.getX() - lastTouchPoint.x;
            float deltaY = event.getY() - lastTouchPoint.y;
            // The new top-left corner is the old one shifted by the finger's movement since the
            // last event.
            float x = colorCircle.getX() + deltaX;
            float y = colorCircle.getY() + deltaY;
            int w = colorCircle.getWidth();
            int h = colorCircle.getHeight();
            if (!transformHelper.getMappedBounds(circleBounds)) {
                // Without mapped bounds the move is dropped and lastTouchPoint stays put, so the
                // next move's delta covers this one too.
                return;
            }
            // The allowed area is the overlap of the mapped image bounds and this view, so the
            // center can reach neither off-image nor off-screen.
            float l = Math.max(0, circleBounds.left);
            float r = Math.min(getWidth(), circleBounds.right);
            float t = Math.max(0, circleBounds.top);
            float b = Math.min(getHeight(), circleBounds.bottom);

            // keep the circle's center inside the visible image area
            if (x + w / 2f < l) {
                // E.g. w = 134 and x = -100 put the center at -33; with l = 0 x becomes -67, which
                // leaves the center exactly on the left limit.
                x = l - w / 2f;
            } else if (x + w / 2f > r) {
                x = r - w / 2f;
            }

            if (y + h / 2f < t) {
                y = t - h / 2f;
            } else if (y + h / 2f > b) {
                y = b - h / 2f;
            }

            colorCircle.setX(x);
            colorCircle.setY(y);
            lastTouchPoint.set(event.getX(), event.getY());
            if (colorListener != null) {
                updateCenter();
                // Clamping can leave the center unmoved while the finger still moves; then no
                // callback is sent.
                if (!centerPoint.equals(lastCenterPoint)) {
                    colorListener.onRelease(centerPoint.x, centerPoint.y);
                }
                lastCenterPoint.set(centerPoint);
            }
        }else{
            // Touches that did not start on the circle go to the transform view, so they pan or
            // zoom the image instead.
            if(transformView != null)transformView.onTouchEvent(event);
        }
    }

    @Override
    public void onTwoPointerMove(MotionEvent event) {
        super.onTwoPointerMove(event);
        // While the circle is being dragged, second-finger events are kept from the transform
        // view, so the image does not zoom mid-drag.
        if(!dragging){
            if(transformView != null)transformView.onTouchEvent(event);
        }
    }

    @Override
    public void onSecondPointerUp(MotionEvent event) {
        super.onSecondPointerUp(event);
        if(!dragging){
            if(transformView != null)transformView.onTouchEvent(event);
        }
    }

    @Override
    public void onSecondPointerDown(MotionEvent event) {
        super.onSecondPointerDown(event);
        if(!dragging){
            if(transformView != null)transformView.onTouchEvent(event);
        }
    }

    public void bindTransformView() {
        // Centers the circle in this view; this needs both views laid out first, since before
        // layout the widths are zero and the circle lands at the origin.
        colorCircle.setX((getWidth() - colorCircle.getWidth()) / 2f);
        colorCircle.setY((getHeight() - colorCircle.getHeight()) / 2f);
    }

    private boolean isInside(float x, float y) {
        // The hit test uses the circle view's square bounds, so touches in its corners also start
        // a drag; edges count as inside.
        return x >= colorCircle.getX() &&
                x <= colorCircle.getX() + colorCircle.getWidth() &&
                y >= colorCircle.getY() &&
                y <= colorCircle.getY() + colorCircle.getHeight();
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        // The down point is stored first, so drag deltas and the tap distance test both start from
        // here.
        lastTouchPoint.set(event.getX(), event.getY());
        dragging = isInside(event.getX(), event.getY());
        if (dragging) {
            if (colorListener != null) {
                updateCenter();
                colorListener.onPress(centerPoint.x, centerPoint.y);
                lastCenterPoint.set(centerPoint);
            }
        }else{
            touchDownTime = System.currentTimeMillis();
            if(transformView != null)transformView.onTouchEvent(event);
        }
        // Every down is reported as handled, whether it drags the circle or is forwarded.
        return true;
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        if (!dragging) {
            // a short touch that barely moved counts as a tap
            if (GeometryUtils.distance(lastTouchPoint.x, lastTouchPoint.y, event.getX(), event.getY()) < 5
                    && System.currentTimeMillis() - touchDownTime < 200) {
                if (colorListener != null) {
                    colorListener.onTap();
                }
            }
            if(transformView != null)transformView.onTouchEvent(event);
        } else if (colorListener != null) {
            // At the end of a drag the listener gets the final center through onDrag.
            updateCenter();
            colorListener.onDrag(centerPoint.x, centerPoint.y);
        }
    }

    /**
     * This returns the configured size, not the measured one.
     */
    public int getColorPickerViewHeight() {
        return pickerHeight;
    }

    public int getColorPickerViewWidth() {
        return pickerWidth;
    }

    public void setColor(int color) {
        // Color display is turned on before the color is set, so one redraw shows the new color.
        colorCircle.setShowColor(true);
        colorCircle.setColor(color);
    }

    public void setColorPickerListener(ColorPickerListener listener) {
        colorListener = listener;
    }

    public void setShowColor (boolean show) {
        colorCircle.setShowColor(show);
    }

    /**
     * Callbacks in call order: onPress on a down inside the circle, onRelease as the center moves,
     * onDrag with the final center on lift, onTap for a quick tap outside the circle.
     */
    public interface ColorPickerListener {

        void onPress(float x, float y);

        void onRelease(float x, float y);

        void onTap();

        void onDrag(float x, float y);

    }

}
