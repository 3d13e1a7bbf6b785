package org.belrito.iris.directory;

import androidx.fragment.app.Fragment;

/** The directory (company contacts) screen. */
public class DirectoryFragment extends Fragment {
    public static final String TAG = "DirectoryFragment";

    /** The directory is loaded from the XSI server of a later issue: nothing to refresh yet. */
    public void onRefresh() {
    }

    public void reload() {
        onRefresh();
    }
}
