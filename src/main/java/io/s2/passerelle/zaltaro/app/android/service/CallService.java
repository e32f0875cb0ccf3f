/*
 * Runs the app's call-related server requests off the main thread and reports each outcome back as
 * a service message. onReceiveMessage maps an incoming message code to one AsyncTask subclass.
 * That task builds an OkHttp request against the application's server URL, runs it in
 * doInBackground and, in most tasks, sends a result code through the service from onPostExecute.
 * The tasks share the service's currentCallWrapper: the setup and get-call tasks replace it,
 * failures in several tasks write an ExternalError into it, and later tasks read that error to
 * pick their message. Tasks hold the service only weakly, so a task that finishes after the
 * service is gone sends nothing, except a picture fetch that was given a callback.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.constants.JsonMediaType;
import app.util.MessageFactory;
import app.util.TextEntry;
import app.util.UriPathUtils;
import app.util.CookieHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.AddParticipant;
import io.s2.passerelle.zaltaro.app.android.bean.Call;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.DataItem;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.HistoryEntry;
import io.s2.passerelle.zaltaro.app.android.bean.KPI;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Turns incoming message codes into background HTTP tasks; the only per-instance state is
 * currentCallWrapper, which every nested task reaches through its weak service reference.
 */
public class CallService extends AbstractService {

    private static final String LOG_TAG = CallService.class.getSimpleName();

    /**
     * Marks a failed picture upload when used as a TextEntry key; UploadPictureTask.onPostExecute
     * compares keys against it, so a server key that is literally "error" would also be treated as
     * a failure.
     */
    public static final String ERROR = "error";
    /**
     * Used only by NotificationTask; the participant, KPI and history tasks use JsonMediaType.JSON
     * instead.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Null until SetupCallTask, GetCallTask or an outside caller sets it; error writes check for
     * null first, but RemoveParticipantTask and EndCallTask read it in onPostExecute without a
     * check.
     */
    private CallWrapper currentCallWrapper = null;

    /**
     * Builds the task with a null service, so the result goes to the callback from onPostExecute
     * on the main thread, and the HTTP client is built from the application context.
     */
    public static void getPictureAsync(String pictureId, Handler.Callback callback) {
        new GetPictureTask(callback).execute(pictureId);
    }

    @Override
    public void onReceiveMessage(Message msg) {
        // The shape of msg.obj is fixed by the code: a CallWrapper for 1010, 1000, 1050 and 1020,
        // a String for 4000 and 2030, and a String-keyed map for the rest; a wrong shape fails
        // with ClassCastException here on the caller's thread.
        switch (msg.what) {
            case 1010:
                CallWrapper callWrapper = (CallWrapper) msg.obj;
                // SetupCallTask reads its varargs by index, so the start code must come first and
                // the MAC address second.
                new SetupCallTask(this, callWrapper.getContextData()).execute(callWrapper.getStartCode(), callWrapper.getMacAddress());
                break;
            case 1000:
                callWrapper = (CallWrapper) msg.obj;
                new NotificationTask(this).execute(callWrapper);
                break;
            case 1030:
                // Unchecked cast; both map values must be Strings, and "apiKey" must also parse as
                // an int later in GetCallTask or the task reports an error.
                Map<String, Object> values = (Map<String, Object>) msg.obj;
                String sessionId = (String) values.get("sessionId");
                String apiKey = (String) values.get("apiKey");
                new GetCallTask(this).execute(sessionId, apiKey);
                break;
            case 1040:
                values = (Map<String, Object>) msg.obj;
                sessionId = (String) values.get("sessionId");
                String token = (String) values.get("token");
                new AddParticipantTask(this).execute(sessionId, token);
                break;
            case 1050:
                callWrapper = (CallWrapper) msg.obj;
                // The call ID is passed as the single value and becomes the path segment of the
                // participant DELETE URL.
                new RemoveParticipantTask(this).execute(callWrapper.getCall().getCallID());
                break;
            case 1020:
                callWrapper = (CallWrapper) msg.obj;
                new EndCallTask(this).execute(callWrapper.getCall().getCallID());
                break;
            case 4000:
                String url = (String) msg.obj;
                new OriginalUrlTask(this).execute(url);
                break;
            case 5000:
                values = (Map<String, Object>) msg.obj;
                callWrapper = (CallWrapper) values.get("callWrapper");
                KPI[] kpis = (KPI[]) values.get("kpis");
                // KPI and history tasks take their data through the constructor, so execute() is
                // called with no parameters.
                new AddKpisTask(this, callWrapper, kpis).execute();
                break;
            case 6000:
                values = (Map<String, Object>) msg.obj;
                callWrapper = (CallWrapper) values.get("callWrapper");
                HistoryEntry historyEntry = (HistoryEntry) values.get("historyEntry");
                new AddHistoryEntryTask(this, callWrapper, historyEntry).execute();
                break;
            case 2000:
                // announce that the upload is in progress
                send(MessageFactory.obtainMessage(2000, null));
                // For 2000 the map must hold a File under "pictureFile" and a String under
                // "sessionId"; the task reads them by index in that order.
                values = (Map<String, Object>)msg.obj;
                File pictureFile = (File) values.get("pictureFile");
                sessionId = (String) values.get("sessionId");
                new UploadPictureTask(this).execute(pictureFile, sessionId);
                break;
            case 2030:
                String pictureId = (String) msg.obj;
                new GetPictureTask(this).execute(pictureId);
                break;
            default:
                // Any code not listed above throws on the calling thread instead of being ignored,
                // so a new message code needs its own case.
                throw new IllegalStateException("Unexpected value: " + msg.what);
        }
    }

