package org.belrito.iris.voicemail;

import androidx.fragment.app.Fragment;

/** The voicemail screen. */
public class VoicemailFragment extends Fragment {
    public static final String TAG = "VoicemailFragment";
}
