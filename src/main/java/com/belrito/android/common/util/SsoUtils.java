package com.belrito.android.common.util;

import android.content.Context;

import com.belrito.android.xsilibrary.sso.SsoEntry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers for the single sign-on (SSO) provider list.
 */
public class SsoUtils
{
    /**
     * Keeps the entries this device can use. No entry is ruled out yet, so all are kept.
     */
    public static Collection<SsoEntry> filterSsoList(Context context, ArrayList<SsoEntry> ssoList)
    {
        return new ArrayList<>(ssoList);
    }
}
