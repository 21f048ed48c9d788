package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Routes touch actions to onTouchDown, onTouchMove and onTouchUp.
 */
public abstract class TouchFrameLayout extends FrameLayout {
    public TouchFrameLayout(Context context) {
        super(context);
    }

    public TouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // ACTION_MASK drops the pointer index bits. Other actions, such as cancel, reach no hook.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The down result alone decides whether the rest of the gesture arrives;
                // super.onTouchEvent has already run once.
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // For other actions, the result of a second super call is returned, and onTouchMove's
        // value is ignored.
        return super.onTouchEvent(event);
    }

    /**
     * on touch down
     * @param event motion event
     * @return value returned from onTouchEvent
     */
    public abstract boolean onTouchDown(MotionEvent event);

    /**
     * on touch move
     * @param event motion event
     * @return state
     */
    public abstract boolean onTouchMove(MotionEvent event);

    /**
     * 触摸结束
     * @param event motion event
     */
    public abstract void onTouchUp(MotionEvent event);
}
