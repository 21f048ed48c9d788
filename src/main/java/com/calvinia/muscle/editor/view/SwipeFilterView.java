/*
 * Turns horizontal swipes on a TransformChildLayout into next/previous filter switches. A quick
 * single-finger drag at the original scale triggers a switch while the finger is still moving. A
 * drag that ends with the content shifted past a 60 dp threshold triggers one at touch up through
 * bindTransformView. Both paths go through triggerSwitch, which limits switches to one per 400 ms
 * and resets the transform helper.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.util.ScreenUtils;

public class SwipeFilterView extends TransformChildLayout {
    /**
     * By default only a leftward swipe, which means next, is accepted.
     */
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = false;

    private void handleSwipe(MotionEvent event){
        if(null == this.transformHelper){
            return;
        }
        // Time since the finger went down, used to tell a quick flick from a slow drag.
        long duration = System.currentTimeMillis() - touchDownTime;
        // Only quick single-finger drags count: under 800 ms since touch down, with the content at
        // its original scale. Beyond 100 px horizontally in an enabled direction triggers.
        if (event.getPointerCount() == 1 && touchDownX != 10086 && duration < 800 && transformHelper.isAtOriginalScale()) {
            // A positive moveX is a rightward drag. Example: going down at x=500 and moving to
            // x=380 gives −120, which passes the −100 limit for a left swipe.
            float moveX = event.getX() - touchDownX;
            if ((moveX > 100 && rightSwipeEnabled) || (moveX < -100 && leftSwipeEnabled)) {
                // Setting touchDownX to 10086, which the check above excludes, makes one gesture
                // trigger at most one switch here.
                touchDownX = 10086;
                triggerSwitch(moveX);
            }
        }
    }

    public SwipeFilterView(Context context) {
        super(context);
    }

    private long touchDownTime;
    private float touchDownX;

    @Override
    public boolean onTouchDown(MotionEvent event) {
        touchDownX = event.getX();
        touchDownTime = System.currentTimeMillis();
        return super.onTouchDown(event);
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        // Moves reach the parent's transform handling only while the content is zoomed, so at the
        // original scale a one-finger drag is used only for swipe detection.
        if(transformHelper != null && !transformHelper.isAtOriginalScale()){
            super.onTouchMove(event);
        }
        if(event.getPointerCount() == 1){
            handleSwipe(event);
        }
    }

    @Override
    public void onSecondPointerDown(MotionEvent event) {
        super.onSecondPointerDown(event);
        // Marks the gesture as multi-touch, so the touch up skips the offset-based switch in
        // bindTransformView.
        active = true;
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        // Resets the marker so no swipe can trigger until the next touch down records a new x.
        touchDownX = 10086;
        if(!active){
            bindTransformView();
        }
        active = false;
    }

    public interface OnFilterSwitchListener{
        void onFilterSwitched(boolean isNext);
    }

    private OnFilterSwitchListener filterSwitchListener;

    public void setFilterChangeListener(OnFilterSwitchListener listener){
        this.filterSwitchListener = listener;
    }

    /**
     * Minimum shift of the content's edge, in pixels, needed for bindTransformView to switch
     * filters.
     */
    private static final int SWIPE_THRESHOLD_PX = ScreenUtils.dpToPx(60);


    public void bindTransformView() {
        if(null == this.transformHelper){
            return;
        }
        float offsetX = this.transformHelper.getOffsetX();
        // Maps the left edge (x = offsetX) and right edge (x = viewWidth − offsetX) through the
        // display matrix to measure how far each edge moved.
        float[] origin = new float[]{offsetX, 0, transformHelper.viewWidth - offsetX, 0};
        this.transformHelper.getDisplayMatrix().mapPoints(origin);
        float offsetLeft = origin[0] - offsetX;
        float offsetRight = origin[2] - (transformHelper.viewWidth - offsetX);
        // Example: viewWidth 1000, offsetX 0 and a matrix shifted 200 px left give origin[2] = 800
        // and offsetRight = −200. With a threshold of 180 px at density 3, that is a left swipe.
        if (offsetRight < (-SWIPE_THRESHOLD_PX) && leftSwipeEnabled) {
            triggerSwitch(offsetRight);
        } else if (offsetLeft > SWIPE_THRESHOLD_PX && rightSwipeEnabled) {
            triggerSwitch(offsetLeft);
        }
    }

    private long lastSwitchTime;

    private void triggerSwitch(float offset) {
        // Switches less than 400 ms after the previous one are dropped. The time is recorded only
        // when a listener actually received the switch.
        if(System.currentTimeMillis() - lastSwitchTime > 400){
            if (filterSwitchListener != null) {
                // Leftward offsets are negative and so count as next. A rightward offset counts as
                // previous only when it is 100 or more.
                boolean isNext = offset < 100;
                filterSwitchListener.onFilterSwitched(isNext);
                lastSwitchTime = System.currentTimeMillis();
            }
        }
        // The transform is reset even when the switch was dropped or had no listener.
        this.transformHelper.stopAndReset();
    }

    public void setSwipeEnabled(boolean leftEnabled, boolean rightEnabled){
        this.leftSwipeEnabled = leftEnabled;
        this.rightSwipeEnabled = rightEnabled;
    }
}
