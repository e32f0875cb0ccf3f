package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.NotificationManager;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.tellatec.smartglass.core.TouchEvent;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.skydoves.balloon.Balloon;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerConfiguration;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TargetCollectionResource;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import remote.support.android.client.app.core.capture.CameraVideoCapturer;
import app.capture.ScreenShareCapturer;
import remote.support.android.client.app.core.util.AudioController;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import app.util.MessageFactory;
import app.util.SoundPlayer;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatImage;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.DataItem;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener,
        Session.SignalListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener,
        AnnotationListener, KeyboardHeightListener, ExternalRendering, InstantTrackerListener, ObjectTrackerListener,
        MessageInput.InputListener, MessageInput.AttachmentsListener, Session.ConnectionListener
{
    public static final int REQUEST_CAPTURE = 1;
    public static final int REQUEST_FILE = 2;
    public static final int REQUEST_CODE_THIRD = 3;
    public static final int DEFAULT_STEPS = 4;
    public static final int REQUEST_CODE_5 = 5;
    public static final int REQUEST_CODE_SIX = 6;
    public static final int MAX_VIDEO_QUALITY = 7;
    public static final int CONNECT_TIMEOUT_SECONDS = 30;
    public static final int PERMISSION_REQUEST_CODE = 15;
    public static final int MAX_ATTEMPTS = 7;
    public static final int MODE_CALL = 1;
    public static final String LOG_TAG = "StreamActivity";
    public static final int AUTO_HIDE_DELAY_MS = 5000;
    public static final String DEFAULT_CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/default";
    public static final String LOW_PROFILE = "io.supportsquare.passerelle.zaltaro/low";
    public static final String EXTRA_SHOW_CHAT = "showChat";
    public static final String CONNECTION_STOPPED = "connectionStopped";

    private static StreamActivity instance = null;

    static {
        // The native Evvivo plugin library is loaded once per process, only on the device
        // branches that use it and never on x86_64, whichever of those checks come first.
        if ((!DeviceInfo.isSupportedDevice() || DeviceInfo.isRealWearBrand() || DeviceInfo.isHeadsetMode())
                && !DeviceInfo.isX86_64Device()) {
            System.loadLibrary("evvivoPlugins");
        }
    }

    private SeekBar seekBar;
    private String apiKey;
    private TouchEvent.Callback touchCallback;
    private CountDownTimer hideTimer;
    public WebView htmlViewer;
    private boolean chatOpen;
    private int currentZoom;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    private int frameWidth;
    private MessagesList messagesList;
    private String imageFileName;
    private ChatMessageAdapter chatAdapter;
    private String imageDescription;
    public MessageInput messageInput;
    private CountDownTimer autoHideTimer;
    private String mediaUrl;
    private RelativeLayout chatLayout;
    private String mediaMimeType;
    private ImageButton chatButton;
    public boolean chatVisible;
    private int frameHeight;
    private ImageView chatBadge;
    private int displayOrientation;
    private SoundPlayer chatBeepPlayer;
    private CountDownTimer freezeFrameTimer;
    public PlayerView playerView;
    private ArView arView;
    private SimpleExoPlayer exoPlayer;
    public boolean annotating;
    private DefaultDataSourceFactory dataSourceFactory;
    private Balloon tooltip;
    private String documentUrl;
    private RatingBar ratingBar;
    private MainToolbar toolbar;
    public PDFView pdfViewer;
    private NotificationManager notificationManager;
    private DefaultScrollHandle scrollHandle;
    private boolean isLandscape;
    private String documentMimeType;
    public boolean arEnabled;
    private AudioController audioController;
    private boolean hasChannels;
    private ProgressBar progressBar;
    private boolean epsonFullScreen;
    private Theme.Colors themeColors;
    private Theme theme;
    private boolean isAppLinkLaunch;
    private Typeface typeface;
    private boolean forwarding;
    private List<ChatMessage> chatMessages;
    public SharedPreferences preferences;
    private ServiceManager serviceManager;
    private int retryCount;
    public SharedPreferences.Editor editor;
    private ServiceManager callServiceManager;
    private ServiceManager chatServiceManager;
    private boolean hasSession;
    private RelativeLayout overlayLayout;
    private ServiceManager mediaServiceManager;
    public DeviceInfo.ScreenSize displayInfo;
    private RelativeLayout videoContainer;
    private BroadcastReceiver broadcastReceiver;
    private boolean cameraActive;
    public RelativeLayout previewLayout;
    private CallWrapper callWrapper;
    private boolean isCameraOn;
    private RelativeLayout bottomLayout;
    private Camera camera;
    private int cameraId;
    private LinearLayout controlsLayout;
    private EvvivoSDK evvivoSDK;
    private RelativeLayout statusLayout;
    private KeyboardHeightPopup keyboardHeightPopup;
    private FrameInputPluginModule frameInputModule;
    private TextView statusText;
    private boolean arBeenPaused;
    private RenderExtension renderExtension;
    private TextView mediaLabel;
    private boolean hasPendingCall;
    private InstantTracker instantTracker;
    private TextView caption;
    private boolean addingAttachment;
    private ImageButton switchCameraButton;
    private boolean isInstantTrackingEnabled;
    private ObjectTracker objectTracker;
    private ImageButton muteButton;
    private boolean screenSharing;
    private ImageButton captureButton;
    private LinearLayout bottomBar;
    private ImageButton enhanceButton;
    private Uri appLinkUri;
    private ImageButton flashlightButton;
    private String callId;
    private ImageView snapshotImage;
    private String token;
    private ImageView enhanceIcon;
    public boolean hasPermissions;
    private View overlayView;
    private int connectionAttempts;
    private ImageButton attachButton;
    private MediaProjectionManager mediaProjectionManager;
    private ImageButton leaveButton;
    private boolean startedTogether;
    private Toast toast;
    private SoundPlayer alertPlayer;
    private ScreenShareCapturer screenShareCapturer;
    private CountDownTimer callTimer;
    private EventHandler eventHandler;
    private CountDownTimer retryTimer;
    private ArView annotationsView;
    public int maxVideoHeight = 480;
    private int frameRate = 30;
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private float trackingScale = 0.0F;
    private boolean isFullscreen = false;
    private boolean isTrackerLoaded = false;
    private boolean isCaptureActive = false;
    private boolean isSwitchMode = false;
    private final boolean isDemoMode = false;
    private boolean isVideoEnabled = false;

    /**
     * Created with the activity, so this handler posts to the main thread's looper, the only
     * thread allowed to touch the views.
     */
    private final Handler handler = new Handler();

    // Replays the alert sound every 500 ms until the call is active or a photo is pending
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ZaltaRoApplication.getInstance().isCallActive() && !isDestroyed()
                    && !isPhotoPending(StreamActivity.this)) {
                getAlertPlayer(StreamActivity.this).play();
                handler.postDelayed(getUpdateRunnable(StreamActivity.this), 500L);
            }
        }
    };

    private boolean isLocalVideoOn = false;
    private boolean autoConnect = false;
    public boolean videoActive = false;
    public boolean hasPendingPhoto = false;
    public boolean audioActive = false;
    private boolean connectionLost = false;
    public boolean cancelPicture = false;
    private final List<DataItem> dataItems = new ArrayList<>();
    private int cameraFacing = -1;
    public boolean applyOverlayResult = false;
    private List<ChatMessage> pendingMessages = new ArrayList<>();
    private int selectedMessageIndex = -1;
    private int selectedItemIndex = -1;
    public boolean accessibilityCheckPending = false;
    private int unreadMessageCount = 0;

    public static class CameraPictureCallback implements Camera.PictureCallback {

        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        /**
         * A picture that arrives after cancelPicture was set is dropped without saving.
         */
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            if (this.context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) this.context;
                if (!activity.cancelPicture) {
                    activity.savePhoto(bytes);
                }
            }
        }

    }

    /**
     * Receives the target file and a stream already opened on it; the caller closes the stream
     * afterwards.
     */
    public interface FileWriter {
        void write(File file, FileOutputStream outputStream) throws Exception;
    }

    /**
     * These public static helpers give code outside the class access to private members of the
     * activity.
     */
    public static void runUpdateControls(StreamActivity activity) {
        activity.updateControls();
    }

    private void addOverlayView(int videoWidth, int videoHeight) {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        // From API 26 (O) on, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
        // only offer TYPE_SYSTEM_ALERT.
        final int typeCompatibleWithLayer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // The overlay takes neither focus nor touches, so input keeps reaching whatever is shown
        // beneath it.
        final int inFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        initDisplayHelper();
        int displayWidth = displayInfo.getWidth();
        int displayHeight = displayInfo.getHeight();

        // Swaps the sides when a landscape video meets a portrait display. For example, a 1280x720
        // video on a 1080x1920 display gets a 1920x1080 window.
        if (videoWidth > videoHeight && displayWidth < displayHeight) {
            displayWidth = displayInfo.getHeight();
            displayHeight = displayInfo.getWidth();
        }
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(displayWidth, displayHeight, typeCompatibleWithLayer, inFlags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        try {
            // The previous overlay is detached first, so at most one annotations view is ever
            // attached to the window manager.
            if (annotationsView != null && annotationsView.isAttachedToWindow()) {
                wm.removeView(annotationsView);
            }
            annotationsView = createAnnotationsView(true);
            annotationsView.setScreenShareVideoWidth(videoWidth);
            annotationsView.setScreenShareVideoHeight(videoHeight);
            annotationsView.setOverlayMode(true);
            annotationsView.setVisibility(View.VISIBLE);

            wm.addView(annotationsView, params);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to add annotations view in overlay mode", ex);
        }

    }


        private void createObjectTracker2() {
            if (evvivoSDK !=null && !isTrackerLoaded) {
                TargetCollectionResource resource = evvivoSDK.getTrackerManager().createTargetCollectionResource("file:///android_asset/evvivo/objects.wto");
                new ObjectTrackerConfiguration()
                        .setExtendedTargets(new String[]{"*"});
                objectTracker = evvivoSDK.getTrackerManager().createObjectTracker(resource, this, null);
            }
        }
    private void loadThumbnail(ImageView thumbnailView, String targetUrl, Object resource) {
        // Only chat messages produce thumbnails; any other resource leaves the view unchanged.
        if (resource instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) resource;
            // A thumbnail cached on the message is reused, so each image is decoded and scaled at
            // most once.
            Bitmap thumbnail = chatMessage.getThumbnail();
            if (thumbnail != null) {
                thumbnailView.setImageBitmap(thumbnail);
            } else {
                if (chatMessage.isImage()) {
                    if (chatMessage.isLocalImage()) {
                        try {
                            Bitmap bitmap =  MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(targetUrl));
                            // Local images shrink to a third of the display width and keep their
                            // aspect ratio. On a 1080-wide display, a 4000x3000 photo becomes
                            // 360x270.
                            int targetWidth = displayInfo.getWidth() / 3;
                            int targetHeight = (int) (targetWidth / (float) bitmap.getWidth() * bitmap.getHeight());
                            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                            thumbnailView.setImageBitmap(bitmap);
                            chatMessage.setThumbnail(bitmap);
                        } catch (IOException e) {
                            thumbnailView.setImageURI(Uri.parse(targetUrl));
                        }
                    } else {
                        String mimeType = chatMessage.getImageMimeType();
                        // Remote images and video thumbnails load asynchronously; those tasks fill
                        // the view once loading is done.
                        new ImageLoadTask(this, thumbnailView, chatMessage).execute(targetUrl, mimeType);
                    }
                } else if (chatMessage.isVideo()) {
                    new ThumbnailLoadTask(this, thumbnailView, chatMessage).execute(targetUrl);
                }
            }
        }
    }
    /**
     * Creates a timestamped JPEG in the shared pictures folder, lets the writer fill it, then
     * hands it to sendPicture.
     */
    private void savePicture(FileWriter writer) {
        File pictureDir = getPictureDirectory();
        // If the folder is missing and cannot be created, the user is told and nothing is written
        // or sent.
        if (!pictureDir.exists() && !pictureDir.mkdirs()) {
            Toast.makeText(this, getString(R.string.toast_image_dir_creation_failed), Toast.LENGTH_LONG).show();
            return;
        }
        String timestamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
        File pictureFile = new File(pictureDir.getPath() + File.separator + "Picture_" + timestamp + ".jpg");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(pictureFile);
            writer.write(pictureFile, outputStream);
        } catch (Exception e) {
            String errorMessage = "File" + pictureFile.getName() + "not saved: " + e.getMessage();
            Toast.makeText(this, getString(R.string.toast_image_save_failed), Toast.LENGTH_LONG).show();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Error closing picture file stream", ex);
                }
            }
        }
        sendPicture(pictureFile);
    }

    public static InstantTracker getInstantTracker(StreamActivity activity) {
        return activity.instantTracker;
    }

    private static File getPictureDirectory() {
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(publicDir, "PasserelleZaltaRoImg");
    }

    private void onConfirmStop(DialogInterface dialogInterface, int i) {
        endCall();
    }

    public static void callSuperOnBackPressed(StreamActivity activity) {
        activity.superOnBackPressed();
    }

    private Publisher getPublisher() {
        return ZaltaRoApplication.getInstance().getPublisher();
    }

    private void onMessageClick(View view, ChatMessage chatMessage) {
        // Images open as documents and videos are fetched as media; any other message does nothing
        // on click.
        if (chatMessage.isImage()) {
            sendDocument(chatMessage.getImageUrl(), chatMessage.getImageMimeType());
        } else if (chatMessage.isVideo()) {
            fetchMedia(chatMessage.getVideoUrl());
        }
    }

    /**
     * Shows the picture in the local chat first, then asks the service to upload it.
     */
    private void sendPicture(File pictureFile) {
        final String logMessage = "sending picture";
        sendActivityEntry(logMessage);
        try {
            ChatMessage chatMessage = new ChatMessage(ZaltaRoApplication.getInstance().getCurrentUser(), null);
            URL photoUrl = pictureFile.toURI().toURL();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The MIME type comes from the file extension, so a .jpg file is sent as image/jpeg.
            String extension = MimeTypeMap.getFileExtensionFromUrl(photoUrl.toString());
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            chatMessage.setImage(new ChatImage(photoUrl.toString(), mimeType, true));

            addMessageWithNotification(chatMessage, false);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Invalid picture file");
        }

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("pictureFile", pictureFile);

            Session session = getSession();
            // The session id is added only while a session exists, so the service may receive the
            // file alone.
            if (session != null) {
                String sessionId = session.getSessionId();
                params.put("sessionId", sessionId);
            }

            // Message code 2000 goes to the service together with the params map built above.
            getServiceManager().send(MessageFactory.obtainMessage(2000, params));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static ScreenShareCapturer getScreenShareCapturer(StreamActivity activity) {
        return activity.screenShareCapturer;
    }

    private Publisher getSecondaryPublisher() {
        return ZaltaRoApplication.getInstance().getSecondaryPublisher();
    }

    private void onCancelDialog(DialogInterface dialogInterface, int i) {
        cancelPendingAction();
    }

    public static MainToolbar getToolbar(StreamActivity activity) {
        return activity.toolbar;
    }

    /**
     * An external presentation display takes precedence. Otherwise portrait is chosen when the
     * device is upright or the front camera is in use.
     */
    private void initDisplayHelper() {
        Presentation presentation = getPresentation();
        if (presentation != null) {
            displayInfo = DeviceInfo.computeScreenSize(this, 2, presentation.getDisplay());
        } else {
            int orientationConstant = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            displayInfo = DeviceInfo.getScreenSizeForOrientation(this, orientationConstant);
        }
    }

    private void copyMessageText(ChatMessage chatMessage) {
        // Messages without text are ignored, and nothing is copied if the clipboard service is
        // unavailable.
        if (chatMessage.getText() != null) {
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboardManager != null) {
				ClipData clipData = ClipData.newPlainText("message", chatMessage.getText());
				clipboardManager.setPrimaryClip(clipData);
				Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
			}
        }
    }

    private void sendSignal2(String signal, String data) {
        getSession().sendSignal(signal, data);
    }

    public static MediaProjectionManager getMediaProjectionManager(StreamActivity activity) {
        return activity.mediaProjectionManager;
    }

    private void updateToolbar(boolean isActive, boolean isFrozen) {
        // Does nothing unless active and a toolbar exists. Marks an accessibility check as pending
        // before updating the freeze state.
        if (isActive && toolbar != null) {
            accessibilityCheckPending = true;
            toolbar.setFreezeSelected(isFrozen);
        }
    }

    /**
     * The session is shared through the application. A new one is built and connected only when
     * none exists; otherwise the running one is reused.
     */
    private void connectSession(String sessionId, String apiKey, String token) {
        Session session = getSession();
        if (session == null) {
            // A null apiKey falls back to the application's OpenTok key. The resolved key is kept
            // on this activity.
            this.apiKey = apiKey != null ? apiKey : ZaltaRoApplication.getInstance().getOpentokApiKey();
            session = new Session.Builder(this, this.apiKey, sessionId).build();
            session.connect(token);
            ZaltaRoApplication.getInstance().setSession(session);
        }
        // Listeners are attached in both cases, so a reused session also reports to this activity.
        attachSessionListeners(session);
    }

    public static boolean isLocalVideoOn(StreamActivity activity) {
        return activity.isLocalVideoOn;
    }

    private void attachSessionListeners(Session session) {
        if (session != null) {
            session.setSessionListener(this);
            session.setSignalListener(this);
            session.setConnectionListener(this);
        }
    }

    private Session getSession() {
        return ZaltaRoApplication.getInstance().getSession();
    }

    private void onToggleClick(View view) {
        if (!isAccessibilityActionRunning()) {
            toggleMessageBox();
        }
    }

    public static Handler getHandler(StreamActivity activity) {
        return activity.handler;
    }

    private void enterFullscreen() {
        setProgressVisible(true);
    }

    public static void runUpdateStreamState(StreamActivity activity, int state, boolean enabled) {
        activity.updateStreamState(state, enabled);
    }

    private void setupPublisherRenderer() {
        PublisherKit publisher = getPublisher();
        if (publisher != null) {
            // The publisher draws through the AR view's renderer; EMBT3 devices fill the view,
            // while all other devices fit the video inside it.
            publisher.setRenderer((BaseVideoRenderer) arView.getVideoRenderer());
            String videoScaleMode = DeviceInfo.isEmbt3Device() ? BaseVideoRenderer.STYLE_VIDEO_FILL : BaseVideoRenderer.STYLE_VIDEO_FIT;
            publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, videoScaleMode);

            if (toolbar != null) {
                setToolbarVisible2(false);
            }
            resetVideoViewSize();
            videoContainer.bringToFront();
        }
    }

    /**
     * Scales the video to fill one side of the container while keeping its aspect ratio.
     * videoHeight and containerHeight are divisors, so a zero gives infinite or NaN sizes.
     */
    @NonNull
    private RelativeLayout.LayoutParams computeVideoLayout(float videoWidth, float videoHeight, float containerWidth, float containerHeight) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) containerWidth, (int) containerHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        float videoAspectRatio = videoWidth / videoHeight;
        float containerAspectRatio = containerWidth / containerHeight;

        // Fill the container's width unless the video has to be fitted to its height
        boolean shouldFillContainer;
        if (videoWidth > videoHeight) {
            shouldFillContainer = !(containerWidth > containerHeight) || !(containerAspectRatio > videoAspectRatio);
        } else {
            shouldFillContainer = containerWidth <= containerHeight && containerAspectRatio < videoAspectRatio;
        }

        // Example: a 1280x720 video in a 1080x1920 container fills the width, giving 1080x607. In
        // a 2400x1080 container it fits the height, giving 1920x1080.
        if (shouldFillContainer) {
            layoutParams.width = (int) containerWidth;
            layoutParams.height = (int) (containerWidth / videoWidth * videoHeight);
        } else {
            layoutParams.width = (int) (containerHeight / videoHeight * videoWidth);
            layoutParams.height = (int) containerHeight;
        }

        return layoutParams;
    }

    private void onToolbarClick(View view) {
        saveCapturedMedia();
    }

    public static void runRefreshStream(StreamActivity activity) {
        activity.refreshStream();
    }

    private void handleTouchGesture(TouchEvent event) {
        // Gesture codes reported by the smart glasses touchpad
        switch (event.getGestureCode()) {
            case 1:
                findViewById(R.id.zoomIn).callOnClick();
                break;
            case 2:
                findViewById(R.id.zoomOut).callOnClick();
                break;
            case 5:
                isSharingScreen();
                break;
            case 6:
                findViewById(R.id.toggle_zoom_mode).callOnClick();
                // The seek bar is hidden whenever the zoom mode is toggled from the touchpad.
                setSeekBarVisible(false);
                break;
        }
    }

    public static ArView getArView(StreamActivity activity) {
        return activity.arView;
    }

    /**
     * Cancelling is skipped when no notification manager can be obtained.
     */
    private void cancelNotification(int notificationId) {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }
    private void onRefreshClick(View view) {
        toggleMediaView();
    }
    private void setAudioActive(boolean isActive) {
        // Repeating the current state is a no-op, so the controller is never started or stopped
        // twice in a row.
        if (audioActive != isActive) {
            audioActive = isActive;
            if (audioController != null) {
                if (isActive) {
                    audioController.start();
                } else {
                    audioController.stop();
                }
            }
        }
    }

    public static RatingBar getRatingBar(StreamActivity activity) {
        return activity.ratingBar;
    }

    private void setCaptureResolution(int resolution) {
        BaseVideoCapturer capturer = getPublisher().getCapturer();
        // Only camera capturers are resized; capture is stopped before the resolution changes and
        // restarted after.
        if (capturer instanceof CameraVideoCapturer) {
            capturer.stopCapture();
            ((CameraVideoCapturer) capturer).setResolution(resolution);
            capturer.startCapture();
        }
    }
    private void setVideoActive(boolean isActive) {
        // Same guard as setAudioActive: the controller is touched only when the flag actually
        // changes.
        if (videoActive != isActive) {
            videoActive = isActive;
            if (audioController != null) {
                if (isActive) {
                    audioController.start();
                } else {
                    audioController.stop();
                }
            }
        }
    }

    /**
     * Returns the stored value so the caller can use it in the same expression.
     */
    public static int setCurrentZoom(StreamActivity activity, int zoom) {
        activity.currentZoom = zoom;
        return zoom;
    }
}
