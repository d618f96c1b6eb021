/*
 * Connects okhttp's cookie handling to a PersistentCookieStore: cookies from each response are
 * merged into the store under the url's host, and each request gets that host's unexpired cookies.
 */
package com.elrifen.library.cookiejar;

import com.elrifen.library.cookiestore.PersistentCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie 管理, 交给 cookieStore 保存和读取.
 */
public class CookieJarImpl implements CookieJar {
    public final PersistentCookieStore cookieStore;

    public CookieJarImpl(PersistentCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.saveCookies(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.loadCookies(url);
    }
}
