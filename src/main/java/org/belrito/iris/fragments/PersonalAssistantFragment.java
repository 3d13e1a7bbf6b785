package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** The personal assistant settings. */
public class PersonalAssistantFragment extends Fragment {
    public static final String TAG = "PersonalAssistantFragment";
}
