/*
 * Builds a warning dialog that the back key and outside taps cannot close, and turns its two
 * buttons into listener calls. The caller sets the size with setSize and a listener before showing
 * it. Either button dismisses the dialog first and then calls the listener, if one is set.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.binding.DialogStorageLowTipBinding;

/**
 * Warns before an export that the device may lack the space for it (dialog_storage_low_tip), with
 * the estimated size under the layout's tip. Yes closes it and exports anyway; no only closes it.
 */
public class StorageWarnDialog extends Dialog {
    private final DialogStorageLowTipBinding binding;
    /**
     * Tip text as inflated. Each setSize call rebuilds from it, so calling setSize again replaces
     * the size line instead of adding a second one.
     */
    private final CharSequence baseTip;
    private StorageWarnListener listener;

    public StorageWarnDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        binding = DialogStorageLowTipBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Back key and outside taps do nothing, so the dialog closes only through the two buttons.
        setCancelable(false);
        baseTip = binding.tip.getText();
        binding.yesButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onExport();
            }
        });
        binding.noButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClose();
            }
        });
    }

    /** sizeMb: the estimated size of the export in MB. */
    public void setSize(double sizeMb) {
        String size = getContext().getString(R.string.estimated_file_size_mb, sizeMb);
        binding.tip.setText(baseTip == null || baseTip.length() == 0 ? size : baseTip + "\n" + size);
    }

    public void setListener(StorageWarnListener listener) {
        this.listener = listener;
    }

    public interface StorageWarnListener {
        void onClose();

        void onExport();
    }
}
