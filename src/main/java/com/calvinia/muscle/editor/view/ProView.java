/*
 * Holds one centred, rounded badge label, which the constructor creates hidden. showPopup makes it
 * visible and animates it over 200 ms from 60% scale and full transparency to full size and
 * opacity. hidePopup cancels that animation and hides the badge at once. A tap on the badge runs
 * the Runnable given to setCallBack, if one is set. popupShowing records the last show or hide
 * call, so isPopupShowing reports it even while the view or an ancestor is hidden, whereas
 * isShowing also needs the view to be shown on screen.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Pro hint over the editor: a badge that pops in when the current edit uses Pro content. Tapping it
 * runs the call-back (the billing page). The view itself passes every other touch through.
 */
public class ProView extends FrameLayout {

    private final TextView popup;
    private Runnable callBack;
    /**
     * Set by showPopup and cleared by hidePopup; it only records those calls and does not follow
     * visibility changed any other way.
     */
    private boolean popupShowing;

    public ProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new TextView(context);
        popup.setText("PRO");
        popup.setTextColor(Color.WHITE);
        popup.setTypeface(Typeface.DEFAULT_BOLD);
        popup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        popup.setGravity(Gravity.CENTER);
        int padH = ScreenUtils.dpToPx(16f), padV = ScreenUtils.dpToPx(6f);
        popup.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#5272FD"));
        background.setCornerRadius(ScreenUtils.dpToPx(16f));
        popup.setBackground(background);
        // GONE rather than INVISIBLE, so the hidden badge takes no space in the layout and gets no
        // taps.
        popup.setVisibility(GONE);
        popup.setOnClickListener(v -> {
            if (callBack != null) {
                callBack.run();
            }
        });
        addView(popup, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void setCallBack(Runnable callBack) {
        this.callBack = callBack;
    }

    public void showPopup() {
        popupShowing = true;
        popup.setVisibility(VISIBLE);
        popup.setScaleX(0.6f);
        popup.setScaleY(0.6f);
        popup.setAlpha(0f);
        popup.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200L).start();
    }

    public void hidePopup() {
        popupShowing = false;
        // Cancelling stops a running show animation where it is; the scale and alpha it leaves
        // behind do not matter, because showPopup sets them again before animating.
        popup.animate().cancel();
        popup.setVisibility(GONE);
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    /**
     * True while the Pro badge is up on a visible view.
     */
    public boolean isShowing() {
        return popupShowing && isShown();
    }
}
