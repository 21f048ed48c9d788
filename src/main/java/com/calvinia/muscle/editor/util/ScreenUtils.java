/*
 * Converts dp and sp to pixels and reports the screen size, using the Context taken from
 * App.appContext when the class is first loaded. App.appContext must therefore be set before any
 * method here runs. Width and height are fetched once and then cached.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.calvinia.muscle.editor.App;

public class ScreenUtils {
    private static final Context context = App.appContext;

    public static int dpToPx(float dpVal) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dpVal * scale + 0.5f);
    }

    public static int spToPx(float spVal) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spVal * scale + 0.5f);
    }

    //get the height of the screen (cached).
    private static int cachedHeight;

    public static int getScreenHeight() {
        // 0 means not yet read; if the metrics themselves report 0, the query repeats on each
        // call.
        if (cachedHeight == 0) {
            DisplayMetrics metrics = getDisplayMetrics();
            cachedHeight = metrics.heightPixels;
        }
        return cachedHeight;
    }

    //get the width of the screen (cached).
    private static int cachedWidth;

    public static int getScreenWidth() {
        if (cachedWidth == 0) {
            DisplayMetrics metrics = getDisplayMetrics();
            cachedWidth = metrics.widthPixels;
        }
        return cachedWidth;
    }

    @SuppressWarnings("deprecation")
    public static DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Without a WindowManager the returned metrics keep their default values.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }

    public static float getWidthInches() {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        // Pixels divided by dots per inch: 1080 px at 440 dpi is about 2.45 inches.
        return (float) getScreenWidth() / displayMetrics.densityDpi;
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
