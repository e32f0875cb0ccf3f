/*
 * Runs the logged-in user's server calls (contact search, invitations, access token, settings read
 * and write, bug report) as AsyncTasks that send requests to paths under the application's server
 * URL through an authenticated OkHttp client. Work starts in two ways. The static ...Async helpers
 * build tasks with no service and a Handler.Callback, while onReceiveMessage turns incoming
 * message codes into tasks bound to this service. Each task holds the service only weakly. On the
 * UI thread, onPostExecute delivers a reply message to the task's callback when it has one,
 * otherwise through the service's send, and drops the reply when neither is available. The static
 * flags saveDataNotAllowed and gdprAccepted mirror the latest known settings and are shared by all
 * tasks and callers.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.constants.JsonMediaType;

import app.util.CookieHelper;
import app.util.MessageFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.AccessToken;
import io.s2.passerelle.zaltaro.app.android.bean.Contact;
import io.s2.passerelle.zaltaro.app.android.bean.Group;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.bean.UserSettings;
import io.s2.passerelle.zaltaro.app.android.persistence.Criteria;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for providing data about the logged in user.
 */
public class UserService extends AbstractService {

    /**
     * JSON media type.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Logging tag.
     */
    private static final String LOG_TAG = UserService.class.getSimpleName();
    /**
     * Whether saving data is not allowed for the user.
     */
    public static boolean saveDataNotAllowed;
    /**
     * Users accepted GDPR conditions.
     */
    public static boolean gdprAccepted;

    /**
     * The task has no service, so the client is built from the application context and the 2005
     * reply reaches only l; a null l means the result is dropped.
     */
    public static void getContactListAsync(Criteria criteria, Handler.Callback l) {
        new SearchContactsTask(null, criteria, l).execute();
    }

    /**
     * Because no service is bound, this path never updates gdprAccepted or saveDataNotAllowed;
     * only the service branch of onPostExecute copies them. The 5005 reply goes to l.
     */
    public static void getUserSettingsAsync(Handler.Callback l) {
        new GetUserSettingsTask(null, l).execute();
    }

    /**
     * The 4040 reply carrying a Boolean (or null) goes to l only; the task never has a service to
     * fall back on.
     */
    public static void sendBugReportAsync(String errorTxt, Handler.Callback l) {
        new SendBugReportTask(errorTxt, l).execute();
    }

    /**
     * saveDataNotAllowed is taken from userSetting while the request is built, before the server
     * answers. The 5015 reply with the outcome goes to l.
     */
    public static void updateUserSettings(UserSettings userSetting, Handler.Callback l) {
        new UpdateUserSettingsTask(null, userSetting, l).execute();
    }

    @Override
    public void onStartService() {

    }

