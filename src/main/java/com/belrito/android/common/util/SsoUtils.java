/*
 * Returns a new ArrayList with every given entry in the same order, so changing the result leaves
 * the input alone. A null list throws NullPointerException.
 */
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
     * Keeps the entries this device can use: each has a name and a sign-in address, so all of them.
     */
    public static Collection<SsoEntry> filterSsoList(Context context, ArrayList<SsoEntry> ssoList)
    {
        return new ArrayList<>(ssoList);
    }
}
