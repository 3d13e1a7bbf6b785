/*
 * Holds one session-wide map behind a lazily made singleton; clear empties the map while the same
 * instance stays in use.
 */
package org.belrito.iris.util;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the signed-in session only. */
public class SessionCache {
    private static SessionCache instance;

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    /**
     * Synchronized on the instance, so it cannot interleave with other synchronized access to the
     * map.
     */
    public synchronized void clear() {
        values.clear();
    }
}
