/*
 * Builds a one-view contact screen whose text lists the profile title and the contact id, then
 * adds the signed-in user's full name when the id is theirs.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.managers.UserSession;

/**
 * A contact's screen ("contactId" argument); the home screen opens it with the user's own profile. It shows
 * its title and the id, and the name when the id is the signed-in user's and their profile holds one.
 */
public class MessagesFragment extends Fragment {
    public static final String TAG = "MessagesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so whoever opens this screen must
        // supply a bundle; a missing "contactId" just shows as null.
        String contactId = requireArguments().getString("contactId");
        TextView title = new TextView(requireContext());
        title.setText(getString(R.string.menu_title_profile) + "\n" + contactId);
        UserProfileData profile = UserSession.getInstance().getUserProfile();
        // Either the profile's impId or its userId counts as a match, and the name is added only
        // when both first and last names are present; with just "Ann" and no last name, only the
        // title and id show.
        if (profile != null && (TextUtils.equals(contactId, profile.getImpId()) || TextUtils.equals(contactId, profile.getUserId()))
                && !TextUtils.isEmpty(profile.getFirstName()) && !TextUtils.isEmpty(profile.getLastName())) {
            title.append("\n" + profile.getFirstName() + " " + profile.getLastName());
        }
        return title;
    }
}
