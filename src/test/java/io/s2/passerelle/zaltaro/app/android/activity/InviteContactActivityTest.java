/*
 * Tests the invite form with a user signed in through SignedInUser and a fresh
 * InviteContactActivity per test. fill types fixed first and last names and the given address,
 * then presses send. A valid address puts a mail in the backend's outbox, finishes the activity
 * with RESULT_OK and adds one external contact to the session's contact list. An invalid address
 * only marks the field.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.supportsquare.passerelle.zaltaro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InviteContactActivityTest {
    private SignedInUser signedIn;
    private InviteContactActivity activity;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedInUser();
        activity = Robolectric.buildActivity(InviteContactActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        signedIn.stop();
    }

    /**
     * Only the address varies between tests; the names typed here are the ones the contact list
     * check expects, joined with a space.
     */
    private void fill(String email) {
        ((EditText) activity.findViewById(R.id.invite_contact_firstname)).setText("Dan");
        ((EditText) activity.findViewById(R.id.invite_contact_lastname)).setText("Miller");
        ((EditText) activity.findViewById(R.id.invite_contact_email)).setText(email);
        activity.findViewById(R.id.invite_contact_button).performClick();
    }

    @Test
    public void sendsTheFormAndKeepsTheInvitedContact() throws Exception {
        // the reply address is the signed-in user's
        assertEquals("anna@example.com", ((EditText) activity.findViewById(R.id.invite_my_email)).getText().toString());
        fill("dan@example.com");
        // The send is asynchronous; the activity finishing marks its end.
        AppHost.waitFor(activity::isFinishing);

        // The last outbox entry is the newest mail.
        JsonObject mail = signedIn.backend.outbox.get(signedIn.backend.outbox.size() - 1);
        assertEquals("dan@example.com", mail.get("to").getAsString());
        assertEquals("anna@example.com", mail.get("replyEmail").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Contact> contacts = signedIn.app.getSessionManager().getContactList();
        assertEquals(1, contacts.size());
        assertTrue(contacts.get(0).isExternal());
        assertEquals("Dan Miller", contacts.get(0).getName());
    }

    @Test
    public void invalidEmailIsNotSent() throws Exception {
        fill("dan-at-example");
        AppHost.waitFor(() -> true);

        // All three checks must hold: the field shows an error, no mail reached the backend, and
        // the form stays open.
        assertNotNull(((EditText) activity.findViewById(R.id.invite_contact_email)).getError());
        assertTrue(signedIn.backend.outbox.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
