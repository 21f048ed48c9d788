/*
 * A tab made from the view_tab layout, with a title and an icon. Selection is passed on to both
 * and also shown by a background drawable behind the title. The title can take a text scale
 * relative to its inflated size and a drawable at its left.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.R;

public class TabView extends RelativeLayout {

    private TextView titleText;
    private ImageView iconView;
    private float textSize;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_tab, this);
        titleText = findViewById(R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);
        // The size measured right after inflation is the base for every setTextScale call.
        textSize = titleText.getTextSize();
    }

    public void setIcon(int resId) {
        // -1 hides the icon with INVISIBLE, so it still takes up its space in the layout.
        if (resId == -1) {
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        titleText.setSelected(selected);
        iconView.setSelected(selected);
        // Selected gives the title a background drawable, and unselected clears it with resource
        // 0.
        if (selected)
            titleText.setBackgroundResource(R.drawable.shape_bg_5272fd_3dp);
        else
            titleText.setBackgroundResource(0);
    }

    public void setTextDrawable(int resId) {
        // The drawable goes at the left of the text at its intrinsic size. A resId of 0 removes
        // it.
        titleText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setTextDrawablePadding(int padding) {
        titleText.setCompoundDrawablePadding(padding);
    }

    public void setTextScale(float scale) {
        if (titleText == null) return;
        // Scaling always starts from the base size, so calls do not compound. With a 14 px base,
        // 1.5 gives 21 px, and a later 1.0 returns to 14 px.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
    }

    public void setTitle(String tag, boolean animate) {
        // A null or empty title hides the text but keeps its space.
        if (TextUtils.isEmpty(tag)) {
            titleText.setVisibility(INVISIBLE);
        } else {
            titleText.setVisibility(VISIBLE);
            titleText.setText(tag);
        }
    }
}
