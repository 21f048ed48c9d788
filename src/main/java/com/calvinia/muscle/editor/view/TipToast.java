/*
 * Shows a short-lived text bubble added to the activity's decor view, centred horizontally and
 * placed so its bottom sits near a vertical offset. The builder-style setters apply only when show
 * first creates the TextView, because createView runs once and later calls reuse that view. Each
 * show increments showId. The fade animation or delayed removal it schedules captures that id and
 * removes the view only if no newer show has happened since, so an older timer cannot hide a newer
 * message.
 */
package com.calvinia.muscle.editor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.R;

public class TipToast {

    private Activity activity;
    private TextView textView;
    /**
     * Only y is used, and setOffsetY is the only place it is set.
     */
    private final PointF offset = new PointF(0, 0);
    private int textColor = Color.parseColor("#FF6B6B6B");
    /**
     * Text size is in sp and padding in dp; both are converted when the view is built.
     */
    private int textSize = 14;
    private int backgroundRes = R.drawable.bg_toast_light;
    private int paddingH = 10;
    private int paddingV = 10;
    private boolean fadeOut = false;
    private boolean bold = false;
    // Incremented on every show; only the latest show may remove the view.
    private int showId;
    private ObjectAnimator fadeAnimator;

    public TipToast(Activity activity) {
        this.activity = activity;
    }

    public TipToast setOffsetY(int offsetY) {
        offset.set(0, offsetY);
        return this;
    }

    private void attachToWindow() {
        // The view is added only when it has no parent, so repeated shows reuse the same bubble.
        if (textView.getParent() == null) {
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            rootView.addView(textView, params);
        }
    }

    private void createView() {
        // Already built views keep their first style; setters called later do not reach them.
        if (textView != null) {
            return;
        }
        textView = new TextView(activity);
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        textView.setBackgroundResource(backgroundRes);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        int ph = dpToPx(paddingH);
        int pv = dpToPx(paddingV);
        textView.setPadding(ph, pv, ph, pv);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxWidth(dpToPx(300));
    }

    private void removeFromWindow() {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.removeView(textView);
    }

    public TipToast setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    private void fadeOut(long duration, long delay, int id) {
        // Cancels the previous fade so it cannot keep animating alpha under the new message.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        textView.clearAnimation();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(textView, "Alpha", 1.0f, 0.0f);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(delay);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Skips removal when the activity is gone or going.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A newer show now owns the view, so this fade must not remove it.
                if (id != showId) {
                    return;
                }
                removeFromWindow();
                if (animator != null) {
                    animator.removeAllListeners();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (animator != null) {
                    animator.removeAllListeners();
                }
            }
        });
        fadeAnimator = objectAnimator;
        objectAnimator.start();
    }

    private void dismissLater(long delay, int id) {
        // Posted on the view's handler. Earlier posts still run, but the id check makes them do
        // nothing.
        textView.postDelayed(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (id != showId) {
                return;
            }
            removeFromWindow();
        }, delay);
    }

    private void updatePosition(String text) {
        // Height counts only explicit line breaks, not wrapping at the 300dp max width. With
        // offset 500, two 20px lines and 10dp padding at density 2, the result is 500 - 40 - 40 =
        // 420.
        String[] split = text.split("\n");
        float textH = textView.getPaint().getFontMetrics().bottom - textView.getPaint().getFontMetrics().top;
        float height = split.length * textH;
        textView.setY(offset.y - height - dpToPx(paddingV) * 2);
    }

    public TipToast setTextColor(String textColor) {
        this.textColor = Color.parseColor(textColor);
        return this;
    }

    public TipToast setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }

    public TipToast setPadding(int horizontal, int vertical) {
        this.paddingH = horizontal;
        this.paddingV = vertical;
        return this;
    }

    public TipToast setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }

    public TipToast setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public void show(String text, long duration) {
        show(text, duration, false);
    }

    public void show(String text, long duration, boolean startDelay) {
        // Empty or null text leaves any current bubble untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        showId++;
        createView();
        // A previous fade may have left alpha at 0.
        textView.setAlpha(1.0f);
        attachToWindow();
        updatePosition(text);
        textView.setText(text);
        if (fadeOut) {
            long delay = 0;
            if (startDelay) {
                // With startDelay, the bubble stays solid for 40% of the duration and fades for
                // the rest. For a duration of 2000, that is 800 solid and 1200 fading, so the
                // total is still 2000.
                delay = (long) (0.4f * duration);
            }
            fadeOut(duration - delay, delay, showId);
        } else {
            dismissLater(duration, showId);
        }
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
