/*
 * Holds the pending choice in selectedMode and mirrors it onto the two selector views. Only the OK
 * button writes it to DetectSettings.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calvinia.muscle.editor.binding.DialogSelectRecognizeBodyModeBinding;
import com.calvinia.muscle.editor.config.DetectSettings;

/**
 * Chooses how bodies are detected in videos (dialog_select_recognize_body_mode): several bodies
 * (detect mode 0) or one body (mode 1). It opens on the stored mode; OK stores the chosen mode in
 * DetectSettings, closes and tells the listener; the close button leaves the mode as it was.
 */
public class MultiBodyDialog extends Dialog {
    public static final int MODE_MULTI = 0;
    public static final int MODE_SINGLE = 1;

    private final DialogSelectRecognizeBodyModeBinding binding;
    private int selectedMode;
    private OnModeChangedListener listener;

    public MultiBodyDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        binding = DialogSelectRecognizeBodyModeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Any stored mode other than MODE_MULTI opens as single, so a stored value such as 2
        // selects MODE_SINGLE.
        select(DetectSettings.detectMode == MODE_MULTI ? MODE_MULTI : MODE_SINGLE);
        binding.multiBodyMode.setOnClickListener(v -> select(MODE_MULTI));
        binding.singleBodyMode.setOnClickListener(v -> select(MODE_SINGLE));
        // Closing this way drops the pending choice; the stored mode and the listener are left
        // untouched.
        binding.closeButton.setOnClickListener(v -> dismiss());
        binding.okButton.setOnClickListener(v -> {
            // The mode is stored before dismiss and before the listener runs, so onModeChanged
            // already sees it. Pressing OK without changing the mode still stores it and calls the
            // listener.
            DetectSettings.setDetectMode(selectedMode);
            dismiss();
            if (listener != null) {
                listener.onModeChanged();
            }
        });
    }

    private void select(int mode) {
        selectedMode = mode;
        // Exactly one selector is marked at a time, because select only ever gets one of the two
        // constants.
        binding.multiSelector.setSelected(mode == MODE_MULTI);
        binding.singleSelector.setSelected(mode == MODE_SINGLE);
    }

    public void setOnModeChangedListener(OnModeChangedListener listener) {
        this.listener = listener;
    }

    public interface OnModeChangedListener {
        void onModeChanged();
    }
}
