/*
 * Drives the app's bound services through ServiceManager, the way the screens do, against a local
 * BackendServer started by AppHost. Where needed, each test logs in first. It then sends a
 * MessageFactory message with a request code and waits until the matching reply code arrives.
 * Finally it checks the reply's obj and, in some tests, the state the backend recorded. Request
 * codes pair with reply codes five higher (8000 to 8005, 1010 to 1015), and 1005 is the call
 * service's error reply. The location and boot-receiver tests drive Robolectric's location and
 * alarm shadows instead.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import static io.s2.passerelle.zaltaro.app.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import app.util.DataStorageConsent;
import app.util.MessageFactory;

import io.s2.passerelle.zaltaro.app.android.AppHost;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.AccessToken;
import io.s2.passerelle.zaltaro.app.android.bean.AddParticipant;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.persistence.Criteria;
import io.s2.passerelle.zaltaro.app.android.persistence.Operator;
import io.s2.passerelle.zaltaro.app.android.persistence.SimpleExpression;
import io.s2.passerelle.zaltaro.app.android.receiver.BootUpReceiver;
import io.s2.passerelle.zaltaro.backend.BackendServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The services' jobs as the screens send them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServicesTest {
    /**
     * setUp builds a new host and backend for every test and tearDown stops them, so accounts and
     * sessions never carry over between tests.
     */
    private AppHost host;
    private BackendServer backend;
    private ZaltaRoApplication app;
    private String bobId;
    /**
     * Kept as the account object so tests can read its flags, such as saveDataNotAllowed and
     * gdprAccepted, straight from the backend.
     */
    private BackendServer.Account anna;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        backend = host.backend;
        anna = backend.addUser("anna", "secret", "Anna", "Berg");
        bobId = backend.addUser("bob", "pw", "Bob", "Marsh").id;
        app = (ZaltaRoApplication) host.application;
        // Must run before any request, because the services contact whatever server URL the
        // application holds.
        app.setServerUrl(backend.getUrl());
        // The location permission and an enabled GPS provider are set for every test, for use by
        // the location test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Sends msg to the service once bound, as the screens do, and waits for the reply code. */
    private Message request(Class<? extends AbstractService> service, Message msg, int replyCode) throws Exception {
        List<Message> replies = new ArrayList<>();
        // Replies arrive on the main looper. Message.obtain copies each one because Android
        // recycles a dispatched Message after handleMessage returns, which would clear its what
        // and obj.
        ServiceManager manager = new ServiceManager(app, service, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        }) {
            @Override
            public void onServiceConnected() throws RemoteException {
                super.onServiceConnected();
                // Sending only from onServiceConnected means the message never goes out before the
                // binding exists.
                send(msg);
            }
        };
        manager.start();
        // Replies with other codes stay in the list but are skipped; the first reply whose what
        // equals replyCode is returned.
        Message reply = await(replies, replyCode);
        // Unbinds after every request, so each call of request makes its own short binding.
        manager.stop();
        return reply;
    }

    private static Message await(List<Message> replies, int code) throws Exception {
        Message[] found = new Message[1];
        // The lambda stores each message it inspects in found[0], and anyMatch stops at the first
        // match, so found[0] ends on that message. The one-element array lets the lambda write the
        // result out.
        waitFor(() -> replies.stream().anyMatch(m -> (found[0] = m).what == code));
        return found[0];
    }

    private User login(String user, String password) throws Exception {
        JSONObject data = new JSONObject();
        data.put("username", user);
        data.put("password", password);
        data.put("grant_type", "password");
        // Ties the session to this app's session token; the scanned-token test passes a different
        // clientID to act as a second device.
        data.put("clientID", app.getOrCreateSessionToken());
        // 8000 is the login request and 8005 its reply, whose obj is the logged-in User.
        return (User) request(SecurityService.class, MessageFactory.obtainMessage(8000, data), 8005).obj;
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login("anna", "secret");
        // Logout answers TRUE on 9005. After that, asking the user service for an access token
        // (4000) yields a null obj, which shows the session has ended.
        assertEquals(Boolean.TRUE, request(SecurityService.class, MessageFactory.obtainMessage(9000, null), 9005).obj);
        assertNull(request(UserService.class, MessageFactory.obtainMessage(4000, null), 4005).obj);
    }

    @Test
    public void scannedAccessTokenLogsInOnce() throws Exception {
        User user = login("anna", "secret");
        // The same 4000 request, made while logged in, so obj holds an AccessToken.
        AccessToken token = (AccessToken) request(UserService.class, MessageFactory.obtainMessage(4000, null), 4005).obj;

        JSONObject data = new JSONObject();
        data.put("access_token", token.getAccessToken());
        data.put("grant_type", "authorization_code");
        data.put("clientID", "other-device");
        User scanned = (User) request(SecurityService.class, MessageFactory.obtainMessage(8000, data), 8005).obj;
        assertEquals(user.getId(), scanned.getId());
        // Replaying the same token gives a null user, so a scanned token logs in only once.
        assertNull(request(SecurityService.class, MessageFactory.obtainMessage(8000, data), 8005).obj);
    }

    @Test
    public void contactSearchFindsByName() throws Exception {
        login("anna", "secret");
        Criteria criteria = new Criteria<>();
        // Case-insensitive contains: "MAR" matches Bob's last name Marsh but nothing in Anna Berg,
        // so exactly one contact comes back.
        criteria.add(new SimpleExpression("name", "MAR", Operator.CONTAINS_IC));
        List<Contact> contacts = (List<Contact>) request(UserService.class, MessageFactory.obtainMessage(2000, criteria), 2005).obj;
        assertEquals(1, contacts.size());
        assertEquals(bobId, contacts.get(0).getUserId());
    }

    @Test
    public void inviteCreatesAnExternalContact() throws Exception {
        login("anna", "secret");
        JSONObject invite = new JSONObject();
        invite.put("firstName", "Carl");
        invite.put("lastName", "Dunn");
        invite.put("email", "carl@example.org");
        invite.put("replyEmail", "anna@example.org");
        // 3000 sends the invite. The 3005 reply holds the new contact, whose name is the first and
        // last name joined by a space.
        Contact contact = (Contact) request(UserService.class, MessageFactory.obtainMessage(3000, invite), 3005).obj;
        assertTrue(contact.isExternal());
        assertEquals("Carl Dunn", contact.getName());
        // The backend records outgoing mail; its first entry must be addressed to the invitee, not
        // to the reply address.
        assertEquals("carl@example.org", backend.outbox.get(0).get("to").getAsString());
    }

    @Test
    public void deniedDataStorageConsentIsStoredInUserSettings() throws Exception {
        login("anna", "secret");
        // The empty body creates an anonymous subclass. The denial reaches the backend later,
        // which is why the test polls below.
        new DataStorageConsent(app) {
        }.saveConsent(DataStorageConsent.ConsentState.DENIED);
        waitFor(() -> {
            // Reads the flag while holding the backend's monitor, so the check sees a value
            // written from the server's thread.
            synchronized (backend) {
                return anna.saveDataNotAllowed;
            }
        });
        // A denial must also leave the consent flag unset.
        assertFalse(anna.gdprAccepted);
    }

    @Test
    public void startCodeOpensAndEndsACall() throws Exception {
        login("anna", "secret");
        CallWrapper request = new CallWrapper();
        // The start code is JSON naming Bob as requester. 1010 asks for a call, and the 1015 reply
        // carries it with a session id and token.
        request.setStartCode("{\"requester\":\"" + bobId + "\"}");
        request.setMacAddress("02:00:00:00:00:00");
        CallWrapper call = (CallWrapper) request(CallService.class, MessageFactory.obtainMessage(1010, request), 1015).obj;
        assertNotNull(call.getSessionId());

        Map<String, Object> join = new HashMap<>();
        join.put("sessionId", call.getSessionId());
        join.put("token", call.getToken());
        // Joining with that session id and token (1040) answers on 1045, and the call then reports
        // the state STARTED.
        AddParticipant added = (AddParticipant) request(CallService.class, MessageFactory.obtainMessage(1040, join), 1045).obj;
        assertEquals("STARTED", added.getCall().getState());
    }

    @Test
    public void unreadableStartCodeReportsAnError() throws Exception {
        CallWrapper request = new CallWrapper();
        // Runs without logging in. A start code that is not JSON answers on the error code 1005
        // instead of 1015, with an error set and no session id.
        request.setStartCode("not a code");
        request.setMacAddress("02:00:00:00:00:00");
        CallWrapper call = (CallWrapper) request(CallService.class, MessageFactory.obtainMessage(1010, request), 1005).obj;
        assertNotNull(call.getError());
        assertNull(call.getSessionId());
    }

    @Test
    public void locationIsSentOnceFixed() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Message> replies = new ArrayList<>();
        ServiceManager manager = new ServiceManager(app, GPSService.class, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        }) {
            @Override
            public void onServiceConnected() throws RemoteException {
                super.onServiceConnected();
                send(MessageFactory.obtainMessage(GPSService.CONNECTED, null));
            }
        };
        manager.start(true);
        // Idling the main looper lets the binding finish and the CONNECTED message be handled
        // before the fix is simulated. A fix sent earlier could arrive before the service listens.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 48.5 and 7.25 are exact binary fractions, so the reply text is exactly "48.5;7.25": the
        // latitude, a semicolon, then the longitude.
        fix.setLatitude(48.5);
        fix.setLongitude(7.25);
        shadowOf(locations).simulateLocation(fix);
        assertEquals("48.5;7.25", await(replies, 3020).obj);
        manager.stop();
    }

    @Test
    public void restartRelaunchesAfterFifteenSeconds() {
        // The RESTART action makes the receiver schedule an alarm.
        new BootUpReceiver().onReceive(app, new Intent("RESTART"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric's clock does not move between scheduling the alarm and this read, so the
        // difference is exactly the scheduled delay of 15000 ms.
        long delay = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertEquals(15000, delay);
    }
}
