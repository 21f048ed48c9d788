/*
 * Turns raw touch events into separate hooks for press, second-pointer down and up, one- or
 * two-pointer move, and release, which subclasses implement. lockTouch abandons the current
 * gesture: later events return false until the next ACTION_DOWN clears the lock. The TouchListener
 * is only stored for subclasses to use; this class never calls it.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class GestureLayout extends ConstraintLayout {

    protected TouchListener touchListener;
    /**
     * Set by lockTouch and cleared only by a new ACTION_DOWN.
     */
    private boolean touchLocked;

    public GestureLayout(Context context) {
        super(context);
    }

    public GestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lockTouch() {
        touchLocked = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // Masking removes the pointer index, so POINTER_DOWN and POINTER_UP match whichever finger
        // caused them.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // While locked, the rest of the gesture is ignored until the next ACTION_DOWN.
        if (action != MotionEvent.ACTION_DOWN && touchLocked) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchLocked = false;
                // The subclass decides from the press. In Android, returning false here means this
                // view gets no further events of the gesture.
                return onTouchDown(ev);

            case MotionEvent.ACTION_POINTER_DOWN:
                onSecondPointerDown(ev);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // Exactly two pointers count as a two-pointer move. One pointer, or three or more,
                // go to onTouchMove.
                if (ev.getPointerCount() == 2) {
                    onTwoPointerMove(ev);
                } else {
                    onTouchMove(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
                onTouchUp(ev);
                break;
        }
        return super.onTouchEvent(ev);
    }

    abstract public boolean onTouchDown(MotionEvent ev);

    abstract public void onSecondPointerDown(MotionEvent ev);

    abstract public void onSecondPointerUp(MotionEvent ev);

    abstract public void onTouchMove(MotionEvent ev);

    abstract public void onTwoPointerMove(MotionEvent ev);

    abstract public void onTouchUp(MotionEvent ev);

    public void setOnTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Mirrors the hooks, but only onTwoPointerMove returns a result.
     */
    public interface TouchListener {
        void onTouchDown(MotionEvent ev);

        void onSecondPointerDown(MotionEvent ev);

        void onSecondPointerUp(MotionEvent ev);

        void onTouchMove(MotionEvent ev);

        boolean onTwoPointerMove(MotionEvent ev);

        void onTouchUp(MotionEvent ev);
    }
}
