/*
 * Shows the rate prompt over a translucent full-screen theme. The back key does nothing, so only
 * the two buttons or code close it.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.calvinia.muscle.editor.binding.DialogRateUsBinding;

/**
 * Asks the user to rate the app (dialog_rate_us). Either button closes it, then tells the listener.
 */
public class RateDialog extends Dialog {
    private RateListener rateListener;

    public RateDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        DialogRateUsBinding binding = DialogRateUsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setCancelable(false);
        // With no listener set, the buttons only close the dialog.
        binding.rateUsButton.setOnClickListener(v -> {
            dismiss();
            if (rateListener != null) {
                rateListener.onRate();
            }
        });
        binding.laterButton.setOnClickListener(v -> {
            dismiss();
            if (rateListener != null) {
                rateListener.onLater();
            }
        });
    }

    public void setRateListener(RateListener rateListener) {
        this.rateListener = rateListener;
    }

    /**
     * Both methods are abstract, so an implementer must handle both buttons; there is no default
     * to fall back on.
     */
    public interface RateListener {
        void onRate();

        void onLater();
    }
}
