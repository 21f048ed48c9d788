/*
 * Every public method funnels into translateYWithListener, which starts a fixed-length vertical
 * TranslateAnimation on the view. The overloads differ only in whether they pass a listener.
 */
package com.calvinia.muscle.editor.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Vertical slide animations for panels and menus. The view is moved by a TranslateAnimation from
 * fromY to toY (pixels, relative to its laid-out place) and is not kept there afterwards: callers
 * change visibility or layout themselves, usually from the listener.
 */
public class AnimationUtils {
    /**
     * The length of every slide, so panels and menus move at one speed.
     */
    private static final long DURATION_MS = 250L;

    public static void translateY(View view, float fromY, float toY) {
        translateYWithListener(view, fromY, toY, null);
    }

    public static void translateYWithListener(View view, float fromY, float toY, Animation.AnimationListener listener) {
        // A null view is ignored, and the listener is then never called; callers that wait for
        // onAnimationEnd must handle this.
        if (view == null) {
            return;
        }
        // Both x values are 0, so the view only moves vertically. For example, fromY equal to the
        // view height and toY 0 slides it in from one full height below.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, fromY, toY);
        animation.setDuration(DURATION_MS);
        // A null listener is allowed and simply receives no callbacks.
        animation.setAnimationListener(listener);
        // Starting a new animation replaces any animation already running on the view.
        view.startAnimation(animation);
    }

    public static void slideVertical(View view, float fromY, float toY) {
        translateYWithListener(view, fromY, toY, null);
    }

    public static void slideVertically(View view, float fromY, float toY) {
        translateYWithListener(view, fromY, toY, null);
    }

    public static void slideVertically(View view, float fromY, float toY, Animation.AnimationListener listener) {
        translateYWithListener(view, fromY, toY, listener);
    }
}
