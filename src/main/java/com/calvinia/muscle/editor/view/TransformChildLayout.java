/*
 * Forwards every gesture hook from GestureLayout to the TransformView found as its grandparent
 * when attached, and drops that link on detach. Without a TransformView, presses still return true
 * and the other hooks do nothing. It also holds an ImageMatrixController, whose display scale
 * getCurrentScale reports, or 1 when none is set.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calvinia.muscle.editor.util.ImageMatrixController;

public class TransformChildLayout extends GestureLayout {

    /**
     * Found in bindTransformView and cleared on detach; null means events go nowhere.
     */
    public TransformView transformView;
    public ImageMatrixController transformHelper;

    protected boolean active;

    public TransformChildLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default, and this flag turns drawing back on.
        setWillNotDraw(false);
    }

    public TransformChildLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchDown(MotionEvent ev) {
        if (transformView != null) {
            return transformView.onTouchDown(ev);
        }
        // Returning true keeps the gesture flowing to this view even with no target.
        return true;
    }

    @Override
    public void onSecondPointerDown(MotionEvent ev) {
        if (transformView != null) {
            transformView.onSecondPointerDown(ev);
        }
    }

    @Override
    public void onTouchMove(MotionEvent ev) {
        if (transformView != null) {
            transformView.onTouchMove(ev);
        }
    }

    @Override
    public void onTouchUp(MotionEvent ev) {
        if (transformView != null) {
            transformView.onTouchUp(ev);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bindTransformView();
    }

    private void bindTransformView() {
        // The TransformView is expected to be the grandparent; any other hierarchy is ignored.
        try {
            // A missing parent or a different type throws, which leaves the field null.
            transformView = (TransformView) getParent().getParent();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing it stops events after detach from reaching a view that is no longer the
        // ancestor.
        transformView = null;
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    @Override
    public void onTwoPointerMove(MotionEvent event) {
        if (transformView != null) {
            transformView.onTwoPointerMove(event);
        }
    }

    @Override
    public void onSecondPointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.onSecondPointerUp(event);
        }
    }

    public void setTransformHelper(ImageMatrixController transformHelper) {
        this.transformHelper = transformHelper;
    }

    protected float getCurrentScale() {
        if (this.transformHelper == null) {
            return 1.0F;
        }
        return this.transformHelper.getDisplayScale();
    }
}
