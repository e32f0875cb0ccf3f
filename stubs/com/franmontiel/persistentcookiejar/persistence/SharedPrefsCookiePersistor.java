// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served): cookies kept in
// SharedPreferences as their Set-Cookie text, one entry per name, domain and path.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            String[] parts = String.valueOf(value).split("\n", 2);
            HttpUrl url = HttpUrl.parse(parts[0]);
            Cookie cookie = url != null && parts.length == 2 ? Cookie.parse(url, parts[1]) : null;
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            // The library stores each cookie Java-serialized as a hex string, so values it wrote
            // fail to parse here and loadAll skips them.
            editor.putString(key(cookie), "https://" + cookie.domain() + cookie.path() + "\n" + cookie);
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.apply();
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }
}