    @Override
    public void onReceiveMessage(Message msg) {
        // Codes 3000 and 3010 differ only in the external flag: 3000 invites an external person
        // and 3010 makes a support call. Any code other than these four throws, and msg.obj must
        // have the type cast here, or a ClassCastException follows.
        switch (msg.what) {
            case 2000:
                new SearchContactsTask(this, (Criteria) msg.obj).execute();
                break;
            case 3000:
                new InviteContactTask(this, (JSONObject) msg.obj, true).execute();
                break;
            case 3010:
                new InviteContactTask(this, (JSONObject) msg.obj, false).execute();
                break;
            case 4000:
                new AccessTokenTask(this).execute();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + msg.what);
        }
    }

    @Override
    public void onStopService() {

    }

    /**
     * Shared base for all tasks here; the weak reference lets a pending task outlive the service
     * without keeping it in memory.
     */
    public static abstract class UserServiceTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        public WeakReference<UserService> serviceRef;

        /**
         * A null service is allowed; getService then returns null, and each subclass must handle
         * that in its context choice and in onPostExecute.
         */
        private UserServiceTask(UserService service) {
            serviceRef = new WeakReference<>(service);
        }

        public UserService getService() {
            return serviceRef.get();
        }
    }

    /**
     * Returns the contacts of the user based on the passed {@link Criteria}.
     */
    public static class SearchContactsTask extends UserServiceTask<Void, Void, List<Contact>> {

        private Criteria criteria;
        private Handler.Callback callback;

        private SearchContactsTask(UserService service, Criteria criteria) {
            this(service, criteria, null);
        }

        private SearchContactsTask(UserService service, Criteria criteria, Handler.Callback l) {
            super(service);
            this.criteria = criteria;
            this.callback = l;
        }

        /**
         * POSTs the Jackson-serialized criteria to /user/contactlist and reads back a JSON array
         * in which each element's "dtype" picks its bean: "User" becomes a Contact from a User,
         * "SUPPORTGROUP" a Contact from a Group, and any other value is skipped. For example,
         * [User, SUPPORTGROUP, Other] yields two contacts. The method returns null only when
         * building the request fails; HTTP errors, parse errors and empty bodies all give an empty
         * list.
         */
        @Override
        public List<Contact> doInBackground(Void... param) {
            ObjectMapper objectMapper = new ObjectMapper();
            Request request;
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/user/contactlist")
                        .post(
                                RequestBody.create(
                                        JSON,
                                        objectMapper.writeValueAsString(criteria)))
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }
            // Fall back to the application context when the task runs without a service
            ContextWrapper ctx = getService();
            if (ctx == null) {
                ctx = ZaltaRoApplication.getInstance();
            }
            OkHttpClient client = CookieHelper.getAuthClient(ctx);
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String result = null;
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                    // A missing body, an empty string or "[]" all fall through to the empty list.
                    if (!StringUtils.isEmpty(result)) {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() != 0) {
                            List<Contact> contacts = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String entityType = jsonObject.getString("dtype");
                                if ("User".equals(entityType)) {
                                    // Each element is turned back into a string so Jackson can map
                                    // it onto the bean class.
                                    User user = objectMapper.readValue(jsonObject.toString(), User.class);
                                    contacts.add(new Contact(user));
                                } else if ("SUPPORTGROUP".equals(entityType)) {
                                    Group supportGroup = objectMapper.readValue(jsonObject.toString(), Group.class);
                                    contacts.add(new Contact(supportGroup));
                                }
                            }
                            return contacts;
                        }
                    }
                    return Collections.emptyList();
                } else {
                    // A non-2xx status becomes an IOException carrying the English reason phrase
                    // (for 404, "Not Found"); the catch below logs it, and the caller receives an
                    // empty list rather than an error.
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Error while fetching contactlist", e);
            }
            return Collections.emptyList();
        }

        @Override
        public void onPostExecute(List<Contact> contactList) {
            // contactList is null if the request could not be built, otherwise a list that may be
            // empty.
            Message msg = MessageFactory.obtainMessage(2005, contactList);
            if (callback != null) {
                callback.handleMessage(msg);
            } else {
                UserService service = getService();
                if (service != null) {
                    service.send(msg);
                }
            }
        }
    }

    /**
     * Invites a contact or an external person.
     */
    public static class InviteContactTask extends UserServiceTask<Void, Void, Contact> {

        private JSONObject userParameters;
        private boolean invitationSent;
        private boolean external;


        /**
         * external selects both the endpoint (/user/invite/external or /user/invite/supportcall)
         * and the reply code sent in onPostExecute.
         */
        public InviteContactTask(UserService service, JSONObject userParameters, boolean external) {
            super(service);
            this.userParameters = userParameters;
            this.external = external;
        }

        @Override
        public Contact doInBackground(Void... param) {
            // The flag is reset first so that a failure before any 2xx answer reports false.
            invitationSent = false;
            Request request;
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl()
                                + "/user/invite/" + (external ? "external" : "supportcall"))
                        .post(RequestBody.create(JSON, userParameters.toString()))
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }
            OkHttpClient client = CookieHelper.getAuthClient(getService());
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String result = null;
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                    Log.d(LOG_TAG, " HTTPResponse from invite: " + result);
                    // The flag is set as soon as the status is 2xx, so it stays true even if
                    // parsing the body below throws and the method returns null.
                    invitationSent = true;
                    Contact contact = null;
                    // Only external invites produce a Contact. Gson parses the body as a User, and
                    // the Contact uses its nickname and id under a new Group named from
                    // R.string.external. Support-call invites return null even on success.
                    if (external) {
                        User externalUser = new Gson().fromJson(result, new TypeToken<User>() {
                        }.getType());
                        if (externalUser != null) {
                            Group externalGroup = new Group();
                            externalGroup.setName(getService().getApplicationContext().getResources().getString(R.string.external));
                            contact = new Contact(externalUser.getNickname(), externalGroup, null, externalUser.getId());
                            contact.setExternal(true);
                        }
                    }
                    return contact;
                } else {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Error while fetching access token", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Contact contact) {
            UserService service = getService();
            if (service != null) {
                // External invites report the Contact, which is null on any failure, with 3005.
                // Support-call invites report only the invitationSent Boolean with 3015.
                service.send(external
                        ? MessageFactory.obtainMessage(3005, contact)
                        : MessageFactory.obtainMessage(3015, invitationSent));
            }
        }
    }


    /**
     * Fetches an access token for the user and sends it back to the bound service.
     */
    public static class AccessTokenTask extends UserServiceTask<Void, Void, AccessToken> {


        public AccessTokenTask(UserService service) {
            super(service);
        }

        /**
         * GETs /user/accesstoken and maps the body onto AccessToken with Jackson. A non-2xx
         * status, a network error or a parse error all give null.
         */
        @Override
        public AccessToken doInBackground(Void... param) {
            Request request;
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl()
                                + "/user/accesstoken")
                        .get()
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }
            AccessToken accessToken = null;
            OkHttpClient client = CookieHelper.getAuthClient(getService());
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String result = null;
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                    Log.d(LOG_TAG, " HTTPResponse from login received");
                    ObjectMapper mapper = new ObjectMapper();
                    accessToken = mapper.readValue(result, AccessToken.class);
                } else {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Error while fetching access token", e);
                return null;
            }
            return accessToken;
        }

        @Override
        public void onPostExecute(AccessToken accessToken) {
            UserService service = getService();
            if (service != null) {
                // The 4005 message carries the token, or null when fetching it failed.
                service.send(MessageFactory.obtainMessage(4005, accessToken));
            }
        }
    }

    /**
     * Sends a bug report.
     */
    public static class SendBugReportTask extends UserServiceTask<Void, Void, Boolean> {

        private final String errorLog;
        private final Handler.Callback callback;

        /**
         * Passing null means the task is never bound to a service, so its result can reach only
         * the callback.
         */
        private SendBugReportTask(String errorLog, Handler.Callback callback) {
            super(null);
            this.errorLog = errorLog;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... param) {
            Request request;
            try {
                // errorLog is sent unchanged as the request body.
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl()
                                + "/user/bugreport")
                        .post(RequestBody.create(JsonMediaType.JSON, errorLog))
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                // This null becomes the success value in onPostExecute, so a callback may receive
                // null as well as true or false.
                return null;
            }
            // Built without a service (a report is sent from Splash, maybe first after a crash), so
            // the client takes the application's context.
            OkHttpClient client = CookieHelper.getAuthClient(ZaltaRoApplication.getInstance());
            try (Response response = client.newCall(request).execute()) {
                // Any 2xx status counts as success; the response body is not read.
                return response.isSuccessful();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Error sending bugreport: ", e);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (callback != null) {
                callback.handleMessage(
                        MessageFactory.obtainMessage(4040, success));
            }
        }
    }

    /**
     * Loads the user's settings from the server. When no callback is given, it also refreshes the
     * static settings flags before replying to the service.
     */
    public static class GetUserSettingsTask extends UserServiceTask<Void, Void, UserSettings> {
        private final Handler.Callback callback;

        private GetUserSettingsTask(UserService service) {
            this(service, null);
        }

        private GetUserSettingsTask(UserService service, Handler.Callback callback) {
            super(service);
            this.callback = callback;
        }

        /**
         * GETs /user/settings and maps the body onto UserSettings. A non-2xx status raises no
         * exception here; it only leaves userSettings null. Network and parse errors also return
         * null.
         */
        @Override
        public UserSettings doInBackground(Void... param) {
            UserSettings userSettings = null;
            ObjectMapper mapper = new ObjectMapper();
            Request request;
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl()
                                + "/user/settings")
                        .get()
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }
            ContextWrapper ctx = getService();
            if (ctx == null) {
                ctx = ZaltaRoApplication.getInstance();
            }
            OkHttpClient client = CookieHelper.getAuthClient(ctx);
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String result = null;
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                    userSettings = mapper.readValue(result, UserSettings.class);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting user settings", e);
                return null;
            }
            return userSettings;
        }

        @Override
        public void onPostExecute(UserSettings userSettings) {
            // The 5005 message carries the settings, or null when loading them failed.
            Message msg = MessageFactory.obtainMessage(5005, userSettings);
            if (callback != null) {
                callback.handleMessage(msg);
            } else {
                UserService service = getService();
                if (service != null) {
                    // The flags are copied only when settings actually loaded, so a failed fetch
                    // keeps their previous values.
                    if (userSettings != null) {
                        gdprAccepted = userSettings.gdprAccepted;
                        saveDataNotAllowed = userSettings.saveDataNotAllowed;
                    }
                    service.send(msg);
                }
            }
        }
    }

    /**
     * Writes the given settings to the server with a PUT and reports whether the server accepted
     * them.
     */
    public static class UpdateUserSettingsTask extends UserServiceTask<Void, Void, Boolean> {

        private final UserSettings userSettings;
        private final Handler.Callback callback;

        private UpdateUserSettingsTask(UserService service, UserSettings userSettings) {
            this(service, userSettings, null);
        }

        private UpdateUserSettingsTask(UserService service, UserSettings userSettings, Handler.Callback callback) {
            super(service);
            this.userSettings = userSettings;
            this.callback = callback;
        }

        /**
         * Serializes the settings with Jackson, PUTs them to /user/settings and returns true only
         * for a 2xx status. Every failure, including a null userSettings, returns false.
         */
        @Override
        public Boolean doInBackground(Void... param) {
            Request request;
            try {
                ObjectMapper mapper = new ObjectMapper();
                RequestBody body = RequestBody.create(JsonMediaType.JSON, mapper.writeValueAsString(userSettings));
                // The flag is set after serialization succeeds but before the network call, so it
                // keeps the new value even when the PUT later fails.
                saveDataNotAllowed = userSettings.saveDataNotAllowed;
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl()
                                + "/user/settings")
                        .put(body)
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return false;
            }
            ContextWrapper ctx = getService();
            if (ctx == null) {
                ctx = ZaltaRoApplication.getInstance();
            }
            OkHttpClient client = CookieHelper.getAuthClient(ctx);
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error updating user settings", e);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean response) {
            // The 5015 message carries the Boolean outcome, which is never null here because every
            // path returns true or false.
            Message msg = MessageFactory.obtainMessage(5015, response);
            if (callback != null) {
                callback.handleMessage(msg);
            } else {
                UserService service = getService();
                if (service != null) {
                    service.send(msg);
                }
            }
        }
    }
}
