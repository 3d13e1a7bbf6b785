package com.belrito.android.common.app;

import com.belrito.android.common.util.ThemeProvider;
import com.cisco.uc.Contact;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide access to the theme and to the chat contacts known by id. The chat layer registers
 * contacts as it learns them; a mention of an unknown id finds null.
 */
public class AppManager
{
    private static final AppManager instance = new AppManager();

    private final ThemeProvider         themeProvider = new ThemeProvider();
    private final Map<String, Contact>  contacts      = new HashMap<>();

    public static AppManager getInstance()
    {
        return instance;
    }

    public ThemeProvider getThemeProvider()
    {
        return themeProvider;
    }

    public synchronized void putContact(String id, Contact contact)
    {
        contacts.put(id, contact);
    }

    public synchronized Contact findContact(String id)
    {
        return contacts.get(id);
    }
}
