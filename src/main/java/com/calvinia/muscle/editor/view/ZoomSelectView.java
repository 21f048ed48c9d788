/*
 * Shows a labelled switch row inflated from a layout. Flipping the switch sets this view's
 * selected state to match and then notifies the single callback, if one is set, with no arguments.
 * setChecked sets the switch from code.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.R;

public class ZoomSelectView extends LinearLayout {

    private TextView titleView;
    private SwitchButtonView switchButton;
    /**
     * Holds only one callback; setCallBack replaces it, and it may be null.
     */
    private OnSwitchListener callback;

    public ZoomSelectView(Context context) {
        this(context, null);
    }

    public ZoomSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_edit_zoom_select, this);
        titleView = view.findViewById(R.id.tvTitle);
        switchButton = view.findViewById(R.id.switchBtn);
        switchButton.setOnSwitchListener((id, isChecked) -> {
            // In Android, a ViewGroup passes its selected state to its children, so selector
            // drawables in the row follow the switch.
            setSelected(isChecked);
            if (callback != null) {
                callback.onSwitched();
            }
        });
    }

    public void setCallBack(OnSwitchListener callback) {
        this.callback = callback;
    }

    public void setChecked(boolean checked) {
        switchButton.setOn(checked);
    }

    public interface OnSwitchListener {
        void onSwitched();
    }
}
