/*
 * Applies one of three window styles to an activity's status and navigation bars. Each method
 * writes the full system UI visibility flags, so the last style applied wins. Calls must run on
 * the main thread, with the activity's window already created.
 */
package com.calvinia.muscle.editor.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window setup shared by the screens: the editors get dark bars and keep the screen on, the other
 * screens get white bars with dark icons, and the Pro screen draws under a transparent status bar.
 */
public class ActivityInitializer {

    /** Editors (photo, crop): called before setContentView. */
    public static void init(Activity activity) {
        Window window = activity.getWindow();
        // The display stays awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        // Writing 0 clears every system UI flag, including light status bar, so the icons turn
        // light against the black bars.
        window.getDecorView().setSystemUiVisibility(0);
    }

    /** The video editor. */
    public static void setup(Activity activity) {
        // This does exactly the same as init.
        init(activity);
    }

    /** The Pro screen: content runs under a transparent status bar with light icons. */
    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        // Without this flag the window does not draw the bar background, and setStatusBarColor has
        // no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets content extend under the status bar, and LAYOUT_STABLE keeps the
        // insets fixed. Because the light status bar flag is not set, the icons stay light.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void setupAlbumWindow(Activity activity) {
        lightBars(activity);
    }

    public static void applyDefaultStyle(Activity activity) {
        lightBars(activity);
    }

    public static void applyPlainStyle(Activity activity) {
        lightBars(activity);
    }

    /**
     * Only the status bar becomes white here; the navigation bar keeps whatever colour it already
     * has.
     */
    private static void lightBars(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // The light status bar flag makes the icons dark so they stay visible on white. It
        // replaces all earlier visibility flags, including any fullscreen layout flags.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
