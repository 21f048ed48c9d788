/*
 * Extends LoadingDialog and reuses its binding, adding a cancel path that stays hidden until the
 * caller reports a timeout.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.view.View;

/**
 * A loading dialog that offers a way out when the work takes too long: after onTimeout the cancel
 * text shows and both it and the back key cancel the dialog, which calls the OnCancelListener set
 * by the caller.
 */
public class TimeoutLoadingDialog extends LoadingDialog {

    public TimeoutLoadingDialog(Context context) {
        super(context);
        binding.cancelText.setOnClickListener(v -> cancel());
    }

    public void onTimeout() {
        binding.cancelText.setVisibility(View.VISIBLE);
        // Lets the back key cancel as well; the cancel text calls cancel() directly either way.
        setCancelable(true);
    }
}
