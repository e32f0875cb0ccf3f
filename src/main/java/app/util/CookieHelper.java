/*
 * Keeps one process-wide persistent cookie jar and exposes its cookies in three ways: through
 * cached OkHttp clients that use the jar directly, as a Cookie header string for HttpURLConnection
 * requests, and as copies pushed into the default java.net CookieManager. Every path goes through
 * getCookieJar, which builds the jar lazily with the Context of the first caller. The two clients
 * are also built once and cached, so the first caller fixes their timeouts and interceptor
 * Context.
 */
package app.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.network.ContextInterceptor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.apache.commons.collections4.CollectionUtils;

public abstract class CookieHelper {

    private static OkHttpClient plainClient;
    private static OkHttpClient authClient;
    /**
     * Shared by both clients and every header builder, so a cookie stored through one path is
     * visible to all the others.
     */
    private static PersistentCookieJar cookieJar;

    @NonNull
    public static PersistentCookieJar getCookieJar(Context context) {
        if (cookieJar == null) {
            // SetCookieCache holds cookies in memory and SharedPrefsCookiePersistor writes them to
            // shared preferences, so cookies survive a process restart.
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        }
        return cookieJar;
    }

    public static String getCookieHeaderForUri(Context context, String uriStr) {
        return buildCookieHeader(context, HttpUrl.get(URI.create(uriStr)));
    }

    public static String getCookieHeaderForUrl(Context context, URL url) {
        return buildCookieHeader(context, HttpUrl.get(url));
    }

    /**
     * Joins the cookies the jar returns for this URL as name=value pairs. For example, cookies a=1
     * and b=2 give "a=1; b=2". When nothing matches it returns null rather than an empty string,
     * and applyCookies relies on that null to skip the header.
     */
    public static String buildCookieHeader(Context context, HttpUrl url) {
        PersistentCookieJar cookieJar = getCookieJar(context);
        List<Cookie> cookies = cookieJar.loadForRequest(url);
        String result = null;
        if (!CollectionUtils.isEmpty(cookies)) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (Cookie cookie : cookies) {
                // The first flag puts the separator only between entries, never before the first
                // one.
                if (!first) {
                    builder.append("; ");
                }
                first = false;
                String cookieHeader = cookie.name() + "=" + cookie.value();
                builder.append(cookieHeader);
            }
            result = builder.toString();
        }
        return result;
    }

    public static OkHttpClient getPlainClient(Context context) {
        if (plainClient == null) {
            // The plain client has a 3 s connect timeout, a 30 s read timeout and no interceptor.
            plainClient = new OkHttpClient().newBuilder()
                .cookieJar(getCookieJar(context))
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .build();
        }
        return plainClient;
    }

    @NonNull
    public static OkHttpClient getAuthClient(Context context) {
        if (authClient == null) {
            // Same jar and connect timeout as the plain client, but with a shorter 20 s read
            // timeout, and every request passes through ContextInterceptor.
            authClient = new OkHttpClient().newBuilder()
                .cookieJar(getCookieJar(context))
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .addInterceptor(new ContextInterceptor(context))
                .build();
        }
        return authClient;
    }

    public static void applyCookies(Context context, HttpURLConnection conn) {
        // Uses the connection's own URL and must run before the connection connects, because
        // request properties cannot be added after that.
        String cookieHeader = getCookieHeaderForUrl(context, conn.getURL());
        if (cookieHeader != null) {
            conn.addRequestProperty("Cookie", cookieHeader);
        }
    }

    public static void syncCookiesToSystem(Context context, String serverUrl) {
        PersistentCookieJar cookieJar = getCookieJar(context);

        HttpUrl url = HttpUrl.get(URI.create(serverUrl));

        List<Cookie> cookies = cookieJar.loadForRequest(url);
        if (!CollectionUtils.isEmpty(cookies)) {
            // The cast assumes any installed default handler is a CookieManager. When there is no
            // default, a new manager is created and installed for the whole process.
            CookieManager cookieHandler = (CookieManager) CookieHandler.getDefault();
            if (cookieHandler == null) {
                cookieHandler = new CookieManager();
                CookieHandler.setDefault(cookieHandler);
            }
            CookieStore systemCookies = cookieHandler.getCookieStore();
            for (Cookie cookie : cookies) {
                // Only name, value, domain, path and the secure flag are copied. Expiry and other
                // attributes of the OkHttp cookie are not carried over.
                HttpCookie castedCookie = new HttpCookie(cookie.name(), cookie.value());
                castedCookie.setDomain(cookie.domain());
                castedCookie.setPath(cookie.path());
                castedCookie.setSecure(cookie.secure());
                // Every copy is filed under the serverUrl URI, whatever the cookie's own domain
                // is.
                systemCookies.add(url.uri(), castedCookie);
            }
        }
    }
}
