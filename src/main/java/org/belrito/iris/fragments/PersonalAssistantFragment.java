package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.redcentric.connect_mobile.R;

/** The personal assistant settings: the screen's title. */
public class PersonalAssistantFragment extends BaseFragment {
    public static final String TAG = "PersonalAssistantFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return titleView(R.string.menu_title_personal_assistant);
    }
}
