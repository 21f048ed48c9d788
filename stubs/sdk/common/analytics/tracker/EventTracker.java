// Stand-in for the analytics SDK's event tracker: records nothing, sends nothing.
package sdk.common.analytics.tracker;

public final class EventTracker {

    private EventTracker() {
    }

    public static void logEvent(String event, String value) {
    }

    public static void logTotal(String event) {
    }
}
