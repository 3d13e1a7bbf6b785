/*
 * Gets one boolean: true when the location settings let the request go ahead.
 */
package org.belrito.iris.listener;

/** Told whether a location request could go ahead (location settings on). */
public interface ActivityCallback {
    void onResult(boolean success);
}
