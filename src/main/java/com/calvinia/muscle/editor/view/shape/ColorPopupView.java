/*
 * A full-screen overlay that show adds to the activity's content view and dismiss removes, holding
 * one centred horizontal row of rounded tips built by setItems. setAnchorY stores a screen y and
 * asks for layout; onLayout then moves the row so its bottom edge sits 8 dp above that point.
 * Tapping a tip passes its index to the TipSelectListener and dismisses the popup on true. A down
 * that no tip takes is reported as -1, and because onTouchEvent returns false, the rest of that
 * touch goes to the views below the overlay.
 */
package com.calvinia.muscle.editor.view.shape;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tips shown over the activity, its bottom edge at anchorY (screen pixels), while a colour
 * is being picked. Tapping tip i asks the listener with i; a true answer closes the popup. A touch
 * anywhere else is reported as -1 and passed on to the views below.
 */
public class ColorPopupView extends FrameLayout {

    public interface TipSelectListener {
        boolean onSelect(int index);
    }

    public static class TipItem {
        public final int iconId;
        public final String text;

        public TipItem(int iconId, String text) {
            this.iconId = iconId;
            this.text = text;
        }
    }

    private final Activity activity;
    private final TipSelectListener listener;
    private final LinearLayout row;
    /**
     * Copy of the last list given to setItems; the index each tip reports is its position in this
     * list.
     */
    private final List<TipItem> items = new ArrayList<>();
    private int anchorY;
    /**
     * Stops show and dismiss from adding or removing the view twice.
     */
    private boolean showing;

    public ColorPopupView(Activity activity, TipSelectListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setAnchorY(int anchorY) {
        this.anchorY = anchorY;
        requestLayout();
    }

    public void setItems(List<TipItem> tips) {
        items.clear();
        // A null list just empties the row.
        if (tips != null) {
            items.addAll(tips);
        }
        row.removeAllViews();
        int pad = ScreenUtils.dpToPx(8f);
        for (int i = 0; i < items.size(); i++) {
            TipItem item = items.get(i);
            TextView tip = new TextView(getContext());
            tip.setText(item.text);
            tip.setTextColor(Color.WHITE);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(pad, pad / 2, pad, pad / 2);
            // Icon id 0 means no icon; any other id is drawn to the left of the text.
            if (item.iconId != 0) {
                tip.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
                tip.setCompoundDrawablePadding(pad / 2);
            }
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#CC000000"));
            background.setCornerRadius(pad * 2);
            tip.setBackground(background);
            // Copied into a final local for each tip, so each click lambda reports its own
            // position.
            final int index = i;
            tip.setOnClickListener(v -> {
                if (listener != null && listener.onSelect(index)) {
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = pad / 2;
            row.addView(tip, lp);
        }
    }

    public void show() {
        // Does nothing while already shown or when the activity is finishing.
        if (showing || activity.isFinishing()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // MATCH_PARENT makes the overlay cover the whole content area, so it also sees downs
        // outside the row.
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        // Removes the view from whatever parent holds it, which after show is the content view.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Lift the row so that its bottom edge sits on the anchor, in this view's coordinates.
        int[] location = new int[2];
        // The overlay's own screen y is subtracted because the translation is in this view's
        // coordinates. Example: anchorY 1500, overlay at y 200, a row 100 high and 8 dp = 24 px at
        // density 3 give y = 1500 − 200 − 100 − 24 = 1176.
        getLocationOnScreen(location);
        float y = anchorY - location[1] - row.getHeight() - ScreenUtils.dpToPx(8f);
        // A negative result, when the anchor is too near the top, is clamped to 0 so the row stays
        // at the top edge.
        row.setTranslationY(Math.max(0f, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            // Only the down is reported, and the popup is not closed here, whatever the listener
            // returns.
            listener.onSelect(-1);
        }
        // Returning false means the overlay receives no further events of this touch.
        return false;
    }
}
