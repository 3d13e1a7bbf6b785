/*
 * Lists the call services that the stored configuration marks visible, one name a line, under the
 * screen title in a single text view built in code. refresh() rebuilds the text from the
 * configuration as it reads at that moment. Callers can therefore run it again after the
 * configuration changes.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.util.AppUtils;

/** The call settings screen: its title, then the call services the configuration makes visible, one a line by name. */
public class CallSettingsFragment extends Fragment {
    public static final String TAG = "CallSettingsFragment";

    /**
     * Null until onCreateView runs. refresh() does nothing while it is null.
     */
    private TextView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new TextView(requireContext());
        refresh();
        return list;
    }

    /** Shows the services of the configuration as it stands now. */
    public void refresh() {
        if (list == null) {
            return;
        }
        StringBuilder text = new StringBuilder(getString(R.string.menu_title_call_settings));
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // With no configuration, or one with no services, only the title is shown.
        if (config != null && config.getServices() != null) {
            for (ServiceSettings service : config.getServices()) {
                if (service.isVisible()) {
                    text.append('\n').append(service.getName());
                }
            }
        }
        list.setText(text);
    }
}
