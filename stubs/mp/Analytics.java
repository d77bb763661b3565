/*
 * Stand-in for the analytics service: each event is written to android.util.Log under the tag
 * "Analytics" instead of being sent.
 */
package mp;

import java.util.Map;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String event) {
        android.util.Log.i(TAG, event);
    }

    public static void logEvent(String event, Map parameters) {
        android.util.Log.i(TAG, event + " " + parameters);
    }
}
