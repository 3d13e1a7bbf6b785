package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/** A contact's screen ("contactId" argument); the home screen opens it with the user's own profile. */
public class MessagesFragment extends Fragment {
    public static final String TAG = "MessagesFragment";
}
