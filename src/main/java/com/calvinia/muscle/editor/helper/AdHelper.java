/*
 * Takes the ad settings at start-up but reads only the consent flag and writes it to the log;
 * context and adConfig are not used.
 */
package com.calvinia.muscle.editor.helper;

import android.content.Context;
import android.util.Log;

import lib.core.AdConfig;

/**
 * Stand-in for the app's ad setup: it only logs the user's choice about personalised ads, and
 * loads no ads.
 */
public class AdHelper {
    public static void init(Context context, AdConfig adConfig, boolean personalizedAgreed) {
        Log.i("AdHelper", "ads set up (stand-in), personalised=" + personalizedAgreed);
    }
}
