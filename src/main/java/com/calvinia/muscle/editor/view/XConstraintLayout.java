/*
 * While intercept is true, takes every touch before its children see it and reports it as handled,
 * so nothing inside reacts; while it is false, it behaves as a normal ConstraintLayout.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Root layout that can hold back every touch from its children while the screen is busy
 * (setIntercept(true)): the touches are taken and dropped here.
 */
public class XConstraintLayout extends ConstraintLayout {

    private boolean intercept;

    public XConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting sends the rest of the touch to onTouchEvent here, which returns true and so
        // keeps receiving and dropping it.
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return intercept || super.onTouchEvent(event);
    }
}
