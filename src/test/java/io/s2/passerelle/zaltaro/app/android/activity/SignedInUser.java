package io.s2.passerelle.zaltaro.app.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.backend.BackendServer;
import io.s2.passerelle.zaltaro.app.android.bean.User;

/**
 * Test set-up for the contact screens: the app's host (backend stand-in on loopback as its server), a
 * user signed in to it (token and user in the application, as after login).
 */
final class SignedInUser {
    final AppHost host;
    final BackendServer backend;
    final ZaltaRoApplication app;
    final User user = new User();

    /** Test classes run with a lazy application, which the host's start creates. */
    SignedInUser() throws Exception {
        this(new AppHost());
    }

    SignedInUser(AppHost host) throws Exception {
        this.host = host.start();
        backend = host.backend;
        app = (ZaltaRoApplication) host.application;
        BackendServer.Account me = backend.addUser("anna", "secret", "Anna", "Smith");
        app.setServerUrl(backend.getUrl());
        host.signIn("anna", "secret");
        user.setId(me.id);
        user.setEmail("anna@example.com");
        app.setUser(user);
    }

    /** Runs the main looper until the condition holds (replies come from background requests). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Counted, not timed: the sandbox's clock stands still while the looper is paused.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    void stop() throws Exception {
        host.stop();
    }
}
