// Stand-in for the framework's analytics hook: library code logs through the tracker the app sets.
package lib.core.analytics;

import lib.common.analytics.AnalyticsTracker;

public final class AnalyticsBridge {
    private static volatile AnalyticsTracker analytics;

    private AnalyticsBridge() {
    }

    public static void setAnalytics(AnalyticsTracker analytics) {
        AnalyticsBridge.analytics = analytics;
    }
}
