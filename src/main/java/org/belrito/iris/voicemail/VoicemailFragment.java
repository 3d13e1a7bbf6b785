/*
 * Shows the voicemail screen as a single text view holding the voicemail menu title, with no
 * layout file and no saved state to restore.
 */
package org.belrito.iris.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.redcentric.connect_mobile.R;

/** The voicemail screen: its title. */
public class VoicemailFragment extends Fragment {
    /**
     * Constant tag for callers that add or look up this fragment by tag.
     */
    public static final String TAG = "VoicemailFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built with the inflater's context so the text takes the host's theme; the fragment
        // manager attaches the returned view to the container.
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.menu_title_voicemail);
        return title;
    }
}
