/*
 * Keeps delegates in registration order, each with an optional Handler for its looper, and fans a
 * notification out to all of them; register and unregister lock the map while notify works on a
 * copy.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands each notification to every registered delegate, posted to the looper it was registered
 * with, or on the calling thread when it was registered without one.
 */
class MultiCastDelegate<T> {
  /**
   * LinkedHashMap keeps registration order; registering a delegate again replaces its handler but
   * keeps its place.
   */
  private final Map<T, Handler> delegates = new LinkedHashMap<T, Handler>();

  interface Notification<T> {
    void notify(T delegate);
  }

  public synchronized void register(T delegate, Looper looper) {
    // A null looper stores a null handler, which notify reads as run on the caller's thread.
    delegates.put(delegate, looper != null ? new Handler(looper) : null);
  }

  public synchronized void unregister(T delegate) {
    delegates.remove(delegate);
  }

  protected void notify(final Notification<T> notification) {
    ArrayList<Map.Entry<T, Handler>> entries;
    synchronized (this) {
      // Copying under the lock lets delegates register or unregister while being notified, and
      // runs the callbacks without holding the lock.
      entries = new ArrayList<Map.Entry<T, Handler>>(delegates.entrySet());
    }
    for (Map.Entry<T, Handler> entry : entries) {
      final T delegate = entry.getKey();
      if (entry.getValue() == null) {
        notification.notify(delegate);
      } else {
        // A posted notification runs later on that looper, even if the delegate is unregistered
        // before then.
        entry.getValue().post(new Runnable() {
          @Override
          public void run() {
            notification.notify(delegate);
          }
        });
      }
    }
  }
}
