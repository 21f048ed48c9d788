/*
 * A tab made from the view_res_tab layout, with a title, an icon, a new badge and a selected mark.
 * The title, badge and mark are public for direct access. Selection is passed on to the title and
 * icon and shown by the mark.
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

public class ResTabView extends RelativeLayout {

    public TextView titleText;
    private ImageView iconView;
    public ImageView newBadge, selectedMark;
    private float textSize;

    public ResTabView(Context context) {
        this(context, null);
    }

    public ResTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_res_tab, this);
        titleText = findViewById(R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);
        newBadge = findViewById(R.id.iv_new);
        selectedMark = findViewById(R.id.iv_selected);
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
        // Unselected hides the mark with GONE, so it takes no space, unlike a hidden icon or
        // title.
        selectedMark.setVisibility(selected ? VISIBLE : GONE);
    }

    public void setTextDrawablePadding(int padding) {
        titleText.setCompoundDrawablePadding(padding);
    }

    public void setTextScale(float scale) {
        if (titleText == null) return;
        // Scaling always starts from the base size, so calls do not compound. With a 14 px base,
        // 1.2 gives 16.8 px, and a later 1.0 returns to 14 px.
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