    @Override
    public void onStartService() {
        // No special initialization is required.
    }

    @Override
    public void onStopService() {
        // No special de-initialization is required.
    }

    /**
     * This is used to set the current call wrapper. Is allows to retrieve the error for the call itself
     */
    public void setCurrentCallWrapper(CallWrapper currentCallWrapper) {
        // Stores the reference as given; later error writes from any task mutate this same object,
        // which callers holding it will see.
        this.currentCallWrapper = currentCallWrapper;
    }

    /**
     * Posts the start code, MAC address, device details and context data to /setupCall and turns
     * the reply into a single CallWrapper; onPostExecute always ends with message 1015 or 1005.
     */
    public static class SetupCallTask extends CallServiceTask<String, Void, CallWrapper> {

        /**
         * When the caller passes a list, doInBackground appends to that same list in place; when
         * it passes null, a fresh list is created.
         */
        private List<DataItem> contextData;

        public SetupCallTask(CallService service, List<DataItem> contextData) {
            super(service);
            this.contextData = contextData;
        }

        @Override
        public CallWrapper doInBackground(String...startCode) {

            CallWrapper callWrapper = null;
            // The varargs name is misleading: index 0 is the start code and index 1 is the MAC
            // address.
            String mac = startCode[1];

            if (contextData == null) {
                contextData = new ArrayList<DataItem>();
            }
            contextData.add(new DataItem("system", "app", "ANDROID"));

            // Jackson serializes contextData into one JSON string, which travels as an ordinary
            // form field.
            ObjectMapper mapper = new ObjectMapper();
            Request request;

            try {
                // If serialization or the builder throws, the method returns null, and
                // onPostExecute turns that into the server-not-responding error.
                FormBody params = new FormBody.Builder()
                        .add("macaddress", mac)
                        .add("startcode", startCode[0])
                        .add("timestamp", String.valueOf(new Date().getTime()))
                        .add("appVersion", "2.11.0")
                        .add("deviceModel", Build.MODEL)
                        .add("deviceManufacturer", Build.MANUFACTURER)
                        .add("contextData", mapper.writeValueAsString(contextData))
                        .build();

                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/setupCall")
                        .post(params)
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status becomes an IOException carrying the English reason phrase,
                    // so it lands in the same catch as a network failure; for example, status 404
                    // gives "Not Found".
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String content = response.body().string();

                // A reply starting with "notfound" means no call; callWrapper stays null, and
                // onPostExecute later reports that as an error.
                if (!content.startsWith("notfound")) {
                    Type callWrapperType = new TypeToken<ArrayList<CallWrapper>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<CallWrapper> callWrappers = gson.fromJson(content, callWrapperType);
                    // Only a one-element array is accepted; an empty array or several wrappers
                    // leave callWrapper null, just like "notfound".
                    if (callWrappers.size() == 1) {
                        callWrapper = callWrappers.get(0);
                    }
                }

                if (callWrapper != null) {
                    // The start code itself must be JSON; a missing "noaudio" gives false. If
                    // parsing throws, the catch records an error while the already parsed wrapper
                    // is still returned.
                    JSONObject startCodeJson = new JSONObject(startCode[0]);
                    callWrapper.setNoAudio(startCodeJson.optBoolean("noaudio"));
                }
            } catch (Exception e) {
                // The error is stored both as the application-wide session error and on the
                // current wrapper if one exists; the returned value is left as it was.
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.server_not_responding));
                ZaltaRoApplication.getInstance().setSessionError(error);
                CallService service = getService();
                if (service != null && service.currentCallWrapper != null) {
                    service.currentCallWrapper.setError(error);
                }
            }

