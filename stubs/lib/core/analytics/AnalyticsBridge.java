// Stand-in for the framework's analytics hook: no library code here logs, so the tracker is not kept.
package lib.core.analytics;

import lib.common.analytics.AnalyticsTracker;

public final class AnalyticsBridge {

    private AnalyticsBridge() {
    }

    public static void setAnalytics(AnalyticsTracker analytics) {
    }
}
