package io.s2.passerelle.zaltaro.app.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import app.util.CookieHelper;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.backend.BackendServer;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test set-up for the contact screens: the app's host (backend stand-in on loopback as its server), a
 * user signed in to it (token and user in the application, as after login) and the user service
 * bound as the screens bind it.
 */
final class SignedInUser {
    final AppHost host;
    final BackendServer backend;
    final ZaltaRoApplication app;
    final User user = new User();

    /** Test classes run with a lazy application, which the host's start creates. */
    SignedInUser() throws Exception {
        host = new AppHost().start();
        backend = host.backend;
        app = (ZaltaRoApplication) host.application;
        // the app builds its HTTP clients once per process, for its one application; each test
        // has a new application
        for (String name : new String[]{"plainClient", "authClient", "cookieJar"}) {
            Field field = CookieHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        BackendServer.Account me = backend.addUser("anna", "secret", "Anna", "Smith");
        app.setServerUrl(backend.getUrl());
        String body = "{\"grant_type\":\"password\",\"username\":\"anna\",\"password\":\"secret\",\"clientID\":\"test\"}";
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(backend.getUrl() + "/security/oauth/token")
                .post(RequestBody.create(MediaType.get("application/json"), body)).build()).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            app.setCallId(reply.get("access_token").getAsString());
        }
        user.setId(me.id);
        user.setEmail("anna@example.com");
        UserService service = Robolectric.buildService(UserService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UserService.class),
                service.onBind(new Intent(app, UserService.class)));
        app.setUser(user);
    }

    /** Runs the main looper until the condition holds (replies come from background requests). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    void stop() throws Exception {
        host.stop();
    }
}
