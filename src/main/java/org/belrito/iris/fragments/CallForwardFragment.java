package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.redcentric.connect_mobile.R;

/** The call-forwarding screen: its title. */
public class CallForwardFragment extends BaseFragment {
    public static final String TAG = "CallForwardFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return titleView(R.string.menu_title_call_forward);
    }
}
