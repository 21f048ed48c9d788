/*
 * Blocks the back key, so only the two buttons or code close the dialog. Whether to retry is left
 * entirely to the listener.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calvinia.muscle.editor.binding.DialogFailExportTipBinding;

/**
 * Tells that a video export failed (dialog_fail_export_tip). The yes button closes it and asks the
 * listener to retry; the close button only closes it.
 */
public class SaveFailDialog extends Dialog {
    private SaveFailListener listener;

    public SaveFailDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        DialogFailExportTipBinding binding = DialogFailExportTipBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setCancelable(false);
        // Closes before onRetry runs; with no listener set, the yes button acts the same as the
        // close button.
        binding.yesButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onRetry();
            }
        });
        // Closing this way calls no listener method.
        binding.closeButton.setOnClickListener(v -> dismiss());
    }

    public void setListener(SaveFailListener listener) {
        this.listener = listener;
    }

    public interface SaveFailListener {
        void onRetry();
    }
}
