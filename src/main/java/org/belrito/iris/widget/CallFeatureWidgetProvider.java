/*
 * Redraws every placed call feature widget from one sign-in state and wires its button to the home
 * screen.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The home-screen widget for call features. It shows the sign-in state the app sends with its update
 * ("state" 1 = signed in, 2 = signed out); an update without one (a widget just placed) shows whether
 * the user is signed in. Its settings button opens the home screen's Call settings.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    /**
     * Lasts for one broadcast only: the framework creates a provider for each broadcast, and
     * onReceive sets this before the base class dispatches to onUpdate.
     */
    private int state;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before super.onReceive, because the base class calls onUpdate from there; 0 when
        // the intent has no "state" extra.
        state = intent.getIntExtra("state", 0);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // E.g. state 1 shows signed in, 2 signed out, and 0 asks AppUtils; any other value also
        // counts as signed out.
        boolean signedIn = state == 0 ? AppUtils.isLoggedIn() : state == 1;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature);
        views.setTextViewText(R.id.widget_state, context.getString(signedIn ? R.string.widget_signed_in : R.string.widget_signed_out));
        Intent settings = new Intent(context, HomeScreenActivity.class).setAction("widget_settings");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every widget;
        // recent Android versions require the mutability flag to be given.
        views.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(context, 0, settings,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // One RemoteViews goes to all the given ids, so every placed widget shows the same state.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
