/*
 * Shows a fixed tip and a progress bar scaled from 0 to 100. Callers push progress with
 * setProgress and remove the dialog with close.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calvinia.muscle.editor.binding.DialogImportVideoBinding;

/**
 * Export progress with a tip and a cancel button (dialog_import_video). Cancel runs the listener,
 * which decides whether the dialog closes; the back key does nothing.
 */
public class SaveProgressDialog extends Dialog {
    private final DialogImportVideoBinding binding;
    private Runnable cancelListener;

    public SaveProgressDialog(Context context, String tip) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        binding = DialogImportVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setCancelable(false);
        binding.tip.setText(tip);
        binding.progressBar.setMax(100);
        // Tapping cancel never closes the dialog by itself. The listener must call close, and with
        // no listener the tap does nothing.
        binding.btnCancel.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.run();
            }
        });
    }

    public void setCancelListener(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    /** progress: 0 to 100. */
    public void setProgress(int progress) {
        // Clamped to the bar's maximum of 100 set above: 250 shows 100 and -1 shows 0.
        binding.progressBar.setProgress(Math.max(0, Math.min(100, progress)));
    }

    public void close() {
        // Does nothing when the dialog isn't showing.
        if (isShowing()) {
            dismiss();
        }
    }
}
