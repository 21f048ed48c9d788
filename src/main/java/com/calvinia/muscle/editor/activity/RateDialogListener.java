/*
 * Handles the two buttons of a rating ConfirmDialog: "later" just closes it, while "rate" opens
 * the rating flow for this package through the host's activity and then closes it.
 */
package com.calvinia.muscle.editor.activity;

import common.support.rate.AppRater;

import com.calvinia.muscle.editor.dialog.ConfirmDialog;

class RateDialogListener implements ConfirmDialog.ConfirmCallback {
    final MainActivity.MainActivityRateHost owner;
    final ConfirmDialog dialog;

    RateDialogListener(MainActivity.MainActivityRateHost owner, ConfirmDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onLater() {
        dialog.close();
    }

    @Override
    public void onRate() {
        AppRater.rateApp(owner.activity, owner.activity.getPackageName());
        dialog.close();
    }
}
