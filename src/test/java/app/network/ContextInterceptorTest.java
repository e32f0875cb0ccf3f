/*
 * Logs in to a local BackendServer over plain OkHttp to get an access token. It then checks that a
 * client built with ContextInterceptor gets 401 from a protected endpoint until the application's
 * call id holds that token, and 200 afterwards.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.backend.BackendServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.s2.passerelle.zaltaro.app.android.application")
public class ContextInterceptorTest {

    @Test
    public void authenticatedRequestsCarryTheAccessToken() throws Exception {
        BackendServer backend = new BackendServer("127.0.0.1", 1883).start();
        try {
            // This is the user that the password grant below logs in as.
            backend.addUser("jane", "secret", "Jane", "Doe");
            OkHttpClient plain = new OkHttpClient();
            String login = new JSONObject().put("grant_type", "password").put("username", "jane")
                    .put("password", "secret").put("clientID", "c1").toString();
            String token;
            try (Response response = plain.newCall(new Request.Builder().url(backend.getUrl() + "/security/oauth/token")
                    .post(RequestBody.create(MediaType.get("application/json"), login)).build()).execute()) {
                token = new JSONObject(response.body().string()).getString("access_token");
            }

            ZaltaRoApplication app = new ZaltaRoApplication();
            // getApplicationContext is overridden so the interceptor reaches this
            // ZaltaRoApplication instance, whose call id the test sets.
            Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public Context getApplicationContext() {
                    return app;
                }
            };
            OkHttpClient auth = new OkHttpClient.Builder().addInterceptor(new ContextInterceptor(context)).build();
            Request settings = new Request.Builder().url(backend.getUrl() + "/user/settings").build();
            try (Response response = auth.newCall(settings).execute()) {
                assertEquals(401, response.code());
            }
            // The access token is stored as the call id, which the same interceptor then uses on
            // the next request.
            app.setCallId(token);
            try (Response response = auth.newCall(settings).execute()) {
                assertEquals(200, response.code());
            }
        } finally {
            // finally stops the server even when an assertion fails, so its port is free for later
            // tests.
            backend.stop();
        }
    }
}
