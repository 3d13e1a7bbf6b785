package org.belrito.iris.http;

/** Runs server requests in the background: the calls of the app's HTTP client (ApiClient's). */
public class RequestExecutor {

    /** Cancels the requests still running or waiting (the signed-out user's). */
    public static void shutdown() {
        ApiClient.getInstance().getHttpClient().dispatcher().cancelAll();
    }

    /** Closes the connections kept for reuse. */
    public static void clearCache() {
        ApiClient.getInstance().getHttpClient().connectionPool().evictAll();
    }
}
