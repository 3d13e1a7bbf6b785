/*
 * Reuses the calls list unchanged and adds reload(), which starts the same fetch as refresh().
 */
package org.belrito.iris.fragments;

/** The call history: the calls list, as the recent calls screen shows it. */
public class CallHistoryFragment extends CallsFragment {
    public static final String TAG = "CallHistoryFragment";

    public void reload() {
        reloadCalls();
    }
}
