/*
 * Both methods act on the one OkHttpClient held by ApiClient, and calling either builds that
 * client if it was never built or was reset.
 */
package org.belrito.iris.http;

/** Cancels the app HTTP client's (ApiClient's) requests and closes its pooled connections. */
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
