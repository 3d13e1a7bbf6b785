package org.belrito.iris.widget;

import android.appwidget.AppWidgetProvider;

/** The home-screen widget for call features. */
public class CallFeatureWidgetProvider extends AppWidgetProvider {
}
