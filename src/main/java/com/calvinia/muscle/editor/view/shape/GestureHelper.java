package com.calvinia.muscle.editor.view.shape;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a view's touch events into down, move (with the step since the last event), up and
 * single-tap calls on a Listener. The listener decides on the down event, through shouldHandle,
 * whether the gesture is taken; onTouchEvent then returns that answer for every event.
 */
public class GestureHelper {
    private final Listener listener;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private long downTime;
    private boolean moved;
    private int pointerCount;

    public GestureHelper(Context context, Listener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                downTime = event.getEventTime();
                moved = false;
                pointerCount = 1;
                listener.onDown(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // On POINTER_UP the leaving finger is still counted by the event.
                int count = event.getPointerCount()
                        - (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 1 : 0);
                if (count != pointerCount) {
                    pointerCount = count;
                    listener.onPointerCountChanged(count);
                }
                int next = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(next);
                lastY = event.getY(next);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                }
                if (moved && listener.shouldHandle(event)) {
                    listener.onMove(x - lastX, y - lastY, x, y);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && event.getEventTime() - downTime < ViewConfiguration.getTapTimeout() * 2L) {
                    listener.onSingleTap(x, y);
                }
                listener.onUp(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                listener.onUp(x, y);
                break;
            default:
                break;
        }
        return listener.shouldHandle(event);
    }

    public interface Listener {
        /** Whether this gesture is taken; asked after onDown and for every later event. */
        boolean shouldHandle(MotionEvent event);

        void onDown(float x, float y);

        /** dx, dy: the step since the previous event; x, y: where the finger is now. */
        void onMove(float dx, float dy, float x, float y);

        void onUp(float x, float y);

        default void onSingleTap(float x, float y) {
        }

        default void onPointerCountChanged(int pointerCount) {
        }
    }
}
