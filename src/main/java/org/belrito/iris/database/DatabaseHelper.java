/*
 * Single shared access point to the app's local SQLite databases, created lazily and used to wipe
 * them all.
 */
package org.belrito.iris.database;

import android.content.Context;

/** The app's local databases. */
public class DatabaseHelper {
    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /** Deletes every database of the app, so nothing of the signed-out user stays. */
    public void clearAll() {
        // databaseList names every database the app created in its private storage.
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }
}
