package org.belrito.iris.datamodel;

/** A notification shown in the app's notification panel. */
public class NotificationItem {
}
