/*
 * Builds a white rounded card, centred on a dimmed full-screen root. The card holds the tip, a
 * check box that starts hidden, and an end-aligned row of two text buttons. Callers set the tip
 * and the box's visibility before showing; then each button tap gives one onChoice call. The back
 * key does nothing.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Offers to switch the body detect mode: a tip, an optional "don't ask again" box, and no / yes.
 * Either button closes it and reports the choice (yes = true) with the box's state. There is no
 * layout file for it, so the views are built here.
 */
public class ModePopupDialog extends Dialog {
    private final TextView tipView;
    private final CheckBox neverAskBox;
    private OnChoiceListener listener;

    public ModePopupDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(false);
        // The card's bottom padding is half this value. Each button adds twelve dp of its own
        // padding.
        int pad = ScreenUtils.dpToPx(20);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(ScreenUtils.dpToPx(12));
        box.setBackground(bg);

        tipView = new TextView(context);
        tipView.setTextColor(Color.BLACK);
        tipView.setTextSize(15);
        box.addView(tipView);

        neverAskBox = new CheckBox(context);
        neverAskBox.setText("Don't ask again");
        neverAskBox.setTextColor(Color.DKGRAY);
        neverAskBox.setVisibility(android.view.View.GONE);
        box.addView(neverAskBox);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // No is added first, so it sits to the left of yes in the end-aligned row.
        buttons.addView(button(context, R.string.no, false));
        buttons.addView(button(context, R.string.yes, true));
        box.addView(buttons);

        FrameLayout root = new FrameLayout(context);
        // An ARGB colour: black at alpha 0x99 out of 0xFF, a partly transparent dim over the
        // screen.
        root.setBackgroundColor(0x99000000);
        // The card is the screen width less 40 dp on each side. For example, a 1080 px screen at 3
        // px per dp gives 1080 - 240 = 840 px. The height follows the content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ScreenUtils.getScreenWidth() - 2 * ScreenUtils.dpToPx(40), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(box, lp);
        setContentView(root);
    }

    /**
     * Each button closes the dialog first, then reports the boolean captured here. Yes and no
     * differ only in their text and that value.
     */
    private TextView button(Context context, int textId, boolean choice) {
        TextView button = new TextView(context);
        int pad = ScreenUtils.dpToPx(12);
        button.setPadding(pad, pad, pad, pad);
        button.setText(textId);
        button.setTextColor(Color.parseColor("#5272FD"));
        button.setTextSize(15);
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                // neverAsk is true only when the box is visible and ticked. A ticked box that was
                // later hidden reports false.
                listener.onChoice(choice, neverAskBox.getVisibility() == android.view.View.VISIBLE && neverAskBox.isChecked());
            }
        });
        return button;
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setNeverAskVisible(boolean visible) {
        neverAskBox.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public void setOnChoiceListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    public interface OnChoiceListener {
        /** choice: true for yes (switch the mode); neverAsk: the box was ticked. */
        void onChoice(boolean choice, boolean neverAsk);
    }
}
