/*
 * Passes the activity to AdPopup.show after a video save; nothing else is done here.
 */
package com.calvinia.muscle.editor.helper;

import android.app.Activity;

import com.calvinia.muscle.editor.ad.AdPopup;

/**
 * The ad after a video save: the same stand-in popup as after a photo save.
 */
public class SaveAdHelper {

    public static void showSaveAd(Activity activity) {
        AdPopup.show(activity);
    }
}
