/*
 * Routes each button through ConfirmCallback's chain of default methods. Many setters are aliases
 * that pass on to one real setter for each property. Callers set texts and the callback before
 * show. show does nothing while the owning activity is finishing or destroyed, and close does
 * nothing on a dialog that isn't showing.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.calvinia.muscle.editor.binding.DialogCommonSelectBinding;

/**
 * A question with a confirm and a cancel button (dialog_common_select). Either button closes the
 * dialog and then tells the callback. The title shows only when one is set. By default only the
 * buttons close it; setOutsideCancelable(true) also lets a tap on the dim background or the back
 * key close it without a callback.
 */
public class ConfirmDialog extends Dialog {
    private final DialogCommonSelectBinding binding;
    private ConfirmCallback callback;

    public ConfirmDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        binding = DialogCommonSelectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Stays hidden until setTitleText gives non-empty text.
        binding.title.setVisibility(View.GONE);
        binding.btnOk.setOnClickListener(v -> {
            // With no callback set, either button only closes the dialog.
            dismiss();
            if (callback != null) {
                callback.onPositive();
            }
        });
        binding.btnCancel.setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.onNegative();
            }
        });
        // Taps on the box itself must not reach the background.
        binding.container.setOnClickListener(v -> {
        });
        // Starts in the default mode: the back key does nothing and background taps don't close
        // the dialog.
        setOutsideCancelable(false);
    }

    public void setOutsideCancelable(boolean cancelable) {
        setCancelable(cancelable);
        // Passing null removes any earlier dismiss handler, so switching back to false takes
        // effect.
        binding.background.setOnClickListener(cancelable ? v -> dismiss() : null);
        // The background stays clickable in both modes, so its taps are consumed; with no listener
        // they do nothing.
        binding.background.setClickable(true);
    }

    public void setTitleText(String title) {
        binding.title.setText(title);
        binding.title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        binding.message.setText(message);
    }

    public void setContent(String content) {
        setMessage(content);
    }

    public void setContentText(String content) {
        setMessage(content);
    }

    public void setConfirmText(String text) {
        binding.btnOk.setText(text);
    }

    public void setPositiveText(String text) {
        setConfirmText(text);
    }

    public void setCancelText(String text) {
        binding.btnCancel.setText(text);
    }

    public void setNegativeText(String text) {
        setCancelText(text);
    }

    public void setCancelVisible(boolean visible) {
        binding.btnCancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public void setListener(ConfirmCallback callback) {
        setCallback(callback);
    }

    public void setConfirmListener(ConfirmListener listener) {
        setCallback(listener);
    }

    @Override
    public void show() {
        Context context = getContext();
        // Skips showing only when the context is an activity that is finishing or destroyed; any
        // other context always shows.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        super.show();
    }

    public void close() {
        // Checks isShowing first, so calling this on a dialog that is closed or was never shown
        // does nothing.
        if (isShowing()) {
            dismiss();
        }
    }

    public void dismissDialog() {
        close();
    }

    /**
     * The confirm button calls onPositive and the cancel button onNegative. Callers name them in
     * several ways, so each name passes on to the next one until a caller's override takes it:
     * onPositive, onConfirm, onRate for confirm and onNegative, onCancel, onLater for cancel.
     */
    public interface ConfirmCallback {
        /**
         * Example: a caller that overrides only onRate gets it from the confirm button through
         * onPositive, then onConfirm. Overriding onConfirm instead ends the chain there.
         */
        default void onPositive() {
            onConfirm();
        }

        default void onConfirm() {
            onRate();
        }

        default void onRate() {
        }

        /**
         * The cancel side mirrors the confirm side: onNegative, then onCancel, then onLater, whose
         * empty default ends it.
         */
        default void onNegative() {
            onCancel();
        }

        default void onCancel() {
            onLater();
        }

        default void onLater() {
        }
    }

    /** A callback that must handle both buttons. */
    public interface ConfirmListener extends ConfirmCallback {
        /**
         * Declared abstract again, so implementers must write both methods. The default chain then
         * reaches onRate and onLater only if they call them.
         */
        @Override
        void onConfirm();

        @Override
        void onCancel();
    }
}
