/*
 * Getters only and no constructor, so all three strings stay null unless they are filled from
 * outside. The type is a plain string that nothing here parses.
 */
package com.belrito.android.umslibrary.model;

/**
 * A parameter the server asks the web call settings page to receive: key, value and value type.
 */
public class CallSettingParameter
{
    private String key;
    private String value;
    private String type;

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public String getType()
    {
        return type;
    }
}
