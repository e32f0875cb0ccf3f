/*
 * Walks the app from Splash under Robolectric against a fresh host whose backend has the user
 * anna/secret. Started activities are followed by hand. open pops the next intent an activity
 * started, asserts its class, builds that activity with the intent and settles the main looper.
 * Results of activities started for a result are delivered back with receiveResult. The first test
 * logs in through the form and opens contacts, invite, settings and the access-token QR screen.
 * The second test feeds the scanner an access token obtained separately and expects it to log anna
 * in.
 */
package io.s2.passerelle.zaltaro.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import io.s2.passerelle.zaltaro.app.android.activity.AuthenticateActivity;
import io.s2.passerelle.zaltaro.app.android.activity.ContactsActivity;
import io.s2.passerelle.zaltaro.app.android.activity.InviteContactActivity;
import io.s2.passerelle.zaltaro.app.android.activity.ScanActivity;
import io.s2.passerelle.zaltaro.app.android.activity.SecurityActivity;
import io.s2.passerelle.zaltaro.app.android.activity.SettingsActivity;
import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

/** From the start a user reaches login, contacts, invite, settings, the access-token QR; a scanned access token logs in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new host, so state from one test does not leak into another.
        host = new AppHost().start();
        host.backend.addUser("anna", "secret", "Anna", "Smith");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Twenty passes of 50 ms, about one second, let replies posted to the main looper run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Popping the intent consumes it: opening twice from the same activity needs two starts, and
     * if nothing was started the test fails with a message naming the source activity.
     */
    private static <T extends Activity> T open(Activity from, Class<T> expected) throws InterruptedException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        settle();
        return activity;
    }

    /** At a user's first login on the server. */
    private static void acceptTheTenantsTerms() throws Exception {
        // The terms dialog appears only after the login reply arrives, so the test waits for it
        // before pressing the positive button, which accepts the terms.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginLeadsToContactsAndEveryScreenOpens() throws Exception {
        // The controller is kept so that Splash can be resumed later in the test.
        ActivityController<Splash> splashController = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = splashController.get();
        SecurityActivity login = open(splash, SecurityActivity.class);

        ((EditText) login.findViewById(R.id.user)).setText("anna");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        acceptTheTenantsTerms();
        // Waits up to 50 settles, about 50 seconds, for the login screen to finish after the terms
        // are accepted.
        for (int i = 0; i < 50 && !login.isFinishing(); i++) {
            settle();
        }
        assertTrue(login.isFinishing());
        assertEquals("Anna", ZaltaRoApplication.getInstance().getCurrentUser().getFirstName());

        // Splash started the login screen for a result. Activities built separately are not
        // linked, so the login's result is handed back to Splash by hand, and Splash then starts
        // contacts.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(login).getResultIntent());
        ContactsActivity contacts = open(splash, ContactsActivity.class);
        contacts.findViewById(R.id.contacts_add).performClick();
        open(contacts, InviteContactActivity.class);

        // Splash is resumed as it would be when the user returns to it, before its buttons are
        // used.
        splashController.resume();
        splash.findViewById(R.id.splash_settings).performClick();
        open(splash, SettingsActivity.class);
        splash.findViewById(R.id.splash_authenticate).performClick();
        AuthenticateActivity qr = open(splash, AuthenticateActivity.class);
        // A drawable on the QR view shows that the access-token screen produced an image.
        assertNotNull(((ImageView) qr.findViewById(R.id.authenticate_qr)).getDrawable());
    }

    @Test
    public void withNobodyLoggedInAScannedAccessTokenOfAnotherDeviceLogsItsUserIn() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Discards the login intent so that the next open from Splash finds the stream activity.
        shadowOf(splash).getNextStartedActivity(); // the login form, left open
        splash.findViewById(R.id.splash_scan).performClick();
        StreamActivity stream = open(splash, StreamActivity.class);
        ScanActivity scanner = open(stream, ScanActivity.class);
        // the QR code that the other device's access-token screen shows
        String accessToken = host.request(host.logIn("anna", "secret"), "/user/accesstoken", null);
        scanner.handleResult(new Result(accessToken, null, null, BarcodeFormat.QR_CODE));
        // Hands the scanner's result code and intent back to the stream activity, which reacts by
        // starting Splash again.
        shadowOf(stream).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        Splash restarted = open(stream, Splash.class);
        SecurityActivity login = open(restarted, SecurityActivity.class);
        acceptTheTenantsTerms();
        // The restarted Splash leads to a login that runs without the form once the terms are
        // accepted. The test waits for it to finish before delivering its result.
        AppHost.waitFor(login::isFinishing);
        shadowOf(restarted).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        open(restarted, ContactsActivity.class);
        assertEquals("Anna", ZaltaRoApplication.getInstance().getCurrentUser().getFirstName());
    }
}
