package org.belrito.iris.location;

/** Listens for changes of the location service state. */
public interface LocationStateListener {
}
