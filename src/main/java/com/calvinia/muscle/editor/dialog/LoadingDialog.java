/*
 * Wraps show and dismiss in guarded calls so callers can repeat them freely. Several alias names
 * pass on to showLoading, hideLoading and isShowing.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.calvinia.muscle.editor.binding.DialogLoadingBinding;

/**
 * Full-screen spinner over a dimmed background (dialog_loading) shown while the editor works.
 * It can't be cancelled; the cancel text stays hidden.
 */
public class LoadingDialog extends Dialog {
    protected final DialogLoadingBinding binding;

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        binding = DialogLoadingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Hidden here and never shown again by this class; subclasses can reach it through the
        // protected binding.
        binding.cancelText.setVisibility(View.GONE);
        setCancelable(false);
        // The back key and outside taps do nothing, so only hideLoading or one of its aliases
        // closes the dialog.
        setCanceledOnTouchOutside(false);
    }

    /** Shows the dialog unless its activity is already going away. */
    public void showLoading() {
        Context context = getContext();
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        // Calling this while the dialog is already showing makes no second show call.
        if (!isShowing()) {
            show();
        }
    }

    public void hideLoading() {
        if (isShowing()) {
            dismiss();
        }
    }

    public boolean isLoadingShown() {
        return isShowing();
    }

    // Aliases used while importing media, saving a photo and waiting for a purchase.

    public void showDialog() {
        showLoading();
    }

    public void dismissDialog() {
        hideLoading();
    }

    public void dismissLoading() {
        hideLoading();
    }

    public boolean isShowingDialog() {
        return isShowing();
    }
}
