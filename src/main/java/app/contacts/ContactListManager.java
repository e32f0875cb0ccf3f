/*
 * Keeps the signed-in user's starred and recently used contacts, both users and groups, in memory
 * and keeps their online status current. The id lists are saved in SecurePreferences as
 * comma-joined strings, under keys built from the server URL and the current user id. initialize()
 * must run before anything else: it creates prefs, clears state, reloads the id sets and
 * subscribes to status and connection events. It then asks UserService asynchronously for the
 * contact objects, and populateContacts() places them into the maps. toggleStarred,
 * addRecentContact and removeRecentContact change the id sets, the maps, the stored strings and
 * the topic subscriptions together.
 */
package app.contacts;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import io.s2.passerelle.zaltaro.app.android.security.SecurePreferences;
import app.util.SubscriptionObserver;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.ModelBase;
import io.s2.passerelle.zaltaro.app.android.bean.UserActivity;
import io.s2.passerelle.zaltaro.app.android.messaging.MessagingService;
import io.s2.passerelle.zaltaro.app.android.persistence.Criteria;
import io.s2.passerelle.zaltaro.app.android.persistence.Operator;
import io.s2.passerelle.zaltaro.app.android.persistence.SimpleExpression;
import io.s2.passerelle.zaltaro.app.android.service.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListManager {

    public static final String TAG = "b";
    private Context context;
    private MessagingService messagingService;
    private SecurePreferences prefs;

    /**
     * Starred contacts keyed by user or group id, plus any external contacts read from prefs in
     * populateContacts; insertion order is what getContactList returns.
     */
    private Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
    /**
     * Recent contacts held oldest first, so eviction takes the first entry and
     * getRecentContactList reverses the order.
     */
    private Map<String, Contact> recentContacts = new LinkedHashMap<String, Contact>();
    private Map<String, Contact> externalContacts = new LinkedHashMap<String, Contact>();

    /**
     * Filled only in initialize from the stored starred and recent user ids; onConnected
     * subscribes status topics for these, and both sets feed the fetch criteria. Later toggles do
     * not update them.
     */
    private Set<String> userIds = new HashSet<String>();
    private Set<String> groupIds = new HashSet<String>();
    /**
     * The four id sets stay null until they are loaded from prefs or gain their first entry, so
     * every reader checks for null first.
     */
    private Set<String> starredUsers;
    private Set<String> starredGroups;
    private Set<String> recentUsers;
    private Set<String> recentGroups;

    public ContactListManager(final Context context, final MessagingService messagingService) {

        this.context = context;
        this.messagingService = messagingService;
    }

    /**
     * Runs as the getContactListAsync callback, with msg.obj holding the fetched List<Contact>.
     * Each contact is matched against the comma-split strings read in initialize, and its id
     * decides whether it goes into contacts, recentContacts or both. It always returns true.
     */
    private boolean populateContacts(final String starredUsersString, final String recentUsersString, final String starredGroupsString, final String recentGroupsString, final String serverUrl, final Message msg) {

        List<Contact> contactList = (List<Contact>) msg.obj;

        contacts.clear();
        recentContacts.clear();

        for (Contact contact : contactList) {

            String contactId;

            if (contact.getUser() != null) {

                contactId = contact.getUserId();

                // A null string means nothing was stored, so nothing matches. Example: with
                // starredUsersString "u1,u2", contact u2 goes into contacts.
                if (starredUsersString != null && Arrays.asList(starredUsersString.split(",")).contains(contactId)) {

                    contacts.put(contactId, contact);
                }

                if (recentUsersString != null && Arrays.asList(recentUsersString.split(",")).contains(contactId)) {

                    recentContacts.put(contactId, contact);
                }
            } else if (contact.getGroup() != null) {

                contactId = contact.getGroup().getId();

                if (starredGroupsString != null && Arrays.asList(starredGroupsString.split(",")).contains(contactId)) {

                    contacts.put(contactId, contact);
                }

                if (recentGroupsString != null && Arrays.asList(recentGroupsString.split(",")).contains(contactId)) {

                    recentContacts.put(contactId, contact);
                }
            }
        }

        try {

            // External contacts are stored as a JSON array of JSON strings under
            // serverUrl/userId/externalContacts. Jackson parses each element into a Contact, which
            // lands in contacts keyed by user id, not in externalContacts.
            final String url = serverUrl + "/" + ZaltaRoApplication.getInstance().getCurrentUser().getId() + "/externalContacts";
            final String json = prefs.getString(url);

            if (json != null) {

                JSONArray array = new JSONArray(json);
                ObjectMapper mapper = new ObjectMapper();

                for (int i = 0; i < array.length(); i++) {

                    Contact contact = mapper.readValue(array.getString(i), Contact.class);

                    if (contact != null) {

                        contacts.put(contact.getUserId(), contact);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged; the contacts already matched above stay in the
            // maps.
            Log.e(TAG, "Error loading external contact");
        }

        return true;
    }

    /**
     * An empty set deletes the key instead of storing an empty string, so the next initialize
     * reads null and leaves that set null. The joined order follows HashSet iteration and carries
     * no meaning.
     */
    private void saveIds(final String key, final Set<String> ids) {

        if (ids.isEmpty()) {

            prefs.remove(key);
        } else {

            prefs.putString(key, StringUtils.join(ids, ","));
        }
    }

    public void addContact(final Contact contact) {

        contacts.put(contact.getUserId(), contact);
    }

    /**
     * Moves the contact to the newest end of recentContacts, saves the id set and evicts the
     * oldest entry if needed. Any exception is logged, and the earlier steps are not undone.
     */
    public void addRecentContact(final Contact contact) {

        try {

            String serverUrl = ZaltaRoApplication.getInstance().getServerUrl();
            String userId = ZaltaRoApplication.getInstance().getCurrentUser().getId();

            if (contact.getUser() != null) {

                String id = contact.getUserId();

                // The id is removed before the put because a LinkedHashMap put on an existing key
                // keeps its old position. Only a user who was not already recent gets a new status
                // subscription.
                if (recentUsers != null && recentUsers.contains(id)) {

                    recentUsers.remove(id);
                    recentContacts.remove(id);
                } else {

                    // Uses the same topic shape, client/tenant/<token>/user/<id>/status, that the
                    // onConnected handler builds.
                    String topic = "client/tenant/" + ZaltaRoApplication.getInstance().getToken() + "/user/" + id + "/status";
                    messagingService.subscribeToTopics(topic);
                }

                if (recentUsers == null) {

                    recentUsers = new HashSet<String>();
                }

                recentUsers.add(id);
                recentContacts.put(id, contact);

                String key = serverUrl + "/" + userId + "/mostrecent-users";
                saveIds(key, recentUsers);
            } else if (contact.getGroup() != null) {

                String id = contact.getGroup().getId();

                if (recentGroups != null && recentGroups.contains(id)) {

                    recentGroups.remove(id);
                    recentContacts.remove(id);
                }

                if (recentGroups == null) {

                    recentGroups = new HashSet<String>();
                }

                recentGroups.add(id);
                recentContacts.put(id, contact);

                String key = serverUrl + "/" + userId + "/mostrecent-groups";
                saveIds(key, recentGroups);
            }

            // Drop the oldest entry once the recent list reaches six contacts
            if (recentContacts.size() == 6) {

                // Because of the remove-then-put above, the first entry is the least recently
                // added. Example: with A to E present, adding F makes six entries, so A is dropped
                // and five remain.
                Iterator<Map.Entry<String, Contact>> iter = recentContacts.entrySet().iterator();
                Map.Entry<String, Contact> localEntry = iter.next();

                iter.remove();

                Contact localContact = localEntry.getValue();

                // The evicted contact's kind decides which id set and which stored key are
                // rewritten.
                if (localContact.getUserId() != null) {

                    recentUsers.remove(localContact.getUserId());
                    saveIds(serverUrl + "/" + userId + "/mostrecent-users", recentUsers);
                } else if (localContact.getGroup() != null) {

                    recentGroups.remove(localContact.getGroup().getId());
                    saveIds(serverUrl + "/" + userId + "/mostrecent-groups", recentGroups);
                }
            }
        } catch (Exception e) {

            Log.e(TAG, "Error adding recent contact", e);
        }
    }

    /**
     * Does nothing when no user is signed in. The recentUsers and recentGroups sets and the status
     * subscriptions are left as they are.
     */
    public void clearRecentContacts() {

        ModelBase userModel = ZaltaRoApplication.getInstance().getCurrentUser();

        if (userModel != null) {

            String serverUrl = ZaltaRoApplication.getInstance().getServerUrl();
            String userId = userModel.getId();

            prefs.remove(serverUrl + "/" + userId + "/mostrecent-users");
            prefs.remove(serverUrl + "/" + userId + "/mostrecent-groups");

            recentContacts.clear();
        }
    }

    public List<Contact> getContactList() {

        // Returns a new list, so callers cannot change the map through it; the Contact objects
        // themselves are shared.
        return new ArrayList<Contact>(contacts.values());
    }

    public List<Contact> getRecentContactList() {

        List<Contact> contacts = new ArrayList<Contact>(recentContacts.values());
        // Reversing the oldest-first map order gives newest first.
        Collections.reverse(contacts);

        return contacts;
    }

    public Map<String, Contact> getExternalContacts() {

        // Returns the live map, not a copy.
        return externalContacts;
    }

    /**
     * Needs a signed-in current user, because its id is read without a null check. prefs must be
     * created before any of the reads below. Each call registers a fresh pair of observers on
     * messagingService.
     */
    public void initialize() {

        prefs = new SecurePreferences(context, "sec_prefs", ZaltaRoApplication.getInstance().getSecurePrefKey(), true);
        reset();

        String serverUrl = ZaltaRoApplication.getInstance().getServerUrl();
        String userId = ZaltaRoApplication.getInstance().getCurrentUser().getId();
        String key;

        final String starredUsersString;
        final String starredGroupsString;
        final String recentUsersString;
        final String recentGroupsString;

        key = serverUrl + "/" + userId + "/starred-users";
        // A missing key yields null, and the matching set then stays null as reset() left it.
        starredUsersString = prefs.getString(key);

        if (starredUsersString != null) {

            // Example: "u1,u2" becomes {u1, u2}, and both ids are also merged into userIds.
            starredUsers = new HashSet<String>(Arrays.asList(starredUsersString.split(",")));
            userIds.addAll(starredUsers);
        }

        key = serverUrl + "/" + userId + "/starred-groups";
        starredGroupsString = prefs.getString(key);

        if (starredGroupsString != null) {

            starredGroups = new HashSet<String>(Arrays.asList(starredGroupsString.split(",")));
            groupIds.addAll(starredGroups);
        }

        key = serverUrl + "/" + userId + "/mostrecent-users";
        recentUsersString = prefs.getString(key);

        if (recentUsersString != null) {

            recentUsers = new HashSet<String>(Arrays.asList(recentUsersString.split(",")));
            userIds.addAll(recentUsers);
        }

        key = serverUrl + "/" + userId + "/mostrecent-groups";
        recentGroupsString = prefs.getString(key);

        if (recentGroupsString != null) {

            recentGroups = new HashSet<String>(Arrays.asList(recentGroupsString.split(",")));
            groupIds.addAll(recentGroups);
        }

        // Updates online flags when a user status message arrives for an id held in contacts or
        // recentContacts.
        messagingService.onClientMessage.subscribe(new SubscriptionObserver<io.s2.passerelle.zaltaro.app.android.messaging.Message>() {

            @Override
            public void onNext(io.s2.passerelle.zaltaro.app.android.messaging.Message m) {

                String topic = m.getTopic();

                if (topic != null && topic.startsWith(ZaltaRoApplication.getInstance().getToken() + "/user/")) {

                    // Index 2 is the id only when the token contains no slash. Example:
                    // "tok/user/u7/status" splits to [tok, user, u7, status], giving u7.
                    String id = topic.split("/")[2];
                    Contact contact = contacts.get(id);
                    Contact recentContact = recentContacts.get(id);

                    if (contact != null || recentContact != null) {

                        try {

                            JSONObject messageJson = new JSONObject(m.getPayload());
                            // The payload's "status" string must name a UserActivity constant;
                            // only Online maps to true, and every other constant maps to false.
                            boolean online = UserActivity.valueOf(messageJson.getString("status")) == UserActivity.Online;

                            if (contact != null) {

                                contact.setOnline(online);
                            }

                            if (recentContact != null) {

                                recentContact.setOnline(online);
                            }

                            // Because of the outer check, an external contact is updated only when
                            // the same id is also starred or recent.
                            if (externalContacts != null) {

                                Contact externalContact = externalContacts.get(id);

                                if (externalContact != null) {

                                    externalContact.setOnline(online);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error handling user status message", e);
                        }
                    }
                }
            }
        });

        // On each connection, while the service reports itself online, subscribes status topics
        // for every id in userIds. Group ids get no topics here.
        messagingService.onConnected.subscribe(new SubscriptionObserver<Boolean>() {

            @Override
            public void onNext(Boolean connected) {

                if (connected && messagingService.isOnline()) {

                    unsubscribe();

                    if (!userIds.isEmpty()) {

                        List<String> subscriptions = new ArrayList<String>(userIds.size());
                        String prefix = "client/tenant/" + ZaltaRoApplication.getInstance().getToken() + "/user/";

                        for (String userId : userIds) {

                            subscriptions.add(prefix + userId + "/status");
                        }

                        messagingService.subscribeToTopics(subscriptions.toArray(new String[0]));
                    }
                }
            }
        });

        // The fetch is issued only when some ids were stored; otherwise the maps stay empty after
        // reset().
        boolean foundIds = !userIds.isEmpty();
        boolean foundGroupIds = !groupIds.isEmpty();

        if (foundIds || foundGroupIds) {

            Criteria criteria = new Criteria();

            if (foundIds) {

                // The value is a bracketed list with IN, for example [u1,u2].
                criteria.add(new SimpleExpression("users", "[" + StringUtils.join(userIds, ",") + "]", Operator.IN));
            }

            if (foundGroupIds) {

                criteria.add(new SimpleExpression("groups", "[" + StringUtils.join(groupIds, ",") + "]", Operator.IN));
            }

            // The lambda captures the strings read above, so populateContacts matches against the
            // values stored when initialize ran.
            UserService.getContactListAsync(criteria, msg -> populateContacts(starredUsersString, recentUsersString, starredGroupsString, recentGroupsString, serverUrl, msg));
        }
    }

    /**
     * A contact that has neither a user nor a group counts as not starred.
     */
    public boolean isStarred(final Contact contact) {

        if (contact.getUser() != null) {

            return starredUsers != null && starredUsers.contains(contact.getUserId());
        } else if (contact.getGroup() != null) {

            return starredGroups != null && starredGroups.contains(contact.getGroup().getId());
        }

        return false;
    }

    public void removeContact(final Contact contact) {

        // Removes by user id only.
        contacts.remove(contact.getUserId());
    }

    /**
     * Drops the contact from the recent set, the map and prefs. A user's status topic is dropped
     * only when starredUsers exists and lacks that id; when starredUsers is null, the subscription
     * stays. Errors are logged.
     */
    public void removeRecentContact(final Contact contact) {

        try {

            String serverUrl = ZaltaRoApplication.getInstance().getServerUrl();
            String userId = ZaltaRoApplication.getInstance().getCurrentUser().getId();
            String key;

            if (contact.getUser() != null) {

                String id = contact.getUserId();

                if (recentUsers != null && recentUsers.contains(id)) {

                    recentUsers.remove(id);
                    recentContacts.remove(id);

                    key = serverUrl + "/" + userId + "/mostrecent-users";
                    saveIds(key, recentUsers);

                    if (starredUsers != null && !starredUsers.contains(id)) {

                        String topic = "client/tenant/" + ZaltaRoApplication.getInstance().getToken() + "/user/" + id + "/status";
                        messagingService.unsubscribeFromTopics(topic);
                    }
                }
            } else if (contact.getGroup() != null) {

                String id = contact.getGroup().getId();

                if (recentGroups != null && recentGroups.contains(id)) {

                    recentGroups.remove(id);
                    recentContacts.remove(id);

                    key = serverUrl + "/" + userId + "/mostrecent-groups";
                    saveIds(key, recentGroups);
                }
            }
        } catch (Exception e) {

            Log.e(TAG, "Error removing recent contact", e);
        }
    }

    public void reset() {

        // Clears the in-memory state only; prefs and topic subscriptions are not touched.
        contacts.clear();
        recentContacts.clear();
        externalContacts.clear();

        userIds.clear();
        groupIds.clear();

        // Setting these to null lets later code recreate the sets lazily and makes isStarred
        // return false until new data arrives.
        starredUsers = null;
        starredGroups = null;
        recentUsers = null;
        recentGroups = null;
    }

    public void setExternalContacts(final Map<String, Contact> contacts) {

        // Keeps the caller's map itself, so the status updates in initialize change Contact
        // objects the caller also holds.
        externalContacts = contacts;
    }

    /**
     * Returns true when the contact became starred, and false when it was unstarred, has neither a
     * user nor a group, or an exception occurred. Example: starring u1 while starredUsers is null
     * creates {u1}, adds it to contacts, subscribes its topic and stores "u1".
     */
    public boolean toggleStarred(final Contact contact) {

        boolean selected = false;

        try {

            String serverUrl = ZaltaRoApplication.getInstance().getServerUrl();
            String userId = ZaltaRoApplication.getInstance().getCurrentUser().getId();
            String key;

            if (contact.getUser() != null) {

                String id = contact.getUserId();

                if (starredUsers != null && starredUsers.contains(id)) {

                    starredUsers.remove(id);
                    contacts.remove(id);

                    // An unstarred user keeps its status topic while it is still recent. The topic
                    // is dropped only when recentUsers exists and lacks the id.
                    if (recentUsers != null && !recentUsers.contains(id)) {

                        String topic = "client/tenant/" + ZaltaRoApplication.getInstance().getToken() + "/user/" + id + "/status";
                        messagingService.unsubscribeFromTopics(topic);
                    }
                } else {

                    selected = true;

                    if (starredUsers == null) {

                        starredUsers = new HashSet<String>();
                    }

                    starredUsers.add(id);
                    contacts.put(id, contact);

                    String topic = "client/tenant/" + ZaltaRoApplication.getInstance().getToken() + "/user/" + id + "/status";
                    messagingService.subscribeToTopics(topic);
                }

                key = serverUrl + "/" + userId + "/starred-users";
                saveIds(key, starredUsers);
            } else if (contact.getGroup() != null) {

                String id = contact.getGroup().getId();

                if (starredGroups != null && starredGroups.contains(id)) {

                    starredGroups.remove(id);
                    contacts.remove(id);
                } else {

                    selected = true;

                    if (starredGroups == null) {

                        starredGroups = new HashSet<String>();
                    }

                    starredGroups.add(id);
                    contacts.put(id, contact);
                }

                key = serverUrl + "/" + userId + "/starred-groups";
                // When the last starred group is removed, saveIds deletes the key rather than
                // storing an empty string.
                saveIds(key, starredGroups);
            }
        } catch (Exception e) {

            Log.e(TAG, "Error updating starred contacts", e);
        }

        return selected;
    }

    /**
     * These static accessors return the live, untyped collections and service, not copies.
     */
    public static Map getContacts(final ContactListManager manager) {
        return manager.contacts;
    }

    public static Map getRecentContacts(final ContactListManager manager) {
        return manager.recentContacts;
    }

    public static Map getExternalContactMap(final ContactListManager manager) {
        return manager.externalContacts;
    }

    public static Set getUserIds(final ContactListManager manager) {
        return manager.userIds;
    }

    public static MessagingService getMessagingService(final ContactListManager manager) {
        return manager.messagingService;
    }
}
