package org.belrito.iris.managers;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

/** Holds the configuration last fetched from the configuration server. */
public class ConfigManager {

    private static ConfigManager instance;
    private static ConfigDetailsBean config;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public static synchronized void applyConfig(ConfigDetailsBean configDetails) {
        config = configDetails;
    }

    public static synchronized ConfigDetailsBean getConfig() {
        return config;
    }
}
