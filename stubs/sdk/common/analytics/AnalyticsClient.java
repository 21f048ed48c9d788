// Stand-in for the analytics SDK's reporting client interface.
package sdk.common.analytics;

public interface AnalyticsClient {
    void report(String event, String value);
}
