/*
 * Tests ContactsActivity against a SignedInUser fixture, whose backend gets two more users in
 * setUp: bob with a phone number, and carol. The search helper types a query into the SearchView
 * and waits until the list's adapter has rows. getPopup reads the adapter's popupMenu field by
 * reflection, which lets the tests press the popup's buttons. The tests cover how a match is
 * shown, search after recreation, an SMS invitation, favourites and recent contacts surviving a
 * new session via initialize(), and calling a favourite once the broker reports it online.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.contacts.ContactListManager;
import app.zaltaro.contacts.ContactsAdapter;
import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.OtherApp;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.supportsquare.passerelle.zaltaro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsActivityTest {
    private SignedInUser signedIn;
    private ContactsActivity activity;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedInUser();
        // Only bob has a phone number, so only bob's popup can offer an SMS invitation. A search
        // for "bob" does not match carol.
        signedIn.backend.addUser("bob", "pw", "Bob", "Builder").phoneNumber = "+49 151 2345678";
        signedIn.backend.addUser("carol", "pw", "Carol", "Jones");
        activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        signedIn.stop();
    }

    private ContactsAdapter search(String text) throws Exception {
        SearchView searchView = activity.findViewById(R.id.contacts_search);
        ListView list = activity.findViewById(R.id.contacts_list);
        // Passing false only changes the query text without submitting it. The results arrive
        // asynchronously.
        searchView.setQuery(text, false);
        // A search that matches nobody never satisfies this condition.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return (ContactsAdapter) list.getAdapter();
    }

    @Test
    public void searchShowsTheServersMatches() throws Exception {
        ContactsAdapter adapter = search("bob");

        assertEquals(1, adapter.getCount());
        // the row as the list shows it; its binding sets the presence icons on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = ((ListView) activity.findViewById(R.id.contacts_list)).getChildAt(0);
        assertEquals("Bob Builder", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // an unknown presence shows the offline icon
        assertEquals(View.GONE, row.findViewById(R.id.contact_online).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.contact_offline).getVisibility());
        // the shown results are the session's external contacts
        assertEquals(1, ContactListManager.getExternalContactMap(signedIn.app.getSessionManager()).size());
    }

    @Test
    public void searchStillShowsTheMatchesOnARecreatedScreen() throws Exception {
        // recreate destroys the first instance and builds a new one, so the search runs on the
        // rebuilt screen.
        activity = Robolectric.buildActivity(ContactsActivity.class).setup().recreate().get();

        assertEquals(1, search("bob").getCount());
    }

    @Test
    public void aContactWithAPhoneNumberIsInvitedBySms() throws Exception {
        ContactsAdapter adapter = search("bob");
        // The popup needs an anchor row. getView with a null convertView creates one, and the
        // popup is kept in the adapter's popupMenu field, which getPopup reads.
        adapter.showContactPopup(activity, adapter.getItem(0), adapter.getView(0, null, activity.findViewById(R.id.contacts_list)));
        View sms = getPopup(adapter).getSmsButton();
        assertEquals(View.VISIBLE, sms.getVisibility());
        sms.performClick();
        AppHost.waitFor(() -> {
            // The outbox is read while holding the backend's monitor, because the invitation is
            // added on a thread other than the test's.
            synchronized (signedIn.backend) {
                return !signedIn.backend.outbox.isEmpty();
            }
        });
        JsonObject invitation = signedIn.backend.outbox.get(0);
        assertEquals("sms", invitation.get("channel").getAsString());
        assertEquals("+49 151 2345678", invitation.get("phoneNumber").getAsString());
    }

    @Test
    public void toggledFavouriteIsStoredAndReloaded() throws Exception {
        ContactsAdapter adapter = search("bob");
        Contact bob = adapter.getItem(0);
        View row = adapter.getView(0, null, activity.findViewById(R.id.contacts_list));
        adapter.showContactPopup(activity, bob, row);
        ContactsAdapter.ContactPopupMenu menu = getPopup(adapter);
        // The first click stars bob.
        menu.getFavouriteButton().performClick();

        ContactListManager manager = signedIn.app.getSessionManager();
        assertTrue(manager.isStarred(bob));
        // a new session reads the stored favourites and fetches them from the server
        manager.initialize();
        assertTrue(manager.isStarred(bob));
        AppHost.waitFor(() -> manager.getContactList().size() == 1);
        assertEquals(bob.getUserId(), manager.getContactList().get(0).getUserId());

        // A second click unstars bob, and after another initialize he stays unstarred, so the
        // removal was stored too.
        menu.getFavouriteButton().performClick();
        manager.initialize();
        assertFalse(manager.isStarred(bob));
    }

    @Test
    public void recentContactsKeepTheFiveNewestAcrossSessions() throws Exception {
        ContactListManager manager = signedIn.app.getSessionManager();
        Set<String> newest = new HashSet<>();
        // Six users are added oldest first. user0 is left out of the expected set because only the
        // five newest, user1 to user5, should remain.
        for (int i = 0; i < 6; i++) {
            User user = new User();
            user.setId(signedIn.backend.addUser("user" + i, "pw", "User", "No" + i).id);
            manager.addRecentContact(new Contact(user));
            if (i > 0) {
                newest.add(user.getId());
            }
        }
        assertEquals(5, manager.getRecentContactList().size());

        manager.initialize();
        // After initialize the list refills asynchronously. The ids are compared as sets, so their
        // order does not matter.
        AppHost.waitFor(() -> manager.getRecentContactList().size() == 5);
        Set<String> reloaded = new HashSet<>();
        for (Contact contact : manager.getRecentContactList()) {
            reloaded.add(contact.getUserId());
        }
        assertEquals(newest, reloaded);
    }

    @Test
    public void aFavouriteWhoComesOnlineCanBeCalled() throws Exception {
        // The signed-in user connects to the broker before dave exists, so that dave's presence
        // can reach it later.
        signedIn.connect();
        OtherApp dave = new OtherApp(signedIn.host, "dave", "Dave");
        ContactsAdapter adapter = search("dave");
        Contact contact = adapter.getItem(0);
        View row = adapter.getView(0, null, activity.findViewById(R.id.contacts_list));
        adapter.showContactPopup(activity, contact, row);
        ContactsAdapter.ContactPopupMenu menu = getPopup(adapter);
        // The call button stays hidden while dave's presence is unknown.
        assertEquals(View.GONE, menu.getCallButton().getVisibility());
        // a favourite's presence is followed
        menu.getFavouriteButton().performClick();

        // Once dave completes the handshake, the followed favourite must turn online.
        dave.online();
        signedIn.await(contact::isOnline);
        // Showing the popup again updates its buttons for the new presence.
        adapter.showContactPopup(activity, contact, row);
        assertEquals(View.VISIBLE, menu.getCallButton().getVisibility());
        menu.getCallButton().performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamActivity.class.getName(), call.getComponent().getClassName());
        // The call starts StreamActivity with a qrCode extra, a JSON object whose operator is
        // dave's id.
        assertEquals(dave.userId, new JSONObject(call.getStringExtra("qrCode")).getString("operator"));
    }

    private static ContactsAdapter.ContactPopupMenu getPopup(ContactsAdapter adapter) throws Exception {
        // getDeclaredField finds popupMenu whatever its visibility, and setAccessible lifts the
        // access check for the read.
        java.lang.reflect.Field field = ContactsAdapter.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        return (ContactsAdapter.ContactPopupMenu) field.get(adapter);
    }
}
