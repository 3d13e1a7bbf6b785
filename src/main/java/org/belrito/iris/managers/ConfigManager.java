package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;

/** Holds the configuration last fetched from the configuration server, and applies its branding. */
public class ConfigManager {

    private static ConfigManager instance;
    private static ConfigDetailsBean config;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** Keeps the configuration; its branding colours and words the screens from now on. */
    public static synchronized void applyConfig(ConfigDetailsBean configDetails) {
        config = configDetails;
        BrandingUtils.setBranding(configDetails != null ? configDetails.getBranding() : null);
        BrandingUtils.applyBranding(AppUtils.getAppContext());
    }

    public static synchronized ConfigDetailsBean getConfig() {
        return config;
    }
}
