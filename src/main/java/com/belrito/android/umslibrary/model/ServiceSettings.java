/*
 * Getters only, so the name stays null and the visibility false unless they are filled from
 * outside.
 */
package com.belrito.android.umslibrary.model;

/**
 * A call service the web call settings page shows or hides.
 */
public class ServiceSettings
{
    private String name;
    private boolean visible;

    public String getName()
    {
        return name;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
