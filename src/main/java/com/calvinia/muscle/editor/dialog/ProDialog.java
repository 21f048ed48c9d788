/*
 * An outside tap or the back key closes it. The dialog shows nothing until setLayout is called.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A Pro offer whose layout the caller chooses; the caller wires the layout's buttons after show.
 */
public class ProDialog extends Dialog {

    public ProDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCanceledOnTouchOutside(true);
    }

    public void setLayout(int layoutId) {
        // Call before show; each call replaces the whole content.
        setContentView(layoutId);
    }
}
