// Stand-in for the analytics SDK's event tracker: counts events in memory, sends nothing.
package sdk.common.analytics.tracker;

import java.util.HashMap;
import java.util.Map;

public final class EventTracker {
    private static final Map<String, Integer> counts = new HashMap<>();

    private EventTracker() {
    }

    public static synchronized void logEvent(String event, String value) {
        counts.merge(event + "/" + value, 1, Integer::sum);
    }

    public static synchronized void logTotal(String event) {
        counts.merge(event, 1, Integer::sum);
    }
}
