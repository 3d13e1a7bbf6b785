package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** The new call screen: contacts to call. */
public class ContactsFragment2 extends Fragment {
    public static final String TAG = "ContactsFragment2";

    /** Back leaves this screen: its back stack entry is popped. */
    public void handleBack() {
        getParentFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
