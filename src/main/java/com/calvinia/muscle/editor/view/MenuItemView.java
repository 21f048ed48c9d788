/*
 * Shows a menu entry: an icon with an optional text label below it, plus a pro badge and a pro
 * dot, inflated from a layout in the constructor. The label shrinks in proportion on screens
 * narrower than a set width. Hiding the label lifts the dot slightly, and setters change text,
 * colour, alpha, offsets and badge visibility. setEnabled passes the enabled state to the icon and
 * the label.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class MenuItemView extends ConstraintLayout {

    private TextView textView;
    private ImageView topIcon;
    private ImageView proIcon;
    private ImageView proDot;
    /**
     * The constructors always overwrite this default.
     */
    private boolean showText = true;
    private RectF touchRect;

    public MenuItemView(Context context, boolean showText) {
        this(context, null, showText);
    }

    public MenuItemView(Context context, AttributeSet attrs, boolean showText) {
        super(context, attrs);
        this.showText = showText;
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_menu, this);
        topIcon = findViewById(R.id.iv_top_icon);
        textView = findViewById(R.id.tv_text);
        proDot = findViewById(R.id.iv_pro_dot);
        proIcon = findViewById(R.id.iv_pro);
        setTextSize(textView);
        updateTextVisibility();
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void updateTextVisibility() {
        textView.setVisibility(showText ? VISIBLE : GONE);
        // Only the hidden case moves the dot; showing the text again leaves its translation as it
        // was.
        if (!showText) {
            proDot.setTranslationY(ScreenUtils.dpToPx(-2f));
        }
    }

    /**
     * Built once, on first call: the icon bounds grow by 20dp on each side and downward to 20dp
     * below the label, clamped to this view. Later layout changes do not refresh it.
     */
    private RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF();
            int gapPx = ScreenUtils.dpToPx(20f);
            touchRect.left = Math.max(0, topIcon.getLeft() - gapPx);
            touchRect.top = Math.max(0, topIcon.getTop() - gapPx);
            touchRect.right = Math.min(topIcon.getRight() + gapPx, getWidth());
            touchRect.bottom = Math.min(textView.getBottom() + gapPx, getHeight());
        }
        return touchRect;
    }

    /**
     * On a screen 2.0 inches wide, scale is about 0.815, so a 40px label becomes about 32.6px.
     * Wider screens keep the layout size.
     */
    private void setTextSize(TextView textView) {
        float widthInches = ScreenUtils.getWidthInches();
        float textSize = textView.getTextSize();
        float scale = 1f;
        if (widthInches < 2.4545455f) {
            scale = widthInches / 2.4545455f;
        }
        // Pixels are used because getTextSize returns pixels; setting sp would scale the value a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
    }

    public ImageView getTopIv() {
        return topIcon;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps the dot from being placed left of this view's edge after layout.
        if (proDot.getX() < 0f) {
            proDot.setX(0f);
        }
    }

    public void setDrawable(int resId) {
        if (topIcon != null) {
            topIcon.setImageResource(resId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The icon and label get the same state so their state-based drawables and colours follow
        // it.
        super.setEnabled(enabled);
        topIcon.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    public void setMainTextColor(int textColor) {
        if (textView != null) {
            textView.setTextColor(ColorStateList.valueOf(textColor));
        }
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setTextAlpha(float alpha) {
        if (textView != null) {
            textView.setAlpha(alpha);
        }
    }

    public void setTextColor(ColorStateList textColor) {
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * The dot moves with the label so the two stay aligned.
     */
    public void setTextTransY(float transY) {
        if (textView != null) {
            textView.setTranslationY(transY);
        }
        if (proDot != null) {
            proDot.setTranslationY(transY);
        }
    }

    public void setProVisible(boolean proVisible) {
        // INVISIBLE keeps the badge's space in the layout, so hiding it does not shift the icon.
        proIcon.setVisibility(proVisible ? VISIBLE : INVISIBLE);
    }

    public void setProDotVisible(boolean proDotVisible) {
        proDot.setVisibility(proDotVisible ? VISIBLE : INVISIBLE);
    }
}
