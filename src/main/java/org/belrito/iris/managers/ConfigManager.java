/*
 * Keeps one configuration object in a static field and, each time one is applied, replaces the
 * screens' branding and stores its contact-sync flag and chat client settings in the preferences.
 * applyConfig and getConfig are static and synchronized on the class, so a caller of getConfig
 * waits until an applyConfig already running has finished its branding and preference steps.
 */
package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.util.Preferences;

import java.util.HashMap;

/**
 * Holds the configuration last fetched from the configuration server and applies its branding; the chat
 * client's settings in it are stored where the chat's connect reads them.
 */
public class ConfigManager {

    private static ConfigManager instance;
    /**
     * Shared by all callers; null until the first applyConfig, and null again after
     * applyConfig(null).
     */
    private static ConfigDetailsBean config;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Keeps the configuration; its branding colours and words the screens from now on, and one that arrives
     * also turns the device-contacts sync setting on or off.
     */
    public static synchronized void applyConfig(ConfigDetailsBean configDetails) {
        config = configDetails;
        // The earlier configuration's branding goes: one without branding shows the app's own colours and words.
        BrandingUtils.clearColorOverrides();
        BrandingUtils.setTextOverrides(new HashMap<>());
        // A null configuration passes null branding, so applyBranding then works from the
        // overrides just cleared.
        BrandingUtils.setBranding(configDetails != null ? configDetails.getBranding() : null);
        BrandingUtils.applyBranding(AppUtils.getAppContext());
        // A null configuration leaves the earlier contact-sync flag and chat client settings in
        // the preferences as they were; only the held config and the branding are reset.
        if (configDetails != null) {
            Preferences.putBoolean("contact_sync_enabled", configDetails.isContactSyncEnabled());
            Preferences.getInstance().setChatClient(configDetails.getClientId(), configDetails.getClientSecret(),
                    configDetails.getCiUrl());
        }
    }

    public static synchronized ConfigDetailsBean getConfig() {
        return config;
    }
}
