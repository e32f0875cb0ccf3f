/*
 * Tests the login, token and settings screens against a BackendServer. Each test starts a host,
 * adds one account and points the app at the backend URL. loginForm types credentials, ticks
 * remember and presses login. Tests then answer the tenant's GDPR dialog through
 * SignedInUser.answer and poll with AppHost.waitFor. tearDown disconnects MQTT before stopping the
 * host, because a login sets the app up for the broker.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static io.s2.passerelle.zaltaro.app.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.preference.ServerPreference;
import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;
import io.s2.passerelle.zaltaro.backend.BackendServer;
import io.supportsquare.passerelle.zaltaro.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login, token and settings screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreensTest {
    private AppHost host;
    private BackendServer backend;
    private ZaltaRoApplication app;
    private BackendServer.Account anna;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        backend = host.backend;
        anna = backend.addUser("anna", "secret", "Anna", "Berg");
        app = (ZaltaRoApplication) host.application;
        app.setServerUrl(backend.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        app.disconnectMqtt();
        host.stop();
    }

    private SecurityActivity loginForm(String user, String password) throws Exception {
        SecurityActivity activity = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // One click on the remember box; the stored user name checked later depends on it.
        activity.findViewById(R.id.login_remember).performClick();
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void loginFormLogsInAndRemembers() throws Exception {
        SecurityActivity activity = loginForm("anna", "secret");
        // "GDPR" is the dictionary key of the terms text; the login only finishes once the dialog
        // is answered.
        SignedInUser.answer(backend, "GDPR", DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Anna", app.getCurrentUser().getFirstName());
        assertNotNull(app.getCallId());
        // After login the app holds a call id, the backend's EXPIRES_IN as its result code, and
        // the broker's host for MQTT.
        assertEquals(BackendServer.EXPIRES_IN, app.getResultCode());
        assertEquals(host.broker.host(), app.getMqttHost());
        // The user name is stored per server, under the server URL plus "/username".
        SecurePreferences prefs = new SecurePreferences(app, "sec_prefs", app.getSecurePrefKey(), true);
        assertEquals("anna", prefs.getString(backend.getUrl() + "/username"));
    }

    @Test
    public void theTenantsTermsAreAskedAtTheFirstLoginOnlyAndTheirAcceptanceReachesTheUserSettings() throws Exception {
        loginForm("anna", "secret");
        SignedInUser.answer(backend, "GDPR", DialogInterface.BUTTON_POSITIVE);
        // The flag is read inside the backend's monitor, because it is set while the backend
        // serves the login, not on the test thread.
        waitFor(() -> {
            synchronized (backend) {
                return anna.gdprAccepted;
            }
        });
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // A second login finishes while the latest dialog is still the first one's, which shows
        // that no terms dialog was raised again.
        waitFor(loginForm("anna", "secret")::isFinishing);
        assertSame(terms, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningTheTermsLogsOutWithABlockingErrorAndKeepsTheCredentials() throws Exception {
        SecurityActivity activity = loginForm("anna", "secret");
        SignedInUser.answer(backend, "GDPR", DialogInterface.BUTTON_NEGATIVE);
        waitFor(activity::isFinishing);
        // Declining leaves no current user and sets a blocking session error with the
        // gdpr_not_accepted text. The remembered user name is still kept.
        assertNull(app.getCurrentUser());
        assertEquals(app.getString(R.string.gdpr_not_accepted), app.getSessionError().getMessage());
        assertTrue(app.getSessionError().isBlocking());
        SecurePreferences prefs = new SecurePreferences(app, "sec_prefs", app.getSecurePrefKey(), true);
        assertEquals("anna", prefs.getString(backend.getUrl() + "/username"));
    }

    @Test
    public void wrongPasswordIsMarked() throws Exception {
        SecurityActivity activity = loginForm("anna", "wrong");
        EditText password = activity.findViewById(R.id.password);
        // The error appears on the password field once the backend rejects the login, and no user
        // is set.
        waitFor(() -> password.getError() != null);
        assertNull(app.getCurrentUser());
    }

    @Test
    public void tokenScreenShowsTheAccessTokenAsQrCode() throws Exception {
        loginForm("anna", "secret");
        // The token screen needs a signed-in user, so it is only built after login. Its QR image
        // is then filled asynchronously.
        waitFor(() -> app.getCurrentUser() != null);
        AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        ImageView qr = activity.findViewById(R.id.authenticate_qr);
        waitFor(() -> qr.getDrawable() != null);
    }

    @Test
    public void settingsEditTheServerList() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server", backend.getUrl() + "||http://other").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.settings_container);
        ServerPreference server = (ServerPreference) fragment.findPreference("server");
        assertEquals(app.getString(R.string.server_summary) + "\n" + backend.getUrl(), server.getSummary().toString());

        server.showDialog(null);
        AlertDialog dialog = (AlertDialog) server.getDialog();
        ((EditText) dialog.findViewById(R.id.server)).setText("http://new");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted, so the preference and summary are updated
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Trace: [backend, other] becomes [new, other, new]. The first entry is replaced by the
        // new URL, and the new URL is also appended at the end.
        assertEquals("http://new||http://other||http://new",
                PreferenceManager.getDefaultSharedPreferences(app).getString("server", null));
        assertEquals(app.getString(R.string.server_summary) + "\nhttp://new", server.getSummary().toString());
    }
}
