/*
 * Adds only isDialogShowing, another name for isShowing; all else comes from LoadingDialog.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;

/**
 * The loading dialog shown while the photo editor loads its picture and resources.
 */
public class ResourceLoader extends LoadingDialog {

    public ResourceLoader(Context context) {
        super(context);
    }

    public boolean isDialogShowing() {
        return isShowing();
    }
}
