/*
 * Keeps cookies in a private SharedPreferences file, one string set per host, with each entry in
 * the cookie's toString form that Cookie.parse reads back. Loading and saving both skip expired
 * cookies.
 */
package com.elrifen.library.cookiestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 使用 SharedPreferences 按 host 保存 cookie; 未过期的 cookie 一直有效.
 */
public class PersistentCookieStore {
    public final SharedPreferences cookiePrefs;

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences("alfred-cookie", Context.MODE_PRIVATE);
    }

    /**
     * A new cookie replaces the stored one of the same name; expired cookies are dropped.
     */
    public synchronized void saveCookies(HttpUrl url, List<Cookie> cookies) {
        // Keyed by name and filled with the stored cookies first, so a new cookie of the same name
        // replaces the old one: with a=1 and b=2 stored and b=3 received, a=1 and b=3 are saved.
        Map<String, Cookie> byName = new LinkedHashMap<>();
        for (Cookie cookie : loadCookies(url)) byName.put(cookie.name(), cookie);
        for (Cookie cookie : cookies) byName.put(cookie.name(), cookie);
        Set<String> values = new HashSet<>();
        for (Cookie cookie : byName.values()) {
            if (cookie.expiresAt() > System.currentTimeMillis()) values.add(cookie.toString());
        }
        cookiePrefs.edit().putStringSet(url.host(), values).apply();
    }

    public synchronized List<Cookie> loadCookies(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        // A host with nothing stored gives the empty default set, and strings that fail to parse
        // are skipped.
        for (String value : cookiePrefs.getStringSet(url.host(), new HashSet<String>())) {
            Cookie cookie = Cookie.parse(url, value);
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) cookies.add(cookie);
        }
        return cookies;
    }
}
