/*
 * Turns the window's keep-screen-on flag on or off for an activity, doing nothing when the
 * activity or its window is null.
 */
package com.calvinia.muscle.editor.config;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenWake {

    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
