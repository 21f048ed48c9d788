/*
 * Shows compression progress over a translucent full-screen theme. Callers push values through
 * setProgress and learn of a cancel only through the onCancel handler.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calvinia.muscle.editor.binding.DialogCompressLoadingBinding;

/**
 * Progress of compressing an imported video (dialog_compress_loading). The cancel button closes
 * the dialog and runs the handler set with setOnCancel; the back key does nothing.
 */
public class CompressDialog extends Dialog {
    private final DialogCompressLoadingBinding binding;
    private Runnable onCancel;

    public CompressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        binding = DialogCompressLoadingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setCancelable(false);
        binding.btnCancel.setOnClickListener(v -> {
            // The handler is copied to a local before dismiss and run after it, so it finds the
            // dialog already closed. With no handler set, the button only closes the dialog.
            Runnable handler = onCancel;
            dismiss();
            if (handler != null) {
                handler.run();
            }
        });
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    /** progress: 0 to 100. */
    public void setProgress(int progress) {
        // Clamps values that are out of range: -5 shows 0 and 130 shows 100.
        binding.progressView.setProgress(Math.max(0, Math.min(100, progress)));
    }
}
