package com.belrito.android.common.app;

import android.content.Context;
import android.os.UserManager;

import com.belrito.android.common.resources.R;

import org.belrito.iris.util.AppUtils;

/**
 * The app's build-time configuration: branding theme, secure screens, tablet layout and whether
 * the login details may be edited.
 */
public class AppConfig
{
    private static AppConfig instance;

    private final Branding branding = new Branding();

    public static synchronized AppConfig getInstance()
    {
        if (instance == null)
        {
            instance = new AppConfig();
        }
        return instance;
    }

    public Branding getBranding()
    {
        return branding;
    }

    /**
     * Whether screens with login details are marked secure (no screenshots), as the branding says.
     */
    public boolean isSecureScreen()
    {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.secure_screen);
    }

    public boolean isTablet()
    {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Login details are editable unless the device management's app restrictions say otherwise
     * ("loginEditable").
     */
    public boolean isLoginEditable()
    {
        Context context = AppUtils.getAppContext();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager.getApplicationRestrictions(context.getPackageName()).getBoolean("loginEditable", true);
    }

    /**
     * The branded look of the screens.
     */
    public static class Branding
    {
        public int getThemeResId(Context context)
        {
            return R.style.AppTheme;
        }
    }
}
