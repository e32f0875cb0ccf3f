package io.s2.passerelle.zaltaro.app.android.activity;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import com.stfalcon.chatkit.messages.MessageInput;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTrackerListener;
import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.util.AutoOrientationListener;
import app.util.CookieHelper;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.TextEntry;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.AddParticipant;
import io.s2.passerelle.zaltaro.app.android.bean.Call;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.jetbrains.annotations.NotNull;

public class StreamActivity extends AbstractBaseActivity implements com.opentok.android.Session.SessionListener, com.opentok.android.Session.SignalListener, com.opentok.android.PublisherKit.PublisherListener, com.opentok.android.SubscriberKit.VideoListener, AnnotationListener, KeyboardHeightListener, ExternalRendering, InstantTrackerListener, ObjectTrackerListener, MessageInput.InputListener, MessageInput.AttachmentsListener, com.opentok.android.Session.ConnectionListener {
    /**
     * Upper bound for the video quality setting.
     */
    public static final int MAX_VIDEO_QUALITY = 7;
    private static final String LOG_TAG = "StreamActivity";
    /**
     * Channel used for download notifications. On API 26 and later a notification posted to a
     * channel that was not created is not shown.
     */
    public static final String DEFAULT_CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/default";
    /**
     * Defaults of 480 pixels and 30 frames per second until changed.
     */
    public int videoHeight = 480;
    private int frameRate = 30;
    public SharedPreferences preferences;
    private final boolean isDemoMode;
    private ServiceManager serviceManager;
    private ServiceManager backupServiceManager;
    private ServiceManager callServiceManager;
    private ServiceManager screenShareService;
    private int cameraId;
    private boolean isAppLinkLaunch;
    public boolean cancelPicture;
    private RelativeLayout previewLayout;
    private CountDownTimer hideTimer;
    private RenderExtension renderExtension;
    private EvvivoSDK evvivoSdk;
    private TextView statusText;
    private TextView statusText2;
    private View overlayView;
    private Camera camera;
    private boolean isCameraOn;
    private Typeface iconTypeface;
    private int connectionCount;
    public RelativeLayout videoContainer;
    private RelativeLayout overlayContainer;
    private CountDownTimer reconnectTimer;
    public boolean epsonFullScreen;
    private boolean cameraActive;
    private ImageButton muteButton;
    private ImageButton cameraButton;
    private ImageButton flashlightButton;
    private ImageButton captureButton;
    private ImageButton micButton;
    private ImageButton captureButton2;
    private boolean annotating;
    private ArView annotationsView;
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private CountDownTimer autoHideTimer;
    private RelativeLayout overlayLayout;
    private ImageView overlayImage;
    public DeviceInfo.ScreenSize displayInfo;
    private String pendingMessage;
    private LinearLayout bottomBar;
    private OrientationListener callbackHandler;

    public static class StreamContextHolder extends Handler {
        private final StreamActivity activity;

        private StreamContextHolder(StreamActivity activity) {
            this.activity = activity;
        }

        /**
         * Exceptions from any branch are logged and swallowed, so a failing message does not stop
         * handling of later ones.
         */
        @Override
        public void handleMessage(@NotNull Message msg) {
            try {
                switch (msg.what) {
                    // The payload decides the action: a User starts the guest-aware login, an
                    // ExternalError is shown, and anything else, null included, just refreshes the
                    // layout.
                    case 8105:
                        if (msg.obj instanceof User) {
                            GuestAwareLoginTask loginTask = new GuestAwareLoginTask(StreamContextHolder.this, activity);
                            loginTask.start();
                        } else if (msg.obj instanceof ExternalError) {
                            showExternalError(activity, (ExternalError) msg.obj);
                        } else {
                            refreshLayout(activity);
                        }
                        break;
                    case 8205:
                        String receivedSecurityToken = (String) msg.obj;
                        // A non-null token means the invitation was accepted. It is shown and the
                        // acceptance is logged as an activity entry.
                        if (receivedSecurityToken != null) {
                            displayMessage(activity, receivedSecurityToken);
                            activity.sendActivityEntry("accepted invitation and privacy conditions");
                        } else refreshLayout(activity);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Security error", e);
            }
        }
    }

    @TargetApi(21)
    public class OrientationListener extends AutoOrientationListener {
        private OrientationListener() {
            super(StreamActivity.this);
        }

        @Override
        public void onOrientationResolved(int o) {
            handleOrientation(o, true);
        }

