package com.calvinia.muscle.editor.helper;

import android.content.Context;
import android.util.Log;

import lib.core.AdConfig;

/**
 * Stand-in for the app's ad setup: it keeps the config and the user's choice about personalised
 * ads, and loads no ads.
 */
public class AdHelper {
    private static AdConfig config;
    private static boolean personalized;
    private static boolean initialized;

    public static void init(Context context, AdConfig adConfig, boolean personalizedAgreed) {
        config = adConfig;
        personalized = personalizedAgreed;
        initialized = true;
        Log.i("AdHelper", "ads set up (stand-in), personalised=" + personalizedAgreed);
    }
}
