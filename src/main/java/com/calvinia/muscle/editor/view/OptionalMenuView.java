/*
 * Builds its content in code: a centred vertical stack of an icon row over a single-line label,
 * with a transparent row of two equal-weight touch views laid over it. The touch views are public
 * so the owning screen can attach its click handlers to them directly. setOptionsVisible shows or
 * hides the right icon and the right touch view together. When the right one is GONE, the left
 * takes the row's full width, because weights share the space among visible children only.
 * setLeftSelected and setRightSelected only set the icons' selected flags, which a state-list
 * resource can show.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Menu entry with two options: a left and a right icon over one label. While the options are
 * hidden only the left icon shows and leftTouchView covers the whole entry; once shown, each half
 * is its own touch target (leftTouchView, rightTouchView) and the chosen option is marked selected.
 */
public class OptionalMenuView extends FrameLayout {

    public final View leftTouchView;
    public final View rightTouchView;
    private final LinearLayout iconRow;
    private final ImageView leftIcon;
    private final ImageView rightIcon;
    private final TextView textView;

    public OptionalMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int iconSize = ScreenUtils.dpToPx(30f);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        iconRow = new LinearLayout(context);
        iconRow.setOrientation(LinearLayout.HORIZONTAL);
        iconRow.setGravity(Gravity.CENTER);
        leftIcon = new ImageView(context);
        rightIcon = new ImageView(context);
        iconRow.addView(leftIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        rightParams.leftMargin = ScreenUtils.dpToPx(8f);
        iconRow.addView(rightIcon, rightParams);
        content.addView(iconRow, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = ScreenUtils.dpToPx(4f);
        content.addView(textView, textParams);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Added last, so it lies above the content and receives touches first.
        LinearLayout touchRow = new LinearLayout(context);
        touchRow.setOrientation(LinearLayout.HORIZONTAL);
        leftTouchView = new View(context);
        rightTouchView = new View(context);
        // Weight 1 each with zero width gives two equal halves, or the whole width to the left
        // view when the right is GONE.
        touchRow.addView(leftTouchView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        touchRow.addView(rightTouchView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(touchRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The entry starts with its options hidden.
        setOptionsVisible(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setMenuSelected(boolean selected) {
        setSelected(selected);
        textView.setSelected(selected);
        // Unselected entries show a dimmed label.
        textView.setAlpha(selected ? 1f : 0.6f);
    }

    public void setTopLeftDrawable(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setTopRightDrawable(int resId) {
        rightIcon.setImageResource(resId);
    }

    public void setIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the row takes no space and the label sits centred on its
        // own.
        iconRow.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOptionsVisible(boolean visible) {
        // The icon and its touch view change together, so the right half is tappable only while
        // its icon shows.
        rightIcon.setVisibility(visible ? VISIBLE : GONE);
        rightTouchView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLeftSelected(boolean selected) {
        leftIcon.setSelected(selected);
    }

    public void setRightSelected(boolean selected) {
        rightIcon.setSelected(selected);
    }
}
