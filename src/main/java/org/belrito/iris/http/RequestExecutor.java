package org.belrito.iris.http;

/** Runs server requests in the background; they come with the server client of a later issue, so nothing runs yet. */
public class RequestExecutor {

    public static void shutdown() {
    }

    public static void clearCache() {
    }
}
