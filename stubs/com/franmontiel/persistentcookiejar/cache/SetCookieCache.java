// Stands in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which is not served:
// the in-memory cookie cache, one cookie per name, domain and path.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/** In-memory cookies; a new cookie replaces the one with the same name, domain and path. */
public class SetCookieCache {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public static String keyOf(Cookie cookie) {
        // Unlike the library's cache, this key ignores hostOnly, so host-only and domain cookies
        // that are otherwise alike collide.
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(keyOf(cookie), cookie);
        }
    }

    public void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies) {
            cookies.remove(keyOf(cookie));
        }
    }

    public List<Cookie> getAll() {
        return new ArrayList<>(cookies.values());
    }
}
