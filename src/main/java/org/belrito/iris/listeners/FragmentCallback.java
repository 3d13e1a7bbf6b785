package org.belrito.iris.listeners;

/** Callback from a fragment to its host. */
public interface FragmentCallback {
}
