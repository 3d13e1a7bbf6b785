package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.MessageCounter;

/**
 * The chat head shown over other apps while the app is in the background: the number of unread chats, when
 * there are any and the user lets the app draw over others; a tap opens the app. The home screen stops it.
 */
public class IMHeadService extends Service {

    private TextView head;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int unread = MessageCounter.getInstance().getCount();
        if (head == null && unread > 0 && Settings.canDrawOverlays(this)) {
            head = new TextView(this);
            head.setText(String.valueOf(unread));
            head.setOnClickListener(v -> startActivity(new Intent(this, HomeScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
            getSystemService(WindowManager.class).addView(head, new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (head != null) {
            getSystemService(WindowManager.class).removeView(head);
            head = null;
        }
        super.onDestroy();
    }

    /** A started service: it cannot be bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
