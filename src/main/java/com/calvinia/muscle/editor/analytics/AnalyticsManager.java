/*
 * Singleton that forwards events to Firebase Analytics. init must run first; until then both
 * logEvent methods silently drop events.
 */
package com.calvinia.muscle.editor.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.common.analytics.AnalyticsTracker;

public class AnalyticsManager implements AnalyticsTracker {

    /**
     * This is static and set only by init; it is the null check every logEvent call depends on.
     */
    private static FirebaseAnalytics analytics;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void attach(Context context) {
    }

    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(String tag) {
        if (analytics == null) {
            return;
        }
        analytics.logEvent(tag, null);
    }

    @Override
    public void logEvent(String s, String value) {
        if (analytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // Three tags map to fixed event names, with the value stored under the tag itself. Any
        // other tag becomes the event name, with the value under "content_type". Example:
        // ("share", "photo") logs event "share" with content_type=photo.
        if ("manlook_gp_total".equals(s)) {
            bundle.putString("manlook_gp_total", value);
            analytics.logEvent("GP安卓_总计_行为模型", bundle);
        } else if ("manlook_gp".equals(s)) {
            bundle.putString("manlook_gp", value);
            analytics.logEvent("GP安卓_行为模型", bundle);
        } else if ("manlook_gp_photo".equals(s)) {
            bundle.putString("manlook_gp_photo", value);
            analytics.logEvent("GP安卓_图片_行为模型", bundle);
        } else {
            bundle.putString("content_type", value);
            analytics.logEvent(s, bundle);
        }
    }

    /**
     * The holder class loads on the first getInstance call, which creates the one instance lazily
     * without locking.
     */
    private static final class SingletonHolder {
        private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }

}
