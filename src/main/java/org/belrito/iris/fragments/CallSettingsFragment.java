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

/** The call settings screen: its title, then the configuration's call services, one a line with its state. */
public class CallSettingsFragment extends Fragment {
    public static final String TAG = "CallSettingsFragment";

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
        if (config != null && config.getServices() != null) {
            for (ServiceSettings service : config.getServices()) {
                int state = service.isVisible() ? R.string.call_settings_on : R.string.call_settings_off;
                text.append('\n').append(service.getName()).append(": ").append(getString(state));
            }
        }
        list.setText(text);
    }
}
