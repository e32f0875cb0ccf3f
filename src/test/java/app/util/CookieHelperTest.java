/*
 * Checks CookieHelper against the app's cookie jar: with no cookies it produces nothing, and after
 * three cookies are saved, the Cookie header for a URL holds the unexpired cookies whose path
 * matches that URL.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CookieHelperTest {

    @Test
    public void requestCookieHeaderJoinsLiveNameValuePairs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpUrl url = HttpUrl.get("http://127.0.0.1:8080/support/api/security/oauth/token");
        assertNull(CookieHelper.getCookieHeaderForUri(context, "http://127.0.0.1:8080/support/api"));
        HttpURLConnection empty = (HttpURLConnection) new URL("http://127.0.0.1:8080/support/api/call/1").openConnection();
        CookieHelper.applyCookies(context, empty);
        // openConnection doesn't connect, so the request property is read straight off the unsent
        // connection.
        assertNull(empty.getRequestProperty("Cookie"));

        // gone has Max-Age=0, so it is expired on arrival and never appears in a header.
        CookieHelper.getCookieJar(context).saveFromResponse(url, Arrays.asList(
                Cookie.parse(url, "SESSION=abc; Path=/; HttpOnly"),
                Cookie.parse(url, "lang=de; Path=/support; Max-Age=3600"),
                Cookie.parse(url, "gone=1; Path=/; Max-Age=0")));

        // /support/api lies under both / and /support, so both live cookies match; HttpOnly
        // doesn't keep SESSION out.
        assertEquals("SESSION=abc; lang=de", CookieHelper.getCookieHeaderForUri(context, "http://127.0.0.1:8080/support/api"));
        // /other is outside /support, which leaves only SESSION.
        assertEquals("SESSION=abc", CookieHelper.getCookieHeaderForUri(context, "http://127.0.0.1:8080/other"));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080/support/api/call/1").openConnection();
        CookieHelper.applyCookies(context, conn);
        assertEquals("SESSION=abc; lang=de", conn.getRequestProperty("Cookie"));
    }
}
