package com.calvinia.muscle.editor.dialog;

import android.content.Context;

/**
 * The loading dialog used while importing media, saving a photo and waiting for a purchase.
 */
public class LoadingDialog2 extends LoadingDialog {

    public LoadingDialog2(Context context) {
        super(context);
    }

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