        /**
         * Rereads the orientation one second later, in case it changed again after the first
         * report.
         */
        private void scheduleCheck(final int o) {
            final Runnable task = () -> checkOrientation(o);

            final int delay = 1;
            final java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors.newScheduledThreadPool(3);
            scheduler.schedule(task, delay, TimeUnit.SECONDS);
        }

        private void checkOrientation(int originalOrientation) {
            int checkOrientation = resolveOrientation(StreamActivity.this.getWindowManager());
            // Handled again only if the orientation differs from what was reported.
            if (originalOrientation != checkOrientation) {
                handleOrientation(checkOrientation, false);
            }
        }

        private void updateOverlay() {
            // From API 23 the overlay may only be resized when the app holds the
            // draw-over-other-apps permission.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(StreamActivity.this))) {
                int width = StreamActivity.getSessionHelper(StreamActivity.this).getScreenWidth();
                int height = StreamActivity.getSessionHelper(StreamActivity.this).getScreenHeight();

                updateSize(StreamActivity.this, width, height);
            }
        }

        private void saveOrientation(int o) {
            // Any value other than landscape is reported as portrait.
            forwardAnalyticsEvent(StreamActivity.this, "screenorientation", o == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        }

        /**
         * Ignored unless the stream is ready, a session helper exists and a call is active.
         */
        private void handleOrientation(int o, boolean scheduleCheck) {
            if (!isStreamReady(StreamActivity.this) || getSessionHelper(StreamActivity.this) == null || !ZaltaRoApplication.getInstance().isCallActive()) {
                return;
            }
            // Only the first pass schedules a recheck. The recheck calls back with false, so
            // checks never chain.
            if (scheduleCheck) scheduleCheck(o);
            getSessionHelper(StreamActivity.this).onOrientationChanged(o);
            // Posted to the UI thread because the delayed recheck runs on a pool thread.
            runOnUiThread(this::updateOverlay);

            // The orientation event is only sent while a session exists, and one second late.
            if (getSession(StreamActivity.this) != null) {
                final Runnable task = () -> saveOrientation(o);
                final java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors.newScheduledThreadPool(3);
                final int delay = 1;
                scheduler.schedule(task, delay, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Routes call events by message code. Each code expects its own payload type in msg.obj, and a
     * mismatch throws ClassCastException.
     */
    public static class CallHandler extends Handler {
        private final StreamActivity activity;

        private CallHandler(StreamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1005:
                    CallWrapper endCallWrapper = (CallWrapper) msg.obj;
                    handleCallEnd(activity, endCallWrapper);
                    break;
                case 1015:
                    CallWrapper eventCallWrapper = (CallWrapper) msg.obj;
                    updateCallWrapper(activity, eventCallWrapper);
                    break;
                case 1025:
                    CallWrapper recCallWrapper = (CallWrapper) msg.obj;
                    handleRecordingStart(activity, recCallWrapper);
                    break;

                case 1035:
                    CallWrapper requestWrapper = (CallWrapper) msg.obj;
                    handleRecordingRequest(activity, requestWrapper, ZaltaRoApplication.getInstance().getCallRequest());
                    break;

                case 1045:
                    AddParticipant participant = (AddParticipant) msg.obj;
                    handleAddParticipant(activity, participant);
                    break;

                case 1055:
                    Call purgedCall = (Call) msg.obj;
                    forwardCall(activity, purgedCall);
                    break;

                case 2000:
                    String errorMessage = (String) msg.obj;
                    forwardSessionError(activity, errorMessage);
                    break;

                case 2010:
                    TextEntry textEntry = (TextEntry) msg.obj;
                    forwardEvent(activity, textEntry);
                    break;

                case 2020:
                    String statusMessage = (String) msg.obj;
                    forwardStatusText(activity, statusMessage);
                    break;

                case 2035:
                    Picture picture = (Picture) msg.obj;
                    showPicture(activity, picture);
                    break;

                case 4010:
                    String documentUrl = (String) msg.obj;
                    // A null document URL is passed on as a null Uri.
                    handleCaptureUri(activity, documentUrl != null ? Uri.parse(documentUrl) : null);
                    break;
                // Unknown codes fall through to the default Handler behaviour.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public static class LocationHandler extends Handler {
        private final StreamActivity activity;

        private LocationHandler(StreamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            String coordinates = "Receive coordinates: " + msg.obj;
            // Sent as "<coordinates>;<nickname>", so a current call must exist or this throws.
            forwardAnalyticsEvent(activity, "location", msg.obj + ";" + getCurrentCall(activity).getNickname());
            // The icon update and the stop of the service manager happen only when the capture
            // button exists.
            if (getCaptureButton(activity) != null) {
                getCaptureButton(activity).setImageResource(R.drawable.ic_gps_fixed);
                getServiceManager(activity).stop();
            }
        }

    }

    public static class ConnectTask extends AsyncTask<String, Void, Boolean> {
        private final String directoryType;

        private final String successMessage;

        private final String failureMessage;

        private final boolean scanMedia;

        private NotificationCompat.Builder builder;

        private int notificationId;

        public String fileName;

        public String url;

        public WeakReference<StreamActivity> activityRef;

        /**
         * Holds the activity weakly so an unfinished download does not keep it alive. The activity
         * can be gone by the time a callback runs.
         */
        private ConnectTask(StreamActivity context, String directoryType, String successMessage, String failureMessage, boolean scanMedia) {
            activityRef = new WeakReference<>(context);
            this.directoryType = directoryType;
            this.successMessage = successMessage;
            this.failureMessage = failureMessage;
            this.scanMedia = scanMedia;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(String... params) {
            // params must hold at least the file name then the URL, in that order.
            fileName = params[0];
            url = params[1];
            final StreamActivity activity = activityRef.get();
            final NotificationManager notificationManager = getNotificationManager(activity);
            if (notificationManager != null) {
                // Kept on the task so onPostExecute can update the same notification instead of
                // posting a second one.
                notificationId = DeviceInfo.timestampCode();
                // Indeterminate, ongoing progress while downloading. onPostExecute later replaces
                // this same notificationId with a finished, dismissable one.
                builder = new NotificationCompat.Builder(activity.getBaseContext(), DEFAULT_CHANNEL_ID)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.icon)
                        .setProgress(0, 0, true)
                        .setContentTitle(activity.getString(R.string.downloading))
                        .setContentText(fileName);
                notificationManager.notify(notificationId, builder.build());
            }
            try {
                // Any exception not caught further in, including one thrown here, ends in a false
                // result.
                File documentDir = Environment.getExternalStoragePublicDirectory(directoryType);
                if (!documentDir.exists()) {
                    documentDir.mkdir();
                }
                File file = new File(documentDir, fileName);
                String documentDirPath = documentDir.getCanonicalPath();
                // Reject names that resolve outside documentDir. With dir "/sdcard/Download",
                // "../a.pdf" resolves to "/sdcard/a.pdf" and fails. The trailing separator stops a
                // sibling such as "/sdcard/Downloads/a.pdf" from passing a bare prefix match.
                if (!file.getCanonicalPath().startsWith(documentDirPath.endsWith(File.separator) ? documentDirPath : documentDirPath + File.separator)) {
                    Log.e(LOG_TAG, "Invalid file name: " + fileName);
                    return false;
                }
                file.createNewFile();
                HttpURLConnection conn = null;
                try {
                    URL mediaURL = new URL(url);
                    conn = (HttpURLConnection) mediaURL.openConnection();
                    CookieHelper.applyCookies(activity, conn);
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        InputStream inputStream = conn.getInputStream();
                        //create buffer for writing file
                        int bufferSize = 1024;
                        final byte[] buffer = new byte[bufferSize];
                        int len;
                        //read from server and write into file
                        while ((len = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                        }
                    }
                    // Asks the media scanner to index the new file so other apps can see it.
                    if (scanMedia)
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    // Success is reported only after the whole body has been written.
                    return true;
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Invalid URL: " + url);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error retrieving media from URL: " + url, e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } catch (Exception e) {
                e.toString();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean isReceive) {
            final StreamActivity activity = activityRef.get();
            if (activity != null) {
                Toast.makeText(activity, isReceive ? successMessage : failureMessage, Toast.LENGTH_LONG).show();
                // Re-enabled whether or not the download succeeded.
                getSaveMediaView(activity).setEnabled(true);
                final NotificationManager notificationManager = getNotificationManager(activity);
                // builder stays null when no notification was posted, so there is nothing to
                // update.
                if (notificationManager != null && builder != null) {
                    //Update notification information when finished
                    builder.setContentTitle(activity.getString(R.string.download_complete)).setContentText(fileName).setProgress(0, 0, false).setOngoing(false);
                    notificationManager.notify(notificationId, builder.build());
                }
            }
        }
    }

    public static class ThumbnailLoadTask extends AsyncTask<String, Void, String> {
        private final WeakReference<StreamActivity> activityRef;

        private WeakReference<ImageView> thumbnailRef;

        private final ChatMessage message;

        /**
         * thumbnailView may be null, and then the loaded thumbnail is never applied.
         */
        private ThumbnailLoadTask(StreamActivity context, ImageView thumbnailView, ChatMessage message) {
            activityRef = new WeakReference<>(context);
            this.message = message;
            if (thumbnailView != null)
                thumbnailRef = new WeakReference<>(thumbnailView);
        }

        @Override
        public String doInBackground(String... params) {
            Request request;
            String responseValue = null;
            String fileName = params[0];
            try {
                request = new Request.Builder()
                        .url(ZaltaRoApplication.getInstance().getServerUrl() + "/video/thumbnail/" + fileName)
                        .addHeader("Content-Type", "text/plain")
                        .addHeader("Accept", "text/plain")
                        .get()
                        .build();
            } catch (final Exception e) {
                Log.i(LOG_TAG, "Request creation failed: ", e);
                return null;
            }

            OkHttpClient client = CookieHelper.getAuthClient(activityRef.get());
            try (Response response = client.newCall(request).execute()) {
                // A non-success status is turned into an exception so it falls into the catch
                // below and yields null.
                if (!response.isSuccessful())
                    throw new IOException(EnglishReasonPhraseCatalog.INSTANCE.getReason(response.code(), ZaltaRoApplication.getInstance().getLocale()));
                if (response.body() != null)
                    responseValue = response.body().string();
            } catch (final Exception e) {
                return null;
            }
            return responseValue;
        }

        @Override
        public void onPostExecute(String result) {
            StreamActivity context;
            // Nothing is shown when the fetch failed, the activity is gone, or no view was given.
            if (result != null && (context = activityRef.get()) != null && thumbnailRef != null) {
                // The response is expected to hold a comma before the base64 data, and only the
                // part after the first comma is decoded. A response with no comma throws here.
                String toDecode = result.split(",")[1];
                byte[] decodedString = Base64.decode(toDecode, Base64.DEFAULT);
                Bitmap thumbnail = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                // The thumbnail is scaled to a third of the display width, keeping its aspect
                // ratio. On a 1080-wide display a 640x480 image gives width 360, ratio 0.5625 and
                // height 270.
                int displayWidth = context.displayInfo.getWidth() / 3;
                float ratio = (float) displayWidth / (float) thumbnail.getWidth();
                int dstHeight = (int) (ratio * thumbnail.getHeight());
                Bitmap resizedThumb = Bitmap.createScaledBitmap(thumbnail, displayWidth, dstHeight, false);
                message.setThumbnail(resizedThumb);
                ImageView view = thumbnailRef.get();
                view.setImageBitmap(resizedThumb);
            }
        }
    }

    public static class DocumentFetchTask extends AsyncTask<String, Void, byte[]> {

        public WeakReference<StreamActivity> activityRef;

        private DocumentFetchTask(StreamActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public byte[] doInBackground(String... params) {
            String url = params[0];
            Request request = new Request.Builder().url(url).build();
            OkHttpClient client = CookieHelper.getAuthClient(activityRef.get());
            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG, "Failed to retrieve document from URL: " + url);
                } else {
                    // The whole body is read into memory at once.
                    return IOUtils.toByteArray(response.body().byteStream());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error retrieving document from URL: " + url, e);
            }
            return null;
        }

        @Override
        public void onPostExecute(final byte[] result) {
            // A failed or unsuccessful fetch returns null and is ignored here.
            if (result != null) {
                StreamActivity context = activityRef.get();
                handlePictureBytes(context, result);
            }
        }
    }

    /**
     * Callback that fills an already-open stream for the given file. It may throw any exception.
     */
    public interface FileWriter {
        void write(File file, FileOutputStream fos) throws Exception;
    }

    /**
     * Saves the photo only when the context is a StreamActivity whose cancelPicture flag is off.
     * Setting the flag before the callback fires discards the shot.
     */
    public static class CameraPictureCallback implements Camera.PictureCallback {
        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (!activity.cancelPicture)
                    activity.savePhoto(data);
            }
        }
    }
}
