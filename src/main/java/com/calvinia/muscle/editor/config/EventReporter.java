/*
 * Sends analytics events both to EventTracker and to an AnalyticsClient set through setReporter;
 * until it is set, every report method does nothing. Keys that start with "v_" or "p_" are also
 * sent again without the prefix through reportEvent, and normalizeKey turns spaces, apostrophes,
 * ampersands and hyphens into underscores before most keys are logged.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import sdk.common.analytics.AnalyticsClient;
import sdk.common.analytics.tracker.EventTracker;

public class EventReporter {
    private static AnalyticsClient reporter;

    public static void setReporter(AnalyticsClient reporter) {
        EventReporter.reporter = reporter;
    }

    public static void reportVersionEvent(String category, String version, String event) {
        // A null reporter or any empty argument skips the whole report.
        if (reporter != null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(version) && !TextUtils.isEmpty(event)) {
            try {
                // The length check requires at least three characters after the prefix; the
                // stripped version is reported as a category through reportEvent, and any
                // exception from that nested report is swallowed.
                if (version != null && version.length() > 4 && ("v_".equals(version.substring(0, 2)) || "p_".equals(version.substring(0, 2)))) {
                    String version2 = version.substring(2);
                    reportEvent(version2, event);
                }
            } catch (Exception e) {
            }
            String eventValue = normalizeKey(version);
            String eventName = normalizeKey(category);
            EventTracker.logEvent(eventValue, event);
            reporter.report(eventName, eventValue);
        }
    }

    public static void reportGpTotal(String event) {
        if (reporter != null && !TextUtils.isEmpty(event)) {
            String eventValue = normalizeKey(event);
            EventTracker.logTotal(eventValue);
            reporter.report("manlook_gp_total", eventValue);
        }
    }

    public static void reportEvent(String category, String event) {
        if (reporter != null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(event)) {
            try {
                // keys with a "v_" or "p_" prefix are also reported without the prefix
                if (category != null && category.length() > 4 && ("v_".equals(category.substring(0, 2)) || "p_".equals(category.substring(0, 2)))) {
                    String version = category.substring(2);
                    reportEvent(version, event);
                }
            } catch (Exception e) {
            }
            String eventValue = normalizeKey(category);
            EventTracker.logEvent(eventValue, event);
            reporter.report("manlook_gp_total", category);
        }
    }

    public static String normalizeKey(String key) {
        // Example: "Don't-Stop & Go" becomes "Don_t_Stop___Go"; a null key throws, so callers
        // check it first.
        return key.trim().replaceAll(" ", "_").replaceAll("'", "_").replaceAll("&", "_").replaceAll("-", "_");
    }

    /**
     * Only value and param are checked; key is passed to the reporter as given, without
     * normalizeKey.
     */
    public static void reportPlainEvent(String key, String value, String param) {
        if (reporter != null && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(param)) {
            try {
                if (value != null && value.length() > 4 && ("v_".equals(value.substring(0, 2)) || "p_".equals(value.substring(0, 2)))) {
                    String version = value.substring(2);
                    reportEvent(version, param);
                }
            } catch (Exception e) {
            }

            String eventValue = normalizeKey(value);
            EventTracker.logEvent(eventValue, param);
            reporter.report(key, value);
        }
    }
}
