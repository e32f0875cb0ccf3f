/*
 * A foreground Android service that runs authentication calls against the server and reports each
 * outcome back as a message. onReceiveMessage turns request codes 8000, 8100, 9000 and 8200 into
 * AsyncTasks for login, token validation, logout and remote decrypt. Each task makes a blocking
 * OkHttp call in doInBackground and writes what it learns into the shared ZaltaRoApplication
 * singleton (call id, MQTT host and port, settings, theme, user). onPostExecute then sends reply
 * code 8005, 8105, 9005 or 8205 through the service. The static refreshAccessToken and
 * UpdateNotificationTokenTask can also run without a live service, falling back to the application
 * context.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.constants.JsonMediaType;
import app.util.CookieHelper;
import app.util.DeviceInfo;
import app.util.MessageFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityService extends AbstractService {
    private final static String TAG = SecurityService.class.getSimpleName();
    /**
     * Minimum run time in milliseconds for login and logout; a call that finishes sooner sleeps
     * for the rest.
     */
    public final static int MIN_DURATION = 1000;
    /**
     * Notification channel id, used only on API 26 and above for the foreground notification.
     */
    public static final String CHANNEL_ID
            = "io.supportsquare.passerelle.zaltaro/security";

    /**
     * Promotes the service to the foreground; the notification id comes from
     * DeviceInfo.timestampCode().
     */
    @Override
    public void onStartService() {
        int id = DeviceInfo.timestampCode();
        Notification notification;
        // Notification channels exist only from API 26; older releases get a bare Notification
        // with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.security_channel), NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // If the manager cannot be obtained, no channel is created, but the notification is
            // still built against CHANNEL_ID and passed to startForeground.
            if (service != null) {
                service.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getApplicationContext().getString(R.string.authentication_service))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);
            notification = builder.build();
        } else {
            notification = new Notification();
        }
        startForeground(id, notification);
    }

    /**
     * Nothing to release here; running tasks hold the service only weakly and skip their reply
     * once it is gone.
     */
    @Override
    public void onStopService() {
    }

    /**
     * msg.obj must be a JSONObject for 8000 and a String for 8100 and 8200. A wrong type throws
     * ClassCastException and an unknown code throws IllegalStateException; both land in the catch
     * below, so the message is dropped with no reply. AsyncTask.execute() queues tasks on the
     * serial executor, so they run one at a time in arrival order.
     */
    @Override
    public void onReceiveMessage(Message msg) {
        try {
            switch (msg.what) {
                case 8000: {
                    new UserLoginTask(SecurityService.this,
                            (JSONObject) msg.obj).execute();
                } break;
                case 8100: {
                    new ValidateTokenTask(SecurityService.this,
                            (String) msg.obj).execute();
                } break;
                case 9000: {
                    new UserLogoutTask(SecurityService.this).execute();
                } break;
                case 8200: {
                    new DecryptTask(SecurityService.this,
                            (String) msg.obj).execute();
                } break;
                default: {
                    throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            }
        } catch (Exception e) {
            // Messages that cannot be handled are ignored
        }
    }

    /** The user's tenant from a login reply: its settings (options, dictionary texts), theme and id. */
    private static void readTenant(JSONObject reply) throws IOException, JSONException {
        // Settings, theme and tenant are stored in this order; a missing key or a mapping error
        // throws to the caller, and any values set before it stay in place.
        ZaltaRoApplication.getInstance().setSettings(new ObjectMapper().readValue(reply.getJSONObject("settings").toString(), Settings.class));
        ZaltaRoApplication.getInstance().setAppTheme(new ObjectMapper().readValue(reply.getJSONObject("theme").toString(), Theme.class));
        ZaltaRoApplication.getInstance().setToken(reply.getString("tenant"));
    }

    /**
     * Base class for every task here. It keeps the service through a WeakReference so a pending
     * task does not keep it alive. The private constructor means only these nested classes can
     * extend it.
     */
    public static abstract class SecurityServiceTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        public WeakReference<SecurityService> serviceRef;

        private SecurityServiceTask(SecurityService service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Returns null once the service has been collected; callers either check for this or fall
         * back to the application context.
         */
        public SecurityService getService() {
            return serviceRef.get();
        }
    }

    /**
     * Posts the caller's login parameters to the token endpoint and fills the application state
     * from the reply. Returns the mapped User, or null on any failure.
     */
    public static class UserLoginTask extends SecurityServiceTask<Void, Void, User> {
        private JSONObject loginParameters;
        private long now;

        public UserLoginTask(SecurityService service, JSONObject loginParameters) {
            super(service);
            this.loginParameters = loginParameters;
        }

        @Override
        public User doInBackground(Void... params) {
            // Start time, compared against MIN_DURATION after the call.
            now = new Date().getTime();

            String result = null;
            User user = null;

            Request.Builder requestBuilder;
            Request request;
            Response response = null;

            try {
                requestBuilder = new Request.Builder().url(ZaltaRoApplication
                        .getInstance().getServerUrl() + "/security/oauth/token")
                        .post(RequestBody.create(JsonMediaType.JSON, loginParameters.toString()));

                request = requestBuilder.build();
            } catch (Exception ex) {
                Log.i(TAG, "Request creation failed: ", ex);
                return null;
            }
            // Clears the stored call id before the login request. A failed login therefore leaves
            // none set; it is set again only from the access_token of a successful reply.
            ZaltaRoApplication.getInstance().setCallId(null);
            OkHttpClient client = CookieHelper.getAuthClient(getService());
            try {
                response = client.newCall(request).execute();
                // A non-2xx status becomes an IOException carrying its English reason phrase, for
                // example 401 gives "Unauthorized". The catch below absorbs it and the user stays
                // null.
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(),
                            ZaltaRoApplication.getInstance().getLocale()));
                }
                if (response.body() != null) {
                    result = response.body().string();
                }

                // A null body leaves result null, and parsing it fails into the catch below.
                JSONObject jsonObject = new JSONObject(result);

                // The call id, the expires_in value (stored through setResultCode), and the MQTT
                // host and port are set before the user is parsed. A later failure keeps these
                // values but still returns a null user.
                ZaltaRoApplication.getInstance().setCallId(jsonObject.getString("access_token"));
                ZaltaRoApplication.getInstance().setResultCode(jsonObject.getInt("expires_in"));
                ZaltaRoApplication.getInstance().setMqttHost(jsonObject.getString("mqttHost"));
                ZaltaRoApplication.getInstance().setMqttPort(jsonObject.getInt("mqttPort"));
                readTenant(jsonObject);
                // The "user" object is mapped to User with Jackson, so mistyped fields
                // fail the login.
                user = new ObjectMapper().readValue(jsonObject.getJSONObject("user").toString(), User.class);
                ZaltaRoApplication.getInstance().setUser(user);
            } catch (Exception e) {
                // A failed login is reported through the returned user
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // For example, a call that took 300 ms sleeps 700 ms, so the task lasts at least 1000
            // ms. A call slower than MIN_DURATION is not delayed.
            long wait = new Date().getTime() - now;
            if (wait < MIN_DURATION) {
                try {
                    Thread.sleep(MIN_DURATION - wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return user;
        }

        @Override
        public void onPostExecute(User user) {
            SecurityService service = getService();
            if (service != null) {
                service.send(MessageFactory
                        .obtainMessage(8005, user));
            }
        }
    }

    /**
     * Checks a stored access token with the server and, on success, loads the same tenant, MQTT
     * and user data as a login.
     */
    public static class ValidateTokenTask extends SecurityServiceTask<Void, Void, User> {
        private String token;

        public ValidateTokenTask(SecurityService service, String token) {
            super(service);
            this.token = token;
        }

        @Override
        public User doInBackground(Void... params) {
            String result = null;
            User user = null;

            Request.Builder requestBuilder;
            Request request;
            Response response = null;

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("access_token", token);
                // The client id is the application's session token, created if it does not exist
                // yet.
                jsonObject.put("clientID", ZaltaRoApplication.getInstance().getOrCreateSessionToken());

                // The token becomes the call id before the request is even built, and it stays set
                // even if validation then fails.
                ZaltaRoApplication.getInstance().setCallId(token);

                requestBuilder = new Request.Builder().url(ZaltaRoApplication
                        .getInstance().getServerUrl() + "/security/validate/token")
                        .post(RequestBody.create(JsonMediaType.JSON, jsonObject.toString()));

                request = requestBuilder.build();
            } catch (Exception ex) {
                // Unlike the other tasks, a request-building failure here returns null without
                // logging.
                return null;
            }
            OkHttpClient client = CookieHelper.getAuthClient(getService());
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(),
                            ZaltaRoApplication.getInstance().getLocale()));
                }
                if (response.body() != null) {
                    result = response.body().string();
                }

                // This reply is not read for access_token or expires_in; only MQTT, tenant and
                // user data are taken from it.
                JSONObject jsonObject = new JSONObject(result);

                ZaltaRoApplication.getInstance().setMqttHost(jsonObject.getString("mqttHost"));
                ZaltaRoApplication.getInstance().setMqttPort(jsonObject.getInt("mqttPort"));
                readTenant(jsonObject);
                user = new ObjectMapper().readValue(jsonObject.getJSONObject("user").toString(), User.class);
                ZaltaRoApplication.getInstance().setUser(user);
            } catch (Exception e) {
                // A failed validation is reported through the returned user
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return user;
        }

        @Override
        public void onPostExecute(User user) {
            SecurityService service = getService();
            if (service != null) {
                service.send(MessageFactory
                        .obtainMessage(8105, (user != null)
                                ? user : ZaltaRoApplication.getInstance().getSessionError()));
            }
        }
    }

    /**
     * Deletes the server-side token identified by the session token, then resets local state.
     */
    public static class UserLogoutTask extends SecurityServiceTask<Void, Void, Boolean> {
        private long now;

        public UserLogoutTask(SecurityService service) {
            super(service);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            now = new Date().getTime();
            boolean success = false;

            Request.Builder requestBuilder;
            Request request;
            Response response = null;

            try {

                // The session token goes into the URL path. DELETE is sent with an empty body with
                // no media type.
                requestBuilder = new Request.Builder().url(ZaltaRoApplication
                        .getInstance().getServerUrl() + "/security/oauth/token/"
                        + ZaltaRoApplication.getInstance().getOrCreateSessionToken())
                        .method("DELETE", RequestBody.create(null, new byte[0]));

                request = requestBuilder.build();
            } catch (Exception ex) {
                Log.i(TAG, "Request creation failed: ", ex);
                // Returning null here delivers a null Boolean, not false, to onPostExecute.
                return null;
            }
            OkHttpClient client = CookieHelper.getAuthClient(getService());
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(),
                            ZaltaRoApplication.getInstance().getLocale()));
                }
                // State is reset on success and also in the catch below, so a network error or a
                // non-2xx status still logs the user out locally; only success decides the
                // reported result.
                ZaltaRoApplication.getInstance().resetState();
                success = true;
            } catch (Exception e) {
                ZaltaRoApplication.getInstance().resetState();
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception e) {
                        // A close failure after a successful call resets state once more; the
                        // result stays true.
                        if (success) {
                            ZaltaRoApplication.getInstance().resetState();
                        }
                    }
                }
            }
            long wait = new Date().getTime() - now;
            if (wait < MIN_DURATION) {
                try {
                    Thread.sleep(MIN_DURATION - wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            SecurityService service = getService();
            if (service != null) {
                service.send(MessageFactory
                        .obtainMessage(9005, result));
            }
        }
    }

    /**
     * Synchronous, so it must run off the main thread. It exchanges the current call id for a new
     * access token, stores the new token as the call id and returns it. It returns null on any
     * failure, and in that case the stored call id is left unchanged.
     */
    public static String refreshAccessToken(Context context) {
        String result = null;

        Request.Builder requestBuilder;
        Request request;
        Response response = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("grant_type", "refresh_token");
            jsonObject.put("access_token", ZaltaRoApplication.getInstance().getCallId());
            jsonObject.put("clientID", ZaltaRoApplication.getInstance().getOrCreateSessionToken());

            requestBuilder = new Request.Builder().url(ZaltaRoApplication
                    .getInstance().getServerUrl() + "/security/oauth/token")
                    .post(RequestBody.create(JsonMediaType.JSON, jsonObject.toString()));

            request = requestBuilder.build();
        } catch (Exception ex) {
            Log.i(TAG, "Request creation failed: ", ex);
            return null;
        }
        // A null context falls back to the application instance, so this can run with no service.
        if (context == null) {
            context = ZaltaRoApplication.getInstance();
        }
        OkHttpClient client = CookieHelper.getAuthClient(context);
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(),
                        ZaltaRoApplication.getInstance().getLocale()));
            }

            if (response.body() != null) {
                result = response.body().string();
            }

            JSONObject jsonObject = new JSONObject(result);

            // Only access_token is taken from the reply; any other fields are ignored.
            result = jsonObject.getString("access_token");

            ZaltaRoApplication.getInstance().setCallId(result);
        } catch (Exception e) {
            Log.i(TAG, "Error refreshing access token", e);
            return null;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    Log.i(TAG, "Error refreshing access token", e);
                    // Returning from finally replaces the token already in result with null,
                    // although the call id has already been updated.
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * Starts the task with no service, so its reply goes only to the given callback.
     */
    public static void updateNotificationTokenAsync(Handler.Callback callback) {
        new UpdateNotificationTokenTask(null, callback).execute();
    }

    /**
     * Registers the session's notification token with the server. The result is reported as 8305
     * to a callback, or to the service when there is no callback.
     */
    public static class UpdateNotificationTokenTask extends SecurityServiceTask<Void, Void, Boolean> {
        private final Handler.Callback callback;

        public UpdateNotificationTokenTask(SecurityService service, Handler.Callback callback) {
            super(service);
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            User user = ZaltaRoApplication.getInstance().getCurrentUser();
            // Guest users skip the server call and report success at once.
            if ((user != null) && user.isGuest()) {
                return true;
            }

            boolean success = false;

            Request.Builder requestBuilder;
            Request request;
            Response response = null;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("clientID", ZaltaRoApplication.getInstance().getOrCreateSessionToken());
                String token = null;
                jsonObject.put("webPushToken", token);

                requestBuilder = new Request.Builder().url(ZaltaRoApplication
                        .getInstance().getServerUrl() + "/security/notificationtoken/update")
                        .post(RequestBody.create(JsonMediaType.JSON, jsonObject.toString()));

                request = requestBuilder.build();
            } catch (Exception ex) {
                Log.i(TAG, "Request creation failed: ", ex);
                return null;
            }
            // Falls back to the application context when there is no service, as happens with
            // updateNotificationTokenAsync.
            Context context = getService();
            if (context == null) {
                context = ZaltaRoApplication.getInstance();
            }
            OkHttpClient client = CookieHelper.getAuthClient(context);
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(),
                            ZaltaRoApplication.getInstance().getLocale()));
                }
                success = true;
            } catch (Exception e) {
                Log.i(TAG, "Error updating notification token", e);
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception e) {
                        Log.i(TAG, "Error updating notification token", e);
                        // A failure while closing turns an otherwise successful update into false.
                        success = false;
                    }
                }
            }
            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the main thread. The callback takes precedence over the service, and the
            // boolean it returns is ignored.
            Message msg = MessageFactory.obtainMessage(8305, result);
            if (callback != null) {
                callback.handleMessage(msg);
            } else {
                AbstractService service = getService();
                if (service != null) {
                    service.send(msg);
                }
            }
        }
    }

    /**
     * Sends value verbatim as the JSON body to the remote decrypt endpoint and returns the raw
     * response body text. The caller must supply valid JSON.
     */
    public static class DecryptTask extends SecurityServiceTask<Void, Void, String> {
        private String value;

        public DecryptTask(SecurityService service, String value) {
            super(service);
            this.value = value;
        }

        @Override
        public String doInBackground(Void... params) {
            String result = null;

            Request.Builder requestBuilder;
            Request request;
            Response response = null;

            try {
                requestBuilder = new Request.Builder().url(ZaltaRoApplication
                        .getInstance().getServerUrl() + "/security/decrypt/remote")
                        .post(RequestBody.create(JsonMediaType.JSON, value));

                request = requestBuilder.build();
            } catch (Exception ex) {
                Log.i(TAG, "Request creation failed: ", ex);
                return null;
            }
            OkHttpClient client = CookieHelper.getAuthClient(getService());
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(),
                            ZaltaRoApplication.getInstance().getLocale()));
                }
                // A non-2xx status or an I/O error leaves result null.
                if (response.body() != null) {
                    result = response.body().string();
                }
            } catch (Exception e) {
                // A failed request leaves the result empty
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Exception ignored) {
                        // A close failure discards a body that was already read.
                        result = null;
                    }
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            SecurityService service = getService();
            if (service != null) {
                service.send(MessageFactory
                        .obtainMessage(8205, result));
            }
        }
    }
}