            if (callWrapper != null) {
                // The MAC from the request is copied onto the wrapper because the server reply
                // does not set it here. A server-supplied error is only logged; onPostExecute
                // decides the message.
                callWrapper.setMacAddress(mac);
                if (callWrapper.getError() != null) {
                    Log.e(LOG_TAG, callWrapper.getError().toString());
                }
            }

            return callWrapper;
        }

        @Override
        public void onPostExecute(CallWrapper callWrapper) {
            CallService service = getService();
            if (service == null) {
                return;
            }
            // A null result is replaced by a wrapper carrying the server-not-responding text, so
            // listeners always get a non-null wrapper with either 1015 or 1005.
            if (callWrapper == null) {
                callWrapper = new CallWrapper();
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.server_not_responding));
                ZaltaRoApplication.getInstance().setSessionError(error);
                callWrapper.setError(error);
            }
            // The wrapper becomes current before the message is sent, so handlers reacting to 1015
            // or 1005 already see it through the service.
            service.setCurrentCallWrapper(callWrapper);
            // 1005 reports an error, 1015 a successful setup
            service.send(MessageFactory.obtainMessage(callWrapper.getError() == null ?
                    1015 : 1005, callWrapper));
        }
    }

    /**
     * Posts the given wrapper as a one-element JSON array to /notify and copies any error from the
     * reply onto the current wrapper. onPostExecute sends 1025 when the sent wrapper is OFFLINE,
     * 1005 when it carries an error, and nothing otherwise.
     */
    public static class NotificationTask extends CallServiceTask<CallWrapper, Void, Boolean> {

        /**
         * Kept so that onPostExecute can check the status and error of the wrapper that was sent;
         * the reply is held in a local variable of the same name.
         */
        private CallWrapper callWrapper;

        private NotificationTask(CallService context) {
            super(context);
        }

        @Override
        public Boolean doInBackground(CallWrapper...callWrappers) {

            boolean success = false;
            CallWrapper callWrapper = null;

            this.callWrapper = callWrappers[0];

            List<CallWrapper> wrapperList = new ArrayList<>();
            wrapperList.add(this.callWrapper);

            // The same list type is used to serialize the request and to parse the reply, so both
            // sides are arrays of wrappers.
            Type callWrapperListType = new TypeToken<ArrayList<CallWrapper>>(){}.getType();
            final String wrapperJson = new Gson().toJson(wrapperList, callWrapperListType);

            RequestBody formBody = RequestBody.create(JSON, wrapperJson);
            OkHttpClient client = CookieHelper.getAuthClient(getService());

            Request request;

            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/notify")
                        .post(formBody)
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return Boolean.FALSE;
            }

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String content = response.body().string();

                try {
                    // A reply that is not a JSON wrapper array is swallowed: callWrapper stays
                    // null, success stays false, and no error is recorded anywhere.
                    List<CallWrapper> wrapperList2 = new Gson().fromJson(content, callWrapperListType);
                    if (wrapperList2.size() == 1) {
                        callWrapper = wrapperList2.get(0);
                    }
                    if (callWrapper != null && callWrapper.getError() == null) {
                        success = true;
                    }
                } catch (JsonSyntaxException ignore) {
                }


                // The reply's error is copied even when it is null, so a clean notify clears an
                // earlier error on currentCallWrapper.
                if (callWrapper != null) {
                    ExternalError error = callWrapper.getError();
                    CallService service = getService();
                    if (service != null && service.currentCallWrapper != null) {
                        service.currentCallWrapper.setError(error);
                    }
                    if (error != null) {
                        Log.e(LOG_TAG, "Call notification error:" + callWrapper.getError().toString());
                        success = false;
                    }
                }

            } catch (Exception e) {
                // Reached on network failure or a non-2xx status; unlike a malformed reply, this
                // records the server-not-responding error.
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.server_not_responding));
                ZaltaRoApplication.getInstance().setSessionError(error);
                CallService service = getService();
                if (service != null && service.currentCallWrapper != null) {
                    service.currentCallWrapper.setError(error);
                }
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean success) {
            CallService service = getService();
            if (service == null) {
                return;
            }

            // Both checks read the wrapper that was sent; errors taken from the reply were written
            // to currentCallWrapper, which is that same object only when the caller passed it in.
            if ("OFFLINE".equals(callWrapper.getCurrentStatus())) {
                service.send(MessageFactory.obtainMessage(1025, service.currentCallWrapper));
            } else {
                if (callWrapper.getError() == null) {
                    return;
                }
                service.send(MessageFactory.obtainMessage(1005, service.currentCallWrapper));
            }
        }
    }

    /**
     * Fetches a call by session ID from /call/{sessionId}, parses it with Jackson and wraps it
     * with the current user and the numeric API key; any failure after the request is built
     * becomes a wrapper carrying the unexpected-error text.
     */
    public static class GetCallTask extends CallServiceTask<String, Void, CallWrapper> {

        private GetCallTask(CallService service) {
            super(service);
        }

        @Override
        public CallWrapper doInBackground(String...values) {

            CallWrapper callWrapper;
            String sessionId = values[0];
            // Must be a decimal integer string, for example "42" gives 42; a non-numeric value
            // throws inside the try and yields an error wrapper.
            String apiKey = values[1];
            Request request;

            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/call/" + sessionId)
                        .get()
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            try (Response response = client.newCall(request).execute()) {

                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String json = response.body().string();
                Call call = new ObjectMapper().readValue(json, Call.class);
                callWrapper = new CallWrapper(ZaltaRoApplication.getInstance().getCurrentUser(), call);
                callWrapper.setApiKey(Integer.parseInt(apiKey));

            } catch (Exception e) {
                // Uses the unexpected-error text and, unlike the other tasks, leaves the
                // application session error untouched.
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.unexpected_error));
                callWrapper = new CallWrapper();
                callWrapper.setError(error);
            }

            return callWrapper;
        }

        @Override
        public void onPostExecute(CallWrapper callWrapper) {
            CallService service = getService();
            if (service == null) {
                return;
            }
            // The result replaces currentCallWrapper even when it is only an error wrapper; 1035
            // reports success and 1005 reports failure.
            service.setCurrentCallWrapper(callWrapper);
            service.send(MessageFactory.obtainMessage(callWrapper.getError() == null ?
                    1035 : 1005, callWrapper));
        }
    }

    /**
     * Fetches one picture's metadata from /picture/{id}; the result goes either to a callback or,
     * without one, to the service as message 2035.
     */
    public static class GetPictureTask extends CallServiceTask<String, Void, Picture> {

        /**
         * Set only by the callback constructor; in service mode it stays null, and onPostExecute
         * sends through the service instead.
         */
        private Handler.Callback callback;

        private GetPictureTask(Handler.Callback callback) {
            // The weak reference then holds null, so getService() returns null for this task.
            super(null);
            this.callback = callback;
        }

        private GetPictureTask(CallService service) {
            super(service);
        }

        @Override
        public Picture doInBackground(String ... values) {

            Picture picture = null;
            String id = values[0];
            Request request;

            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/picture/" + id)
                        .get()
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            // Without a service, the application context supplies the authenticated client.
            ContextWrapper context = getService();
            if (context == null) {
                context = ZaltaRoApplication.getInstance();
            }
            OkHttpClient client = CookieHelper.getAuthClient(context);

            try (Response response = client.newCall(request).execute()) {

                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String json = response.body().string();
                // Any failure, including a non-2xx status, leaves picture null without logging or
                // recording an error.
                picture = new ObjectMapper().readValue(json, Picture.class);
            } catch (Exception e) {
                // the picture stays unavailable
            }

            return picture;
        }

        @Override
        public void onPostExecute(Picture picture) {
            // 2035 is sent with a null picture on failure, so receivers must handle a null object.
            Message msg = MessageFactory.obtainMessage(2035, picture);
            if(callback != null) {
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
     * Registers a participant with a PUT to /call/{sessionId}/{token}/participant and parses the
     * AddParticipant reply; null means failure.
     */
    public static class AddParticipantTask extends CallServiceTask<String, Void, AddParticipant> {

        private AddParticipantTask(CallService service) {
            super(service);
        }

        @Override
        public AddParticipant doInBackground(String ...values) {
            AddParticipant addParticipant = null;
            String sessionId = values[0];
            String token = values[1];
            Request request;

            try {
                // OkHttp requires a body for PUT, so an empty JSON object is sent.
                RequestBody body = RequestBody.create(JsonMediaType.JSON, "{}");
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/call/" + sessionId + "/" + token + "/participant")
                        .put(body)
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            try (Response response = client.newCall(request).execute()) {

                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String content = response.body().string();
                addParticipant = new ObjectMapper().readValue(content, AddParticipant.class);
            } catch (Exception e) {
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.server_not_responding));
                ZaltaRoApplication.getInstance().setSessionError(error);
                CallService service = getService();
                if (service != null && service.currentCallWrapper != null) {
                    service.currentCallWrapper.setError(error);
                }
            }

            return addParticipant;
        }

        @Override
        public void onPostExecute(AddParticipant addParticipant) {
            CallService service = getService();
            if (service == null) {
                return;
            }
            // On failure 1005 is sent with a null object, not a wrapper, unlike the 1005 messages
            // from the setup and get-call tasks.
            service.send(MessageFactory.obtainMessage(addParticipant == null ?
                    1005 : 1045, addParticipant));
        }
    }

    /**
     * Removes the participant with a DELETE to /call/{id}/participant and reports the updated Call
     * as 1055.
     */
    public static class RemoveParticipantTask extends CallServiceTask<String, Void, Call> {

        private RemoveParticipantTask(CallService service) {
            super(service);
        }

        @Override
        public Call doInBackground(String ...values) {
            Call call = null;
            String sessionId = values[0];
            Request request;

            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/call/" + sessionId + "/participant")
                        .delete(RequestBody.create(null, new byte[0]))
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            try (Response response = client.newCall(request).execute()) {

                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String content = response.body().string();
                // An empty reply returns null from inside the try; the response is still closed,
                // and onPostExecute falls back to the current call.
                if (StringUtils.isEmpty(content)) {
                    return null;
                }

                call = new ObjectMapper().readValue(content, Call.class);
            } catch (Exception e) {
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.server_not_responding));
                ZaltaRoApplication.getInstance().setSessionError(error);
                CallService service = getService();
                if (service != null && service.currentCallWrapper != null) {
                    service.currentCallWrapper.setError(error);
                }
            }

            return call;
        }

        @Override
        public void onPostExecute(Call cl) {
            CallService service = getService();
            if (service == null) {
                return;
            }
            // Uses the current wrapper's call when nothing was parsed, whether from an empty reply
            // or a failure, so 1055 always carries a Call and needs currentCallWrapper set.
            Call call = cl == null ? service.currentCallWrapper.getCall() : cl;
            service.send(MessageFactory.obtainMessage(1055, call));
        }
    }

    /**
     * Reads the whole file into memory, encodes it as Base64 and posts it with the file name and
     * session ID to /createPicture; the reply's key becomes a TextEntry, and failures become an
     * ERROR entry.
     */
    public static class UploadPictureTask extends CallServiceTask<Object, Void, TextEntry> {

        private UploadPictureTask(CallService service) {
            super(service);
        }

        @Override
        public TextEntry doInBackground(Object ... values) {
            File file = (File)values[0];
            String sessionId = (String)values[1];
            String key = null;
            String fileName = null;
            TextEntry textEntry;

            String picAsBase64 = null;
            // Reads in 8 KiB chunks; a read error part way through is only logged, and whatever
            // bytes were read so far are still encoded and uploaded.
            try (InputStream is = new FileInputStream(file)) {
                byte[] chunk = new byte[8192];
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

                try {
                    int bytesReaded;
                    while ((bytesReaded = is.read(chunk)) != -1) {
                        arrayOutputStream.write(chunk, 0, bytesReaded);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error reading picture", e);
                }

                byte[] bytes = arrayOutputStream.toByteArray();
                // Base64.DEFAULT wraps lines with newlines, which form encoding then carries as
                // part of the field value.
                picAsBase64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Error reading picture file", e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error reading picture file", e);
            }
            FormBody params;

            // Null only when the file could not be opened; that path returns the "picture
            // unavailable" error entry.
            if (picAsBase64 != null) {
                try {
                    params = new FormBody.Builder()
                            .add("picture", picAsBase64)
                            .add("filename", file.getName())
                            .add("sessionid", sessionId)
                            .add("timestamp", String.valueOf(new Date().getTime()))
                            .build();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Request creation failed");
                    return new TextEntry(ERROR, "request failed");
                }

                OkHttpClient client = CookieHelper.getAuthClient(getService());

                Request request;

                try {
                    request = new Request.Builder()
                            .url(ZaltaRoApplication.getInstance().getServerUrl() + "/createPicture")
                            .post(params)
                            .build();
                } catch (Exception e) {
                    Log.i(LOG_TAG, "Picture post failed");
                    return new TextEntry(ERROR, "picture post failed");
                }
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                    }

                    String body = response.body().string();
                    // A reply such as "updated|abc123" splits on the literal pipe into two parts,
                    // giving key "abc123"; a bare "updated" gives one part and leaves key null.
                    if (body.startsWith("updated")) {
                        String[] ids = body.split("\\|");
                        if (ids.length > 1) {
                            key = ids[1];
                            fileName = file.getName();
                        }
                    }
                    // Any reply other than "updated|key", including an unrelated 2xx body, still
                    // counts as success, with the file name used as the key.
                    if (key == null) {
                        // no key received from server, the file name is used instead
                        key = file.getName();
                        fileName = file.getName();
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error uploading picture", e);
                    return new TextEntry(ERROR, "picture upload failed");
                }
            } else {
                Log.i(LOG_TAG, "Picture unavailable");
                return new TextEntry(ERROR, "picture unavailable");
            }

            // The entry carries key, file name and the MIME type derived from the file;
            // onPostExecute sends it whole as 2010.
            textEntry = new TextEntry(key, fileName, UriPathUtils.getMimeType(file));

            return textEntry;
        }

        @Override
        public void onPostExecute(TextEntry textEntry) {
            Object data = textEntry;
            int messageId;
            AbstractService service = getService();
            if (service == null) {
                return;
            }

            // An ERROR entry carries its reason in the value, such as "picture upload failed".
            if (ERROR.equals(textEntry.getKey())) {
                // upload failed, only the error text is sent
                messageId = 2020;
                data = textEntry.getValue();
            } else {
                messageId = 2010;
            }

            service.send(MessageFactory.obtainMessage(messageId, data));
        }
    }

    /**
     * Ends the call with a DELETE to /call/{id}. onPostExecute ignores the parsed result and sends
     * 1025 only when currentCallWrapper carries no error, so a failure here or any earlier
     * recorded error suppresses the message.
     */
    public static class EndCallTask extends CallServiceTask<String, Void, Boolean> {

        private EndCallTask(CallService service) {
            super(service);
        }

        @Override
        public Boolean doInBackground(String ...values) {
            String sessionId = values[0];
            Boolean success = null;

            Request request;
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/call/" + sessionId)
                        .delete(RequestBody.create(null, new byte[0]))
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            try (Response response1 = client.newCall(request).execute()) {

                if (!response1.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response1.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String content = response1.body().string();
                // Boolean.valueOf is true only for "true" in any letter case; "1" or "yes" give
                // false.
                success = Boolean.valueOf(content);
            } catch (Exception e) {
                ExternalError error = new ExternalError();
                error.setMessage(getService().getString(R.string.server_not_responding));
                ZaltaRoApplication.getInstance().setSessionError(error);
                CallService service = getService();
                if (service != null && service.currentCallWrapper != null) {
                    service.currentCallWrapper.setError(error);
                }
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            CallService service = getService();
            if (service == null) {
                return;
            }
            if (service.currentCallWrapper.getError() == null) {
                service.send(MessageFactory.obtainMessage(1025, service.currentCallWrapper));
            }
        }
    }

    public static class OriginalUrlTask extends CallServiceTask<String, Void, String> {

        private OriginalUrlTask(CallService service) {
            super(service);
        }

        @Override
        public String doInBackground(String ...values) {
            OkHttpClient client = CookieHelper.getPlainClient(getService());
            String originalUrl;
            String pictureUrl = values[0];
            int indexStart = pictureUrl.lastIndexOf("/");
            // A string with no slash has no segment to split on, so null is returned and 4010 is
            // sent with null.
            if(indexStart < 0) {
                return null;
            }
            String fileName = pictureUrl.substring(indexStart + 1);

            Request request = new Request.Builder()
                    .url(pictureUrl.substring(0, indexStart) + "/original/" + fileName)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                String json = response.body().string();

                originalUrl = json;

            } catch (IllegalStateException | IOException e) {
                Log.e(LOG_TAG, "Error getting original url", e);
                return null;
            }

            return originalUrl;
        }

        @Override
        public void onPostExecute(String originalUrl) {
            CallService service = getService();
            if (service == null) {
                return;
            }
            // 4010 is sent with null on any handled failure, so receivers must check for null.
            service.send(MessageFactory.obtainMessage(4010, originalUrl));
        }
    }

    /**
     * Sends the KPI array as JSON with a PUT to /callrecord/{sessionId}/kpi; there is no
     * onPostExecute override, so success and failure are both silent.
     */
    public static class AddKpisTask extends CallServiceTask<String, Void, Void> {

        private CallWrapper callWrapper;
        private KPI[] kpis;

        private AddKpisTask(CallService service, CallWrapper callWrapper, KPI[] kpis) {
            super(service);
            this.callWrapper = callWrapper;
            this.kpis = kpis;
        }

        @Override
        public Void doInBackground(String ... values) {
            ObjectMapper mapper = new ObjectMapper();
            Request request;

            try {
                RequestBody body = RequestBody.create(JsonMediaType.JSON, mapper.writeValueAsString(kpis));

                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/callrecord/" + callWrapper.getSessionId() + "/kpi")
                        .put(body)
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            // The response body is never read; only the status is checked before
            // try-with-resources closes it.
            try (Response response1 = client.newCall(request).execute()) {
                if (!response1.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response1.code(), ZaltaRoApplication.getInstance().getLocale()));
                }
            } catch (Exception e) {
                // failures are ignored
            }

            return null;
        }
    }

    /**
     * Sends one history entry as JSON with a PUT to /call/{sessionId}/history and, only after a
     * 2xx reply, adds it to the wrapper with a download URL; nothing is reported back by message.
     */
    public static class AddHistoryEntryTask extends CallServiceTask<String, Void, Void> {

        private CallWrapper callWrapper;
        private HistoryEntry historyEntry;

        private AddHistoryEntryTask(CallService service, CallWrapper callWrapper, HistoryEntry historyEntry) {
            super(service);
            this.callWrapper = callWrapper;
            this.historyEntry = historyEntry;
        }

        @Override
        public Void doInBackground(String ...values) {
            ObjectMapper mapper = new ObjectMapper();
            Request request;

            try {
                RequestBody body = RequestBody.create(JsonMediaType.JSON, mapper.writeValueAsString(historyEntry));

                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/call/" + callWrapper.getSessionId() + "/history")
                        .put(body)
                        .build();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(getService());

            try (Response response = client.newCall(request).execute()) {

                if (!response.isSuccessful()) {
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                }

                // The download URL is built from server URL, picture ID and file name; for
                // example, ID 7 and "a.jpg" give ".../picture/download/7/a.jpg".
                Picture picture = historyEntry.picture;
                if (picture != null) {
                    picture.setDownloadUrl(ZaltaRoApplication.getInstance().getServerUrl() + "/picture/download/" + picture.getId() + "/" + picture.getFilename());
                }
                // Runs on the background thread and only after the server accepted the entry, so a
                // failed PUT leaves the wrapper's history unchanged.
                callWrapper.addHistoryEntry(historyEntry);
            } catch (Exception e) {
                // failures are ignored
            }

            return null;
        }
    }

    /**
     * Base class for all the call tasks; it keeps the service behind a weak reference so that a
     * pending task does not keep it alive. Its private constructor is reachable only from the
     * nested classes in this file.
     */
    public static abstract class CallServiceTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        public WeakReference<CallService> serviceRef;

        private CallServiceTask(CallService service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Returns null once the service has been collected or when it was built with null, which
         * is why each onPostExecute checks the result before sending.
         */
        public CallService getService() {
            return serviceRef.get();
        }
    }
}
