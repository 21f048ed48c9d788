// Stand-in for the framework's analytics tracker interface; as a reporting client it routes
// report() to its own logEvent.
package lib.common.analytics;

import sdk.common.analytics.AnalyticsClient;

public interface AnalyticsTracker extends AnalyticsClient {
    void logEvent(String tag);

    void logEvent(String tag, String value);

    @Override
    default void report(String event, String value) {
        logEvent(event, value);
    }
}
