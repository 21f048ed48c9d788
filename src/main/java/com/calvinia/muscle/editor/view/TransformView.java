/*
 * Turns the pointer steps reported by GestureLayout into calls on the inherited touchListener, and
 * keeps multiActive for the current gesture. A first finger down clears multiActive and returns
 * true. When a second finger goes down with exactly two pointers, the listener's onTwoPointerMove
 * answer decides whether multiActive is set. Only then are two-finger moves forwarded, and only
 * then does the lift of the second finger also reach onTouchUp. A gesture whose transform never
 * starts forwards no two-finger moves.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Container of the image editor whose two-finger gestures pan and zoom the picture. Child edit
 * layers (TransformChildLayout) hand their gestures here. The raw steps from GestureLayout become
 * down, multi-down, multi-move, multi-up and up, and each goes to the TouchListener method that
 * drives that step of the matrix:
 * down -> onTouchDown, multi-down -> onTwoPointerMove (returns whether a transform starts),
 * multi-move -> onSecondPointerUp, multi-up -> onTouchMove then onTouchUp, up -> onSecondPointerDown.
 * The listener keeps dragEnabled, touching and firstMove up to date.
 */
public class TransformView extends GestureLayout {

    public boolean dragEnabled;
    public boolean touching;
    public boolean firstMove;
    /**
     * True only from a confirmed two-finger start until the next multi-up, up or down; it gates
     * onMultiMove and the onTouchUp call in onMultiUp.
     */
    private boolean multiActive;

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchDown(MotionEvent ev) {
        multiActive = false;
        if (touchListener != null) {
            touchListener.onTouchDown(ev);
        }
        return true;
    }

    @Override
    public void onSecondPointerDown(MotionEvent ev) {
        onMultiDown(ev);
    }

    @Override
    public void onTwoPointerMove(MotionEvent ev) {
        onMultiMove(ev);
    }

    @Override
    public void onSecondPointerUp(MotionEvent ev) {
        onMultiUp(ev);
    }

    @Override
    public void onTouchMove(MotionEvent ev) {
        onSingleMove(ev);
    }

    @Override
    public void onTouchUp(MotionEvent ev) {
        multiActive = false;
        if (touchListener != null) {
            touchListener.onSecondPointerDown(ev);
        }
    }

    public void onMultiDown(MotionEvent ev) {
        // Only the moment exactly two pointers are down can start a transform; a third finger
        // returns here and leaves multiActive unchanged.
        if (ev.getPointerCount() != 2) {
            return;
        }
        multiActive = touchListener != null && touchListener.onTwoPointerMove(ev);
    }

    public void onMultiMove(MotionEvent ev) {
        if (multiActive && touchListener != null) {
            touchListener.onSecondPointerUp(ev);
        }
    }

    public void onMultiUp(MotionEvent ev) {
        if (touchListener != null) {
            // The listener's onTouchMove runs on every multi-up, whether or not the transform
            // started; onTouchUp runs only when it had.
            touchListener.onTouchMove(ev);
            if (multiActive) {
                touchListener.onTouchUp(ev);
            }
        }
        // Cleared after the calls, so later two-finger moves forward nothing until a new
        // multi-down is confirmed.
        multiActive = false;
    }

    /**
     * One finger on the picture itself moves nothing; the edit layers draw with it.
     */
    public void onSingleMove(MotionEvent ev) {
    }
}
