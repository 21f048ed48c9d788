/*
 * Counts and logs each request to show a full-screen ad after a save, without drawing anything on
 * screen.
 */
package com.calvinia.muscle.editor.ad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the full-screen ad shown after a save: no ad network is used, so it only records
 * that an ad would have been shown and shows nothing.
 */
public class AdPopup {
    /**
     * Counts requests for the lifetime of the process.
     */
    private static int shownCount;

    public static void show(Activity activity) {
        // A null or finishing activity is ignored and not counted.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        shownCount++;
        Log.i("AdPopup", "save ad requested (" + shownCount + ") on " + activity.getClass().getSimpleName());
    }
}
