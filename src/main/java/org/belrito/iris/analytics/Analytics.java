/*
 * Keeps one process-wide instance that turns screen views, events and deep-link results into
 * prefixed strings. Each string is logged at debug level and appended to an in-memory queue. All
 * writes go through the synchronized add, so entries from different threads land in one order.
 * clearQueue empties the queue under the same lock.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

/** Usage analytics: screens, events and deep links are logged and queued for sending. */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    private final List<String> queue = new ArrayList<>();
    private final Tracker tracker = new Tracker();
    private String callSource;

    /**
     * Created lazily on the first call; synchronized so that two threads cannot create two
     * instances.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }

    public void trackScreen(String screen) {
        add("screen: " + screen);
    }

    public void trackEvent(String event) {
        add("event: " + event);
    }

    public void logEvent(String category, String action) {
        add("event: " + category + " / " + action);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public synchronized void clearQueue() {
        queue.clear();
    }

    private synchronized void add(String entry) {
        AppLogger.debug(TAG, entry);
        queue.add(entry);
    }

    /** Logs deep links and their outcome. */
    public class Tracker {
        public void logDeepLink(String uri, String result) {
            add("deep link: " + uri + " -> " + result);
        }
    }
}
