package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The chat-head service shown over other apps for incoming messages; the home screen stops it. */
public class IMHeadService extends Service {

    /** A started service: it cannot be bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
