/*
 * Views that carry a timestamp and can be told whether to show a day view.
 */
package org.belrito.iris.interfaces;

public interface TimedDayView {
    void setShowDayView(boolean showDayView);

    long getTimeStamp();
}
