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
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceView;
import androidx.annotation.IdRes;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.SubscriptionObserver;
import app.util.UriPathUtils;
import app.util.ImageFiles;
import app.capture.CaptureCallbacks;
import app.capture.TellatecVideoCapturer;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import android.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import com.tellatec.smartglass.core.Headset;
import com.opentok.android.Stream;
import io.s2.passerelle.zaltaro.app.android.util.CallMonitor;
import io.s2.passerelle.zaltaro.app.android.util.StatusUpdater;
import app.capture.CaptureFormat;
import io.s2.passerelle.zaltaro.app.android.bean.Call;
import io.s2.passerelle.zaltaro.app.android.bean.ModelBase;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.enums.MediaType;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONObject;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.URLUtil;
import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import com.amulyakhare.textdrawable.TextDrawable;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.TrackerEfficiencyMode;
import app.util.FontUtils;
import app.util.UploadedPicture;
import io.s2.passerelle.zaltaro.app.android.bean.AddParticipant;
import io.s2.passerelle.zaltaro.app.android.bean.KPI;
import io.s2.passerelle.zaltaro.app.android.service.CallService;
import org.json.JSONException;
import android.media.projection.MediaProjection;
import android.view.Display;
import android.view.OrientationEventListener;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import app.chat.holders.ChatDateHeaderHolder;
import app.chat.holders.ChatIncomingImageHolder;
import app.chat.holders.ChatIncomingTextHolder;
import app.chat.holders.ChatOutgoingImageHolder;
import app.chat.holders.ChatOutgoingTextHolder;
import app.remote.support.client.core.lib.opengl.LocalVideoSource;
import app.opengl.shapes.VideoSource;
import app.util.StreamHudPresentation;
import app.util.TextEntry;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import android.hardware.SensorManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.opentok.android.Subscriber;
import com.evvivo.tracker.SmartAvailability;
import app.capture.Embt3CameraCapturer;
import app.capture.M300VideoCapturer;
import app.capture.TabletCameraCapturer;
import app.util.CallHelper;
import app.util.CookieHelper;
import app.util.StreamHelper;
import app.util.TiltDetector;
import app.util.ViewUtils;
import android.app.NotificationChannel;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.view.inputmethod.EditorInfo;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.BalloonAnimation;
import com.evvivo.NativeStartupConfiguration;
import com.evvivo.common.camera.CameraSettings;
import app.opengl.shapes.SurfaceRectangle;
import app.capture.CameraSelector;
import app.util.ExifRotation;
import io.s2.passerelle.zaltaro.app.android.bean.ChatDocument;
import io.s2.passerelle.zaltaro.app.android.bean.ChatVideo;
import io.s2.passerelle.zaltaro.app.android.bean.HistoryEntry;
import android.content.pm.LabeledIntent;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.Nullable;
import com.opentok.android.Connection;
import com.tokbox.android.otsdkwrapper.wrapper.OTAcceleratorSession;
import app.remote.support.android.core.common.rendering.BasicVideoSource;
import app.capture.CameraSource;
import app.capture.ZoomControl;
import io.s2.passerelle.zaltaro.app.android.service.ScreenSharingService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.view.DisplayCutout;
import com.tellatec.smartglass.support.app.TellatecApp;
import app.capture.CameraSwitcher;
import io.s2.passerelle.zaltaro.app.android.messaging.ClientCallState;
import android.Manifest;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.evvivo.common.EvvivoError;
import com.evvivo.common.devicesupport.Feature;
import com.evvivo.tracker.InitializationPose;
import com.evvivo.tracker.ObjectTarget;
import com.evvivo.tracker.Plane;
import client.remote.support.app.android.common.opengl.ObjectMarker;
import client.remote.support.app.android.common.opengl.ObjectSurface;
import client.remote.support.app.android.common.opengl.PlaneSurface;
import io.s2.passerelle.zaltaro.app.android.service.GPSService;
import java.util.EnumSet;
import com.tokbox.android.otsdkwrapper.signal.SignalInfo;
import app.capture.CaptureManager;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import com.evvivo.tracker.InstantTarget;
import app.opengl.shapes.RenderableObject;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import app.util.AutoOrientationListener;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * Call screen that also acts as the session, signal, publisher, annotation, AR tracker and chat
 * input listener, so all of those callbacks land on this one instance.
 */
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
    public boolean chatOpen;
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
    public boolean arEnabled = false;
    private TiltDetector audioController;
    private boolean hasChannels;
    private ProgressBar progressBar;
    public boolean epsonFullScreen;
    private Theme.Colors themeColors;
    private Theme theme;
    private boolean isAppLinkLaunch;
    private Typeface typeface;
    public boolean forwarding;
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
    public RelativeLayout videoContainer;
    private BroadcastReceiver broadcastReceiver;
    private boolean cameraActive;
    public RelativeLayout previewLayout;
    private CallWrapper callWrapper;
    private boolean isCameraOn;
    private RelativeLayout bottomLayout;
    private Camera camera;
    private int cameraId = 0;
    private LinearLayout controlsLayout;
    private RelativeLayout statusLayout;
    private FrameInputPluginModule frameInputModule;
    private TextView statusText;
    private boolean arBeenPaused = false;
    private RenderExtension renderExtension;
    private TextView mediaLabel;
    public boolean hasPendingCall;
    private InstantTracker instantTracker;
    private TextView caption;
    private boolean addingAttachment;
    private boolean isInstantTrackingEnabled;
    private ObjectTracker objectTracker;
    private ImageButton muteButton;
    public boolean screenSharing;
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
    private ImageButton leaveButton;
    private boolean startedTogether;
    private Toast toast;
    private SoundPlayer alertPlayer;
    private ScreenShareCapturer screenShareCapturer;
    private CountDownTimer callTimer;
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
                    && !isCallRequestCancelled(StreamActivity.this)) {
                forwardAlert(StreamActivity.this).play();
                handler.postDelayed(this, 500L);
            }
        }
    };

    private boolean isLocalVideoOn = false;
    public boolean autoConnect = false;
    public boolean videoActive = false;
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
    public boolean audioEnabled;
    public WebView webView;
    public PDFView pdfView;
    public RelativeLayout overlayContainer;
    private ImageButton micButton;

    private Balloon helpBalloon;
    private ServiceManager backupServiceManager;

    private KeyboardHeightPopup connectionMonitor;

    private int imageWidth;
    private int imageHeight;
    private int previewWidth;
    private int previewHeight;
    private String encodedImage;
    private String documentFileName;
    private boolean startedWithContact;
    private boolean wasInBackground;
    private ServiceManager screenShareService;
    private boolean callRequestCancelled;

    private String appLinkToken;
    private String pendingMessage;

    private CountDownTimer reconnectTimer;

    private EvvivoSDK evvivoSdk;
    private boolean isInstantModeEnabled = false;
    private float zoomLevel = 0.0F;
    private int displayMode;
    private String pictureUrl;
    private CallMonitor callMonitor;
    private String pictureMimeType;
    private BroadcastReceiver callReceiver;
    private ContentObserver rotationObserver;
    private boolean isPaused;
    private boolean isCallActive;
    private ImageButton cameraButton;
    private boolean isRejectClicked;
    private LinearLayout arLayout;
    private int orientation;
    private boolean keepSessionOnPause;
    private StatusUpdater statusUpdater;
    private boolean restoreVideoOnLayout = false;
    private boolean sessionPaused;
    public boolean videoPlaying;
    private ImageButton gpsButton;
    private TextView saveMediaLabel;
    private TextView infoText;
    private ImageButton endCallButton;
    private ImageButton declineCallButton;
    private ImageButton acceptCallButton;
    private View callRequestLayout;
    private CountDownTimer pictureTimer;
    private ImageView userPhotoView;
    private MediaProjectionManager projectionManager;
    private boolean audioEnabled2;
    private int lastMessageIndex;
    private boolean accessibilityCheckPending2;
    public static final int DEFAULT_FRAME_RATE = 30;
    public static final int REQUEST_OVERLAY_PERMISSION = 7;
    private boolean measureMode;
    private boolean uploadInProgress;
    private boolean remoteMuted;
    private ImageButton callButton;
    private OrientationListener orientationListener;
    /**
     * The default video height of 480 sets the screen-share frame height; the width is derived
     * from it in toggleScreenShare.
     */
    public int videoHeight = 480;
    private String pendingText;
    private CallHelper callHelper;
    private Typeface iconTypeface;
    private boolean restoredFromIntent;
    private boolean sendToBackground;
    public boolean chatShown;
    private ImageButton recordButton;
    private StreamHelper streamHelper;
    private ArView secondaryAnnotationsView;
    private boolean hasLocation = false;
    /**
     * Final with no initializer here, so every constructor must assign it.
     */
    private boolean fixedOrientation;
    public boolean helpShown;
    private String documentDescription;
    private String videoUrl;
    private int videoWidth;
    private ServiceManager boundServiceManager;
    public RelativeLayout rootLayout;
    private CountDownTimer sessionTimer;
    private boolean isTablet;
    private boolean wasPaused;

    public boolean callEnded;
    public boolean zoomEnabled;
    public boolean speakerEnabled;
    private boolean microphoneActive;
    private boolean playbackPaused;
    private boolean sharingActive;
    private boolean demoMode;
    private boolean videoMuted;

    private List<ChatMessage> unreadMessages = new ArrayList<>();
    private String mimeType;
    private boolean basicRendering;
    public boolean annotationLayoutShown;
    public boolean recording;

    public static final int REQUEST_CODE_APP_LINK = 2;
    public static final int REQUEST_CODE_AUDIO_PERMISSIONS = 5;
    public static final int REQUEST_CODE_DRAW_OVERLAY = 7;
    public static final int REQUEST_CODE_SETTINGS = 15;
    public static final int REQUEST_CODE_SCAN_QR = 1;
    public StreamVoiceCmdReceiver voiceCommandReceiver;
    private int pendingCount;
    private boolean feedbackEnabled;
    private String sessionName;
    private boolean feedbackShown;
    private boolean chatInitialized;
    private boolean guestInvited;
    private boolean arInitialized;
    private boolean hudVisible;
    private int connectionCount;
    private LinearLayout progressLayout;
    private TextView notificationLabel;
    private boolean publisherResetPending;
    private boolean startedFromSplash;
    private boolean audioOnly;
    private boolean callAnswered;
    private Uri pictureUri;
    public boolean videoPaused;
    private CountDownTimer countDownTimer;
    private CountDownTimer seekBarTimer;
    private boolean evvivoEnabled = false;
    private boolean sessionOpen = false;
    private boolean headsetMode;
    private boolean connectionStopped;
    public boolean ignorePictures;
    public boolean microphoneMuted;
    public boolean voiceCommandActive;
    public boolean toolbarStateChanged;
    public boolean userInteracted;
    private int safeInsetTop;
    private boolean inputModulePaused;

    public SharedPreferences.Editor preferencesEditor;

    private CountDownTimer disconnectTimer;

    private int streamIntentLevel;
    private boolean isAttachmentReceived;

    private boolean initialized = false;

    private boolean arSupported;

    private CountDownTimer timer;

    private CaptureManager captureManager;

    private String lastUrl;

    private int viewWidth;

    private int viewHeight;

    private int selectedIndex;
    public boolean remoteVideoShown;
    private ArView secondaryAnnotationView;
    private ImageButton captureButton2;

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
        activity.updateFlashButton();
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
            if (evvivoSdk !=null && !isTrackerLoaded) {
                TargetCollectionResource resource = evvivoSdk.getTrackerManager().createTargetCollectionResource("file:///android_asset/evvivo/objects.wto");
                new ObjectTrackerConfiguration()
                        .setExtendedTargets(new String[]{"*"});
                objectTracker = evvivoSdk.getTrackerManager().createObjectTracker(resource, this, null);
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
            return;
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

    public void autoFocus() {
        BaseVideoCapturer capturer = getVideoCapturer();
        if (capturer instanceof TellatecVideoCapturer) {
            ((TellatecVideoCapturer) capturer).takePhoto();
        }
    }

    private void setupActivity() {
        instance = this;
        setupLayout();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    private void dismissBalloon() {
        helpBalloon = null;
    }

    private boolean isIncomingCall() {
        return ZaltaRoApplication.getInstance().getCallRequest() != null;
    }

    private boolean isWaitingForCall() {
        return callWrapper != null;
    }

    private void resetCallState() {
        connectionLost = false;
        callAnswered = false;
    }

    private void stopCallTimers() {
        ZaltaRoApplication.getInstance().setTimer(null);
    }

    private void setLocalVideoVisible(boolean visible) {
        videoContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void handleConnectionTimeout() {
        showMessage(getString(R.string.connectionFailed));
        endCall();
    }

    private void updateOverlay() {
        if (orientationListener != null) {
            orientationListener.updateOverlay();
        }
    }

    private static void refreshLayout(StreamActivity activity) {
        activity.startSplash(false, false, null);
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
        return ZaltaRoApplication.getInstance().getSecondPublisher();
    }

    private void onCancelDialog(DialogInterface dialogInterface, int i) {
        onHelpDismissed();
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

    private void sendSignal(String signal, String data) {
        getSession().sendSignal(signal, data);
    }

    public static MediaProjectionManager getMediaProjectionManager(StreamActivity activity) {
        return activity.projectionManager;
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
        activity.adjustZoom(state, enabled);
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
                setToolbarVisible(false);
            }
            resetPublisherToFrameSize();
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
        activity.invalidateSubscriber();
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

    public ArView getArView() {
        return arView;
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


    private void setFrameRate(int fps) {
        String message = "Change FPS to: " + fps;
        frameRate = fps;

        if (getVideoRenderer() instanceof  EvvivoVideoRenderer) {
            ((EvvivoVideoRenderer) getVideoRenderer()).setFps(fps);
        }
        final BaseVideoCapturer capturer = getVideoCapturer();
        if (capturer instanceof CaptureCallbacks) {
            ((CaptureCallbacks) capturer).setFps(fps);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (screenShareCapturer != null) {
                screenShareCapturer.setFps(fps);
            }
        }
    }

    private void onPreviewLayoutChanged(final View v, int left, int top, int right,
                                        int bottom,
                                        int oldLeft, int oldTop, int oldRight, int oldBottom) {


            previewWidth = v.getWidth();
            previewHeight = v.getHeight();
            if (webView.getVisibility() == View.VISIBLE) {
                renderImagePreview();
            }

    }

    private void showPdf(byte [] bytes) {
        if (audioActive) {
            pdfView.recycle();
        }
        scrollHandle = new DefaultScrollHandle(this);
        pdfView.fromBytes(bytes)
                .enableSwipe(true)
                .defaultPage(0)
                .pageFitPolicy(FitPolicy.WIDTH)
                .scrollHandle(scrollHandle)
                .load();
        pdfView.setVisibility(View.VISIBLE);
        pdfView.bringToFront();
        setAudioActive(true);
        setVideoActive(false);
        setPlaybackActive(false);
        pdfView.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        videoContainer.setVisibility(View.INVISIBLE);

        chatLayout.setVisibility(View.GONE);
        pdfView.bringToFront();
        pdfView.getParent().requestLayout();
        setToolbarVisible(false);
        setSaveMediaVisible(true);
        bottomLayout.bringToFront();

        if (statusText != null) {
            statusText.setText(getString(R.string.fa_icon_video_camera));
            if (overlayLayout != null) {
                overlayLayout.setVisibility(View.VISIBLE);
                overlayLayout.bringToFront();
            }
        }
        updateOrientation(true);
        announceVoiceCommands();
    }

    private void updatePreviewLayout() {
        if (!annotating && DeviceInfo.isEmbt3Device()) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(250, 188);

            layoutParams.setMargins(0, getDimensionInPixels(R.dimen.toolbar_height), 0, 0);
            videoContainer.setLayoutParams(layoutParams);
            videoContainer.setVisibility(isRecordingEnabled() ? View.VISIBLE : View.INVISIBLE);
        } else {
            initDisplayHelper();
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    displayInfo.getWidth(), displayInfo.getHeight());
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoContainer.setLayoutParams(layoutParams);
            if (DeviceInfo.isM300Device()) {
                videoContainer.setBackgroundDrawable(null);
            }
        }
    }

    public static int setImageWidth(StreamActivity streamActivity, int width) {
        streamActivity.imageWidth = width;
        return width;
    }

    public static int setImageHeight(StreamActivity streamActivity, int height) {
        streamActivity.imageHeight = height;
        return height;
    }

    private boolean handleAppLink(Uri uri) {
        if (uri == null) {
            return false;
        }
        final String value = uri.toString();
        int index;

        final boolean isLocalServer = ZaltaRoApplication.getInstance().isLocalServer() && value.contains("localhost"); //$NON-NLS-1$
        if (value.contains("support/api/short")) { //$NON-NLS-1$
            final Message msg = MessageFactory.obtainMessage(4000,
                    isLocalServer
                            ? (ZaltaRoApplication.getInstance().getServerUrl() + value.substring(value.indexOf("/short"))) //$NON-NLS-1$
                            : value);
            try {
                serviceManager.send(msg);
            } catch (RemoteException e) {
                Log.e("StreamActivity", "Error getting original URL", e); //$NON-NLS-1$
            }
        } else if ((index = value.indexOf("pwa")) >= 0 || (isLocalServer && (index = value.indexOf("login")) >= 0)) { //$NON-NLS-1$

            // the API base URL is taken from the part of the link before "pwa"
            if (!isLocalServer) {
                final String serverUrl = value.substring(0, index) + "support/api"; //$NON-NLS-1$
                if (!serverUrl.equals(ZaltaRoApplication.getInstance().getServerUrl())) {
                    ZaltaRoApplication.getInstance().setServerUrl(serverUrl);
                }
            }
            appLinkToken = uri.getQueryParameter("token"); //$NON-NLS-1$
            pendingMessage = uri.getQueryParameter("startCode"); //$NON-NLS-1$

            if (appLinkToken == null || pendingMessage == null) {
                Log.e("StreamActivity", "Incomplete app link"); //$NON-NLS-1$
                reportInvalidLink();
                return true;
            }
            isAppLinkLaunch = true;
            appLinkToken = Uri.encode(appLinkToken);
            (backupServiceManager = new ServiceManager(this, SecurityService.class, new StreamContextHolder(this)) {
                @Override
                public void onServiceConnected() throws RemoteException {
                    super.onServiceConnected();
                    final Message msg = MessageFactory.obtainMessage(8100,
                            getPendingToken(StreamActivity.this));
                    try {
                        send(msg);
                    } catch (RemoteException e) {
                        Log.e("StreamActivity", "Error validating token", e); //$NON-NLS-1$
                        refreshLayout(StreamActivity.this);
                    }
                }
            }).start(true);
        } else {
            final ExternalError error = new ExternalError();
            error.setMessage(getString(R.string.invalid_remote_support_link));
            ZaltaRoApplication.getInstance().setSessionError(error);
            disableMeasureState();
            return false;
        }
        return true;
    }

    private void onCaptureClick(View view) {
        toggleMessageBox();
    }

    private void renderImagePreview() {
        final String html;

        if(imageWidth / ((double) previewWidth) < imageHeight / ((double) previewHeight)){
            html = "<div style='text-align:center'><img src='" + encodedImage + "' style='" + //$NON-NLS-1$
                    "display: inline; position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%); -webkit-transform: translate(-50%, -50%);" + //$NON-NLS-1$
                    "width: auto; height: 100%;' height='100%'/></div>"; //$NON-NLS-1$
        }
        else{
            html =   "<div style='text-align:center'><img src='" + encodedImage + "' style='" + //$NON-NLS-1$
                    "display: inline; position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%); -webkit-transform: translate(-50%, -50%);" + //$NON-NLS-1$
                    "width: 100%; height: auto;' width='100%'/></div>"; //$NON-NLS-1$
        }
        webView.loadData(html,"text/html", "utf-8");
        new Handler(Looper.getMainLooper()).postDelayed(
                StreamActivity.this::onHelpDismissed, 500);
    }

    public static void refreshImagePreview(StreamActivity streamActivity) {
        streamActivity.renderImagePreview();
    }

    public static void showBitmap(StreamActivity streamActivity, Bitmap bitmap, String extension) {
        streamActivity.encodeBitmapAsDataUri(bitmap, extension);
    }

    private void showOverlay() {
        if (chatOpen) {
            accessibilityCheckPending = true;
            chatLayout.setVisibility(View.VISIBLE);
            chatLayout.bringToFront();
            chatButton.setSelected(true);
        }
    }

    private boolean handleViewIntent(Intent intent) {
        final String action = intent.getAction();

        appLinkUri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && appLinkUri != null) {
            isAppLinkLaunch = true;
            if (ZaltaRoApplication.getInstance().getServerUrl() == null) {
                Intent activityIntent = new Intent(this, Splash.class);
                activityIntent.putExtra("startedWithAppLink", true); //$NON-NLS-1$
                startActivityForResult(activityIntent, REQUEST_CODE_APP_LINK);
                return true;
            }
            return handleAppLink(appLinkUri);
        }
        return false;
    }

    private void scrollContent(int x, int y) {
        if (audioEnabled && overlayContainer.getVisibility() == View.VISIBLE) {
            ((VideoRenderer) getVideoRenderer()).pan(x, y);
        } else if (audioActive && pdfView.getVisibility() == View.VISIBLE && pdfView.getPageCount() > 0) {
            pdfView.moveRelativeTo(-x, -y);
        } else if (videoActive && webView.getVisibility() == View.VISIBLE) {
            webView.scrollBy(x, y);
        }
    }

    private void loadVideo(String uri) {
        try {
            ProgressiveMediaSource mediaSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(uri));
            exoPlayer.setMediaSource(mediaSource, true);
            exoPlayer.prepare();
        } catch (Exception e) {
            Log.e("StreamActivity", "Error loading video", e); //$NON-NLS-1$
        }
        playerView.requestFocus();
    }

    private void handleIntent(Intent intent) {
        addingAttachment = false;
        if (!hasActiveCall()) {
            resetPublisher();
            if (evvivoSdk != null) {
                if (arView != null) {
                    arView.resume();
                }
                evvivoSdk.onResume();
            }
            resetPublisherToFrameSize();
        } else {
            showVideoStream(getCurrentSubscriber().getStream());
        }
        if (intent != null) {
            String barcode = intent.getStringExtra("barcode"); //$NON-NLS-1$
            if (barcode != null) {
                String format = intent.getStringExtra("barcodeFormat"); //$NON-NLS-1$
                barcode = (format != null ? (format + ": ") : "") + barcode; //$NON-NLS-1$ //$NON-NLS-2$
                onSubmit(barcode);
                showOverlay();
                return;
            }
        }
        final boolean captureMedia = (intent == null) || Objects.equals(intent.getAction(),
                MediaStore.ACTION_IMAGE_CAPTURE);
        final Uri uri = captureMedia ? getDefaultCaptureUri()
                : intent.getData();

        boolean fileReady = false;
        File file = null;
        if (uri != null) {
            if (captureMedia) {
                try {
                    file = UriPathUtils.createTempFile(this);
                    ImageFiles.saveImageToFile(this, uri, file.getPath());
                    fileReady = true;
                } catch (IOException e) {
                    Log.e("StreamActivity", "Error handling captured image", e); //$NON-NLS-1$
                }
            } else {
                file = new File(UriPathUtils.getFilePath(this, uri));
                fileReady = !file.getPath().isEmpty();
            }
            if (fileReady) {
                sendPicture(file);
                return;
            }
        }
        showOverlay();
    }



    private void onInfoClick(View view) {
        infoText.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void openCamera() {
        runOnUiThread(this::showProgress);
        final int cameraId = ((CaptureCallbacks) getVideoCapturer()).getCameraIndex();
        if (DeviceInfo.isHeadsetMode()) {
            runOnUiThread(this::setEnhanceIcon);
            ((TellatecVideoCapturer) getVideoCapturer()).takeStillPhoto();
            return;
        }
        if (!hasActiveCall()) {
            pauseAr();
            stopPublishingVideo();
        }
        if (cameraId >= 0) {
            camera = Camera.open(cameraId);
            final SurfaceView picture = findViewById(R.id.surfaceView);
            final Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            params.setExposureCompensation(0);
            final boolean isEmbt3 = DeviceInfo.isEmbt3Device();
            final boolean isM300 = DeviceInfo.isM300Device();
            params.setJpegQuality(isEmbt3 || isM300 ? 80 : 60);
            Camera.Size size = params.getSupportedPictureSizes().get(0);
            boolean found = false;
            for (int i=0; i < params.getSupportedPictureSizes().size(); i++) {
                size = params.getSupportedPictureSizes().get(i);
                String supportedMessage = "Supported sizes: " + size.width + "x" + size.height;
                final int maxRes = isM300 ? 921600 : 5038848;
                if (size.width * size.height <= maxRes &&
                        size.width * size.height >= maxRes / 2) {
                    String acceptedMessage = "Accepted size: " + size.width + "x" + size.height;
                    found = true;
                    break;
                }
            }
            if (!found) {
                size = params.getSupportedPictureSizes().get(0);
            }
            params.setPreviewSize(isEmbt3 ? 1920 : 1280,
                    isEmbt3 ? 1080 : 720);
            String pictureSizeMessage = "Set Picture size: " + size.width + "x" + size.height;
            params.setPictureSize(size.width, size.height);
            if (!DeviceInfo.isSupportedDevice()) {
                final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                final Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);

                params.setRotation((info.orientation - degrees + 360) % 360);
            }
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                Log.e("StreamActivity", "Error in setting parameter for picture, use defaults: " + e.getCause()); //$NON-NLS-1$
            }
            try {
                camera.setPreviewDisplay(picture.getHolder());
                camera.startPreview();
                runOnUiThread(this::showCameraIcon);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    AutoFocusCapture.startAutoFocus(new AutoFocusCapture(this, camera));
                } else {
                    camera.takePicture(null, null, new CameraPictureCallback(this));
                }
                if (isM300) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(this::resetCameraIcon);
            }
        } else {
            runOnUiThread(() -> Toast.makeText(this, getString(R.string.toast_no_camera), Toast.LENGTH_LONG).show());
        }
    }

    private void setViewVisibility(@IdRes int viewId, int visibility) {
        final View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setPreviewVisible(StreamActivity streamActivity, boolean enable) {
        streamActivity.setAudioActive(enable);
    }

    private void handleCallResult(CallWrapper wrapper) {
        final ExternalError error = wrapper != null ? wrapper.getError() : null;
        if (wrapper != null && error == null) {
            return;
        }
        ZaltaRoApplication.getInstance().setSessionError(error);
        if (getSession() != null) {
            disconnect();
        } else {
            disableMeasureState();
        }
    }

    public static void setVideoActiveFor(StreamActivity streamActivity, boolean cameraMuted) {
        streamActivity.setVideoActive(cameraMuted);
    }

    private boolean handleCallRequest(Intent intent) {
        if (intent.getBooleanExtra("startedWidthCallRequest", false)) { //$NON-NLS-1$
            ZaltaRoApplication.getInstance().setInCall(true);
            ZaltaRoApplication.getInstance().resetSession();
            wasInBackground = intent.getBooleanExtra("wasInBackground", false); //$NON-NLS-1$
            final CallRequest callRequest = ZaltaRoApplication.getInstance().getCallRequest();
            if (callRequest != null) {
                sendCallInfoToService(callRequest.getSessionId(), callRequest.getApiKey());
            }
            ZaltaRoApplication.getInstance().callCancelled.subscribe(new SubscriptionObserver<Boolean>() {
                @Override
                public void onNext(@NotNull Boolean aBoolean) {
                    if (aBoolean && getSessionOf(StreamActivity.this) != null) {
                        setCallRequestCancelled(StreamActivity.this, true);
                        StreamActivity.this.endSession(false);
                        unsubscribe();
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void onActionClick(View view) {
        if (!isAccessibilityActionRunning()) {
            toggleFlashlight();
        }
    }

    void togglePlaneOrientation(View view) {
        if (zoomLevel == 0.0F) {
            zoomLevel = 90.0F;
        } else {
            zoomLevel = 0.0F;
        }
        instantTracker.setTrackingPlaneOrientation(zoomLevel);
    }

    private void adjustZoom(int progress, boolean adjustProgress) {
        // The incoming video renderer is zoomed only when audioEnabled is set and the overlay is
        // showing. Otherwise the zoom goes to the local capturer, and only if that capturer is a
        // CaptureFormat. If getMaxZoomLevel() is 18, progress 9 gives 9/18*9+1 = 5.5x. Progress 0
        // gives 1x, and any progress at or past the maximum is clamped to 10x.
        if (audioEnabled && overlayContainer.getVisibility() == View.VISIBLE) {
            // Zoom the incoming video between 1x and 10x
            float zoom = Math.min(9.0F / getMaxZoomLevel() * progress + 1.0F, 10.0F);
            ((VideoRenderer) getVideoRenderer()).zoom(zoom);
        } else {
            BaseVideoCapturer capturer = getVideoCapturer();
            if (capturer instanceof CaptureFormat) {
                if (videoPaused) {
                    setVideoPaused(false, true);
                }
                // In AR mode the zoom level goes to the frame input module instead of the
                // capturer, provided that module exists.
                if (arEnabled && frameInputModule != null) {
                    frameInputModule.setZoomLevel(progress);
                } else {
                    ((CaptureFormat) capturer).setZoomLevel(progress);
                }
                if (seekBar != null) {
                    if (adjustProgress) {
                        // Flag the progress change as coming from code, not from the user
                        try {
                            isFullscreen = true;
                            // This moves the bar to exactly the requested value, e.g. from 3 to 7
                            // by adding 4. The bar still clamps the result to its own range.
                            seekBar.incrementProgressBy(progress - seekBar.getProgress());
                        } finally {
                            // The flag is cleared in finally so that a throwing progress listener
                            // cannot leave it set.
                            isFullscreen = false;
                        }
                        String msg = "zoombar progress: " + seekBar.getProgress();
                    }
                    // A hidden bar is shown and its auto-hide timer started. A visible bar gets
                    // its timer restarted, unless zoom mode is selected, in which case the bar
                    // stays up with no timer. With no timer, nothing more happens.
                    if (toolbar == null || !toolbar.isAnnotationVisible()) {
                        if (seekBar.getVisibility() != View.VISIBLE) {
                            setSeekBarVisible(true);
                            if (autoHideTimer == null) {
                                return;
                            }
                        } else {
                            if (toolbar.isZoomModeSelected()) {
                                return;
                            }
                            if (autoHideTimer == null) {
                                return;
                            }
                            autoHideTimer.cancel();
                        }
                        autoHideTimer.start();
                    }
                }
            }
        }
    }

    public static RelativeLayout getVideoContainer(StreamActivity activity) {
        return activity.videoContainer;
    }

    /**
     * Nothing happens when no headset is registered. The presentation is dismissed before the
     * display it draws on is closed. Afterwards all three application references are cleared, so
     * later lookups find no headset.
     */
    private void closeHeadsetDisplay() {
        Headset headset = ZaltaRoApplication.getInstance().getHeadset();
        if (headset != null) {
            Presentation presentation = ZaltaRoApplication.getInstance().getCallbackHandler();
            if (presentation != null) {
                presentation.dismiss();
                if (voiceCmdReceiver != null) {
                    voiceCmdReceiver.unregisterHeadsetCommands();
                }
            }
            headset.closeDisplay();
            ZaltaRoApplication.getInstance().setCallbackHandler(null);
            ZaltaRoApplication.getInstance().setHeadset(null);
            ZaltaRoApplication.getInstance().setCurrentDisplay(null);
        }
    }

    private void startCall(CallWrapper wrapper, CallRequest request) {
        // Only an active call with a request is set up here. Otherwise the new Call is copied into
        // the existing wrapper, or the call is aborted if there is no wrapper yet.
        if (hasActiveCall() && request != null) {
            this.callWrapper = wrapper;
            if (request.getDataItems() != null) {
                for (DataItem item : request.getDataItems()) {
                    // Later items with the same key override earlier ones. parseBoolean yields
                    // false for anything but a case-insensitive "true".
                    if ("noaudio".equals(item.getKey())) {
                        this.callWrapper.setNoAudio(Boolean.parseBoolean(item.getValue().toString()));
                        continue;
                    }
                    if ("app".equals(item.getKey())) {
                        // String.valueOf turns a null value into the text "null".
                        this.callWrapper.setApp(String.valueOf(item.getValue()));
                    }
                }
            }
            resetCallState();
            // A failure to load the organizer photo is only logged, and the call still goes ahead.
            try {
                if (request.getTechnicianPhoto()) {
                    Call call = wrapper.getCall();
                    ModelBase user = call.getOrganizer().getUser();
                    String url = ZaltaRoApplication.getInstance().getServerUrl() + "/user/download/"
                            + call.getCallID() + "/" + user.getId();
                    userPhotoView.setVisibility(View.VISIBLE);
                    userPhotoView.bringToFront();
                    // The photo gets 40% of the smaller screen side, truncated, e.g. 1080 / 2.5 =
                    // 432 px.
                    int size = (int) (displayInfo.getSmallerSide() / 2.5);
                    Integer imageSize = size;
                    new ImageLoadTask(this, userPhotoView, imageSize).execute(new String[]{url});
                }
            } catch (Exception e) {
                Log.e("StreamActivity", "Error retrieving organizer photo", e);
            }
            String nickname = request.getNickname();
            // Up to three lines are shown: the nickname, then "via ...", then the group name.
            if (request.getVia() != null) {
                nickname = nickname + "\nvia " + request.getVia();
            }
            showMessage(request.getGroupName() != null ? nickname + "\n" + request.getGroupName() : nickname);
            if (statusUpdater != null) {
                handler.post(hideControlsRunnable);
            }
            cameraButton.setVisibility(View.GONE);
            connectSession(this.callWrapper.getSessionId(), String.valueOf(this.callWrapper.getApiKey()),
                    this.callWrapper.getToken());
            sendSignal("app", "ANDROID");
            startConnectionTimeout();
        } else {
            CallWrapper current = this.callWrapper;
            if (current != null) {
                current.setCall(wrapper.getCall());
            } else {
                startSplash(false, false, null);
            }
        }
    }

    private void processStartCode(String code) {
        ModelBase user = ZaltaRoApplication.getInstance().getCurrentUser();
        int invalidCodeMessage = R.string.invalid_qr_code_for_user;
        try {
            // The backup service is stopped and the session reset before the code is parsed. A
            // code that is later rejected therefore still ends the previous session.
            ServiceManager backup = this.backupServiceManager;
            if (backup != null) {
                backup.stop();
            }
            ZaltaRoApplication.getInstance().resetSession();
            JSONObject object = new JSONObject(code);
            // The user check comes after parsing. Malformed JSON from a logged-out user lands in
            // the catch block, which also reports login_required.
            if (user == null) {
                ExternalError error = new ExternalError();
                error.setMessage(getString(R.string.login_required));
                ZaltaRoApplication.getInstance().setSessionError(error);
                startSplash(false, false, null);
                return;
            }
            // A missing "requester" key throws and is reported as an invalid code, the same as a
            // mismatch.
            if (!object.getString("requester").equals(user.getId())) {
                ExternalError error = new ExternalError();
                error.setMessage(getString(R.string.invalid_qr_code_for_user));
                ZaltaRoApplication.getInstance().setSessionError(error);
                startSplash(false, false, null);
                return;
            }
            // For app-link launches the operator is copied into "organizer", and the re-serialised
            // JSON becomes the code that is sent on. A missing "operator" is reported as an
            // invalid code.
            if (isAppLinkLaunch) {
                object.put("organizer", object.getString("operator"));
                code = object.toString();
            }
            JSONArray array = object.optJSONArray("data");
            // The stored items are replaced only when the code carries a "data" array. Without
            // one, items from an earlier code stay in place. Entries without "key" are skipped,
            // and a missing type or value becomes "".
            if (array != null) {
                dataItems.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject.has("key")) {
                        dataItems.add(new DataItem(jsonObject.optString("type"), jsonObject.getString("key"),
                                jsonObject.optString("value")));
                    }
                }
                String data = "data: " + array.toString();
            }
        } catch (Exception e) {
            ExternalError error = new ExternalError();
            error.setMessage(getString(user == null ? R.string.login_required : invalidCodeMessage));
            ZaltaRoApplication.getInstance().setSessionError(error);
            startSplash(false, false, null);
            return;
        }
        resetCallState();
        // The AR SDK is created here only once, when AR is enabled and no SDK exists yet.
        if (arEnabled && evvivoSdk == null) {
            setMeasureMode(false);
            initEvvivo();
        }
        setProgressVisible(true);
        // checkingCode is shown only for a plain scanned code. App links and contact starts show
        // initializingCall.
        showMessage(getString(!isAppLinkLaunch && !startedWithContact ? R.string.checkingCode : R.string.initializingCall));
        String received = "Received startCode: " + code;
        CallWrapper wrapper = new CallWrapper();
        wrapper.setStartCode(code);
        wrapper.setMacAddress(DeviceInfo.getMacAddress(this));
        wrapper.setContextData(dataItems);
        Message message = MessageFactory.obtainMessage(1010, wrapper);
        // A failed send is only logged. The progress indicator and message stay on screen.
        try {
            serviceManager.send(message);
        } catch (RemoteException e) {
            Log.e("StreamActivity", "Error setting up call", e);
        }
    }

    public static RelativeLayout getChatLayout(StreamActivity activity) {
        return activity.chatLayout;
    }

    private void onCallEnded(CallWrapper wrapper) {
        // The wrap-up runs only when the application reports a call and this activity is waiting
        // for or in a call. Any other case goes straight to endCall.
        if (ZaltaRoApplication.getInstance().isCallActive() && (isWaitingForCall() || hasActiveCall())) {
            stopCallTimers();
            setToolbarVisible(false);
            setLocalVideoVisible(false);
            setSeekBarVisible(false);
            if (chatOpen) {
                toggleMessageBox();
            }
            User user = ZaltaRoApplication.getInstance().getCurrentUser();
            // Guests are asked for feedback when the settings hold an NPS text
            Spanned spanned = null;
            // Because the outer check requires waiting or an active call, and this line excludes
            // an active call, feedback is asked only from the waiting state. The user must also be
            // a guest, saving must be allowed, and the settings "KPI" map must hold an "NPS"
            // entry.
            if (!hasActiveCall() && user != null && user.isGuest() && !UserService.saveDataNotAllowed) {
                Settings settings = ZaltaRoApplication.getInstance().getSettings();
                if (settings != null) {
                    Object kpi = settings.getDictionaryValue("KPI");
                    if (kpi instanceof HashMap) {
                        Object nps = ((HashMap) kpi).get("NPS");
                        if (nps != null) {
                            spanned = Html.fromHtml(String.valueOf(nps));
                        }
                    }
                }
            }
            if (spanned == null) {
                endCall();
                return;
            }
            // The feedback flag is set before the dialog is shown.
            ZaltaRoApplication.getInstance().setFeedbackShown(true);
            View view = getLayoutInflater().inflate(R.layout.feedback_dialog, null);
            ratingBar = (RatingBar) view.findViewById(R.id.feedback_ratingbar);
            // Ratings set by the user are rounded up to whole stars, e.g. 2.5 becomes 3.
            ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
                if (fromUser) {
                    bar.setRating((int) Math.ceil(rating));
                    bar.invalidate();
                }
            });
            // On RealWear devices the help command list is published, and five hidden buttons map
            // feedback1..feedback5 to ratings 1..5. Any other button id is ignored.
            if (DeviceInfo.isRealWearBrand()) {
                ArrayList<String> list = new ArrayList<>(1);
                list.add(getString(R.string.feedback_commands_help));
                Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
                intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS", list);
                intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", getPackageName());
                sendBroadcast(intent);
                bindButtonClicks(new View.OnClickListener() {
                    private void setRating(int rating) {
                        if (StreamActivity.getRatingBar(StreamActivity.this) != null) {
                            StreamActivity.getRatingBar(StreamActivity.this).setRating(rating);
                            StreamActivity.getRatingBar(StreamActivity.this).invalidate();
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        int rating;
                        switch (view.getId()) {
                            case R.id.feedback1:
                                rating = 1;
                                break;
                            case R.id.feedback2:
                                rating = 2;
                                break;
                            case R.id.feedback3:
                                rating = 3;
                                break;
                            case R.id.feedback4:
                                rating = 4;
                                break;
                            case R.id.feedback5:
                                rating = 5;
                                break;
                            default:
                                return;
                        }
                        setRating(rating);
                    }
                }, view, R.id.feedback1, R.id.feedback2, R.id.feedback3, R.id.feedback4, R.id.feedback5);
            }
            TextView messageView = (TextView) view.findViewById(R.id.feedback_message);
            if (messageView != null) {
                messageView.setText(spanned);
            }
            // The dialog cannot be cancelled by back or an outside touch. It closes only through
            // its buttons or its key listener.
            AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.feedback_title).setView(view)
                    .setOnKeyListener((di, keyCode, event) -> onRatingDialogKey(di, keyCode, event))
                    .setPositiveButton(R.string.feedback_confirm, (di, which) -> submitRating(di, which))
                    .setNegativeButton(R.string.feedback_no_thanks, (di, which) -> endCall())
                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            endCall();
        }
    }

    private void onVideoLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                     int oldRight, int oldBottom) {
        // The restore runs once per request. The flag is cleared in finally, so a throwing restore
        // is not retried on every later layout pass.
        if (restoreVideoOnLayout) {
            try {
                resetPublisherToFrameSize();
                videoContainer.setVisibility(View.VISIBLE);
                setProgressVisible(false);
            } finally {
                restoreVideoOnLayout = false;
            }
        }
    }

    private void resetLayout() {
        resetZoom(false, false, true);
    }

    public static RelativeLayout getBottomLayout(StreamActivity activity) {
        return activity.bottomLayout;
    }

    private boolean handleContactIntent(Intent intent) {
        boolean handled = false;
        // A contact start needs both the flag and a "qrCode" extra. Orientation defaults to 1 when
        // the extra is absent.
        if (intent.getBooleanExtra("startedWithContact", false) && intent.hasExtra("qrCode")) {
            handled = true;
            startedWithContact = true;
            orientation = intent.getIntExtra("orientation", 1);
            processStartCode(intent.getStringExtra("qrCode"));
        }
        return handled;
    }

    public static void setToolbarVisible(StreamActivity activity, boolean visible) {
        activity.setToolbarVisible(visible);
    }

    private void onEndCallClick(View view) {
        confirmEndSession();
    }

    private void showProgress() {
        setProgressVisible(true);
    }

    private void pauseAr() {
        if (evvivoSdk != null) {
            if (arLayout != null) {
                arLayout.setVisibility(View.GONE);
            }
            evvivoSdk.onPause();
            if (arView != null) {
                arView.pauseRendering();
            }
        }
    }

    public static void setMessageBoxVisible(StreamActivity activity, boolean visible) {
        if (activity.chatOpen != visible) {
            activity.toggleMessageBox();
        }
    }

    /**
     * A code that was sent ends here. A null code or a failed send falls through to the
     * invalid-link error.
     */
    private void decryptStartCode() {
        String code = this.pendingMessage;
        if (code != null) {
            Message message = MessageFactory.obtainMessage(8200, code);
            try {
                backupServiceManager.send(message);
                return;
            } catch (RemoteException e) {
                Log.e("StreamActivity", "Error decrypting startcode", e);
            }
        }
        reportInvalidLink();
    }

    private void onPictureReceived(Picture picture) {
        try {
            if (picture != null) {
                imageFileName = picture.getFilename();
                pictureUrl = ZaltaRoApplication.getInstance().getServerUrl();
                // The file name is form-encoded as UTF-8, so a space becomes "+", e.g. "a b.jpg"
                // becomes "a+b.jpg".
                pictureUrl = pictureUrl + "/" + MediaType.PICTURE.getType() + "/download/" + picture.getId() + "/"
                        + URLEncoder.encode(picture.getFilename(), "UTF-8");
                String msg = "Picture URL: " + pictureUrl;
                pictureMimeType = picture.getMimeType();
                sendImageMessage(getOrganizerUser(), pictureUrl, pictureMimeType);
                sendDocument(pictureUrl, pictureMimeType);
            } else {
                Toast.makeText(this, R.string.toast_failed_to_receive_picture, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("StreamActivity", "Handling incoming picture failed", e);
            Toast.makeText(this, R.string.toast_failed_to_receive_picture, Toast.LENGTH_LONG).show();
        }
    }

    private void pauseStreams() {
        isPaused = true;
        // The session is paused only when it need not be kept. sessionPaused records that this
        // pause stopped it.
        if (!keepSessionOnPause && getSession() != null) {
            sessionPaused = true;
            getSession().onPause();
        }
        if (evvivoSdk != null) {
            evvivoSdk.onPause();
        }
        if (arView != null) {
            arView.pauseRendering();
        }
        if (videoPlaying) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    private void showVideoStream(Stream stream) {
        int width = frameWidth;
        int height = frameHeight;
        // The stored frame size is used only when both sides are positive. Otherwise the stream's
        // own size is used.
        if (width <= 0 || height <= 0) {
            width = stream.getVideoWidth();
            height = stream.getVideoHeight();
        }
        showVideoStream(stream, width, height);
    }

    public static TextView getStatusText(StreamActivity streamActivity) {
        return streamActivity.infoText;
    }

    public static TextView getStatusView(StreamActivity activity) {
        return activity.statusText;
    }

    private void reportInvalidLink() {
        ExternalError error = new ExternalError();
        error.setMessage(getString(R.string.invalid_remote_support_link));
        reportError(error);
    }

    private void onCameraSwitchClick(View view) {
        switchCamera();
    }

    private void setEnhanceIcon() {
        enhanceIcon.setImageResource(R.drawable.ic_camera_enhance_36dp);
    }

    /**
     * The bytes are always JPEG at quality 80, and contentType only fills the data-URI prefix.
     * Base64.DEFAULT inserts line breaks into the encoded text.
     */
    private void encodeBitmapAsDataUri(Bitmap thumbnail, String contentType) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        encodedImage = "data:" + contentType + ";base64," + Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    private void showVideoStream(Stream stream, int streamWidth, int streamHeight) {
        // Nothing is done before the overlay container exists.
        if (overlayContainer == null) {
            return;
        }
        try {
            // When AR is on, both trackers are stopped and the peer is signalled "arEnabled" = "0"
            // before the remote video is shown.
            if (arEnabled) {
                stopInstantTracking();
                stopObjectTracking();
                sendSignal("arEnabled", "0");
            }

            setProgressVisible(false);

            // Local video publishing is stopped only when there is no active call.
            if (getPublisher() != null && !hasActiveCall()) {
                stopPublishingVideo();
            }
            videoContainer.removeAllViews();
            SubscriberKit subscriber = getCurrentSubscriber();

            // Without a subscriber the container is left empty and only the progress indicator is
            // hidden.
            if (subscriber != null) {
                initDisplayHelper();
                float screenWidth = displayInfo.getWidth();
                float screenHeight = displayInfo.getHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) screenWidth, (int) screenHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout.LayoutParams parms = computeVideoLayout(streamWidth, streamHeight, screenWidth, screenHeight);

                subscriber.getView().setVisibility(View.VISIBLE);
                overlayContainer.setVisibility(View.VISIBLE);
                overlayContainer.removeAllViews();
                overlayContainer.setLayoutParams(layoutParams);
                // The annotation view is added after the subscriber view with the same layout
                // params, so it covers the video exactly. The bottom layout is raised last so its
                // controls stay above both. A view that a rebuilt layout left in the old one leaves it.
                if (subscriber.getView().getParent() != null) {
                    ((ViewGroup) subscriber.getView().getParent()).removeView(subscriber.getView());
                }
                overlayContainer.addView(subscriber.getView(), parms);
                VideoRenderer renderer = (VideoRenderer) subscriber.getRenderer();

                arView.setVideoRenderer(renderer);
                arView.setIncomingVideoStream(true);
                arView.setVisibility(View.VISIBLE);
                arView.setWidth(parms.width);
                arView.setHeight(parms.height);
                overlayContainer.addView(arView, parms);

                overlayContainer.bringToFront();
                arView.bringToFront();
                if (toolbar != null) {
                    setToolbarVisible(true);
                    toolbar.updateButtonVisibility();

                    if (seekBar != null && toolbar.isZoomModeSelected()) {
                        setSeekBarVisible(true);
                    }
                }
                bottomLayout.bringToFront();

                // Each newly shown stream starts at 1x zoom.
                renderer.resetZoom();
            }
        } catch (Exception e) {
            Log.e("StreamActivity", "Error showing video stream", e);
        }
    }

    public static RelativeLayout getOverlayLayout(StreamActivity activity) {
        return activity.overlayLayout;
    }

    private void reportError(ExternalError error) {
        ZaltaRoApplication.getInstance().setSessionError(error);
        ServiceManager backup = this.backupServiceManager;
        if (backup != null) {
            backup.stop();
        }
        // The splash screen is told whether a user is still logged in.
        relaunchSplash(ZaltaRoApplication.getInstance().getCurrentUser() != null);
    }

    // Invisible 1x1 button that voice commands can still trigger
    private void setupHiddenButton(View.OnClickListener listener, Button button) {
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = button.getLayoutParams();
        // The button stays visible at 1x1 so it remains in the view tree and clickable.
        params.height = 1;
        params.width = 1;
        button.setLayoutParams(params);

        if (DeviceInfo.isHeadsetMode()) {
            button.setContentDescription(null);
        }
    }

    private int sendEvent(String event, String text, boolean confirmable, String image) {
        return showCallNotification(event, text, confirmable, image, false);
    }

    public static void processScannedCode(StreamActivity activity, String code) {
        activity.handleScanResult(code);
    }


    private void showInfoView(int resourceId) {
        // This must pick the same container as hideCallUi. An outgoing call without zoom uses
        // videoContainer; an incoming call or zoom uses overlayContainer. If the two choices
        // differ, show and hide would act on different views.
        RelativeLayout infoView = (!isIncomingCall() && !isZoomEnabled()) ? videoContainer : overlayContainer;
        infoView.setVisibility(View.VISIBLE);
        if (chatOpen) {
            chatLayout.setVisibility(View.VISIBLE);
        }
        infoText.setVisibility(View.VISIBLE);
        statusText.setText(getString(resourceId));
        setSaveMediaVisible(false);
        setToolbarVisible(true);
    }

    private void onAcceptCallClick(View view) {
        acceptCall();
    }

    private void showCameraIcon() {
        enhanceIcon.setImageResource(R.drawable.ic_camera_enhance_36dp);
    }

    private void bindButtonClicks(View.OnClickListener listener, View container, @IdRes int... buttonIds) {
        for (int id : buttonIds) {
            // Each id must refer to a Button; any other view type causes a ClassCastException.
            Button btn = (Button) container.findViewById(id);
            setupHiddenButton(listener, btn);
        }
    }

    private int showCallNotification(
        String title, String text, boolean ongoing, String action, boolean isStream) {
        NotificationManager manager = getNotificationManager();
        if (manager != null) {
            // The timestamp-based id is returned to the caller so the notification can be
            // cancelled later. When there is no NotificationManager, nothing is posted and 0 is
            // returned.
            int notificationId = DeviceInfo.timestampCode();
            // Stream notifications go to the LOW_PROFILE channel. All others use
            // DEFAULT_CHANNEL_ID.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), (isStream) ? LOW_PROFILE : DEFAULT_CHANNEL_ID)
                .setAutoCancel(false)
                .setOngoing(ongoing)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text);

            if (action != null) {
                Intent intent = new Intent(this, StreamActivity.class);
                intent.putExtra("notificationAction", action);
                intent.putExtra("notificationId", notificationId);
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of this activity instead of
                // stacking a new one. The extras then arrive through onNewIntent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 5 and FLAG_UPDATE_CURRENT are the same for every notification with
                // an action, so they all share one PendingIntent. Posting a newer one replaces the
                // "notificationAction" and "notificationId" extras that older notifications will
                // deliver.
                PendingIntent pintent = PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pintent);
            }

            manager.notify(notificationId, builder.build());
            return notificationId;
        }
        return 0;
    }

    public static void handlePictureBytes(StreamActivity activity, byte[] imageData) {
        activity.showPdf(imageData);
    }

    /**
     * Disconnect errors are only logged, so teardown continues.
     */
    private synchronized void disconnectSession() {
        try {
            getSession().disconnect();
        } catch (Exception e) {
            Log.e("StreamActivity", "Error disconnecting", e);
        }
    }

    private void hideCallUi() {
        // Mirrors the container choice in showInfoView.
        RelativeLayout infoView = (!isIncomingCall() && !isZoomEnabled()) ? videoContainer : overlayContainer;
        infoView.setVisibility(View.INVISIBLE);

        chatLayout.setVisibility(View.GONE);
        infoText.setVisibility(View.INVISIBLE);
        statusText.setText(getString(R.string.fa_icon_video_camera));

        setSaveMediaVisible(true);
        setToolbarVisible(false);
    }

    private void bindButtonClicksById(View.OnClickListener listener, @IdRes int... buttonIds) {
        for (int id : buttonIds) {
            // Same rule as bindButtonClicks, but the ids are looked up on the activity window.
            Button btn = (Button) findViewById(id);
            setupHiddenButton(listener, btn);
        }
    }

    private void showOngoingCallNotification() {
        // Stores the id so dismissOngoingNotification cancels this exact notification. If nothing
        // was posted, the stored id is 0.
        lastMessageIndex = showCallNotification(getString(R.string.ongoing_call_notification), null, true, "ongoingCall", true);
    }

    public static NotificationManager getNotificationManagerOf(StreamActivity activity) {
        return activity.getNotificationManager();
    }

    // Inflates the layout (on a secondary display if one is present) and sets up the controls.
    private void setupLayout() {
        initDisplayHelper();

        // These two device types get main_layout on the activity window. All other devices get the
        // tbl layout, shown on the Presentation when a secondary display exists.
        if (DeviceInfo.isEmbt3Device() || DeviceInfo.isM300Device()) {
            setContentView(R.layout.main_layout);
            bindViews();
        } else {
            Presentation subDisplay = getPresentation();
            if (subDisplay != null) {
                subDisplay.setContentView(R.layout.main_layout_tbl);
            } else {
                setContentView(R.layout.main_layout_tbl);
            }
            // bindViews looks views up in the Presentation window when there is one. It must
            // therefore run after the matching setContentView, or every lookup returns null.
            bindViews();

            // The layout-change listener is attached only on the tbl layout path.
            if (videoContainer != null) {
                videoContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    onVideoLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
        }

        previewLayout.setBackgroundColor(Color.BLACK);

        updatePreviewLayout();
        setupWebView();
        initPlayer();
        bindControls();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is treated the same as GPS switched off.
        boolean enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        gpsButton.setImageResource(enabled ? R.drawable.ic_gps_not_fixed : R.drawable.ic_gps_off);
        if (theme != null) {
            theme.applyDefaultButtonStyling(gpsButton, true, true, themeColors);
        }

        enhanceIcon.setVisibility(View.INVISIBLE);
        pdfView.setVisibility(View.INVISIBLE);

        int size = getDimensionInPixels(R.dimen.round_btn_size);

        TextDrawable.IShapeBuilder builder = TextDrawable.builder().beginConfig()
            .withBorder(1)
            .width(size)
            .height(size)
            .bold()
            .useFont(FontUtils.loadTypeface(this, "fonts/fontawesome-webfont.ttf"))
            .fontSize(getDimensionInPixels(R.dimen.round_btn_textsize))
            .endConfig();

        String phoneStr = getString(R.string.fa_icon_phone);

        TextDrawable redButton = builder.buildRound(phoneStr, Color.RED);

        // The phone glyph is rotated 135 degrees to show a hung-up handset. The same drawable is
        // reused for the decline button.
        Drawable rotDrawable = ImageFiles.rotateDrawable(redButton, 135.0f);

        endCallButton.setImageDrawable(rotDrawable);
        endCallButton.setOnClickListener(this::onEndCallClick);
        if (theme != null) {
            theme.applyButtonStateStyling(endCallButton, themeColors);
        }

        if (isIncomingCall()) {
            declineCallButton.setImageDrawable(rotDrawable);
            declineCallButton.setOnClickListener(v -> declineConnection());

            TextDrawable greenButton = builder.buildRound(getString(R.string.fa_icon_phone), Color.parseColor("#008000"));
            acceptCallButton.setImageDrawable(greenButton);
            acceptCallButton.setOnClickListener(this::onAcceptCallClick);

            if (theme != null) {
                callRequestLayout.setBackgroundColor(theme.getBackgroundColor());
                theme.applyButtonStyling(declineCallButton);
                theme.applyButtonStyling(acceptCallButton);
            }

             // alertPlayer is only created for incoming calls and stays null otherwise.
             alertPlayer = new SoundPlayer(this, R.raw.incoming_call);
        }

        // Posted so the keyboard-height popup is shown only after the layout has been attached to
        // a window.
        previewLayout.post(this::showKeyboardHeightPopup);
        setupChatInput();
        setupZoomControls();
    }


    private void onParticipantAdded(AddParticipant participant) {
        // The application copy is updated before branching, so a null participant also clears it.
        ZaltaRoApplication.getInstance().setAddParticipant(participant);

        // A null participant ends the call.
        if (participant == null) {
            endCall();
        } else {
            this.forwarding = true;
            if (this.callWrapper != null) {
                this.callWrapper.setCall(participant.getCall());
            }
            ZaltaRoApplication.getInstance().setForwarding(true);
            announceVoiceCommands();
            // Publishing and the "connected" signal happen only when no publisher exists yet. A
            // repeated forward reuses the current publisher and sends no new signal.
            if (getPublisher() == null) {
                Publisher redirectedVideoCapturer = createPublisher();
                getSession().publish(redirectedVideoCapturer);

                configureAudio(redirectedVideoCapturer);

                sendSignal("connected", ZaltaRoApplication.getInstance().getCurrentUser().getId());
            }
            // The mic toggle is offered only when the call carries audio.
            if (!this.callWrapper.isNoAudio()) {
                // bind the microphone icon for audio switch
                this.micButton.setVisibility(View.VISIBLE);
                this.micButton.setImageResource(R.drawable.ic_mic);
                this.micButton.setOnClickListener(this::onMicClick);

                if (this.theme != null) {
                    this.theme.applyButtonStateStyling(this.micButton, this.themeColors);
                }
            }

            this.endCallButton.setVisibility(View.VISIBLE);

            if (this.userPhotoView != null) {
                this.userPhotoView.setImageDrawable(null);
                this.userPhotoView.setVisibility(View.GONE);
            }

            showMessage(null);

            if (seekBar != null) {
                setupSeekBar();
                seekBar.bringToFront();
            }
            // A stream that arrived before forwarding was set up is held by the application and
            // replayed here.
            Stream stream = ZaltaRoApplication.getInstance().getStream();
            if (stream != null) {
                onStreamReceived(getSession(), stream);
            }
        }
    }

    private void showKeyboardHeightPopup() {
        if (connectionMonitor != null) {
            connectionMonitor.showPopup();
        }
    }

    private void resetCameraIcon() {
        enhanceIcon.setImageResource(R.drawable.ic_photo_camera_36dp);
        enhanceIcon.setVisibility(View.INVISIBLE);
    }

    private void dismissOngoingNotification() {
        cancelNotification(lastMessageIndex);
    }

    public static TextView getSaveMediaView(StreamActivity activity) {
        return activity.saveMediaLabel;
    }

    private void notifyParticipantRemoved(Call call) {
        Message m;
        try {
            // Stores the changed call in callWrapper before sending it to the service. A
            // RemoteException is logged and the UI is left unchanged.
            Log.i("StreamActivity", "Participant removed from call " + call.getCallID());
            callWrapper.setCall(call);
            m = MessageFactory.obtainMessage(1020, callWrapper);
            serviceManager.send(m);
        } catch (RemoteException e) {
            Log.e("StreamActivity", "Error updating call status", e);
        }
    }

    public static void updateCallWrapper(StreamActivity activity, CallWrapper wrapper) {
        activity.onCallWrapperReady(wrapper);
    }

    private int findBackCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Callers must treat -1 as "no back camera".
        return -1; // No back-facing camera found
    }

    private void onPictureUploadStarted(String message) {
        enhanceIcon.setVisibility(View.INVISIBLE);
        // After a capture, the publisher and the AR view are resumed. This happens only when a
        // camera was opened or the device is in headset mode.
        if (camera != null || DeviceInfo.isHeadsetMode()) {
            resetPublisher();
            if (evvivoSdk != null) {
                if (arView != null) {
                    arView.resume();
                }
                evvivoSdk.onResume();
            }
        }
        sendSignal("pictureupload", message);

        showOverlay();
        showMessage(getString(R.string.picturetaken));
        // Two upload outcomes cancel this timer: sendPictureUploaded on success and onUploadFailed
        // on failure. If neither runs within 10 s, onFinish shows the timeout message and hides
        // the spinner.
        pictureTimer = new CountDownTimer(10000, 1000) {
            public void onFinish() {
                showMessageOnUi(getString(R.string.pictureTimeout), 3000L);
                setProgressVisible(false);
            }

            public void onTick(long millisUntilFinished) {
                // The timer gives an upload 10 seconds with one tick per second. The slow-upload
                // hint is shown only on a tick that reports exactly 3000 ms left.
                if (millisUntilFinished == 3000) {
                    showMessageOnUi(getString(R.string.pictureSlow), 3000L);
                }
            }
        };

        pictureTimer.start();
    }

    public static void handleRecordingRequest(StreamActivity activity, CallWrapper wrapper, CallRequest callRequest) {
        activity.startCall(wrapper, callRequest);
    }

    private void bindViews() {
        Presentation subDisplay = getPresentation();
        // Views live on the Presentation window when a secondary display is present, otherwise on
        // the activity window.
        Window window = subDisplay != null ? subDisplay.getWindow() : this.getWindow();
        bindWindowViews(window);
    }

    private void onUploadFailed(String message) {
        if (pictureTimer != null) {
            pictureTimer.cancel();
        }
        sendSignal("error", message);
        showMessageOnUi(getString(R.string.uploadfailed), 3000L);
        setProgressVisible(false);
        showOverlay();
    }

    private boolean onRatingDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only on M300 devices: releasing Enter while the rating bar has focus presses the
        // positive button. False is always returned, so the key event is never consumed.
        if (DeviceInfo.isM300Device()) {
            if (ratingBar.hasFocus()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                }
            }
        }

        return false;
    }

    public static void requestFeedback(StreamActivity activity, CallWrapper wrapper) {
        activity.onCallEnded(wrapper);
    }

    private void bindWindowViews(Window window) {
        previewLayout = (RelativeLayout) window.findViewById(R.id.mainContainer);

        controlsLayout = (LinearLayout) window.findViewById(R.id.infoContainer);
        overlayLayout = (RelativeLayout) window.findViewById(R.id.mediaToolbar);
        saveMediaLabel = (TextView) window.findViewById(R.id.saveMedia);
        statusText= (TextView) window.findViewById(R.id.toggleMedia);
        progressBar = (ProgressBar) window.findViewById(R.id.loadingSpinner);
        infoText = (TextView) window.findViewById(R.id.infoText);
        flashlightButton = (ImageButton) window.findViewById(R.id.flashlightBtn);

        cameraButton = (ImageButton) window.findViewById(R.id.cameraBtn);
        micButton = (ImageButton) window.findViewById(R.id.muteBtn);
        gpsButton = (ImageButton) window.findViewById(R.id.gpsBtn);
        endCallButton = (ImageButton) window.findViewById(R.id.endCallBtn);
        enhanceIcon = (ImageView) window.findViewById(R.id.flashView);

        videoContainer = (RelativeLayout) window.findViewById(R.id.publisherVideoContainer);
        overlayContainer = (RelativeLayout) window.findViewById(R.id.incomingVideoContainer);
        bottomLayout = (RelativeLayout) window.findViewById(R.id.bottomToolbar);
        webView = (WebView) window.findViewById(R.id.pictureView);
        pdfView = (PDFView) window.findViewById(R.id.pdfView);
        playerView = (PlayerView) window.findViewById(R.id.videoView);
        seekBar = (SeekBar) window.findViewById(R.id.zoomBar);
        chatLayout = (RelativeLayout) window.findViewById(R.id.chatLayout);
        messagesList = (MessagesList) window.findViewById(R.id.chatMessagesList);
        messageInput = (MessageInput) window.findViewById(R.id.chatInput);
        chatBadge = (ImageView) window.findViewById(R.id.chatCounterIconView);
        chatButton = (ImageButton) window.findViewById(R.id.chatBtn);

        callRequestLayout = window.findViewById(R.id.callRequestLayout);
        declineCallButton = (ImageButton) window.findViewById(R.id.declineCallBtn);
        acceptCallButton = (ImageButton ) window.findViewById(R.id.acceptCallBtn);

        userPhotoView = (ImageView) window.findViewById(R.id.userPhoto);
    }

    private void sendPictureUploaded(UploadedPicture picture) {
        // The timer is cancelled first so the timeout message cannot follow a successful upload.
        if (pictureTimer != null) {
            pictureTimer.cancel();
        }
        try {
            // The signal payload is a JSON object with id, filename and mimeType.
            JSONObject json = new JSONObject();
            String imageId = picture.getId();
            json.put("id", imageId);
            json.put("filename", picture.getFileName());
            json.put("mimeType", picture.getMimeType());
            sendSignal("uploadpicture", json.toString());
            showMessageOnUi(getString(R.string.picturesent), 3000L);

            // The uploaded picture is fetched back by id and displayed through
            // isPictureMessage.
            CallService.getPictureAsync(imageId, message -> isPictureMessage(message));

            setProgressVisible(false);
        } catch (JSONException e) {
            Log.e("StreamActivity", "Error sending picture uploaded signal");
        }
    }

    private void createInstantTracker() {
        InstantTrackerConfiguration trackerConfiguration = new InstantTrackerConfiguration();
        // SMART is turned off and the tracker runs in high-accuracy mode.
        trackerConfiguration.setSMARTEnabled(false);
        trackerConfiguration.setTrackerEfficiencyMode(TrackerEfficiencyMode.HighAccuracy);

        instantTracker = evvivoSdk.getTrackerManager().createInstantTracker(this, trackerConfiguration);
    }

    public static void handleRecordingStart(StreamActivity activity, CallWrapper wrapper) {
        activity.handleCallResult(wrapper);
    }

    // A scanned code is either a link, a JSON object carrying an access token, or a start code.
    private void handleScanResult(String scanResult) {
        // Order matters. A valid URL is handled as an app link. JSON with "accessToken" restarts
        // with that token. Any other JSON, or text that is not JSON, is treated as a start code.
        if (URLUtil.isValidUrl(scanResult)) {
            handleAppLink(Uri.parse(scanResult));
        } else {
            try {
                final JSONObject config = new JSONObject(scanResult);
                if (config.has("accessToken")) {
                    restartWithToken(config.getString("accessToken"));
                } else {
                    processStartCode(scanResult);
                }
            } catch (JSONException e) {
                processStartCode(scanResult);
            }
        }
    }

    private void submitRating(DialogInterface dialog, int which) {
        // The rating is truncated toward zero, so 3.5 stars is sent as "3".
        int rate = (int) ratingBar.getRating();
        try {
            Map<String, Object> map = new HashMap<>();
            KPI kpi = new KPI("NPS", String.valueOf(rate));
            map.put("kpis", new KPI[]{kpi});
            map.put("callWrapper", callWrapper);
            getServiceManager().send(MessageFactory.obtainMessage(5000, map));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The call ends even when sending the rating fails.
        endCall();
    }

    private void showProgressIndicator() {
        setProgressVisible(true);
    }

    private void showRecordingConfirmation() {
        // The dialog cannot be cancelled by back or an outside touch, so the user must answer yes
        // or no.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.recording_confirmation_title)
            .setMessage(R.string.recording_confirmation)
            .setPositiveButton(R.string.yes, this::onPositiveClick)
            .setNegativeButton(R.string.no, this::onNegativeClick)
            .setCancelable(false)
            .create();

        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus and key input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        dialog.show();
    }

    @Keep
    private native long getInputModuleHandle();

    public static int setOrientation(StreamActivity activity, int orientation) {
        // Returns the value it stored, so the call can be used as an expression.
        activity.orientation = orientation;
        return orientation;
    }

    private void onRecordingAccepted(boolean consented) {
        sendSignal("recordingaccepted", String.valueOf(consented));
        announceVoiceCommands();
    }

    public static void handleAddParticipant(StreamActivity activity, AddParticipant addParticipant) {
        activity.onParticipantAdded(addParticipant);
    }

    // Maps a quality preset to a publisher frame rate.
    private void applyQualityPreset(String quality) {
        // Each preset maps to a frame rate: extralow 1, low 7, medium 15, high 30. The frame rate
        // is set only when it differs from the current one; for example, "medium" at 30 fps sets
        // 15. An unknown preset leaves the rate as is, and quality must not be null.
        if (quality.equals("extralow") && frameRate != 1) {
            this.setFrameRate(1);
        }

        if (quality.equals("low") && frameRate != 7) {
            this.setFrameRate(7);
        }

        if (quality.equals("medium") && frameRate != 15) {
            this.setFrameRate(15);
        }

        if (quality.equals("high") && frameRate != 30) {
            this.setFrameRate(30);
        }
    }

    private void onEndCallDialogClick(DialogInterface dialog, int which) {
        endCall();
    }

    private void showTrackingFailedToast() {
        toast.setText(getString(R.string.toast_tracking_statechange_failed));
        toast.show();
    }

    private void resetPublisherToFrameSize() {
        VideoSource renderer = getVideoRenderer();
        if (renderer == null) {
            // With no renderer there is no frame size. -1, -1 makes resetPublisherContainer fill
            // the whole container.
            resetPublisherContainer(-1, -1);
        } else {
            resetPublisherContainer(renderer.getFrameWidth(), renderer.getFrameHeight());
        }
    }

    @Keep
    private native void initNative();

    public static void forwardCall(StreamActivity streamActivity, Call call) {
        streamActivity.notifyParticipantRemoved(call);
    }

    private void sendCallInfoToService(String sessionId, String apiKey) {
        Map<String, String> callData = new HashMap<>();
        callData.put("sessionId", sessionId);
        callData.put("apiKey", apiKey);
        // Message 1030 carries the session id and API key. A RemoteException is only logged, so
        // the service may never receive the call data.
        Message message = MessageFactory.obtainMessage(1030, callData);
        try {
            serviceManager.send(message);
        } catch (RemoteException e) {
            Log.e("StreamActivity", "Error getting call", e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void toggleScreenShare(MediaProjection projection) {
        if (toolbar != null) {
            toolbar.getToggleScreenShareBtn().setEnabled(true);
        }
        if (projection != null) {

            // If the projection stops after capture has started, capture is stopped, the toggle is
            // disabled and a new capture intent is requested with code 4. If it stops before
            // capture started, screen sharing is only marked inactive.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (screenShareCapturer.isDisplayStarted()) {
                        screenShareCapturer.stopCapture();
                        if (toolbar != null) {
                            toolbar.getToggleScreenShareBtn().setEnabled(false);
                        }
                        startActivityForResult(projectionManager.createScreenCaptureIntent(), 4);
                    } else {
                        onPausedChanged(false);
                    }
                }
            }, null);

            initDisplayHelper();
            // Width keeps the display's aspect ratio at the fixed video height
            double displayRatio;
            double screenRatio;
            // The longer side is always the numerator, whatever the current orientation, so
            // videoWidth is never smaller than videoHeight.
            if (displayInfo.getWidth() > displayInfo.getHeight()) {
                displayRatio = displayInfo.getWidth();
                screenRatio = displayInfo.getHeight();
            } else {
                displayRatio = displayInfo.getHeight();
                screenRatio = displayInfo.getWidth();
            }
            // Width keeps the display's long-to-short side ratio at the fixed video height,
            // truncated by the int cast. For example, a 1920x1080 display with videoHeight 480
            // gives 480 * (1920 / 1080) = 853.33, so 853.
            int videoWidth = (int) (videoHeight * (displayRatio / screenRatio));
            screenShareCapturer = new ScreenShareCapturer(this, projection, videoWidth, videoHeight, displayInfo.getDensityDpi(), frameRate);
            orientationListener = new OrientationListener();
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            showMessage(getString(R.string.screen_share_initializing));
            setProgressVisible(true);
            // The screen publisher carries video only; audio stays on the main publisher.
            Publisher publisher = new Publisher.Builder(this).capturer(screenShareCapturer).audioTrack(false).name("androidScreenSharing").build();
            publisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
            ZaltaRoApplication.getInstance().setSecondPublisher(publisher);

            // From API 23 the overlay needs a runtime grant. Without it, REQUEST_CODE_DRAW_OVERLAY
            // is requested and no overlay is added here. Below API 23
            // there is no runtime check, so the overlay is added directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_CODE_DRAW_OVERLAY);
                } else {
                    addOverlayView(videoWidth, videoHeight);
                }
            } else {
                addOverlayView(videoWidth, videoHeight);
            }

            if (DeviceInfo.isEmbt3Device()) {
                if (!annotating) {
                    showAnnotationLayout();
                }
            }

            this.arView.setRunning(false, null);
            this.arView.setVisibility(View.GONE);

            // The camera stream is stopped and its view hidden only when no call is active. During
            // an active call the camera publisher keeps running next to the screen share.
            if (!hasActiveCall()) {
                pauseAr();
                stopPublishingVideo();
                if (evvivoSdk != null) {
                    this.arEnabled = false;
                }
                getPublisher().getView().setVisibility(View.GONE);
            }
            SubscriberKit subscriber = getCurrentSubscriber();
            if (subscriber != null) {
                subscriber.getView().setVisibility(View.GONE);
            }

            flashlightButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);

            // The screen publisher is published last, after its capturer, overlay and view
            // visibility are in place.
            getSession().publish(publisher);
            sendActivityEntry("started screen sharing");
        } else {
            // A null projection ends screen sharing: the toolbar state is cleared, the orientation
            // listener is released and the camera preview is shown again.
            screenSharing = false;
            MainToolbar mainToolbar = toolbar;
            if (mainToolbar != null) {
                mainToolbar.setScreenShareSelected(false);
                toolbar.updateButtonVisibility();
            }
            if (orientationListener != null) {
                orientationListener.disable();
                orientationListener = null;
            }

            this.screenShareService.stop();
            getPublisher().getView().setVisibility(View.VISIBLE);
        }
    }

    private void resetPublisherContainer(int width, int height) {
        try {
            // The constant comes first so a null status counts as not online rather than throwing.
            boolean isOnline = "ONLINE".equals(callWrapper.getCurrentStatus());

            MainToolbar mainToolbar = toolbar;
            boolean isAnnotating = false;
            boolean isMeasuring = false;
            if (mainToolbar != null) {
                isAnnotating = mainToolbar.isAnnotationVisible();
                isMeasuring = toolbar.isZoomModeSelected();
            }
            // Both containers are emptied first because a View can have only one parent. Adding
            // the publisher view or arView again while still attached would throw.
            overlayContainer.removeAllViews();
            videoContainer.removeAllViews();
            updatePreviewLayout();

            RelativeLayout.LayoutParams containerPrams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();

            RelativeLayout.LayoutParams videoParams;
            // The publisher is scaled to the frame only when AR is off, both sizes are positive,
            // and either the device is not EMBT3 or zoom is enabled. Any other case, including the
            // -1, -1 from resetPublisherToFrameSize, fills the container.
            if (!arEnabled && width > 0 && height > 0 && (!DeviceInfo.isEmbt3Device() || isZoomEnabled())) {
                videoParams = computeVideoLayout(width, height, containerPrams.width, containerPrams.height);
            } else {
                videoParams = new RelativeLayout.LayoutParams(containerPrams.width, containerPrams.height);
            }
            videoContainer.addView(getPublisher().getView(), videoParams);

            if (DeviceInfo.isEmbt3Device()) {
                videoContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.white_border));
                this.epsonFullScreen = false;
                cancelHideTimer();
            }

            this.arView.setIncomingVideoStream(false);

            // arView is added after the publisher view with the same params, so it draws
            // on top and lines up with the video.
            videoContainer.addView(this.arView, videoParams);

            // Toolbar and seek bar are restored only while online or in an active call. Annotation
            // and zoom state read before the views were cleared are reapplied here.
            if (toolbar != null && (isOnline || ZaltaRoApplication.getInstance().isCallActive())) {
                setSeekBarVisible(isMeasuring);
                setToolbarVisible(true);
                if (!screenSharing && !DeviceInfo.isRealWearBrand()) {
                    toolbar.setAnnotateState(isAnnotating);
                } else {
                    toolbar.setAnnotateState(isAnnotationEnabled());
                    toolbar.setScreenShareSelected(screenSharing);
                }
                toolbar.updateButtonVisibility();
            }

        } catch (Exception e) {
            Log.e("StreamActivity", "Error resetting publisher view container", e);
        }
    }

    private void setToolbarVisible(boolean isVisible) {
        // bringToFront keeps the toolbar above the video and overlay views added later in the same
        // parent.
        if (toolbar != null) {
            if (isVisible) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.bringToFront();
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    public static void forwardStatusText(StreamActivity streamActivity, String status) {
        streamActivity.onPictureUploadStarted(status);
    }

    /**
     * There are three outcomes. A null wrapper retries resumeStreaming after 3 s. A wrapper error
     * retries startStreaming after 3 s. Otherwise the session is connected.
     */
    private void onCallWrapperReady(CallWrapper callWrapper) {

        getString(R.string.connectionInProgress);
        this.callWrapper = callWrapper;
        if (callWrapper == null) {
            infoText.setTextColor(Color.RED);
            showMessage(getString(R.string.connectionFailed));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resumeStreaming();
                }
            }, 3000);

        } else if (callWrapper.getError() != null) {
            infoText.setTextColor(Color.RED);
            showMessage(callWrapper.getError().toString(this));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startStreaming();
                }
            }, 3000);
        } else {
            // The GPS service starts only when the call allows it and the GPS provider is switched
            // on. A missing LocationManager skips it.
            if (callWrapper.isGpsEnabled()) {
                LocationManager locationManager = (LocationManager) StreamActivity.this.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    this.callServiceManager.start(true);
                }
            }
            showMessage(getString(R.string.connectionInProgress));
            updateCallStatus(CallStatus.CONNECTING);
            sendActivityEntry("starting call");
            // The API key is passed as a string to both the session and the service message.
            connectSession(this.callWrapper.getSessionId(), String.valueOf(this.callWrapper.getApiKey()), this.callWrapper.getToken());
            showOngoingCallNotification();
            sendCallInfoToService(callWrapper.getSessionId(), String.valueOf(callWrapper.getApiKey()));
        }
    }

    private void onChatButtonClick(View view) {
        if (!isAccessibilityActionRunning()) {
            toggleMessageBox();
        }
    }

    /**
     * This only acts when the Evvivo renderer is in use. Drawing is on and the bottom bar hidden
     * only in the Tracking state; the toast shows for other states until the tracker has loaded.
     */
    private void onTrackingStateChanged(InstantTrackingState newState) {

        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            if (newState == InstantTrackingState.Tracking) {
                this.bottomBar.setVisibility(View.GONE);
                ((EvvivoVideoRenderer) arView.getVideoRenderer()).setDrawingEnabled(true);
            } else {
                this.bottomBar.setVisibility(View.VISIBLE);
                ((EvvivoVideoRenderer) arView.getVideoRenderer()).setDrawingEnabled(false);
                if (!this.isTrackerLoaded) {
                    toast.setText(getString(R.string.toast_tracking_initialization));
                    toast.show();
                }
            }

            if (toolbar != null) {
                // This reads the trackingState field, not newState.
                toolbar.setTracking(trackingState == InstantTrackingState.Tracking);
            }
            announceVoiceCommands();
        }
    }

    /**
     * The method does nothing when the mode is unchanged. Tracking, the local renderer and video
     * publishing are stopped before the flag flips, so nothing is published with stale bounds.
     */
    private void setMeasureMode(boolean isMeasureMode) {
        if (this.measureMode != isMeasureMode) {
            runOnUiThread(this::enterFullscreen);
            pauseAr();
            VideoSource renderer = getVideoRenderer();
            if (renderer instanceof LocalVideoSource) {
                renderer.onPause();
                ((LocalVideoSource) renderer).resetBounds();
            }
            stopPublishingVideo();
            this.measureMode = isMeasureMode;
            // The argument is true only when leaving measure mode with AR off.
            updateOrientation(!isMeasureMode && !this.arEnabled);
            // Entering measure mode in portrait only marks the publisher for a rebuild on the next
            // configuration change. Every other case rebuilds the publisher right away.
            if (isMeasureMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.publisherResetPending = true;
            } else {
                resetPublisher();
            }

            if (isMeasureMode) {
                sendActivityEntry("enabled measure mode");
                getOverlayView().setRunning(false, null);
                getOverlayView().getToolbar().setMeasureMode(false);
            } else {
                sendActivityEntry("disabled measure mode");
                getOverlayView().getToolbar().resetToPointerTool();
                getOverlayView().setRunning(false, null);
            }

            setProgressVisible(false);
        }
    }

    public static void forwardEvent(StreamActivity streamActivity, TextEntry textEntry) {
        streamActivity.sendPictureUploaded(textEntry);
    }

    private Uri getDefaultCaptureUri() {
        // This keeps any existing capture file in place.
        return createCaptureUri(false);
    }

    /**
     * This returns callRequestCancelled as it stands.
     */
    public static boolean isCallRequestCancelled(StreamActivity streamActivity) {
        return streamActivity.callRequestCancelled;
    }

    public static void forwardSessionError(StreamActivity streamActivity, String status) {
        streamActivity.onUploadFailed(status);
    }

    /**
     * Every capture uses the same file name, so captures overwrite each other. The old file is
     * deleted first only when isFlagNeeded is true.
     */
    private Uri createCaptureUri(boolean isFlagNeeded) {
        File captureFile = new File(getPictureDirectory(), "tempCapture.jpg");
        if (isFlagNeeded && captureFile.exists()) {
            captureFile.delete();
        }
        return Uri.fromFile(captureFile);
    }

    private void setupChatInput() {
        chatBeepPlayer = new SoundPlayer(this, R.raw.chat_beep, "chat_beep");
        if (messageInput != null) {
            messageInput.setInputListener(this);
            messageInput.setAttachmentsListener(this);
            messageInput.getInputEditText().setTextColor(Color.WHITE);
            messageInput.getInputEditText().setHintTextColor(ZaltaRoApplication.getColorCompat(this, R.color.light_grey));
            messageInput.getInputEditText().setOnEditorActionListener(this::handleEditorAction);
            // On RealWear or headset mode, content descriptions carry the spoken commands for send
            // and attach.
            if (DeviceInfo.isRealWearBrand() || DeviceInfo.isHeadsetMode()) {
                messageInput.getButton().setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_chat_submit));
                View view = messageInput.findViewById(R.id.attachmentButton);
                if (view != null) {
                    view.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_chat_add_picture));
                }
            }
        }

        ImageLoader imageLoader = this::loadThumbnail;

        MessageHolders holders = new MessageHolders()
                .setDateHeaderHolder(ChatDateHeaderHolder.class)
                .setIncomingImageConfig(ChatIncomingImageHolder.class, R.layout.item_incoming_image_message)
                .setIncomingTextConfig(ChatIncomingTextHolder.class, R.layout.item_incoming_text_message)
                .setOutcomingImageConfig(ChatOutgoingImageHolder.class, R.layout.item_outcoming_image_chatmessage)
                .setOutcomingTextConfig(ChatOutgoingTextHolder.class, R.layout.item_outcoming_text_message);

        ModelBase user = ZaltaRoApplication.getInstance().getCurrentUser();

        // The user id is the sender id the adapter compares against to pick outgoing or incoming
        // holders. The login that this screen starts for an app link comes later: continueAfterLogin
        // makes the adapter again.
        chatAdapter = new ChatMessageAdapter(user != null ? user.getId() : null, holders, imageLoader);

        MessagesListAdapter.OnMessageViewClickListener<ChatMessage> listener = this::onMessageClick;
        chatAdapter.registerViewClickListener(R.id.imageOverlay, listener);
        chatAdapter.registerViewClickListener(com.google.android.material.R.id.image, listener);
        chatAdapter.setOnMessageLongClickListener(this::copyMessageText);

        messagesList.setAdapter(chatAdapter);

        // Messages already held are replayed so a rebuilt adapter keeps the chat history.
        if (this.chatMessages != null) {
            chatAdapter.addToEnd(this.chatMessages, false);
        }

        chatButton.setOnClickListener(this::onToggleClick);
        if (theme != null) {
            theme.applyButtonStateStyling(chatButton, themeColors);
        }
    }

    private void sendAnalyticsParams() {
        // Values are sent as strings. Any orientation other than landscape is reported as
        // portrait.
        sendSignal("arEnabled", arEnabled ? "1" : "0");
        sendSignal("screenorientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        sendSignal("app", "ANDROID");
    }

    private void invalidateSubscriber() {
        arView.invalidate();
    }

    /**
     * The first call only sets isLocalVideoOn and returns true, without resuming the session.
     * Later calls resume the session unless screen sharing is active, and return false.
     */
    private boolean resumeViews() {
        if (arView != null) {
            arView.resumeView();
        }
        if (evvivoSdk != null) {
            evvivoSdk.onResume();
        }
        if (!isLocalVideoOn) {
            isLocalVideoOn = true;
            return true;
        }
        if (!screenSharing && getSession() != null) {
            getSession().onResume();
        }
        isCameraOn = false;
        return false;
    }

    /**
     * The label shows only when asked to and when saving media is not disabled. Missing settings
     * or options count as not disabled.
     */
    private void setSaveMediaVisible(boolean visible) {
        if (saveMediaLabel != null) {
            if (visible) {
                Settings settings = ZaltaRoApplication.getInstance().getSettings();
                if (settings != null && settings.getOptions() != null && settings.getOptions().disableSaveMedia) {
                    saveMediaLabel.setVisibility(View.GONE);
                } else {
                    saveMediaLabel.setVisibility(View.VISIBLE);
                }
            } else {
                saveMediaLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This stores the flag and returns it unchanged.
     */
    public static boolean setCallRequestCancelled(StreamActivity streamActivity, boolean cancelled) {
        streamActivity.callRequestCancelled = cancelled;
        return cancelled;
    }

    public static void showPicture(StreamActivity streamActivity, Picture picture) {
        streamActivity.onPictureReceived(picture);
    }

    public static SoundPlayer forwardAlert(StreamActivity streamActivity) {
        return streamActivity.alertPlayer;
    }

    public static boolean handleCaptureUri(StreamActivity streamActivity, Uri uri) {
        return streamActivity.handleAppLink(uri);
    }

    /**
     * Binding is skipped when a presentation already exists, so a second HUD is not opened.
     */
    private void bindTellatec() {
        if (getPresentation() != null) {
            return;
        }

        TellatecManager.getInstance().bind(new TellatecConnection() {
            @Override
            public void onTellatecServiceInitialized(@NonNull TellatecBinding service) {
            }

            @Override
            public void onTellatecServiceError(int errorCode) {
            }

            @Override
            public void onHeadsetConnected(@NonNull Headset headset) {
                ZaltaRoApplication.getInstance().setHeadset(headset);
                // Display callbacks run on the main looper. The HUD presentation and voice
                // receiver are set up only once the headset display has opened.
                headset.openDisplay(new DisplayListener() {
                    @Override
                    public void onDisplayOpened(@NonNull Display display) {
                        ZaltaRoApplication.getInstance().setCurrentDisplay(display);
                        StreamHudPresentation presentation = new StreamHudPresentation(ZaltaRoApplication.getInstance(), display);
                        setSettingsListener(presentation);
                        presentation.show();
                        // The receiver may still be null at this point, in which case voice
                        // commands are not registered.
                        StreamVoiceCmdReceiver receiver = voiceCmdReceiver;
                        if (receiver != null) {
                            receiver.registerVoiceCommands();
                        }
                    }

                    @Override
                    public void onDisplaySurfaceOpened(@NonNull Surface surface, int width, int height, int pixelFormat) {
                    }

                    @Override
                    public void onDisplayClosed(int reason) {
                    }
                }, new android.os.Handler(Looper.getMainLooper()));
            }

            @Override
            public void onHeadsetDisconnected(@NonNull Headset headset) {
            }
        }, this, new Handler(Looper.getMainLooper()));
    }

    private void onMicClick(View view) {
        if (!isAccessibilityActionRunning()) {
            toggleMicrophone();
        }
    }

    /**
     * isTrackerLoaded is cleared even when stopping the tracker throws.
     */
    private void endPendingCall() {
        try {
            stopInstantTracking();
        } finally {
            isTrackerLoaded = false;
        }
    }

    private void returnToContacts() {
        // The isFinishing guard keeps a second call from launching contacts again. The current
        // orientation is passed on.
        if (!isFinishing()) {
            Intent intent = new Intent(this, ContactsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The orientation is handed to ContactsActivity under the "orientation" extra.
            intent.putExtra("orientation", this.orientation);
            startActivity(intent);
            finish();
        }
    }

    /**
     * This stores the flag in isAppLinkLaunch and returns it unchanged.
     */
    public static boolean setAppLinkLaunch(StreamActivity streamActivity, boolean isAppLinkLaunch) {
        streamActivity.isAppLinkLaunch = isAppLinkLaunch;
        return isAppLinkLaunch;
    }

    public static CallWrapper getCurrentCall(StreamActivity streamActivity) {
        return streamActivity.callWrapper;
    }

    private void disableMeasureState() {
        relaunchSplash(false);
    }

    public static boolean hasMutedRemote(StreamActivity streamActivity) {
        return streamActivity.remoteMuted;
    }

    public static void forwardAnalyticsEvent(StreamActivity streamActivity, String key, String value) {
        streamActivity.sendSignal(key, value);
    }

    private void onCaptureClick3(View view) {
        if (!isAccessibilityActionRunning()) {
            toggleMicrophone();
        }
    }

    private void onTrackingLost() {
        sendActivityEntry("tracking lost");
        toast.setText(getResources().getString(R.string.toast_tracking_lost));
        toast.show();
    }

    private void restartWithToken(String token) {
        startSplash(false, true, token);
    }

    /**
     * Returns the value it was given, so it can be used inside an expression.
     */
    public static boolean setRestoredFromIntent(StreamActivity streamActivity, boolean restored) {
        streamActivity.restoredFromIntent = restored;
        return restored;
    }

    public static boolean handleIntent(StreamActivity streamActivity, Intent intent) {
        return streamActivity.handleViewIntent(intent);
    }

    /**
     * When a secondary-display presentation is active, its resources are used, so sizes match that
     * display's density.
     */
    private int getDimensionInPixels(int id) {
        Presentation presentation = getPresentation();
        return (presentation != null ? presentation.getResources() : getResources()).getDimensionPixelSize(id);
    }

    /**
     * Each view is null-checked because not every layout provides it.
     */
    private void bindControls() {
        if (saveMediaLabel != null) {
            Settings settings = ZaltaRoApplication.getInstance().getSettings();
            // Saving media is hidden only when settings and their options exist and
            // disableSaveMedia is set. Missing settings leave the label clickable.
            boolean mediaUnsaved = settings != null && settings.getOptions() != null;
            boolean disableMedia = mediaUnsaved && settings.getOptions().disableSaveMedia;
            if (disableMedia) {
                setSaveMediaVisible(false);
            } else {
                saveMediaLabel.setOnClickListener((view) -> onToolbarClick(view));
                if (theme != null) {
                    theme.applyButtonStateStyling(saveMediaLabel, themeColors);
                }
            }
        }
        if (statusText != null) {
            statusText.setOnClickListener((view) -> onRefreshClick(view));
            if (theme != null) {
                theme.applyButtonStateStyling(statusText, themeColors);
            }
        }
        if (overlayLayout != null) {
            FontUtils.applyTypefaceToTree(overlayLayout, iconTypeface);
        }
    }

    private void relaunchSplash(boolean logout) {
        restartSplash(logout, true);
    }

    public static Session getSessionOf(StreamActivity streamActivity) {
        return streamActivity.getSession();
    }

    public static void updateStreamState(StreamActivity streamActivity) {
        streamActivity.decryptStartCode();
    }

    private void setupWebView() {
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Software layering and a transparent background let the page show over the preview.
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // Together with overview mode and a wide viewport, this loads the page zoomed out to fit
        // its width.
        webView.setInitialScale(1);
        // The view stays hidden until content is shown. It is sized to the full display and
        // centred.
        webView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayInfo.getWidth(), displayInfo.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(params);

        webView.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onPreviewLayoutChanged(v, left, top,
                        right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    private boolean isPictureMessage(Message message) {
        return message.obj instanceof Picture;
    }

    /**
     * A tracker is created when availability is unsupported or the query failed, or when it is
     * supported and none exists yet. Any other value, or an existing tracker, leaves
     * instantTracker unchanged.
     */
    private void initInstantTracker(SmartAvailability availability) {
        InstantTrackerConfiguration configuration = new InstantTrackerConfiguration();
        configuration.setTrackerEfficiencyMode(TrackerEfficiencyMode.HighAccuracy);

        String name = "Availability case: " + availability.toString();
        switch (availability) {
            case INDETERMINATE_QUERY_FAILED:
            case UNSUPPORTED:
                break;
            case SUPPORTED_UPDATE_REQUIRED:
            case SUPPORTED:
                // a tracker that already exists is kept
                if (instantTracker == null) {
                    break;
                }
                return;
            default:
                return;
        }
        instantTracker = evvivoSdk.getTrackerManager().createInstantTracker(this, configuration);
    }

    private void restartSplash(boolean logout, boolean clearUserData) {
        startSplash(logout, clearUserData, null);
    }

    public static void notifySessionCreated(StreamActivity streamActivity, Session session) {
        streamActivity.attachSessionListeners(session);
    }

    public static void forwardError(StreamActivity streamActivity, ExternalError error) {
        streamActivity.reportError(error);
    }

    public static void continueAfterLogin(StreamActivity activity) {
        activity.setupChatInput();
        activity.decryptStartCode();
    }

    public static void reportExternalError(StreamActivity activity, ExternalError error) {
        forwardError(activity, error);
    }

    public void logCallEvent(String event) {
        sendActivityEntry(event);
    }

    public void restartCall() {
        resetPublisher();
    }

    public void recoverFromCrash() {
        restoreCallState();
    }

    public void cleanUp() {
        stopCallTimers();
        stopNotifications();
    }

    public void cancelCall() {
        declineConnection();
    }

    /** The session ends only when the call is to be disconnected. */
    public void endCall(boolean disconnect) {
        if (disconnect) {
            endSession(true);
        }
    }

    public void closeCall() {
        endCall();
    }

    public void closeSession(String reason) {
        sendActivityEntry(reason);
        disconnectSession();
    }

    public CallWrapper getCallWrapper() {
        return callWrapper;
    }

    public Subscriber getSubscriber() {
        return getCurrentSubscriber();
    }

    public CallWrapper getRemoteParticipant() {
        return getCurrentCall();
    }

    public SurfaceRectangle getSceneRenderer() {
        return getSurfaceRectangle();
    }

    public void reportError(String message) {
        onError(message);
    }

    public void onFrameSizeChanged(int width, int height) {
        resetPublisherContainer(width, height);
    }

    public void onScreenShareFrameSizeChanged(int width, int height) {
        addOverlayView(width, height);
    }

    public void setScreenShareLoading(boolean loading) {
        setProgressVisible(loading);
    }

    public void onPhotoTaken(byte[] data) {
        savePhoto(data);
    }

    public void processPreviewFrame(byte[] data, int format, int width, int height) {
        provideFrame(data, format, width, height);
    }

    public void openDocument(String url) {
        fetchImageBytes(url);
    }

    public void onRendererDoubleTapped() {
        setVideoPaused(!videoPaused, true);
    }

    public void onHudPresentationChanged() {
        restoreCallState();
    }

    public void setMaxZoomLevel(int maxZoomLevel) {
        setMaxProgress(maxZoomLevel);
    }

    public void updateZoomControls() {
        announceVoiceCommands();
    }

    public void setCrashed(boolean crashed) {
        connectionLost = crashed;
    }

    public boolean canStream() {
        return isAnnotationEnabled();
    }

    public boolean isInCommMode() {
        return "ANDROID".equals(getAppName());
    }

    public boolean isToolbarLocked() {
        return isPlaybackPaused();
    }

    public boolean isExternalCameraMode() {
        return frameInputModule != null;
    }

    public boolean isExternalVideoMode() {
        return isInEvvivoMode();
    }

    public boolean isTrackingSupported() {
        return arEnabled;
    }

    public boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static StreamActivity getInstance() {
        return instance;
    }

    private void configureAudio(Publisher publisher) {
        if (ZaltaRoApplication.getInstance().isAutoConnect()) {
            // Audio is published only when auto-connect is on and the call wrapper does not mark
            // the call as audio-free. Otherwise it always starts muted.
            publisher.setPublishAudio(!callWrapper.isNoAudio());
        } else {
            publisher.setPublishAudio(false);
        }
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        onRecordingAccepted(true);
    }

    /**
     * Does nothing once the activity is finishing, so repeated calls start only one Splash. The
     * new activity is started before this one finishes.
     */
    private void startSplash(boolean logout, boolean clearUserData, String accessToken) {
        if (!isFinishing()) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("orientation", orientation);
            // Either flag is enough to ask Splash to go to the background.
            intent.putExtra("sendToBackground", wasInBackground || sendToBackground);
            // The logout extras are sent only on logout. clearUserData has no effect otherwise.
            if (logout) {
                intent.putExtra("triggerLogout", true);
                intent.putExtra("clearStoredUserData", clearUserData);
            }
            if (accessToken != null) {
                intent.putExtra("accessToken", accessToken);
            }
            startActivity(intent);
            finish();
        }
    }

    public static void applyVideoState(StreamActivity streamActivity, boolean portrait) {
        streamActivity.updateOrientation(portrait);
    }

    public static void displayMessage(StreamActivity streamActivity, String text) {
        streamActivity.processStartCode(text);
    }

    private Publisher createPublisher() {
        Publisher publisher;
        // The stream is named after the user id, so the name is numeric text.
        final String streamName = String.valueOf(callWrapper.getUserId());
        boolean publishVideo = false;
        // Without an active call the publisher uses the device capturer, is marked as a
        // screen-type video, and publishes video. With a call it uses the default capturer and
        // starts with video off.
        if (!hasActiveCall()) {
            BaseVideoCapturer capturer = ZaltaRoApplication.getInstance().getVideoCapturer();
            publisher = new Publisher.Builder(this)
                    .capturer(capturer)
                    .name(streamName)
                    .build();
            publisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
            publishVideo = true;
        } else {
            publisher = new Publisher.Builder(this)
                    .name(streamName)
                    .build();
        }
        publisher.setPublishVideo(publishVideo);
        publisher.setPublisherListener(this);
        // Audio is set last, after the listener is attached, and the publisher is stored on the
        // application for later lookups.
        configureAudio(publisher);
        ZaltaRoApplication.getInstance().setPublisher(publisher);
        return publisher;
    }

    private void startStreaming() {
        // An app-link launch goes back to Splash instead of scanning. It logs out, clearing stored
        // data, only when a user is already known.
        if (isAppLinkLaunch) {
            final boolean hasUser = ZaltaRoApplication.getInstance().getCurrentUser() != null;
            relaunchSplash(hasUser);
            return;
        }
        if (restoredFromIntent) {
            returnToContacts();
            return;
        }
        // The scan result comes back under request code MODE_CALL.
        startActivityForResult(new Intent(this, ScanActivity.class), MODE_CALL);
        showMessage(null);
        infoText.setTextColor(Color.WHITE);
    }

    public static ImageButton getGpsButton(StreamActivity streamActivity) {
        return streamActivity.gpsButton;
    }

    public static boolean isStreamReady(StreamActivity streamActivity) {
        return streamActivity.screenSharing;
    }

    private void createVideoCapturer() {
        initDisplayHelper();
        double portraitRatio;
        double landscapeRatio;
        if (displayInfo.getWidth() > displayInfo.getHeight()) {
            portraitRatio = (double) displayInfo.getWidth();
            landscapeRatio = (double) displayInfo.getHeight();
        } else {
            portraitRatio = (double) displayInfo.getHeight();
            landscapeRatio = (double) displayInfo.getWidth();
        }

        // width that keeps the display's aspect ratio at the configured video height
        int width = (int) (videoHeight * (portraitRatio / landscapeRatio));

        BaseVideoCapturer capturer;
        // Only one capturer is chosen, in this order of checks, and it is stored on the
        // application rather than returned.
        if (DeviceInfo.isM300Device()) {
            capturer = new M300VideoCapturer(this, width, videoHeight, frameRate);
        } else if (DeviceInfo.isEmbt3Device()) {
            capturer = new Embt3CameraCapturer(this, width, videoHeight, frameRate);
        } else if (DeviceInfo.isHeadsetMode()) {
            capturer = new TellatecVideoCapturer(this, width, videoHeight, frameRate);
        } else {
            capturer = new TabletCameraCapturer(this, width, videoHeight, frameRate);
        }

        ZaltaRoApplication.getInstance().setVideoCapturer(capturer);
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        onRecordingAccepted(false);
    }

    /**
     * Each stream is looked up first in the subscribers map and only then in the remote map. A
     * stream found in the first map returns early, so the remote map is not touched for it.
     */
    private void removeStream(Stream stream) {
        HashMap<Stream, Subscriber> subscribers = ZaltaRoApplication.getInstance().getSubscribers();
        Subscriber subscriber = subscribers.get(stream);
        if (subscriber != null) {
            subscribers.remove(stream);
            // Ends the session only when an audio stream leaves, a session exists, no subscriber
            // remains, and no loss has been handled yet. connectionLost is set before endSession
            // so a second removal cannot end the session twice.
            if (stream.hasAudio() && getSession() != null && subscribers.size() == 0 && !connectionLost) {
                connectionLost = true;
                if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && annotationsView != null) {
                    annotationsView.close();
                }
                showMessage(getString(R.string.connectionStopped));
                endSession(false);
            }
            return;
        }
        HashMap<Stream, Subscriber> remoteSubscribers = ZaltaRoApplication.getInstance().getRemoteSubscribers();
        subscriber = remoteSubscribers.get(stream);
        if (subscriber != null) {
            remoteSubscribers.remove(stream);
            // -1 marks the frame size as unknown until another remote frame arrives.
            frameWidth = -1;
            frameHeight = -1;
            int numOfStreams = remoteSubscribers.size();
            if (numOfStreams == 0) {
                audioEnabled = false;
                if (audioController != null) {
                    audioController.stop();
                }
                boolean callActive = hasActiveCall();
                // With an active call the overlay and publisher are left as they are; only the
                // audio and tilt handling stop.
                if (!callActive) {
                    overlayContainer.setVisibility(View.INVISIBLE);
                    overlayContainer.removeAllViews();
                    ZaltaRoApplication.getInstance().setSubscriber(null);
                    resetPublisher();
                    if (arEnabled) {
                        setupHeightSlider();
                        // After the remote view closes, the AR state is sent again to the other
                        // side.
                        sendSignal("arEnabled", "1");
                    }
                }
            } else {
                // the most recently added remaining subscriber takes over
                Subscriber[] subscribersArray = remoteSubscribers.
                        values().
                        toArray(new Subscriber[numOfStreams]);
                // numOfStreams is at least 1 on this branch, so the index is valid.
                subscriber = subscribersArray[numOfStreams - 1];
                ZaltaRoApplication.getInstance().setSubscriber(subscriber);
                showVideoStream(subscriber.getStream());
            }
        }
    }

    public static ServiceManager getGpsServiceManager(StreamActivity streamActivity) {
        return streamActivity.callServiceManager;
    }

    public static void updateSize(StreamActivity streamActivity, int width, int height) {
        streamActivity.addOverlayView(width, height);
    }

    private void initPlayer() {
        exoPlayer = new SimpleExoPlayer.Builder(this)
                .build();
        // Plays as soon as media is ready and loops it.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        playerView.setPlayer(exoPlayer);
        okhttp3.Call.Factory callFactory = CookieHelper.getAuthClient(this);
        OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(callFactory);
        // HTTP requests go through the client from CookieHelper.getAuthClient.
        // DefaultDataSourceFactory handles local and content URIs itself and passes network URIs
        // to that factory.
        dataSourceFactory = new DefaultDataSourceFactory(this, httpDataSourceFactory);
    }

    private void resumeStreaming() {
        if (isAppLinkLaunch) {
            final boolean hasUser = ZaltaRoApplication.getInstance().getCurrentUser() != null;
            relaunchSplash(hasUser);
            return;
        }
        if (restoredFromIntent) {
            returnToContacts();
            return;
        }
        startActivityForResult(new Intent(this, ScanActivity.class), MODE_CALL);
        showMessage(null);
        infoText.setTextColor(Color.WHITE);
    }

    public static String getPendingToken(StreamActivity streamActivity) {
        return streamActivity.appLinkToken;
    }

    private void setupZoomControls() {
        boolean realWear = DeviceInfo.isRealWearBrand();
        boolean headset = DeviceInfo.isHeadsetMode();
        // Voice and headset controls are wired only on RealWear or headset devices. Elsewhere no
        // buttons are bound here and audioController stays null, which is why it is null-checked
        // before use.
        if (realWear || headset) {
            final boolean finalRealWear = realWear;
            final boolean finalHeadset = headset;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                private float toOffset(float value, float min, float max) {
                    return 0.5F - ((value - min) / (max - min) * 0.45F + 0.05F);
                }

                @Override
                public void onClick(View v) {
                    boolean remoteVideoShown = audioEnabled && overlayContainer.getVisibility() == View.VISIBLE;
                    boolean pdfShown = audioActive && pdfView.getVisibility() == View.VISIBLE;
                    boolean webPageShown = videoActive && webView.getVisibility() == View.VISIBLE;
                    boolean videoShown = videoPlaying && playerView.getVisibility() == View.VISIBLE;
                    // zoom steps depend on which content is in front
                    float zoomStep;
                    float levelStep;
                    if (remoteVideoShown) {
                        zoomStep = 0.9F;
                        levelStep = 1.8F;
                    } else if (pdfShown) {
                        // For a PDF the zoom range is split into tenths per step and fifths per
                        // level. Example: a range of 1 to 3 gives steps of 0.2 and levels of 0.4,
                        // so level 5 adds the full range of 2.
                        float range = pdfView.getMaxZoom() - pdfView.getMinZoom();
                        zoomStep = range / 10.0F;
                        levelStep = range / 5.0F;
                    } else if (webPageShown) {
                        zoomStep = -1.0F;
                        levelStep = 0.2F;
                    } else {
                        // In headset mode both steps are 1. Otherwise they are a tenth and a fifth
                        // of the camera's maximum zoom.
                        zoomStep = finalHeadset ? 1.0F : getMaxZoomLevel() / 10.0F;
                        levelStep = finalHeadset ? 1.0F : getMaxZoomLevel() / 5.0F;
                    }
                    switch (v.getId()) {
                        case R.id.maximumZoom:
                            StreamActivity.this.zoomByInput(remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.resetZoom:
                            StreamActivity.this.resetZoom(remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomIn:
                            StreamActivity.this.zoomIn(zoomStep, remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomOut:
                            StreamActivity.this.zoomOut(zoomStep, remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomLevel1:
                            // In headset mode levels 1 to 3 get an extra 1 added, giving 2, 3 and
                            // 4. Levels 4 and 5 give 4 and 5.
                            StreamActivity.this.setZoomLevel((float) 1 * levelStep + (finalHeadset ? 1 : 0), remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomLevel2:
                            StreamActivity.this.setZoomLevel((float) 2 * levelStep + (finalHeadset ? 1 : 0), remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomLevel3:
                            StreamActivity.this.setZoomLevel((float) 3 * levelStep + (finalHeadset ? 1 : 0), remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomLevel4:
                            StreamActivity.this.setZoomLevel((float) 4 * levelStep, remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.zoomLevel5:
                            StreamActivity.this.setZoomLevel((float) 5 * levelStep, remoteVideoShown, pdfShown, webPageShown);
                            break;
                        case R.id.pageUp:
                            StreamActivity.this.goToPreviousPage(pdfShown);
                            break;
                        case R.id.pageDown:
                            StreamActivity.this.goToNextPage(pdfShown);
                            break;
                        case R.id.openChat:
                        case R.id.closeChat:
                            StreamActivity.this.toggleMessageBox();
                            break;
                        case R.id.lastPage:
                            StreamActivity.this.jumpToLastPage(pdfShown);
                            break;
                        case R.id.firstPage:
                            StreamActivity.this.resetPdfPosition(pdfShown);
                            break;
                        case R.id.videoControls:
                            if (videoShown) {
                                playerView.showController();
                            }
                            break;
                        case R.id.focus:
                            StreamActivity.this.autoFocus();
                            break;
                        case R.id.showHelp:
                            StreamVoiceCmdReceiver receiver = voiceCmdReceiver;
                            if (receiver != null) {
                                receiver.showHelpDialog();
                            }
                            break;
                        case R.id.scanBarcode:
                            StreamActivity.this.openAttachmentPicker(true);
                            break;
                        default:
                    }
                }
            };
            // The RealWear set binds all five zoom levels but not focus or help. Other headsets
            // bind three levels below 720 lines of video and only level 1 at 720 or above, plus
            // focus and help.
            if (finalRealWear) {
                bindButtonClicksById(onClickListener,
                        R.id.zoomLevel1, R.id.zoomLevel2, R.id.zoomLevel3, R.id.zoomLevel4, R.id.zoomLevel5,
                        R.id.zoomIn, R.id.zoomOut, R.id.resetZoom, R.id.maximumZoom,
                        R.id.pageUp, R.id.pageDown, R.id.lastPage, R.id.firstPage, R.id.openChat, R.id.closeChat,
                        R.id.videoControls, R.id.scanBarcode);
            } else {
                if (videoHeight < 720) {
                    bindButtonClicksById(onClickListener,
                            R.id.zoomLevel1, R.id.zoomLevel2, R.id.zoomLevel3, R.id.zoomIn, R.id.zoomOut, R.id.resetZoom,
                            R.id.maximumZoom, R.id.pageUp, R.id.pageDown, R.id.lastPage, R.id.firstPage, R.id.openChat, R.id.closeChat,
                            R.id.videoControls, R.id.scanBarcode, R.id.focus, R.id.showHelp);
                } else {
                    bindButtonClicksById(onClickListener,
                            R.id.zoomLevel1, R.id.zoomIn, R.id.zoomOut, R.id.resetZoom, R.id.maximumZoom, R.id.pageUp,
                            R.id.pageDown, R.id.lastPage, R.id.firstPage, R.id.openChat, R.id.closeChat,
                            R.id.videoControls, R.id.scanBarcode, R.id.focus, R.id.showHelp);
                }
            }
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The tilt detector is kept in audioController. It is stopped when the last remote
            // subscriber leaves.
            audioController = new TiltDetector(sensorManager, (dx, dy) -> scrollContent(dx, dy));
            announceVoiceCommands();
            ViewUtils.applyVoiceCommandDescriptions(this, previewLayout);
        }
    }

    private void stopStreaming() {
        resetPublisherToFrameSize();
        hasLocation = true;
    }

    private void updateFlashlightButton(boolean visible, boolean on) {
        flashlightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (on) {
            flashlightButton.setImageResource(R.drawable.ic_flashlight_on);
            // The content description names the voice command for the opposite state. When the
            // light is on, the offered command turns it off.
            flashlightButton.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_flashlight_off));
        } else {
            flashlightButton.setImageResource(R.drawable.ic_flashlight_off);
            flashlightButton.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_flashlight_on));
        }
    }

    /**
     * The null check makes the SDK get created and configured at most once per activity instance;
     * later calls do nothing.
     */
    private void initEvvivo() {
        if (evvivoSdk == null) {
            // create evvivo SDK instance
            evvivoSdk = new EvvivoSDK(this);

            // define the startup configuration for our evvivoSdk instance and pass the built configuration to initialize the evvivoSdk instance
            final NativeStartupConfiguration startupConfiguration = new NativeStartupConfiguration();
            startupConfiguration.setLicenseKey(ZaltaRoApplication.getInstance().getEvvivoLicenseKey());
            startupConfiguration.setCameraPosition(CameraSettings.CameraPosition.BACK);
            startupConfiguration.setCameraResolution(CameraSettings.CameraResolution.HD_1280x720);
            startupConfiguration.setCameraFocusMode(CameraSettings.CameraFocusMode.CONTINUOUS);
            // initNative runs only after onCreate has been given the startup configuration.
            evvivoSdk.onCreate(getApplicationContext(), this, startupConfiguration);
            initNative();

            evvivoSdk.getPluginManager().registerNativePlugins("evvivoPlugins", "simple_input_plugin", exception -> {
                final String errorMessage = "Plugin failed to load. Reason: " + exception.getMessage();
            });
        }
    }

    private void setupHeightSlider() {
        // Returns early without an SDK or once a tracker exists, so the slider is wired and the
        // tracker created only once.
        if (evvivoSdk == null || instantTracker != null) {
            return;
        }

        bottomBar = (LinearLayout) findViewById(R.id.instantTrackingHeightLayout);

        // If the height layout is missing, the slider is skipped but the tracker below is still
        // created.
        if(bottomBar != null) {
            bottomBar.bringToFront();

            final TextView tv = (TextView) findViewById(R.id.heightTextView);

            final SeekBar heightSeekBar = (SeekBar) findViewById(R.id.heightSeekBar);
            heightSeekBar.setMax(190);
            // Progress 90 stands for 1.00 m. The listener is attached only after this line, so
            // this starting value is not pushed to the tracker.
            heightSeekBar.setProgress(90);
            heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @SuppressLint({"DefaultLocale", "SetTextI18n"})
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0..190 maps to a height of 0.10..2.00 m
                    float progressInMeter = ((float) progress + 10f) / 100f;
                    StreamActivity.getInstantTracker(StreamActivity.this).setDeviceHeightAboveGround(progressInMeter);
                    // Formats with the device locale, e.g. progress 90 shows "1.00m", or "1,00m"
                    // where a comma is the decimal separator.
                    tv.setText(String.format("%.2f", progressInMeter) + "m");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            heightSeekBar.bringToFront();

            TextView orientationTextView = (TextView) findViewById(R.id.planeOrientationButton);
            orientationTextView.setText(getString(R.string.fa_icon_undo));
            FontUtils.applyTypefaceToTree(orientationTextView, iconTypeface);
            orientationTextView.setOnClickListener((View v) -> togglePlaneOrientation(v));

            // Styling assumes themeColors is set whenever theme is.
            if(theme != null) {
                bottomBar.setBackgroundColor(themeColors.getBackgroundColor());
                tv.setTextColor(themeColors.getColor());

                theme.applyButtonStyling(orientationTextView, false, false, themeColors);
            }
        }

        createInstantTracker();
    }

    /**
     * The Done key sends through the input's own button; returning true consumes the action, and
     * any other action falls through to default handling.
     */
    private boolean handleEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            messageInput.getButton().performClick();
            return true;
        }
        return false;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void updateOrientation(boolean forceAuto) {
        // Only devices outside DeviceInfo.isSupportedDevice() may leave landscape; supported
        // devices always get sensor landscape.
        if (!DeviceInfo.isSupportedDevice()) {
            // A missing setting reads as 0 and is treated like auto-rotate switched off.
            int orientationLock = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
            // Auto-rotation is disabled by the user
            if (orientationLock != 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
            // Free rotation is never allowed while AR is on, even when forceAuto asks for it.
            if (forceAuto && !arEnabled) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                return;
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static Runnable getHideControlsRunnable(StreamActivity activity) {
        return activity.hideControlsRunnable;
    }

    public static boolean shouldHandleCaptureIntent(StreamActivity activity, Intent intent) {
        return activity.handleCallRequest(intent);
    }

    public static boolean shouldHandleStreamIntent(StreamActivity activity, Intent intent) {
        return activity.handleContactIntent(intent);
    }

    private NotificationManager getNotificationManager() {
        // Created lazily; the channels are registered only on this first lookup and only on API
        // 26+, where channels exist.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.default_priority);
                NotificationChannel mChannel = new NotificationChannel(
                        "io.supportsquare.passerelle.zaltaro/default", name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);

                name = getString(R.string.low_priority);
                mChannel = new NotificationChannel(
                        "io.supportsquare.passerelle.zaltaro/low", name, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        return notificationManager;
    }

    @NonNull
    public User getOrganizerUser() {
        // Falls back to the placeholder operator whenever there is no active call, no wrapper or
        // call, or the organizer lookup throws.
        if (hasActiveCall() && callWrapper != null && callWrapper.getCall() != null) {
            try {
                return callWrapper.getCall().getOrganizer().getUser();
            } catch (Exception e) {
                //Ignore no organizer
            }
        }
        User user = new User();
        user.setId("-1");// -1 means operator
        user.setFirstName("Operator");
        return user;
    }

    public void addMessage(final ChatMessage chatMessage) {
        addMessageWithNotification(chatMessage, true);
    }

    public void setupSeekBar() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!StreamActivity.this.isFullscreen) {
                        StreamActivity.this.adjustZoom(progress, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Duration equals the interval, so this acts as a single 2 s delay that hides the seek
            // bar; it is created here but not started.
            autoHideTimer = new CountDownTimer(2000L, 2000L) {
                @Override
                public void onTick(final long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    setSeekBarVisible(false);
                }
            };
        }
    }

    public void savePhoto(final byte[] data) {
        savePicture(new FileWriter() {
            @Override
            public void write(File file, FileOutputStream out) throws Exception {
                int rotation = ExifRotation.readRotation(data);
                Bitmap bitmap = null;

                // Only EXIF rotations of 90, 180 and 270 are decoded and rotated; any other value
                // leaves bitmap null, so the bytes are written unchanged.
                switch (rotation) {
                    case 90:
                        bitmap = rotate(decodeBitmap(), 90);
                        break;
                    case 180:
                        bitmap = rotate(decodeBitmap(), 180);
                        break;
                    case 270:
                        bitmap = rotate(decodeBitmap(), 270);
                        break;
                    default:
                        bitmap = null;
                        break;
                }

                // Unrotated pictures are written as received
                if (bitmap != null) {
                    // Rotated pictures are re-encoded as JPEG at quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } else {
                    out.write(data);
                }
            }

            private Bitmap decodeBitmap() {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap;
            }

            private Bitmap rotate(Bitmap bitmap, float degrees) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // For 90 and 270 the output swaps its sides, e.g. a 4000x3000 frame becomes
                // 3000x4000.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        });
    }

    /**
     * Annotation zoom is capped at 10 and PDF zoom at the view's maximum; web pages move one step
     * of their own zoom whatever steps is.
     */
    public void zoomIn(float steps, boolean annotating, boolean showingPDF, boolean showingWebPage) {
        if (annotating) {
            ((VideoRenderer) getVideoRenderer()).zoom(Math.min(arView.getZoomLevel() + steps, 10f));
        } else {
            if (showingPDF) {
                if(pdfView.getZoom() < pdfView.getMaxZoom()) {
                    pdfView.zoomWithAnimation(Math.min(pdfView.getZoom()  + steps, pdfView.getMaxZoom()));
                }
            } else if(showingWebPage) {
                webView.zoomIn();
            } else if (getCurrentZoom() < getMaxZoomLevel()) {
                // Camera zoom is truncated to whole levels, e.g. current 3, steps 4, max 5 gives
                // 5. In headset mode the result is never below 2.
                final float zoomFactor = (int)Math.min((float) getCurrentZoom() + steps, getMaxZoomLevel());
                resetRenderSize(DeviceInfo.isHeadsetMode() && zoomFactor < 2 ? 2 : (int)zoomFactor);
            }
        }
    }

    /**
     * Annotation zoom never goes below 1 and PDF zoom never below the view's minimum.
     */
    public void zoomOut(float steps, boolean annotating, boolean showingPDF, boolean showingWebPage) {
        if (annotating) {
            ((VideoRenderer) getVideoRenderer()).zoom(Math.max(arView.getZoomLevel() - steps, 1f));
        } else {
            if (showingPDF) {
                if(pdfView.getZoom() > pdfView.getMinZoom()) {
                    pdfView.zoomWithAnimation(Math.max(pdfView.getZoom() - steps, pdfView.getMinZoom()));
                }
            } else if(showingWebPage) {
                webView.zoomOut();
            } else if (getCurrentZoom() > 0) {
                float zoomFactor = (float) getCurrentZoom() - steps;
                // In headset mode anything under 2 drops to 1, otherwise the floor is 0; e.g.
                // current 2, steps 4 gives 1 in headset mode and 0 otherwise.
                resetRenderSize((int) Math.max(DeviceInfo.isHeadsetMode() && zoomFactor < 2 ? 1f : zoomFactor, 0f));
            }
        }
    }

    public static ServiceManager getServiceManager2(StreamActivity activity) {
        return activity.serviceManager;
    }

    /**
     * zoom is an offset from the lowest level: 0 means 1x for annotations, the minimum for PDFs
     * and level 0 for the camera.
     */
    public void setZoomLevel(float zoom, boolean annotating, boolean showingPDF, boolean showingWebPage) {
        if (annotating) {
            ((VideoRenderer) getVideoRenderer()).zoom(zoom + 1);
        } else {
            if (showingPDF) {
                pdfView.zoomWithAnimation(pdfView.getMinZoom() + zoom);
            } else if(showingWebPage) {
                // Reset to the minimum zoom before applying the new one
                while (webView.zoomOut());
                // Below Lollipop the page stays fully zoomed out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.zoomBy(1 + zoom);
                }
            } else {
                // Fractional camera zoom is truncated, e.g. 2.7 becomes 2.
                resetRenderSize((int) zoom);
            }
        }
    }

    /**
     * With no chat adapter yet, the message is dropped entirely.
     */
    public void addMessageWithNotification(final ChatMessage chatMessage, boolean showNotification) {
        if (chatAdapter != null) {
            // Notifications and the preview balloon appear only while the chat is closed and the
            // caller asked for them.
            if (!chatOpen && showNotification) {
                String text = null;
                boolean isMessage = true;
                if (chatMessage.isImage()) {
                    text = getString(R.string.chat_image_received);
                    isMessage = false;
                } else if (chatMessage.isDocument()) {
                    text = getString(R.string.chat_document_received);
                    isMessage = false;
                } else if (chatMessage.isVideo()) {
                    text = getString(R.string.chat_video_received);
                    isMessage = false;
                } else {
                    text = getString(R.string.chat_message_received);
                    isMessage = true;
                }
                String payload = chatMessage.getText();
                chatMessage.setNotificationId(sendEvent(text, payload, false, "showChat"));
                if (isMessage) {
                    // Any visible balloon is dismissed first, so at most one preview is shown.
                    if (helpBalloon != null && helpBalloon.isShowing()) {
                        helpBalloon.dismiss();
                        dismissBalloon();
                    }
                    final String message = payload;
                    helpBalloon = new Balloon.Builder(this)
                            .setArrowOrientation(ArrowOrientation.BOTTOM)
                            .setArrowSize(10).setArrowPositionRules(ArrowPositionRules.ALIGN_BALLOON)
                            .setWidth(Integer.MIN_VALUE)
                            .setTextSize(30f).setCornerRadius(10f)
                            .setAlpha(0.8f)
                            .setText(message.length() > 60 ? message.substring(0, 60) + "..." : message)
                            .setTextIsHtml(true)
                            .setTextColor(theme.getColor()).setBackgroundColor(theme.getBackgroundColor())
                            .setDismissWhenClicked(true)
                            .setOnBalloonClickListener(v -> onCaptureClick(v))
                            .setOnBalloonDismissListener(this::dismissBalloon)
                            .setOnBalloonInitializedListener(v -> onInfoClick(v))
                            .setBalloonAnimation(BalloonAnimation.ELASTIC)
                            .setPadding(10).setIsVisibleOverlay(false)
                            .setAutoDismissDuration(4000L)
                            .build();
                    helpBalloon.showAlignBottom(infoText);
                    helpBalloon.dismissWithDelay(4000L);
                }
            }

            chatAdapter.addToStart(chatMessage, true);
            // Only a message from another user than the application's current one beeps and counts.
            if (!StringUtils.equals(chatMessage.getUser().getId(), ZaltaRoApplication.getInstance().getCurrentUser().getId())) {
                chatBeepPlayer.play();

                // Display chat bubble if a message is received
                if (chatLayout.getVisibility() != View.VISIBLE) {
                    // Messages are counted as unread only while the chat layout is hidden.
                    unreadMessages.add(chatMessage);
                    chatBadge.setVisibility(View.VISIBLE);
                    chatBadge.bringToFront();
                }
                // The badge shows the unread count, e.g. "3" after three hidden messages.
                TextDrawable unreadIcon = TextDrawable.builder()
                        .beginConfig()
                        .withBorder(1)
                        .bold()
                        .endConfig()
                        .buildRound(String.valueOf(unreadMessages.size()), Color.RED);
                chatBadge.setImageDrawable(unreadIcon);
            }
        }
    }

    public void sendDocumentMessage(final User user, final String id, final String url) {
        // The text is an HTML link whose label is the id.
        String text = "<a href='" + url + "'>" + id + "</a>";
        ChatMessage chatMessage = new ChatMessage(user, text);
        chatMessage.setDocument(new ChatDocument(url));
        addMessage(chatMessage);
    }

    public void sendImageMessage(final User user, final String url, final String thumbUrl) {
        ChatMessage chatMessage = new ChatMessage(user, null);
        chatMessage.setImage(new ChatImage(url, thumbUrl));
        addMessage(chatMessage);
    }

    public void sendTextMessage(final User user, final String text) {
        addMessage(new ChatMessage(user, text));
    }

    public void sendVideoMessage(final User user, final String url, final String thumbUrl, final String description) {
        ChatMessage chatMessage = new ChatMessage(user, null);
        chatMessage.setVideo(new ChatVideo(url, thumbUrl, description));
        addMessage(chatMessage);
    }

    public boolean isRecordingEnabled() {
        return ZaltaRoApplication.getInstance().isSessionConnected();
    }

    public boolean isAnnotationEnabled() {
        final Settings settings = ZaltaRoApplication.getInstance().getSettings();
        // The settings option to turn annotation off overrides every device check below.
        if (settings != null && settings.getOptions() != null && settings.getOptions().disableAppAnnotation) {
            return false;
        }
        return !DeviceInfo.isSupportedDevice() || DeviceInfo.isEmbt3Device() || DeviceInfo.isRealWearBrand() || DeviceInfo.isHeadsetMode();
    }

    public SurfaceRectangle getSurfaceRectangle() {
        // Returns null for any renderer other than the AR one.
        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            return ((EvvivoVideoRenderer) arView.getVideoRenderer()).getSurfaceRectangle();
        }
        return null;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public boolean isMicrophoneActive() {
        return microphoneActive;
    }

    public HistoryEntry recordPictureHistory(final Picture picture) {
        try {
            HistoryEntry entry = new HistoryEntry(ZaltaRoApplication.getInstance().getCurrentUser(), "Photo", picture.getFilename());
            // Only the copy has its Base64 data cleared, so the caller's picture keeps its image;
            // returns null if cloning fails.
            Picture clonedPicture = (Picture) picture.clone();
            clonedPicture.setPictureBase64(null);
            entry.picture = clonedPicture;
            return sendHistoryEntry(entry);
        } catch (CloneNotSupportedException e) {
            Log.e("StreamActivity", "Failed to send picture history entry", e);
        }
        return null;
    }

    public BaseVideoCapturer getVideoCapturer() {
        BaseVideoCapturer cameraCapturer = ZaltaRoApplication.getInstance().getVideoCapturer();
        // When no capturer exists yet, capture is started, but this call still returns null, so
        // callers take their fallback path.
        if (cameraCapturer == null) {
            createVideoCapturer();
        }
        return cameraCapturer;
    }

    public int getCurrentZoom() {
        BaseVideoCapturer cameraCapturer = getVideoCapturer();
        if (cameraCapturer instanceof CaptureFormat) {
            // In AR mode the zoom comes from the frame input module rather than the camera
            // capturer.
            if (arEnabled && frameInputModule != null) {
                return frameInputModule.getZoom();
            }
            return ((CaptureFormat) cameraCapturer).getZoomLevel();
        }
        // -1 means no zoom-capable capturer.
        return -1;
    }

    public List<Integer> getFrameIndices() {
        BaseVideoCapturer cameraCapturer = getVideoCapturer();
        if (cameraCapturer instanceof CaptureFormat) {
            if (arEnabled && frameInputModule != null) {
                return frameInputModule.getZoomLevels();
            }
            return ((CaptureFormat) cameraCapturer).getZoomLevels();
        }
        // null means no zoom-capable capturer.
        return null;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setSettingsListener(StreamHudPresentation settingsListener) {
        ZaltaRoApplication.getInstance().setCallbackHandler(settingsListener);
    }

    public void showMessage(String message) {
        showMessageOnUi(message, null);
    }

    public void showMessageOnUi(String message, Long timeOut) {
        // Posts to the UI thread, so this can be called from any thread.
        runOnUiThread(() -> displayMessage(message, timeOut));
    }

    // Timeout can be null = infinite
    private void displayMessage(String message, Long timeOut) {
        // Cancelling the previous timer stops an older timeout from clearing newer text; a null
        // timeout also cancels any earlier pending clear.
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        infoText.setText(message);
        controlsLayout.bringToFront();

        infoText.bringToFront();
        if (timeOut != null) {
            hideTimer = new CountDownTimer(timeOut, timeOut) {
                @Override
                public void onTick(final long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    StreamActivity.getStatusText(StreamActivity.this).setText(null);
                }
            };
            hideTimer.start();
        }
    }

    public void cancelHideTimer() {
        // Only freezeFrameTimer is cancelled and cleared; hideTimer keeps running.
        if (freezeFrameTimer != null) {
            freezeFrameTimer.cancel();
            freezeFrameTimer = null;
        }
    }

    public boolean hasActiveCall() {
        return ZaltaRoApplication.getInstance().isInCall();
    }

    public void resetAudioMode() {
        // Only headset mode forces the audio mode back to normal.
        if (DeviceInfo.isHeadsetMode()) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                int audioMode = audioManager.getMode();
                if (audioMode != AudioManager.MODE_NORMAL) {
                    String lastOutMode = "Current audio manager mode is " + audioMode;
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }

        // Volume keys always end up controlling the voice call stream.
        if (getVolumeControlStream() != AudioManager.STREAM_VOICE_CALL) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
    }

    public boolean isInEvvivoMode() {
        return arEnabled;
    }

    public VideoSource getVideoRenderer() {
        if (arView != null) {
            return arView.getVideoRenderer();
        }
        return null;
    }

    public void setPlaybackActive(boolean playing) {
        // Does nothing when the state is unchanged; the player is stopped only on the switch to
        // not playing.
        if (videoPlaying != playing) {
            videoPlaying = playing;
            if (!playing) {
                exoPlayer.stop();
            }
        }
    }

    public boolean isPlaybackPaused() {
        return playbackPaused;
    }

    public boolean isTorchOn() {
        // With AR active the torch state comes from the frame input module; otherwise only
        // CameraSelector capturers can report it on, and anything else reads as off.
        if (arEnabled && evvivoSdk != null) {
            return frameInputModule.isTorchOn();
        } else {
            BaseVideoCapturer videoCapturer = getVideoCapturer();
            return videoCapturer instanceof CameraSelector && ((CameraSelector) videoCapturer).isTorchOn();
        }
    }


    public void updateFlashButton() {
        // The button is shown only when flash is reported, and this method never hides it again.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) || DeviceInfo.isM300Device()) {
            BaseVideoCapturer videoCapturer = getVideoCapturer();
            if(videoCapturer instanceof CameraSelector) {
                if ((isInEvvivoMode() && evvivoSdk != null) ? frameInputModule.hasFlash() : ((CameraSelector) videoCapturer).isTorchSupported()) {
                    flashlightButton.setVisibility(View.VISIBLE);
                }

                flashlightButton.setOnClickListener((View v) -> onActionClick(v));

                if(theme != null) {
                    theme.applyButtonStateStyling(flashlightButton, themeColors);
                }
            }
        }
    }

    public void jumpToLastPage(final boolean smooth) {
        if (smooth) {
            pdfView.jumpTo(pdfView.getPageCount());
        }
    }

    public boolean isSharingActive() {
        return sharingActive;
    }

    public void setMaxProgress(int steps) {
        if (seekBar != null) {
            // setMin needs API 26; in headset mode it keeps the bar from reaching 0, matching the
            // zoom floor of 1 used by zoomOut.
            if (DeviceInfo.isHeadsetMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                seekBar.setMin(1);
            }
            seekBar.setMax(steps);
        }
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setVideoMuted(boolean muted) {
        videoMuted = muted;
    }

    // Shows again the document, video or image that is currently shared
    public void restoreSharedContent() {
        // Document, then video, then image: only the first shared item found is restored.
        if (audioActive && documentFileName != null) {
            fetchImageBytes(documentFileName);
            return;
        }
        if (videoPlaying && mimeType != null) {
            fetchMedia(mimeType);
            return;
        }
        if (videoActive && pictureUrl != null) {
            sendDocument(pictureUrl, imageDescription);
        }
    }

    /**
     * Takes camera shots only for a StreamActivity context; any other context drops the picture.
     * Setting cancelPicture before the shutter fires also drops it.
     */
    public static class PictureTakenCallback implements Camera.PictureCallback {
        private final Context context;

        private PictureTakenCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The context is checked and cast on each delivery, so the activity decides at that
            // point whether the image is still wanted.
            Context context = this.context;
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (!activity.cancelPicture) {
                    activity.savePhoto(data);
                }
            }
        }
    }

    /**
     * Only the first true flag is used, in the order display, scroll, web. With all three false,
     * the capturer's maximum zoom level is applied instead.
     */
    public void zoomByInput(boolean display, boolean scroll, boolean web) {
        if (display) {
            ((VideoRenderer) getVideoRenderer()).zoom(10f);
        } else if (scroll) {
            pdfView.zoomWithAnimation(pdfView.getMaxZoom());
        } else if (web) {
            // WebView.zoomIn() returns false once the zoom no longer changes, so this loop steps
            // up to the maximum zoom and then stops.
            while (webView.zoomIn()) {
                // nothing here
            }
        } else {
            resetRenderSize(getMaxZoomLevel());
        }
    }

    public final void resetRenderSize(int mode) {
        adjustZoom(mode, true);
    }

    /**
     * Cancels every notification posted through the manager, then the ongoing one separately.
     */
    public void stopNotifications() {
        if (getNotificationManager() != null) {
            getNotificationManager().cancelAll();
        }
        dismissOngoingNotification();
    }

    /**
     * Opens either the scanner directly or a chooser of gallery, camera and scanner. The result
     * comes back with request code 3. Without an active call the local video is stopped first, so
     * it has to be restarted after the picker returns.
     */
    public void openAttachmentPicker(boolean isBarcodeMode) {

        // Set before anything else so the flag is already on when the picker's result arrives.
        addingAttachment = true;
        runOnUiThread(() -> showProgress());
        if (!hasActiveCall()) {
            pauseAr();
            // This destroys the capturer as well as muting video, so publishing cannot simply be
            // unmuted afterwards.
            stopPublishingVideo();
            sendActivityEntry("going offline to take or upload a picture");
        }

        Intent intent = null;

        if (isBarcodeMode) {
            intent = new Intent(this, ScanActivity.class);
            intent.putExtra("scanMode", true);

        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});

            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // With EXTRA_OUTPUT the camera app writes the full-size image to this URI instead of
            // returning a small thumbnail in the result.
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCaptureUri(true));

            Intent barcodeScanIntent = new Intent(this, ScanActivity.class);
            barcodeScanIntent.putExtra("scanMode", true);

            LabeledIntent scanIntent = new LabeledIntent(barcodeScanIntent, getPackageName(),
                    R.string.barcode_scanner, R.drawable.ic_barcode_scan);
            intent = Intent.createChooser(galleryIntent, getString(R.string.add_attachment));
            // The camera and the scanner sit next to the gallery targets as extra entries in the
            // chooser.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {imageCaptureIntent,
                    scanIntent});
        }

        startActivityForResult(intent, 3);
    }

    /**
     * Does nothing without a session. The size goes out as JSON, e.g. 1280 by 720 becomes
     * {"width":1280,"height":720} on the "framesize" signal.
     */
    public void sendFrameSize(int width, int height) {
        if (getSession() != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("width", width);
                object.put("height", height);

                sendSignal("framesize", object.toString());
            } catch (JSONException e) {
                Log.e("StreamActivity", "Error sending screenshare framesize signal", e);
            }
            // The local publisher container is resized only when there is no active call, zoom is
            // off and the device is not an Embt3.
            if (!hasActiveCall() && !isZoomEnabled() && !DeviceInfo.isEmbt3Device()) {
                resetPublisherContainer(width, height);
            }
        }
    }

    /**
     * Returns null if anything fails, including a null session. Callers must check the result.
     */
    public ArView createAnnotationsView(boolean diagramMode) {
        ArView annotationsView = null;
        try {
            Session session = getSession();
            OTAcceleratorSession acceleratorSession = new OTAcceleratorSession(StreamActivity.this,
                    apiKey, session.getSessionId()) {
                // Hands the accelerator the live connection of the existing session, read each
                // time it is asked.
                @Override
                public Connection getConnection() {
                    return session.getConnection();
                }
            };

            annotationsView = new ArView(StreamActivity.this, acceleratorSession, session,
                    diagramMode);
        } catch (Exception e) {
            Log.e("StreamActivity", "Error creating AnnotationsView", e);
        }

        return annotationsView;
    }

    /**
     * Does nothing unless diagramMode is set.
     */
    public void goToNextPage(boolean diagramMode) {
        if (diagramMode) {
            int currentPage = pdfView.getCurrentPage();
            if (currentPage < pdfView.getPageCount()) {
                pdfView.jumpTo(currentPage + 1);
            }
        }
    }

    public void setToolbarButtonsEnabled(boolean enabled) {
        if (toolbar != null) {
            toolbar.setButtonsEnabled(enabled);
        }
    }

    /**
     * Returns a plain VideoRenderer when AR is off or no render extension exists. Otherwise it
     * returns a basic source or a Evvivo renderer sized from the display.
     */
    @Nullable
    public VideoSource createVideoRenderer() {
        VideoSource renderer;
        if (basicRendering) {
            renderer = new BasicVideoSource(this);
        } else {
            if (!arEnabled || renderExtension == null) {
                return new VideoRenderer(this);
            }
            initDisplayHelper();

            // A double, so the ratio below is computed in floating point. Integer division of 1920
            // by 1080 would give 1 and a square frame.
            double longSide;
            int shortSide;
            if (displayInfo.getWidth() > displayInfo.getHeight()) {
                longSide = displayInfo.getWidth();
                shortSide = displayInfo.getHeight();
            } else {
                longSide = displayInfo.getHeight();
                shortSide = displayInfo.getWidth();
            }

            // keep the display's aspect ratio at the configured video height
            EvvivoVideoRenderer evvivoRenderer = new EvvivoVideoRenderer(this, renderExtension,
                    (int) (videoHeight * (longSide / shortSide)), videoHeight, false);
            // E.g. a 1920x1080 display with videoHeight 480 gives (int)(480 * 1.777...) = 853, so
            // the frame is 853x480.
            renderer = evvivoRenderer;
            // The SDK is resumed each time an AR renderer is built, and the renderer then follows
            // camera field-of-view changes.
            evvivoSdk.onResume();
            evvivoSdk.getCameraManager().setRenderingCorrectedFovChangedListener(evvivoRenderer);
        }
        // Only the basic and Evvivo renderers are resumed here. The early-return VideoRenderer
        // is handed back as is.
        renderer.onResume();
        return renderer;
    }

    public void goToPreviousPage(boolean diagramMode) {
        if (diagramMode) {
            int currentPage = pdfView.getCurrentPage();
            if (currentPage > 0) {
                pdfView.jumpTo(currentPage - 1);
            }
        }
    }

    public void confirmEndSession() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.end_session)
                .setMessage(R.string.end_session_confirmation)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onConfirmStop(dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> onCancelDialog(dialog, which))
                .show();
    }

    /**
     * The decline signal is sent before the call ends, while the session can still deliver it.
     * Without a session nothing happens.
     */
    public void declineConnection() {
        if (getSession() != null) {
            sendSignal("otConnectionDeclined", null);
            endCall();
        }
    }

    /**
     * Switches the UI into the live-call state and starts publishing. The app-wide call and
     * session flags are set first, so code reading them during the layout reset already sees the
     * call as active.
     */
    public void goOnline() {
        // save the call active state
        ZaltaRoApplication.getInstance().setCallActive(true);
        // save the session connection state
        ZaltaRoApplication.getInstance().setSessionConnected(true);

        // set the layout
        resetLayout();

        showMessage(null);

        setProgressVisible(false);

        BaseVideoCapturer capturer = getVideoCapturer();

        if (capturer instanceof CameraSource && ((CameraSource) capturer).hasCameras()) {
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setImageResource(R.drawable.ic_switch_camera);
            cameraButton.setOnClickListener(v -> onCameraSwitchClick(v));

            if (theme != null) {
                theme.applyButtonStateStyling(cameraButton, themeColors);
            }
        } else {
            cameraButton.setImageResource(R.drawable.ic_videocam);
            if (theme != null) {
                theme.applyDefaultButtonStyling(cameraButton, true, true, themeColors);
            }
        }

        if (seekBar != null) {
            setupSeekBar();
            seekBar.bringToFront();
        }

        updateOrientation(true);

        // Publishing happens only when no presentation is shown. An Tellatec capturer publishes
        // only in headset mode.
        if (getPresentation() == null
                && (!(getVideoCapturer() instanceof TellatecVideoCapturer) || DeviceInfo.isHeadsetMode())) {
            Session session = getSession();
            Publisher publisher = getPublisher();
            session.publish(publisher);
            configureAudio(publisher);

            updateCallStatus(CallStatus.ONLINE);

            Runnable runnable = () -> sendAnalyticsParams();
            // Analytics are sent one second after publishing starts, off the UI thread.
            Executors.newScheduledThreadPool(3)
                    .schedule(runnable, 1, TimeUnit.SECONDS);

            if (callWrapper != null && callWrapper.isGpsEnabled()) {
                try {
                    // start sending the device location
                    Message msg = MessageFactory.obtainMessage(GPSService.CONNECTED, callWrapper);
                    callServiceManager.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // set the video container visible
        videoContainer.setVisibility(View.VISIBLE);

        updateFlashButton();

        if (!callWrapper.isNoAudio()) {
            micButton.setImageResource(R.drawable.ic_mic);
            micButton.setOnClickListener(v -> onMicClick(v));

            if (theme != null) {
                theme.applyButtonStateStyling(micButton, themeColors);
            }
        } else {
            if (theme != null) {
                theme.applyDefaultButtonStyling(micButton, true, true, themeColors);
            }
        }

        if (gpsButton != null) {
            // Capture stays disabled when going online, although the button is shown further down.
            gpsButton.setEnabled(false);
        }

        if (toolbar != null) {
            setToolbarVisible(true);
            toolbar.resetToPointerTool();
        }

        micButton.setVisibility(callWrapper.isNoAudio() ? View.GONE : View.VISIBLE);
        if (gpsButton != null) {
            gpsButton.setVisibility(View.VISIBLE);
        }
        cameraButton.setVisibility(View.VISIBLE);

        setOverlayVisible(true);

        // reset the max progress
        if (capturer instanceof CaptureFormat && seekBar != null) {
            setMaxProgress(getMaxZoomLevel());
        }

        setupHeightSlider();
        announceVoiceCommands();
        resetAudioMode();
    }

    /**
     * Rebuilds the video container at full display size with the publisher view under the chat
     * controller. The bottom controls are brought to front afterwards so they stay above it.
     */
    public void showAnnotationLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                displayInfo.getWidth(),
                displayInfo.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // remove from layout and reset container
        videoContainer.removeAllViews();
        videoContainer.setLayoutParams(params);

        videoContainer.addView(getPublisher().getView(), params);

        // add the chat controller
        videoContainer.addView(arView, params);

        // do not show border
        videoContainer.setBackgroundDrawable(null);

        // bring container to front
        videoContainer.bringToFront();

        setToolbarVisible(true);

        toolbar.setFreezeSelected(videoPaused);

        if (!isPlaybackPaused() && isAnnotationEnabled()) {
            toolbar.resetToPointerTool();
        }

        // bring layout to front
        bottomLayout.bringToFront();
        seekBar.bringToFront();

        if (statusText != null) {
            statusText.bringToFront();
        }

        // Set last so onAnnotationStarted does not rebuild this layout again while it is shown.
        annotationLayoutShown = true;
    }

    /**
     * Removes files at every depth. Directories themselves are left in place. A directory that
     * cannot be listed is skipped, and failed deletes are ignored.
     */
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * While tracking, the first call only toggles tracking off and marks the tracker loaded. The
     * tracker is destroyed by a call made when it is not tracking.
     */
    public void stopInstantTracking() {
        if (instantTracker != null) {
            if (trackingState == InstantTrackingState.Tracking) {
                isTrackerLoaded = true;
                toggleInstantTracking();
            } else {
                evvivoSdk.getTrackerManager().destroyInstantTracker(instantTracker);
                if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
                    (((EvvivoVideoRenderer) getVideoRenderer()))
                            .clearObjects();
                    (((EvvivoVideoRenderer) getVideoRenderer()))
                            .clearSurfaceObjects();
                }

                bottomBar.setVisibility(View.GONE);
                // Cleared so a repeated call is a no-op.
                instantTracker = null;
            }
        }
    }

    /**
     * Overlays are cleared before the tracker is destroyed. With no tracker the call does nothing.
     */
    public void stopObjectTracking() {
        // destroy the trackers if active
        if (objectTracker != null) {
            if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
                ((EvvivoVideoRenderer) getVideoRenderer()).clearOverlays();
            }

            objectTracker.stopExtendedTracking();
            evvivoSdk.getTrackerManager().destroyObjectTracker(objectTracker);
            objectTracker = null;
        }
    }

    @Override
    public void onRecordingChanged(boolean recording) {
        setVideoPaused(recording, false);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        String strOrientation = orientation == Configuration.ORIENTATION_PORTRAIT
                ? "portrait" : "landscape";
        Log.i("StreamActivity", "onKeyboardHeightChanged in pixels: " + height + " " + strOrientation);

        // apply the height to chat view
        if (arView != null) {
            arView.setKeyboardHeight(height);
        }
    }

    /**
     * Reports whether the current call stack passes through performAccessibilityAction. This holds
     * only while the pending flag is set and a callback handler exists.
     */
    public boolean isAccessibilityActionRunning() {
        try {
            if (accessibilityCheckPending && ZaltaRoApplication.getInstance().getCallbackHandler() != null) {
                StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
                for (StackTraceElement element : stackElements) {
                    if (element.getMethodName().equals("performAccessibilityAction")) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            // One-shot check: the pending flag is cleared on every call, whatever the result.
            accessibilityCheckPending = false;
        }
    }

    /**
     * The paused argument is used as the new screen-sharing state. Nothing happens unless it
     * differs from the current one.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPausedChanged(boolean paused) {
        if (screenSharing != paused) {
            screenSharing = paused;
            if (paused) {
                // The toggle stays disabled while the service binds and the capture permission is
                // requested.
                toolbar.getToggleScreenShareBtn().setEnabled(false);
                screenShareService = new ServiceManager(this, ScreenSharingService.class, null) {
                    @Override
                    public void onServiceConnected() throws RemoteException {
                        super.onServiceConnected();
                        StreamActivity activity = StreamActivity.this;
                        // The capture request goes out only after the service is connected. Its
                        // result arrives with request code 4.
                        activity.startActivityForResult(StreamActivity.getMediaProjectionManager(activity)
                                .createScreenCaptureIntent(), 4);
                    }
                };
                screenShareService.start(true);
            } else {
                sendActivityEntry("ended screen sharing");

                removeScreenShareOverlay();
                setProgressVisible(false);

                if (evvivoSdk != null && !arEnabled) {
                    arEnabled = true;
                    updateOrientation(false);
                }

                // The publisher view is reset only when there is no call and the connection was
                // not lost.
                if (!hasActiveCall() && !connectionLost) {
                    // reset the Publisher view
                    resetPublisher();
                }

                SubscriberKit subscriber = getCurrentSubscriber();
                if (subscriber != null && subscriber.getStream() != null) {
                    showVideoStream(subscriber.getStream());
                }

                Publisher publisher = getSecondaryPublisher();
                if (publisher != null) {
                    publisher.destroy();
                }

                // stop screen sharing service
                screenShareService.stop();

                showMessage(null);
                updateFlashButton();

                if (!hasActiveCall()) {
                    cameraButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs once. connectionLost blocks later calls, including the ones triggered by the disconnect
     * itself.
     */
    public void disconnectCall() {
        if (connectionLost) {
            return;
        }
        connectionLost = true;

        // close chat view
        if (chatOpen) {
            toggleMessageBox();
        }

        if (infoText != null) {
            showMessage(getString(R.string.disconnecting));
        }

        // hide call views
        View view;
        // The subscriber's view is hidden when one exists. Otherwise the publisher's view is
        // hidden.
        SubscriberKit subscriber = getCurrentSubscriber();
        if (subscriber != null) {
            view = subscriber.getView();
            view.setVisibility(View.GONE);
        } else if (getPublisher() != null) {
            view = getPublisher().getView();
            view.setVisibility(View.GONE);
        }

        if (arView != null) {
            arView.setVisibility(View.GONE);
        }

        setToolbarVisible(false);
        setOverlayVisible(false);
        setSeekBarVisible(false);

        if (getSession() != null) {
            disconnect();
        } else {
            finish();
            StreamActivity.callSuperOnBackPressed(this);
        }
    }

    /**
     * Synchronized so frames from different threads reach the capturer one at a time. Frames are
     * dropped unless the capturer is a ZoomControl.
     */
    public synchronized void provideFrame(byte[] data, int format, int width, int height) {
        PublisherKit publisher = getPublisher();
        if (publisher != null) {
            BaseVideoCapturer capturer = publisher.getCapturer();
            if (capturer instanceof ZoomControl) {
                ZoomControl control = (ZoomControl) capturer;
                // The capturer supplies the rotation. The final false means the frame is not
                // mirrored.
                capturer.provideByteArrayFrame(data,
                        format,
                        width,
                        height,
                        control.getRotation(),
                        false);
            }
        }
    }

    /**
     * Mutes video and destroys the capturer, so a new capturer is needed before video can be
     * published again.
     */
    public void stopPublishingVideo() {

        PublisherKit publisher = getPublisher();

        if (publisher != null) {
            publisher.setPublishVideo(false);
            BaseVideoCapturer capturer = publisher.getCapturer();
            if (capturer != null) {
                capturer.destroy();
            }
        }
    }

    @Override
    public void onAnnotationStarted() {
        annotating = true;

        String appName = getAppName();
        // The frame is frozen only when the remote app is not "ANDROID", freezing is allowed and
        // no sharing is active.
        if (!"ANDROID".equals(appName) && arView.isFreezeAllowed()
                && !isSharingActive()) {
            onRecordingChanged(true);
            arView.applyAction(ArView.FrameAction.TOGGLE_FREEZE_FRAME,
                    String.valueOf(true));
        }

        // On Embt3 devices with no subscriber, the annotation layout replaces the live view. The
        // freeze-frame timer is cancelled so it cannot fire over it.
        if (DeviceInfo.isEmbt3Device() && getCurrentSubscriber() == null) {
            if (freezeFrameTimer != null) {
                freezeFrameTimer.cancel();
            }

            if (!annotationLayoutShown) {
                showAnnotationLayout();
            }
        } else {
            if (!isPlaybackPaused() && isAnnotationEnabled()) {
                toolbar.resetToPointerTool();
            }

            toolbar.setFreezeSelected(videoPaused);
            if (getVideoRenderer() instanceof BasicVideoSource) {
                toolbar.setMoveDirectionSelected(((BasicVideoSource) getVideoRenderer())
                        .isMoveDirectionSelected());
            }

            // Object tracking is stopped while annotating in AR.
            if (arEnabled) {
                stopObjectTracking();
                setupHeightSlider();
            }

            // enable messages input
            arView.getToolbar().setReadOnly(false);

            setSeekBarVisible(false);
        }

        sendActivityEntry("started annotating");
        announceVoiceCommands();
    }

    /**
     * The steps run in order: onConnected, then the publisher renderer setup, then goOnline, which
     * publishes with that renderer.
     */
    public void restoreCallState() {
        setupLayout();

        if (ZaltaRoApplication.getInstance().isCallActive()) {
            onConnected(getSession());
            // The call was accepted before: its request panel stays hidden.
            if (callRequestLayout != null) {
                callRequestLayout.setVisibility(View.GONE);
            }

            setupPublisherRenderer();

            goOnline();

            SubscriberKit subscriber = getCurrentSubscriber();
            if (subscriber != null) {
                showVideoStream(subscriber.getStream());
            }
        } else if (hasActiveCall()) {
            onConnected(getSession());

            onParticipantAdded(ZaltaRoApplication.getInstance().getAddParticipant());

            // The subscriber stream is reattached only when zoom is off and no stream is stored in
            // the application.
            if (!isZoomEnabled() && ZaltaRoApplication.getInstance().getStream() == null) {
                SubscriberKit subscriber = getCurrentSubscriber();
                if (subscriber != null) {
                    showVideoStream(subscriber.getStream());
                }
            }
        }

        showOverlay();

        restoreSharedContent();
    }

    /**
     * In AR mode the Evvivo frame input is reset instead of switching the capturer. Without a
     * CameraSource only the voice commands and the activity entry are refreshed.
     */
    public void switchCamera() {

        // get capturer
        BaseVideoCapturer capturer = getVideoCapturer();

        if (capturer instanceof CameraSource) {
            CameraSource cameraSource = ((CameraSource) capturer);

            // The video is unpaused first when videoPaused is set.
            if (videoPaused) {
                setVideoPaused(false, true);
            }

            if (arEnabled && evvivoSdk != null) {
                // Instant tracking is toggled off before the frame input is reset.
                if (trackingState == InstantTrackingState.Tracking) {
                    toggleInstantTracking();
                }

                frameInputModule.resetFrame();
                updateFlashlightButton(frameInputModule.isTorchSupported(),
                        frameInputModule.isTorchOn());
            } else {
                cameraSource.switchCamera();

                if (capturer instanceof CameraSelector) {
                    updateFlashlightButton(((CameraSelector) capturer).isTorchSupported(),
                            ((CameraSelector) capturer).isTorchOn());
                }
            }
        }

        announceVoiceCommands();
        sendActivityEntry("switched camera");

    }

    /**
     * In headset mode during a call, each volume key press also resets the audio mode. The event
     * still reaches super, so the volume changes as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (DeviceInfo.isHeadsetMode() && ZaltaRoApplication.getInstance().isCallActive()) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                resetAudioMode();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes the overlay only while it is attached, since WindowManager.removeView throws for a
     * view it does not hold. The field is cleared only after removal.
     */
    public void removeScreenShareOverlay() {
        if (annotationsView != null && annotationsView.isAttachedToWindow()) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                manager.removeView(annotationsView);
                annotationsView = null;
            }
        }
    }

    public void setOverlayVisible(boolean visible) {
        if (bottomLayout != null) {
            if (visible) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.bringToFront();
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the layout after annotating: the frame is unfrozen for non-"ANDROID" apps and, on
     * Embt3, the bordered background is put back.
     */
    @Override
    public void onAnnotationFinished() {
        annotating = false;

        // With no subscriber and no AR, only Embt3 restores the publisher layout. Otherwise the
        // soft keyboard is hidden when a toolbar exists.
        if (getCurrentSubscriber() == null && evvivoSdk == null) {
            if (DeviceInfo.isEmbt3Device()) {
                updatePreviewLayout();
            }
        } else if (toolbar != null) {
            // hide the soft keyboard
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null && getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        arView.setActive(false, null);

        if (hasActiveCall() && !"ANDROID".equals(getCurrentCall().getApp())) {
            if (isSharingActive()) {
                setVideoPaused(false, false);
            }
            arView.applyAction(ArView.FrameAction.TOGGLE_FREEZE_FRAME,
                    String.valueOf(false));
        }

        if (DeviceInfo.isEmbt3Device()) {
            arView.resetView();
            videoContainer.setBackgroundResource(R.drawable.white_border_black_background);
        }

        sendActivityEntry("done annotating");
        announceVoiceCommands();
    }

    public void toggleMessageBox() {
        userInteracted = true;
        // The view's visibility, not chatOpen, decides whether the box opens or closes.
        if( chatLayout.getVisibility() == View.VISIBLE) {
            sendActivityEntry("message box closed");
            chatLayout.setVisibility(View.GONE);
            chatOpen = false;
            chatButton.setSelected(false);
        } else {
            sendActivityEntry("message box opened");
            chatLayout.setVisibility(View.VISIBLE);
            chatButton.setSelected(true);
            chatLayout.bringToFront();
            if (notificationLabel != null) {
                // Raised after the box so the label stays above it.
                notificationLabel.bringToFront();
            }
            chatOpen = true;

            // Opening the message box dismisses the notifications of unread messages
            if(unreadMessages != null) {
                for(ChatMessage chatMessage: unreadMessages){
                    if(chatMessage.getNotificationId() != null) {
                        cancelNotification(chatMessage.getNotificationId());
                    }
                }

                // Cleared after cancelling so the same notifications are not cancelled again on
                // the next open.
                unreadMessages.clear();
            }

            chatBadge.setVisibility(View.GONE);
        }
        announceVoiceCommands();
    }

    @Override
    public void finish() {
        super.finish();
        if (exoPlayer != null) {
            // The player is stopped only while a video is shown, but it is always released.
            if(videoPlaying) {
                exoPlayer.stop();
            }
            exoPlayer.release();
        }

        // The app-wide call state, notifications and saved pictures are cleared only after the
        // last connection was destroyed. onConnected resets the flag, so finishing during a live
        // session keeps them.
        if (connectionStopped) {
            ZaltaRoApplication.getInstance().setCallActive(false);
            ZaltaRoApplication.getInstance().setCallRequest(null);

            // Cancel chat notification
            stopNotifications();
            deleteRecursively(getPictureDirectory());
        }

        callAnswered = false;
        dataItems.clear();
        // Removes the headset callback registered in onLoadingChanged so it no longer reaches a
        // finished activity.
        if (touchCallback != null) {
            Headset hs = TellatecApp.getHeadset();
            if (hs != null) {
                hs.unregisterTouchEventCallback(touchCallback);
            }
        }

    }

    @Override
    public void onModeChanged(ArView.Mode mode) {
        // The seek bar and measure state are refreshed only for these modes or while playback is
        // paused.
        if (mode == ArView.Mode.TEXT || toolbar.isZoomModeSelected() || mode == ArView.Mode.MEASURE || mode == ArView.Mode.PEN || isPlaybackPaused()) {
            setSeekBarVisible(toolbar.isZoomModeSelected());
            setMeasureMode(toolbar.isMeasureSelected());
        }
    }

    public void resetPdfPosition(boolean reset){
        if(reset) {
                pdfView.jumpTo(0);
        }
    }

    public void toggleFlashlight() {
        if (arEnabled && evvivoSdk != null) {
            frameInputModule.toggleTorch();
            boolean torchOn = frameInputModule.isTorchOn();
            updateFlashlightButton(true, torchOn);
        } else {
            BaseVideoCapturer capturer = getVideoCapturer();
            if (capturer instanceof CameraSelector) {
                CameraSelector selector = (CameraSelector) capturer;
                selector.toggleTorch();
                boolean torchOn = selector.isTorchOn();
                updateFlashlightButton(true, torchOn);
            }
        }
        userInteracted = true;
        // Read after toggling, so the log entry and button show the new torch state.
        if (isTorchOn()) {
            sendActivityEntry("flashlight on");
            flashlightButton.setSelected(true);
        } else {
            sendActivityEntry("flashlight off");
            flashlightButton.setSelected(false);
        }
        announceVoiceCommands();
    }

    @Override
    public void onImageReceived(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                savePicture((dst, stream) -> {
                    // Quality 100 is the highest JPEG quality the encoder accepts.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                });
            } else {
                setProgressVisible(false);
            }
        } finally {
            // The bitmap is recycled as soon as savePicture returns or throws, so savePicture must
            // run the writer before it returns.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    public boolean isSharingScreen() {
        BaseVideoCapturer capturer = getVideoCapturer();
        if (capturer instanceof TellatecVideoCapturer) {
            return ((TellatecVideoCapturer) capturer).takePhoto();
        }
        return false;
    }

    public void resetPublisher() {
        // Releases the camera held here so the capturer can open it again when it is restarted
        // below.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        try {
            PublisherKit publisherKit = getPublisher();
            BaseVideoCapturer capturer = publisherKit.getCapturer();
            // Capture is started only if it is not already running. The renderer and video
            // publishing are re-attached only in that case, while the view size is always reset.
            if (capturer != null && !capturer.isCaptureStarted()) {
                capturer.init();
                capturer.startCapture();
                arView.setVideoRenderer(createVideoRenderer());
                publisherKit.setPublishVideo(true);
                setupPublisherRenderer();
            }
            resetPublisherToFrameSize();
            controlsLayout.bringToFront();
        } catch (Exception e) {
            Log.e("StreamActivity", "Error resetting publisher", e);
        }
    }

    public void setVideoPaused(boolean paused, boolean isDoubleClick) {

        this.videoPaused = paused;

        sendActivityEntry(paused ? "video paused" : "video resumed");

        // The frozen frame is cleared only when resuming outside Evvivo mode.
        if (!paused && !arEnabled && arView != null) {
            arView.showFrozenFrame(false, null);
        }

        // Posted through runOnUiThread so this method can be called from any thread. On the UI
        // thread it runs immediately.
        runOnUiThread(() -> updateToolbar(isDoubleClick, paused));

        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            ((EvvivoVideoRenderer) getVideoRenderer()).setSeparatedRendering(paused);
        }
        if (frameInputModule != null) {
            frameInputModule.setPaused(paused);
        }

        BaseVideoCapturer capturer = getVideoCapturer();
        if (capturer != null) {
            // A CameraSwitcher pauses itself. Other capturers are stopped and restarted through
            // the publisher's capturer instead.
            if (capturer instanceof CameraSwitcher) {
                ((CameraSwitcher) capturer).setMirrored(paused);
            } else {
                PublisherKit publisherKit = getPublisher();
                if (publisherKit != null) {
                    if (paused) {
                        publisherKit.getCapturer().stopCapture();
                    } else {
                        publisherKit.getCapturer().startCapture();
                    }
                }
            }
        }
        announceVoiceCommands();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (isLoading) {

            // Cancels a pending seek bar timer so it cannot hide the bar during loading.
            if (seekBarTimer != null) {
                seekBarTimer.cancel();
            }
            setSeekBarVisible(true);
            if (DeviceInfo.isHeadsetMode()) {
                Headset hs = TellatecApp.getHeadset();
                if (hs != null) {
                    // Kept in a field so it can be unregistered when loading ends or the activity
                    // finishes.
                    touchCallback = event -> handleTouchGesture(event);
                    hs.registerTouchEventCallback(touchCallback, null);
                }
            }
        } else {
            setSeekBarVisible(false);
            if (DeviceInfo.isHeadsetMode()) {
                Headset hs = TellatecApp.getHeadset();
                if (hs != null) {
                    hs.unregisterTouchEventCallback(touchCallback);
                    touchCallback = null;
                }
            }
        }
    }

    public ArView getOverlayView() {
        return arView;
    }

    public void toggleInstantTracking() {
        if (instantTracker == null) return;

        String event;
        // Any state other than Initializing goes back to Initializing and clears the view's
        // tracking.
        if (trackingState == InstantTrackingState.Initializing) {
            instantTracker.setState(InstantTrackingState.Tracking);
            event = "tracking activated";
        } else {
            instantTracker.setState(InstantTrackingState.Initializing);
            arView.resetTracking();
            event = "initializing tracking";
        }
        sendActivityEntry(event);
    }

    @Override
    public void onReset() {
        toggleInstantTracking();
    }

    @Override
    public void onRetry() {
        runOnUiThread(() -> showProgressIndicator());
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public void beginCallSetup() {
        videoContainer.setVisibility(View.INVISIBLE);
        setProgressVisible(true);
        pauseStreams();
        // A no-arg Handler binds to the calling thread's looper, so this must be called on a
        // looper thread. Streaming stops 1000 ms after the session is paused.
        new Handler().postDelayed(() -> {
            stopStreaming();
        }, 1000);
    }

    public void acceptCall() {
        if (callRequestLayout != null) {
            callRequestLayout.setVisibility(View.GONE);
        }
        setProgressVisible(true);
        ZaltaRoApplication.getInstance().sendCallState(ClientCallState.ACCEPTED);
        CallRequest callRequest = ZaltaRoApplication.getInstance().getCallRequest();

        // Takes the session id and token from the stored call request, which must already be set;
        // a null request throws here.
        Map data = new HashMap<>();
        data.put("sessionId", callRequest.getSessionId());
        data.put("token", callRequest.getToken());
        Message m = MessageFactory.obtainMessage(1040, data);
        try {
            serviceManager.send(m);
        } catch (RemoteException e) {
            Log.e("StreamActivity", "Error setting up call", e);
        }

    }

    public boolean isSessionOpen() {
        return sessionOpen;
    }

    /**
     * The flags are checked in order: actual size wins over fit page, which wins over fit size.
     * With none set, the render size is reset using 1 in headset mode and 0 otherwise.
     */
    public void resetZoom(boolean resetActualSize, boolean resetFitPage, boolean resetFitSize) {
        if (resetActualSize) {
            ((VideoRenderer) getVideoRenderer()).zoom(1.0f);
        } else if (resetFitPage) {
            pdfView.resetZoomWithAnimation();
        } else {
            if (resetFitSize) {
                while (webView.zoomOut()) ;
            } else {
                resetRenderSize(DeviceInfo.isHeadsetMode() ? 1 : 0);
            }
        }
    }

    public void toggleMediaView() {
        // Only the first set flag among image, video and document is toggled. Hiding the video
        // also stops playback, and showing it resumes playback.
        if (videoActive) {
            if (webView.getVisibility() == View.VISIBLE) {
                sendActivityEntry("hiding picture");
                webView.setVisibility(View.INVISIBLE);
                showInfoView(R.string.fa_icon_image);
            } else {
                sendActivityEntry("viewing picture");
                webView.setVisibility(View.VISIBLE);
                hideCallUi();
            }
        } else if (videoPlaying) {
            if (playerView.getVisibility() == View.VISIBLE) {
                sendActivityEntry("hiding video");
                playerView.setVisibility(View.INVISIBLE);
                exoPlayer.setPlayWhenReady(false);
                showInfoView(R.string.fa_icon_file_video_o);
            } else {
                sendActivityEntry("playing video");
                playerView.setVisibility(View.VISIBLE);
                exoPlayer.setPlayWhenReady(true);
                hideCallUi();
            }
        } else if (audioActive) {
            if (pdfView.getVisibility() == View.VISIBLE) {
                sendActivityEntry("hiding document");
                pdfView.setVisibility(View.INVISIBLE);
                showInfoView(R.string.fa_icon_file_text);
            } else {
                sendActivityEntry("viewing document");
                pdfView.setVisibility(View.VISIBLE);
                hideCallUi();
            }
        }
    }

    public String getAppName() {
        CallWrapper callRequest = getCurrentCall();
        if (callRequest != null) {
            return callRequest.getApp();
        }
        return null;
    }

    public void startConnectionTimeout() {
        String setting = preferences.getString("connection_timeout", getString(R.string.timeout_1min));
        long timer;

        if (setting.equals(getString(R.string.timeout_15sec))) {
            timer = 15000;
        } else if (setting.equals(getString(R.string.timeout_30sec))) {
            timer = 30000;
        } else if (setting.equals(getString(R.string.timeout_1min))) {
            timer = 60000;
        } else if (setting.equals(getString(R.string.timeout_2min))) {
            timer = 120000;
        } else if (setting.equals(getString(R.string.timeout_5min))) {
            timer = 300000;
        } else if (setting.equals(getString(R.string.timeout_10min))) {
            timer = 600000;
        } else {
            // A missing or unrecognised setting falls back to 60000 ms, the same as the 1 min
            // default. For example, the 30 sec setting gives 30000 ms.
            timer = 60000;
        }

        // The interval equals the total duration, so onTick does no work and only onFinish
        // matters.
        ZaltaRoApplication.getInstance().setTimer(new CountDownTimer(timer, timer) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The timeout is skipped while ScanActivity is the application's current activity.
                if (!(ZaltaRoApplication.getInstance().getActivity() instanceof ScanActivity)) {
                    StreamActivity.this.handleConnectionTimeout();
                }
            }
        });
    }

    public void endCall() {
        // The app-wide call flags are cleared before any navigation or finish.
        ZaltaRoApplication.getInstance().setCallActive(false);
        ZaltaRoApplication.getInstance().setInCall(false);
        ZaltaRoApplication.getInstance().setReconnecting(false);

        removeScreenShareOverlay();
        closeHeadsetDisplay();

        // Contacts is reopened only when started from there and no guest was invited. The splash
        // screen is reopened next, with the guest flag taken from the current user, if any.
        if (startedWithContact && !guestInvited) {
            returnToContacts();
        } else if (isAppLinkLaunch) {
            User user = ZaltaRoApplication.getInstance().getCurrentUser();
            relaunchSplash(user != null && user.isGuest());
        } else {
            disableMeasureState();
        }

        finish();
    }

    public void toggleMicrophone() {
        // The flag is flipped first; audio is published only while not muted. A publisher must
        // exist at this point.
        microphoneMuted = !microphoneMuted;
        getPublisher().setPublishAudio(!microphoneMuted);

        announceVoiceCommands();
        userInteracted = true;
        if (microphoneMuted) {
            sendActivityEntry("microphone muted");
            micButton.setImageResource(R.drawable.ic_mic_off);
            micButton.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_unmute));
            micButton.setSelected(true);
        } else {
            sendActivityEntry("microphone unmuted");
            micButton.setImageResource(R.drawable.ic_mic);
            micButton.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_mute));
            micButton.setSelected(false);
        }
    }

    public CallWrapper getCurrentCall() {
        return callWrapper;
    }

    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                if (progressLayout != null) {
                    // The layout is raised after the bar so it stays above it.
                    progressLayout.bringToFront();
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 3 and 4 are matched literally here, so new request codes must avoid them.
        if (requestCode == REQUEST_CODE_SCAN_QR) {
            if (resultCode == RESULT_OK) {
                handleScanResult(data.getStringExtra("qrCode"));
            } else if (resultCode == RESULT_CANCELED) {
                disableMeasureState();
            }
        } else if (requestCode == REQUEST_CODE_APP_LINK) {
            if (resultCode == RESULT_OK) {
                handleAppLink(appLinkUri);
            } else if (resultCode == RESULT_CANCELED) {
                disableMeasureState();
            }
        } else if (requestCode == 3) {
            handleIntent(data);
        } else if (requestCode == 4 && screenSharing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toggleScreenShare(projectionManager.getMediaProjection(resultCode, data));
            }
        } else if (requestCode == REQUEST_CODE_DRAW_OVERLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.canDrawOverlays(this)) {
            ScreenShareCapturer capturer = screenShareCapturer;
            if (capturer != null) {
                addOverlayView(capturer.getScreenWidth(), capturer.getScreenHeight());
            }
        }
    }

    @Override
    public void onAddAttachments() {
        openAttachmentPicker(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Display cutouts exist from API 28. On older devices safeInsetTop stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                safeInsetTop = cutout.getSafeInsetTop();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open message box first. Only when the box is closed does it ask to end
        // the session.
        if (chatLayout != null && chatLayout.getVisibility() == View.VISIBLE) {
            toggleMessageBox();
        } else {
            confirmEndSession();
        }
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        try {

            super.onConfigurationChanged(newConfig);
            orientation = newConfig.orientation;

            // Parsed as presentation present OR (arView present AND no toolbar).
            if ((getPresentation() != null || arView != null && toolbar == null)) {
                bindPresentationToolbar();
            }

            // Only one branch runs. A pending publisher reset wins over showing the subscriber's
            // stream, and that wins over resizing the local publisher view.
            if (publisherResetPending) {
                resetPublisher();
            } else if ((getCurrentSubscriber() != null && !screenSharing)) {
                showVideoStream(getCurrentSubscriber().getStream());
            } else if (videoContainer != null) {
                PublisherKit pub = getPublisher();
                if (pub != null && pub.getView() != null && !screenSharing) {
                    if (arEnabled && evvivoSdk != null) {
                        beginCallSetup();
                    } else {
                        resetPublisherToFrameSize();
                    }
                }
            }

            // Orientation is signalled only while a session exists and hasActiveCall() is false.
            if (getSession() != null && !hasActiveCall()) {
                sendSignal("screenorientation", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
            }

            initDisplayHelper();

            // Uses screenSize as refreshed by initDisplayHelper, so that call must come first.
            RelativeLayout.LayoutParams wikiLP = new RelativeLayout.LayoutParams(displayInfo.getWidth(), displayInfo.getHeight());
            wikiLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (webView != null) {
                webView.setLayoutParams(wikiLP);
            }

            // Hide and show the video again so that it is laid out for the new orientation
            if (playerView != null && videoPlaying && playerView.getVisibility() == View.VISIBLE) {
                toggleMediaView();
                // The video is shown again 100 ms after being hidden.
                new Handler().postDelayed(this::toggleMediaView, 100);
            }

        } catch (Exception ex) {
            // Any failure is logged here rather than propagated out of the configuration callback.
            Log.e("StreamActivity", "Error handling configuration change", ex);
        }


    }


    @Override
    public void onConnected(Session session) {

        // Reset on every connect, so a later finish does not wipe call state that belongs to this
        // session.
        connectionStopped = false;
        try {
            arView = createAnnotationsView(false);
            // The annotation view is always recreated, but the video renderer is attached only
            // when there is no active call. If creation throws, setup continues below.
            if (!hasActiveCall()) {
                arView.setVideoRenderer(createVideoRenderer());
            }
            bindPresentationToolbar();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "AnnotationException: " + e.getMessage();
        }

        if (hasActiveCall()) {
            if (callRequestLayout != null) {
                callRequestLayout.setVisibility(View.VISIBLE);
                callRequestLayout.bringToFront();
            }
            setOverlayVisible(true);
        } else {
            // The publisher is created only once; a reconnect reuses the existing one.
            if (getPublisher() == null) {
                createPublisher();
                setupPublisherRenderer();
            }

            if (getPresentation() == null) {
                updateCallStatus(CallStatus.CONNECTED);
            }
            setOverlayVisible(true);
            if (endCallButton != null) {
                endCallButton.setVisibility(View.VISIBLE);
            }
            setProgressVisible(true);
            showMessage(getString(R.string.connectionbusy));
        }
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        // Counts every connection the session reports. onConnectionDestroyed decrements it and
        // tears the call down when it returns to zero.
        connectionCount++;
    }


    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        if (callAnswered) {
            showMessage(getString(R.string.callAnswered));
        } else if (--connectionCount == 0) {
            connectionStopped = true;

            // Annotations are cleared only when the toolbar is visible.
            if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                arView.clearAnnotations();
            }

            removeScreenShareOverlay();

            showMessage(getString(R.string.connectionStopped));

            View view;
            SubscriberKit subscriber = getCurrentSubscriber();
            if (subscriber != null) {
                view = subscriber.getView();
                view.setVisibility(View.GONE);
            } else if (getPublisher() != null) {
                view = getPublisher().getView();
                view.setVisibility(View.GONE);
            }

            setToolbarVisible(false);
            arView.setVisibility(View.GONE);

            if (screenSharing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                onPausedChanged(false);
            }

            if (hasChannels) {
                sendEvent(getString(R.string.connectionStopped), null, false, "connectionStopped");
            }

            // While the screen is paused, onDisconnected is invoked directly and the feedback dialog
            // is shown instead of calling disconnect; disconnect is used only in the foreground.
            if (hasChannels) {
                onDisconnected(getSession());
                onCallEnded(callWrapper);
            } else {
                disconnect();
            }

        }
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, otherwise the window and the first
        // inflated views would still use the default style.
        if(DeviceInfo.isSupportedDevice()){
            this.setTheme(R.style.PasserelleZaltaRo_SmartGlasses);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_spinner);
        progressBar = findViewById(R.id.loadingSpinner);
        setProgressVisible(true);
        ZaltaRoApplication application = ZaltaRoApplication.getInstance();

        // A fresh start with no system-saved state falls back to the state kept in the application
        // object, so a call screen rebuilt after being destroyed can resume where it was.
        if (savedInstanceState == null) {
            Bundle savedState = application.getSavedState();

            if (savedState != null) {
                onRestoreInstanceState(savedState);
            }
        }
        application.setLocale(getResources().getConfiguration().locale);
        iconTypeface = FontUtils.loadTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        arEnabled = preferences.getBoolean("ar_annotations", false);
        // Maps the stored resolution label to a pixel height, with 720p as the default. A label
        // matching none of the four keeps the previous value, 480 unless set earlier.
        String resolution = preferences.getString("resolution", getString(R.string.resolution_720p));
        if (getString(R.string.resolution_240p).equals(resolution)) {
            videoHeight = 240;
        } else if (getString(R.string.resolution_360p).equals(resolution)) {
            videoHeight = 360;
        } else if (getString(R.string.resolution_480p).equals(resolution)) {
            videoHeight = 480;
        } else if (getString(R.string.resolution_720p).equals(resolution)) {
            videoHeight = 720;
        }

        // This is captured once and stays final, so the service callback below sees whether a call
        // was active when this screen was created, not when the service connects.
        final boolean callActive = application.isCallActive();

        // Only a screen with no active call clears the stored stream and opens its own capturer. A
        // screen rebuilt during a call keeps the existing stream.
        if (!callActive) {
            autoConnect = false;
            application.setStream(null);
            createVideoCapturer();
        }

        wasInBackground = false;

        toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);

        boolean extraIntent = getIntent().getBooleanExtra("startedWidthCallRequest", false);

        // AR needs a zoom capable capturer on a device supporting instant tracking
        boolean inputPlugin = getVideoCapturer() instanceof ZoomControl ? EvvivoSDK
                .isDeviceSupporting(this, EnumSet.of(Feature.INSTANT_TRACKING)).isSuccess() : false;
        // AR is switched off if the capturer has no zoom control, the device is x86_64, the screen
        // was started from a call request, or instant tracking is unsupported. The toast is
        // skipped for call requests, so an incoming call is not interrupted.
        if ((!(getVideoCapturer() instanceof ZoomControl)
                || (DeviceInfo.isX86_64Device() || extraIntent || !inputPlugin)) && arEnabled) {
            arEnabled = false;
            if (!extraIntent) {
                toast.setText(getResources().getString(R.string.toast_ar_not_supported));
                toast.show();
            }
        }

        // This flag later decides in onPause whether the whole session is paused or only AR and
        // video are torn down.
        cameraActive = preferences.getBoolean("pause_stream", false);

        callServiceManager = new ServiceManager(this, GPSService.class, new LocationHandler(StreamActivity.this));

        // Everything here waits for the call service to bind. Orientation from the intent wins
        // over the current configuration.
        serviceManager = new ServiceManager(StreamActivity.this, CallService.class, new CallHandler(StreamActivity.this)) {
            @Override
            public void onServiceConnected() throws RemoteException {
                super.onServiceConnected();
                StreamActivity.setOrientation(StreamActivity.this, StreamActivity.this.getIntent().getIntExtra("orientation", StreamActivity.this.getResources().getConfiguration().orientation));

                // With no call active, the session is reset. If none of the three intent handlers
                // accepts the launch intent, the media and pending flags are cleared and the scan
                // screen is opened for a result with request code 1.
                if (!callActive) {
                    ZaltaRoApplication.getInstance().resetSession();

                    if (!StreamActivity.handleIntent(StreamActivity.this, StreamActivity.this.getIntent())
                            && !StreamActivity.shouldHandleStreamIntent(StreamActivity.this, StreamActivity.this.getIntent())
                            && !StreamActivity.shouldHandleCaptureIntent(StreamActivity.this, StreamActivity.this.getIntent())) {
                        StreamActivity.setAppLinkLaunch(StreamActivity.this, false);
                        StreamActivity.setCallRequestCancelled(StreamActivity.this, false);
                        ZaltaRoApplication.getInstance().setInCall(false);
                        final Intent intent = new Intent(StreamActivity.this, ScanActivity.class);
                        StreamActivity.this.startActivityForResult(intent, REQUEST_CODE_SCAN_QR);
                    }
                    // The current contact survives only when hasMutedRemote reports true. In every
                    // other case it is cleared.
                    if (!StreamActivity.hasMutedRemote(StreamActivity.this)) {
                        ZaltaRoApplication.getInstance().setContact(null);
                    }
                } else {
                    // During an active call the stored session is put back before the call state
                    // is restored, so the restore works on that session.
                    StreamActivity.this.attachSessionListeners(StreamActivity.this.getSession());
                    StreamActivity.this.restoreCallState();
                }
            }
        };
        serviceManager.start();

        startConnectionTimeout();
        setupActivity();

        if (!callActive) {
            resetAudioMode();
            // Keeps the display on and shows the call screen above the lock screen, waking and
            // dismissing the keyguard if needed.
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            updateOrientation(true);

            // Reapplies the video state whenever the system auto-rotate setting changes, including
            // changes to descendant URIs.
            ContentObserver observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    StreamActivity.applyVideoState(StreamActivity.this, true);
                }
            };
            getContentResolver().registerContentObserver(
                    android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION),
                    true, observer);
            rotationObserver = observer;
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                boolean isAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                // The GPS provider receiver is registered only with fine location granted. Without
                // it, callReceiver stays null and onDestroy skips unregistering.
                if (isAllowed) {
                    callReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent != null && intent.getAction() != null && intent.getAction().
                                    matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                                LocationManager manager = (LocationManager) StreamActivity.this.getSystemService(Context.LOCATION_SERVICE);
                                boolean isEnabled = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                // Turning GPS on shows the "not fixed" icon and starts location
                                // updates. Turning it off shows the "off" icon and stops them.
                                if (isEnabled) {
                                    StreamActivity.getGpsButton(StreamActivity.this).setImageResource(R.drawable.ic_gps_not_fixed);
                                    StreamActivity.getGpsServiceManager(StreamActivity.this).start(true);
                                } else {
                                    StreamActivity.getGpsButton(StreamActivity.this).setImageResource(R.drawable.ic_gps_off);
                                    StreamActivity.getGpsServiceManager(StreamActivity.this).stop();
                                }
                            }
                        }
                    };
                    registerReceiver(callReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                }
            }

            connectionMonitor = new KeyboardHeightPopup(this);
            connectionMonitor.setHeightListener(this);

            scrollHandle = new DefaultScrollHandle(this);

            // Voice commands exist only on M300 devices or in headset mode. Elsewhere
            // voiceCmdReceiver stays null.
            if (DeviceInfo.isM300Device() || DeviceInfo.isHeadsetMode()) {
                voiceCmdReceiver = new StreamVoiceCmdReceiver(this);
            }

            // MediaProjectionManager exists only from API 21. Below that, projectionManager stays
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            themeColors = null;
            theme = ZaltaRoApplication.getInstance().getAppTheme();
            // Foreground colours are copied as they are. The three background colours get 80%
            // alpha so the video shows through the controls.
            if (theme != null) {
                Theme.Colors colors = theme.getThemeColors();
                themeColors = new Theme.Colors(colors.getColor(), colors.getHoverColor(), colors.getHighlightColor(),
                        Theme.adjustAlpha(colors.getBackgroundColor(), 0.8f),
                        Theme.adjustAlpha(colors.getHoverBackgroundColor(), 0.8f),
                        Theme.adjustAlpha(colors.getHighlightBackgroundColor(), 0.8f));
            }
        }
    }

    @Override
    public void onDestroy() {
        // After a lost connection, the session, AR engine, audio mode and notification are all
        // torn down. Otherwise only the overlay and preview views are cleared, and in headset mode
        // not even those.
        if (connectionLost) {
            ZaltaRoApplication.getInstance().setSessionConnected(false);
            ZaltaRoApplication.getInstance().setSavedState(null);
            if (getSession() != null)
                disconnectSession();
            if (evvivoSdk != null) {
                evvivoSdk.clearCache();
                evvivoSdk.onDestroy();
            }
            resetAudioMode();
            dismissOngoingNotification();
            super.onDestroy();
            if (voiceCmdReceiver != null) {
                voiceCmdReceiver.release();
            }
        } else {
            if (!DeviceInfo.isHeadsetMode()) {
                if (overlayContainer != null) {
                    overlayContainer.removeAllViews();
                }
                if (previewLayout != null) {
                    previewLayout.removeAllViews();
                }
            }
            super.onDestroy();
        }

        if (callReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, so the error is logged
            // and the rest of the teardown still runs.
            try {
                unregisterReceiver(callReceiver);
            } catch (Exception e) {
                Log.e("StreamActivity", "Failed to unregister gps state receiver", e);
            }
        }

        if (rotationObserver != null) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            rotationObserver = null;
        }

        if (connectionMonitor != null) {
            connectionMonitor.dismissPopup();
        }
        // Stopping the call service binding comes last, after the UI and receivers are released.
        if (serviceManager != null) {
            serviceManager.stop();
        }
    }

    @Override
    public void onDisconnected(Session session) {
        // The pending disconnect timer is cancelled first, so it cannot act after the session has
        // already gone.
        if (null != disconnectTimer) {
            disconnectTimer.cancel();
        }
        // While the screen is alive and a call is active, a dropped session only marks the call
        // offline so it can reconnect. In every other case the call is ended.
        if (!isFinishing() && ZaltaRoApplication.getInstance().isCallActive()) {
            updateCallStatus(CallStatus.OFFLINE);
        } else {
            endCall();
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.i("StreamActivity", "Publisher exception: " + opentokError.getMessage());
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        String message = "TOK session exception: " + opentokError.getMessage();
    }

    @Override
    public void onError(final String message) {

    }

    @Override
    public void onErrorLoadingTargets(final ObjectTracker objectTracker, final EvvivoError evvivoError) {
        String message = "Unable to load tracker. Reason: " + evvivoError.getMessage();
    }

    @Override
    public void onExtendedTrackingQualityChanged(final ObjectTracker objectTracker,
                                                 final ObjectTarget objectTarget, final int i, final int i1) {
    }

    /**
     * The initialization pose drives the placement preview. It turns gray once tracking can start
     * and red while it cannot.
     */
    @Override
    public void onInitializationPoseChanged(InstantTracker instantTracker, InitializationPose initializationPose) {
        if (arView.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final SurfaceRectangle object = getSurfaceRectangle();
            object.viewMatrix = initializationPose.getViewMatrix();
            if (instantTracker.canStartTracking()) {
                object.setGrayColor();
            } else {
                object.setRedColor();
            }
        }
    }

    @Keep
    public void onInputPluginDestroyed() {
    }

    @Keep
    public void onInputPluginInitialized() {
        BaseVideoCapturer videoCapturer = getVideoCapturer();

        // A CameraSource capturer is handed to the frame input module so frames come from that
        // camera. Any other capturer gets a module built from the handle alone.
        if (videoCapturer instanceof CameraSource) {
            final CameraSource cameraSource = (CameraSource) videoCapturer;
            cameraSource.getCameraIndex();
            frameInputModule = new FrameInputPluginModule(this, getInputModuleHandle(), cameraSource);
        } else {
            frameInputModule = new FrameInputPluginModule(this, getInputModuleHandle());
        }
    }

    @Keep
    public void onInputPluginPaused() {

        if (frameInputModule != null) {
            frameInputModule.pause();
        }

        inputModulePaused = true;
    }

    @Keep
    public void onInputPluginResumed() {
        // Resume is forwarded only after an earlier pause, not on the first start.
        if (frameInputModule != null && inputModulePaused) {
            frameInputModule.resume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On M300 devices, D-pad right starts listening for voice commands and Enter toggles the
        // media view. On Embt3 devices, three keys toggle the media view.
        if (DeviceInfo.isM300Device()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                voiceCmdReceiver.pauseVoiceCommands();
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                toggleMediaView();
            }
        } else if (DeviceInfo.isEmbt3Device()) {
            switch (keyCode) {
                case (KeyEvent.KEYCODE_DPAD_RIGHT):
                case (KeyEvent.KEYCODE_DPAD_CENTER):
                case (KeyEvent.KEYCODE_VOLUME_UP):
                    toggleMediaView();
            }
        }
        // The key is always passed on, so default handling such as volume still runs.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A "showChat" notification opens the chat if it is hidden. If the chat is already open,
        // only the notification is cancelled, with -1 as the id when none is given.
        if ("showChat".equals(intent.getStringExtra("notificationAction"))) {
            if (chatLayout.getVisibility() == View.GONE) {
                toggleMessageBox();
            } else if (intent.hasExtra("notificationId")) {
                cancelNotification(intent.getIntExtra("notificationId", -1));
            }
        }
    }

    @Override
    public void onObjectLost(final ObjectTracker objectTracker, final ObjectTarget objectTarget) {
        if (arView.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final String title = objectTarget.getName();
            String message = "Lost target " + title;
            ((EvvivoVideoRenderer) getVideoRenderer()).removeOverlay(title);
            showMessage(null);
        }
    }

    @Override
    public void onObjectRecognized(final ObjectTracker objectTracker, final ObjectTarget objectTarget) {
        // The overlay and marker are stored under the target name, which onObjectTracked and
        // onObjectLost use to find them.
        if (arView.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            ObjectSurface object = new ObjectSurface();
            ObjectMarker objectMarker = new ObjectMarker();
            ((EvvivoVideoRenderer) getVideoRenderer()).putOverlay(objectTarget.getName(), object, objectMarker);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onObjectTracked(final ObjectTracker objectTracker, final ObjectTarget objectTarget) {
        // Each tracking update copies the target's pose and 3D scale onto whichever of the overlay
        // and marker still exist.
        if (arView.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            String title = objectTarget.getName();
            ObjectSurface object = (ObjectSurface) ((EvvivoVideoRenderer) getVideoRenderer()).findOverlay(title);
            if (object != null) {
                object.viewMatrix = objectTarget.getViewMatrix();
                object.setScaleX(objectTarget.getTargetScale().x);
                object.setScaleY(objectTarget.getTargetScale().y);
                object.setScaleZ(objectTarget.getTargetScale().z);
            }
            ObjectMarker objectMarker = (ObjectMarker) ((EvvivoVideoRenderer) getVideoRenderer()).findOverlayAnnotation(title);
            if (objectMarker != null) {
                objectMarker.viewMatrix = objectTarget.getViewMatrix();
                objectMarker.setScaleX(objectTarget.getTargetScale().x);
                objectMarker.setScaleY(objectTarget.getTargetScale().y);
                objectMarker.setScaleZ(objectTarget.getTargetScale().z);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Picking an attachment leaves this screen, so the call must not be paused for it.
        if (addingAttachment) {
            return;
        }

        // Outside headset mode, an Tellatec capturer is released outright on pause, together with
        // the audio device, and nothing else in this method runs.
        if (getVideoCapturer() instanceof TellatecVideoCapturer && !DeviceInfo.isHeadsetMode()) {
            BaseAudioDevice audioDevice = AudioDeviceManager.getAudioDevice();
            if (audioDevice != null) {
                audioDevice.onPause();
            }
            getVideoCapturer().destroy();
            return;
        }

        if (!isZoomEnabled() && ZaltaRoApplication.getInstance().getCurrentUser() != null && !connectionLost) {
            sendActivityEntry(
                    "application " + (cameraActive ? "paused" : "in background"));
        }
        hasChannels = true;

        // In the non-zoom case with the pause flag set, the whole session is paused. Otherwise,
        // while AR is publishing and no screen is being shared, AR and outgoing video are stopped
        // and arBeenPaused is set so AR can be restored later.
        if (cameraActive && !isZoomEnabled()) {
            pauseStreams();
        } else if (evvivoSdk != null && getPublisher() != null && !screenSharing) {
            evvivoSdk.onPause();
            if (null != arView) {
                arView.pauseRendering();
            }
            stopPublishingVideo();
            arEnabled = false;
            arBeenPaused = true;
            resetPublisher();
        }
        if (videoPlaying) {
            exoPlayer.setPlayWhenReady(false);
        }

        if (isZoomEnabled() && orientationListener != null) {
            orientationListener.handleOrientation(cameraFacing, false);
        }

        // The keyboard height listener is detached so a paused screen gets no layout callbacks.
        KeyboardHeightPopup connectionMonitor = this.connectionMonitor;
        if (connectionMonitor != null) {
            connectionMonitor.setHeightListener(null);
        }

        if (!cameraActive && ZaltaRoApplication.getInstance().
                isCallActive() && DeviceInfo.isHeadsetMode() && !isZoomEnabled()) {
            updateOverlay();
            bindTellatec();
        }
    }

    @Override
    public void onPlaneLost(final InstantTracker instantTracker, final Plane plane) {
        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final String title = "plane-" + plane.getUniqueId();
            final EvvivoVideoRenderer evvivoVideoRenderer = (EvvivoVideoRenderer) getVideoRenderer();
            evvivoVideoRenderer.removeSurfaceObject(title);
        }
    }

    @Override
    public void onPlaneRecognized(final InstantTracker instantTracker, final Plane plane) {

        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            // Planes are named "plane-" plus their unique id, e.g. id 3 becomes "plane-3". Tracked
            // and lost events rebuild the same name to find the surface.
            final PlaneSurface planeSurface = new PlaneSurface("plane-" + plane.getUniqueId(), StreamActivity.this);
            planeSurface.setConvexHull(plane.getConvexHull());
            planeSurface.viewMatrix = plane.getViewMatrix();
            // Colours by plane type are blue for upward, green for downward, magenta for vertical
            // and light green for arbitrary. Other types keep the surface default.
            switch (plane.getPlaneType()) {
                case HORIZONTAL_UPWARD:
                    planeSurface.setColor(0f, 0f, 1f);
                    break;
                case HORIZONTAL_DOWNWARD:
                    planeSurface.setColor(0f, 1f, 0f);
                    break;
                case VERTICAL:
                    planeSurface.setColor(0.93f, 0.13f, 0.78f);
                    break;
                case ARBITRARY:
                    planeSurface.setColor(0.25f, 0.93f, 0.13f);
                    break;
                default:
                    break;
            }
            ((EvvivoVideoRenderer) getVideoRenderer()).putSurfaceObject(planeSurface.getName(), planeSurface);
        }
    }

    @Override
    public void onPlaneTracked(final InstantTracker instantTracker, final Plane plane) {
        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final String title = "plane-" + plane.getUniqueId();
            final EvvivoVideoRenderer evvivoVideoRenderer = (EvvivoVideoRenderer) getVideoRenderer();
            final PlaneSurface planeSurface = (PlaneSurface) evvivoVideoRenderer.getSurfaceObject(title);
            planeSurface.viewMatrix = plane.getViewMatrix();
            planeSurface.setConvexHull(plane.getConvexHull());
        }
    }

    @Override
    public void onRenderExtensionCreated(final RenderExtension renderExtension) {
        this.renderExtension = renderExtension;
    }

    @Override
    public void onRestoreInstanceState(@NotNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys pair one-to-one with those written in onSaveInstanceState, and several keys
        // do not match the field they hold (e.g. "pdfActive" holds audioActive). Renaming a key on
        // one side only makes the getter return its default: false, 0 or null.
        videoHeight = savedInstanceState.getInt("preferredVideoHeight");
        frameRate = savedInstanceState.getInt("currentFPS");
        cameraActive = savedInstanceState.getBoolean("pauseStream");
        isCameraOn = savedInstanceState.getBoolean("streamPaused");
        connectionCount = savedInstanceState.getInt("connectionCount");
        arEnabled = savedInstanceState.getBoolean("arEnabled");
        arBeenPaused = savedInstanceState.getBoolean("arBeenPaused");
        inputModulePaused = savedInstanceState.getBoolean("inputModulePaused");
        epsonFullScreen = savedInstanceState.getBoolean("epsonFullScreen");
        imageFileName = savedInstanceState.getString("mediaFilename");
        imageDescription = savedInstanceState.getString("mediaMimeType");
        pictureUrl = savedInstanceState.getString("pictureUrl");
        mimeType = savedInstanceState.getString("videoUrl");
        documentFileName = savedInstanceState.getString("documentUrl");
        isLocalVideoOn = savedInstanceState.getBoolean("resumeHasRun");
        videoActive = savedInstanceState.getBoolean("pictureActive");
        videoPlaying = savedInstanceState.getBoolean("videoActive");
        // Playback resumes at the position saved in onSaveInstanceState when exoPlayer already
        // exists.
        if (videoPlaying && exoPlayer != null) {
            long currentPosition = savedInstanceState.getLong("CurrentVideoPosition");
            exoPlayer.seekTo(currentPosition);
            exoPlayer.setPlayWhenReady(true);
        }
        audioActive = savedInstanceState.getBoolean("pdfActive");
        connectionLost = savedInstanceState.getBoolean("disconnecting");
        annotating = savedInstanceState.getBoolean("liveAnnotations");
        callWrapper = (CallWrapper) (savedInstanceState.getSerializable("currentCallWrapper"));
        cancelPicture = savedInstanceState.getBoolean("cancelPicture");
        isAppLinkLaunch = savedInstanceState.getBoolean("startedWithAppLink");
        startedWithContact = savedInstanceState.getBoolean("startedWithContact");
        forwarding = savedInstanceState.getBoolean("incomingCallAccepted");
        callRequestCancelled = savedInstanceState.getBoolean("callRequestCancelled");
        appLinkUri = savedInstanceState.getParcelable("appLinkData");
        appLinkToken = savedInstanceState.getString("appLinkToken");
        pendingMessage = savedInstanceState.getString("appLinkStartCode");
        videoPaused = savedInstanceState.getBoolean("freeze");
        orientation = savedInstanceState.getInt("returnOrientation");
        screenSharing = savedInstanceState.getBoolean("screenSharing");
        apiKey = savedInstanceState.getString("tokApiKey");
        cameraFacing = savedInstanceState.getInt("orientation");
        autoConnect = savedInstanceState.getBoolean("voiceMuted");
        measureMode = savedInstanceState.getBoolean("measureMode");
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final String chatMessagesJson = savedInstanceState.getString("chatMessages");
            // A missing JSON entry leaves the list as it was. For the chat list this happens
            // whenever no adapter existed at save time.
            if (chatMessagesJson != null) {
                chatMessages = mapper.readValue(chatMessagesJson, new TypeReference<List<ChatMessage>>() {
                });
            }
            final String unreadChatMessagesJson = savedInstanceState.getString("unreadChatMessages");
            if (unreadChatMessagesJson != null) {
                unreadMessages = mapper.readValue(unreadChatMessagesJson, new TypeReference<List<ChatMessage>>() {
                });
            }
            // After a successful read, unreadMessages is never null. If reading throws IOException
            // before this point, it keeps its previous value.
            if (unreadMessages == null) {
                unreadMessages = new ArrayList<>();
            }
        } catch (IOException e) {
            Log.e("StreamActivity", "Error reading chat messages from instance state", e);
        }
        chatOpen = savedInstanceState.getBoolean("chatActive");
        hasChannels = savedInstanceState.getBoolean("isPaused");
        audioEnabled = savedInstanceState.getBoolean("incomingVideo");
        isCallActive = savedInstanceState.getBoolean("remoteAREnabled");
        addingAttachment = savedInstanceState.getBoolean("addingAttachment");
        frameWidth = savedInstanceState.getInt("frameWidth");
        frameHeight = savedInstanceState.getInt("frameHeight");
        wasInBackground = savedInstanceState.getBoolean("wasInBackground");
        lastMessageIndex = savedInstanceState.getInt("ongoingCallNotificationId");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static instance is updated before any early return, so it always points to the most
        // recently resumed activity.
        instance = StreamActivity.this;
        // With an Tellatec capturer outside headset mode, resume stops here. Nothing else,
        // including hiding the system UI, happens.
        if (getVideoCapturer() instanceof TellatecVideoCapturer && !DeviceInfo.isHeadsetMode()) {
            return;
        }
        closeHeadsetDisplay();
        if (!isZoomEnabled() && ZaltaRoApplication.getInstance().getCurrentUser() != null) {
            sendActivityEntry("application resumed");
        }
        // When returning from picking an attachment, only the system UI is hidden. Call, AR and
        // view handling are skipped so the call state is left untouched.
        if (addingAttachment) {
            onHelpDismissed();
            return;
        }
        // Every resume past this point clears hasChannels. The application timer started in onStop
        // is cancelled here too.
        hasChannels = false;
        ZaltaRoApplication.getInstance().cancelTimer();
        if (isZoomEnabled() || hasActiveCall()) {
            if (!isZoomEnabled()) {
                final SubscriberKit subscriber = getCurrentSubscriber();
                if (subscriber != null) {
                    final Stream stream = subscriber.getStream();
                    showVideoStream(stream);
                }
            }
        } else {
            // arEnabled is set before resetPublisher runs, so the publisher is rebuilt with AR on.
            // Video publishing is stopped first.
            if (evvivoSdk != null && !arEnabled) {
                stopPublishingVideo();
                arEnabled = true;
                resetPublisher();
            }
            // A camera the capturer has released is reopened with the same index it used before.
            if (getVideoCapturer() instanceof CaptureCallbacks) {
                CaptureCallbacks capturer = (CaptureCallbacks) getVideoCapturer();
                if (capturer.isRestartPending()) {
                    capturer.switchToCamera(capturer.getCameraIndex());
                }
            }
            if (isCameraOn || !isLocalVideoOn) {
                // When resumeViews returns true, resume ends here. The system UI, Evvivo setup
                // and voice commands below are skipped.
                if (resumeViews()) {
                    return;
                }
            }
        }
        onHelpDismissed();
        // Evvivo is created lazily here when AR is enabled but no SDK instance exists yet.
        if (evvivoSdk == null && arEnabled) {
            initEvvivo();
        }
        KeyboardHeightPopup heightPopup = connectionMonitor;
        if (heightPopup != null) {
            heightPopup.setHeightListener(this);
        }
        announceVoiceCommands();
    }

    @Keep
    public void onSDKCameraReleased() {
        if (frameInputModule != null) {
            frameInputModule.onCameraReleased();
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("preferredVideoHeight", videoHeight);
        savedInstanceState.putInt("currentFPS", frameRate);
        savedInstanceState.putBoolean("pauseStream", cameraActive);
        savedInstanceState.putBoolean("streamPaused", isCameraOn);
        savedInstanceState.putInt("connectionCount", connectionCount);
        savedInstanceState.putBoolean("arEnabled", arEnabled);
        savedInstanceState.putBoolean("arBeenPaused", arBeenPaused);
        savedInstanceState.putBoolean("inputModulePaused", inputModulePaused);
        savedInstanceState.putBoolean("epsonFullScreen", epsonFullScreen);
        savedInstanceState.putString("mediaFilename", imageFileName);
        savedInstanceState.putString("mediaMimeType", imageDescription);
        savedInstanceState.putString("pictureUrl", pictureUrl);
        savedInstanceState.putString("videoUrl", mimeType);
        savedInstanceState.putString("documentUrl", documentFileName);
        savedInstanceState.putBoolean("resumeHasRun", isLocalVideoOn);
        savedInstanceState.putBoolean("pictureActive", videoActive);
        savedInstanceState.putBoolean("videoActive", videoPlaying);
        // The current playback position is stored before playback is paused, so restoring can seek
        // back to it.
        if (videoPlaying) {
            long currentPosition = exoPlayer.getCurrentPosition();
            savedInstanceState.putLong("CurrentVideoPosition", currentPosition);
            exoPlayer.setPlayWhenReady(false);
        }
        savedInstanceState.putBoolean("pdfActive", audioActive);
        savedInstanceState.putBoolean("disconnecting", connectionLost);
        savedInstanceState.putBoolean("liveAnnotations", annotating);
        savedInstanceState.putSerializable("currentCallWrapper", callWrapper);
        savedInstanceState.putBoolean("cancelPicture", cancelPicture);
        savedInstanceState.putBoolean("startedWithAppLink", isAppLinkLaunch);
        savedInstanceState.putBoolean("startedWithContact", startedWithContact);
        savedInstanceState.putBoolean("incomingCallAccepted", forwarding);
        savedInstanceState.putBoolean("callRequestCancelled", callRequestCancelled);
        savedInstanceState.putParcelable("appLinkData", appLinkUri);
        savedInstanceState.putString("appLinkToken", appLinkToken);
        savedInstanceState.putString("appLinkStartCode", pendingMessage);
        savedInstanceState.putBoolean("freeze", videoPaused);
        savedInstanceState.putInt("returnOrientation", orientation);
        savedInstanceState.putBoolean("screenSharing", screenSharing);
        savedInstanceState.putString("tokApiKey", apiKey);
        savedInstanceState.putInt("orientation", cameraFacing);
        savedInstanceState.putBoolean("voiceMuted", autoConnect);
        savedInstanceState.putBoolean("measureMode", measureMode);
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // Chat history is written only when an adapter exists. Unread messages are always
            // written, even when the list is null.
            if (chatAdapter != null) {
                savedInstanceState.putString("chatMessages", mapper.writeValueAsString(chatAdapter.getChatMessages()));
            }
            savedInstanceState.putString("unreadChatMessages", mapper.writeValueAsString(unreadMessages));
        } catch (IOException e) {
            Log.e("StreamActivity", "Error saving chat messages to instance state", e);
        }
        savedInstanceState.putBoolean("chatActive", chatOpen);
        savedInstanceState.putBoolean("isPaused", hasChannels);
        savedInstanceState.putBoolean("incomingVideo", audioEnabled);
        savedInstanceState.putBoolean("remoteAREnabled", isCallActive);
        savedInstanceState.putBoolean("addingAttachment", addingAttachment);
        savedInstanceState.putInt("frameWidth", frameWidth);
        savedInstanceState.putInt("frameHeight", frameHeight);
        savedInstanceState.putBoolean("wasInBackground", wasInBackground);
        savedInstanceState.putInt("ongoingCallNotificationId", lastMessageIndex);
        // The same bundle is also handed to the application object, in addition to the system's
        // saved state.
        ZaltaRoApplication.getInstance().setSavedState(savedInstanceState);
    }

    /**
     * Handle signals from the session.
     *
     * @param session The session that received the signal.
     * @param type The type of the signal.
     * @param data The data associated with the signal.
     * @param connection The connection that sent the signal.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        String connectionId = session.getConnection().getConnectionId();
        String senderConnectionId = connection.getConnectionId();
        // Signals sent by this client also arrive back at it. Dropping those whose sender
        // connection id equals our own keeps the activity from reacting to its own annotations and
        // commands.
        if (StringUtils.equals(connectionId, senderConnectionId)) return;
        if (!type.startsWith("otAnnotation")) {
            String messageType = "Server message type: " + type;
        }
        if ("connected".equals(type)) {
            if (!isRecordingEnabled()) {
                goOnline();
            }
        } else if ("cancelRequest".equals(type)) {
            if (hasChannels) {
                onDisconnected(getSession());
                onCallEnded(callWrapper);
                return;
            }
            disconnectSession();
        } else if ("text".equals(type)) {
            sendTextMessage(getOrganizerUser(), data);
        } else if ("picture".equals(type)) {
            enhanceIcon.setVisibility(View.VISIBLE);
            enhanceIcon.bringToFront();
            String messageType = "Picture ChatMessage from server: " + data;
            showMessage(data);
            // Cleared here so the picture this request leads to reaches savePhoto. The
            // "cancel" signal sets it again.
            cancelPicture = false;
            enhanceIcon.setImageResource(R.drawable.ic_photo_camera_36dp);
            // openCamera runs on a new background thread, not the main thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    StreamActivity.this.openCamera();
                }
            };
            thread.start();
        } else if ("cancel".equals(type)) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            pdfView.setVisibility(View.INVISIBLE);
            pdfView.recycle();
            infoText.setVisibility(View.VISIBLE);
            if (overlayLayout != null) {
                overlayLayout.setVisibility(View.INVISIBLE);
            }
            setVideoActive(false);
            setPlaybackActive(false);
            setAudioActive(false);
            updateOrientation(true);
            announceVoiceCommands();
            videoContainer.setVisibility(View.VISIBLE);
            setToolbarVisible(true);
            if (chatOpen) {
                chatLayout.setVisibility(View.VISIBLE);
            }
            // This only happens while a camera is held. Setting cancelPicture makes any
            // PictureTakenCallback still in flight drop its image instead of passing it to
            // savePhoto.
            if (camera != null) {
                showMessage(null);
                resetPublisher();
                cancelPicture = true;
            }
        } else if ("uploaded".equals(type)) {
            try {
                Message msg = MessageFactory.obtainMessage(2030, data);
                serviceManager.send(msg);
            } catch (RemoteException e) {
                Log.e("StreamActivity", "Error getting picture", e);
            }
        } else if ("uploadpicture".equals(type)) {
            try {
                pictureUrl = buildDownloadUrl(data, MediaType.PICTURE);
                String url = "Picture URL: " + pictureUrl;
                JSONObject object = new JSONObject(data);
                imageDescription = object.getString("mimeType");
                imageFileName = object.getString("filename");
                sendImageMessage(getOrganizerUser(), pictureUrl, imageDescription);
                sendDocument(pictureUrl, imageDescription);
            } catch (JSONException e) {
                Log.e("StreamActivity", "Picture upload failed", e);
            }
        } else if ("uploadvideo".equals(type)) {
            try {
                mimeType = buildDownloadUrl(data, MediaType.VIDEO);
                String url = "Video URL: " + mimeType;
                JSONObject object = new JSONObject(data);
                imageDescription = object.getString("mimeType");
                imageFileName = object.getString("filename");
                String mediaId = object.getString("id");
                sendVideoMessage(getOrganizerUser(), mediaId, mimeType, imageDescription);
                fetchMedia(mimeType);
            } catch (JSONException e) {
                Log.e("StreamActivity", "Video upload failed", e);
            }
        } else if ("uploaddocument".equals(type)) {
            try {
                documentFileName = buildDownloadUrl(data, MediaType.DOCUMENT);
                JSONObject object = new JSONObject(data);
                String imageMimeType = object.getString("mimeType");
                // Only PDF documents are announced and fetched. Other MIME types still set
                // documentFileName but are otherwise ignored.
                if ("application/pdf".equals(imageMimeType)) {
                    String url = "Document URL: " + documentFileName;
                    imageFileName = object.getString("filename");
                    String filename = object.getString("filename");
                    sendDocumentMessage(getOrganizerUser(), filename, documentFileName);
                    fetchImageBytes(documentFileName);
                } else {
                    String messageType = "Unsupported MIME type: " + imageMimeType;
                }
            } catch (JSONException e) {
                Log.e("StreamActivity", "Document upload failed", e);
            }
        } else if ("resolution".equals(type)) {
            String url = "Resolution change request arrived: " + data;
            applyQualityPreset(data);
        } else if ("exposure".equals(type)) {
            String profile = "exposure change request arrived: " + data;
            // The data is ';'-separated, and only the first token is used. The literal text "null"
            // leaves the capture setting unchanged. Any other value is parsed as an integer for
            // setCaptureResolution.
            String[] tokens = data.split("[;]");
            if (!"null".equals(tokens[0])) {
                setCaptureResolution(Integer.parseInt(tokens[0]));
            }
        } else if ("arEnabled".equals(type)) {
            // Only the exact value "1" turns this on. Any other data, including an empty string,
            // turns it off.
            isCallActive = "1".equals(data);
        } else if ("framesize".equals(type)) {
            try {
                // The size is stored and applied only when a subscriber with a stream exists.
                // Otherwise frameWidth and frameHeight keep their previous values.
                SubscriberKit subscriber = getCurrentSubscriber();
                if (subscriber != null) {
                    Stream stream = subscriber.getStream();
                    if (stream != null) {
                        JSONObject object = new JSONObject(data);
                        frameWidth = object.getInt("width");
                        frameHeight = object.getInt("height");
                        showVideoStream(stream, frameWidth, frameHeight);
                    }
                }
            } catch (JSONException e) {
                Log.e("StreamActivity", "Error processing framesize signal", e);
            }
        } else if ("screenorientation".equals(type)) {
            SubscriberKit subscriber = getCurrentSubscriber();
            if (subscriber != null) {
                Stream stream = subscriber.getStream();
                if (stream != null) {
                    showVideoStream(stream);
                }
            }
        } else if ("acceptrecording".equals(type)) {
            showRecordingConfirmation();
        } else if (type.startsWith("otAnnotation")) {
            switch (type) {
                case "otAnnotation_requestPlatform":
                    if (arEnabled) {
                        stopObjectTracking();
                        setupHeightSlider();
                    }
                    // annotating is set before the subscriber check. So it stays true even when
                    // there is no subscriber and the method returns without showing the annotation
                    // view.
                    annotating = true;
                    SubscriberKit subscriber = getCurrentSubscriber();
                    if (subscriber == null) {
                        return;
                    } else {
                        // This cast requires arView's renderer to be a VideoRenderer.
                        VideoRenderer videoRenderer = (VideoRenderer) (arView.getVideoRenderer());
                        videoRenderer.resetZoom();
                    }
                    arView.setVisibility(View.VISIBLE);
                    break;
                case "otAnnotation_toggleFreezeFrame":
                    // The freeze state is kept in videoPaused, which is saved under the "freeze"
                    // key. Each signal flips it.
                    setVideoPaused(!videoPaused, true);
                    break;
                default:
                    SignalInfo info = new SignalInfo<String>(senderConnectionId, connectionId, type, data);
                    // While screen sharing, annotation signals go to annotationsView. Otherwise
                    // they go to arView. If neither view exists, the signal is dropped.
                    if (screenSharing && annotationsView != null) {
                        annotationsView.onSignalReceived(info, false);
                    } else if (arView != null) {
                        arView.onSignalReceived(info, false);

                        // This extra handling runs only on Embt3 devices, and only while the
                        // toolbar is not yet annotating. Pen or text signals stop the hide timer
                        // and switch the toolbar into annotating mode.
                        if (DeviceInfo.isEmbt3Device() && !toolbar.isAnnotating()) {
                            if (ArView.Tool.PEN.toString().equals(type) || ArView.Tool.TEXT.toString().equals(type)) {
                                if (!epsonFullScreen) {
                                    showAnnotationLayout();
                                }
                                cancelHideTimer();
                                toolbar.setAnnotating(true);
                            } else if (ArView.Tool.POINTER.toString().equals(type)) {
                                // Hide the pointer again five seconds after the last pointer signal
                                if (freezeFrameTimer == null) {
                                    // The tick interval equals the 5000 ms duration, so onTick
                                    // does nothing useful and only onFinish matters. The timer is
                                    // created once and then reused.
                                    freezeFrameTimer = new CountDownTimer(5000L, 5000L) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            // Do nothing
                                        }

                                        @Override
                                        public void onFinish() {
                                            if (!getToolbar(StreamActivity.this).isAnnotating()) {
                                                getArView(StreamActivity.this).hidePointer();
                                            }
                                        }
                                    };
                                }
                                // Cancelling before starting restarts the countdown at every
                                // pointer signal, so the pointer hides five seconds after the last
                                // one, not the first. It stays visible while the toolbar is
                                // annotating.
                                freezeFrameTimer.cancel();
                                freezeFrameTimer.start();
                                if (!epsonFullScreen) {
                                    showAnnotationLayout();
                                }
                            }
                        }
                    }
                    if (arView != null && arView.getVisibility() != View.VISIBLE) {
                        arView.setVisibility(View.VISIBLE);
                    }
            }
        } else if ("otConnectionDeclined".equals(type)) {
            // Each decline lowers the open-invitation count by one, and the call ends only when
            // the count reaches exactly 0. For example, with 2 invitations open, the first decline
            // leaves 1 and only shows the status text; the second leaves 0 and disconnects. When
            // the wrapper has no count (null), the signal is ignored.
            Integer openInvitations = callWrapper.getOpenInvitations();
            if (openInvitations != null) {
                infoText.setText(R.string.connectionDeclined);
                openInvitations--;
                callWrapper.setOpenInvitations(openInvitations);
                // This is the same ending as for "cancelRequest". When hasChannels is set, the
                // activity runs its own disconnect handling and opens the feedback dialog instead
                // of calling disconnectSession.
                if (openInvitations == 0) {
                    if (hasChannels) {
                        onDisconnected(getSession());
                        onCallEnded(callWrapper);
                        return;
                    }
                    disconnectSession();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * InstantTrackerListener functions
     * Tracking State
     */
    @Override
    public void onStateChangeFailed(InstantTracker instantTracker, InstantTrackingState instantTrackingState, final EvvivoError evvivoError) {
        // Tracker callbacks may arrive off the main thread, so UI work is posted with
        // runOnUiThread.
        runOnUiThread(() -> showTrackingFailedToast());
    }

    @Override
    public void onStateChanged(InstantTracker instantTracker, InstantTrackingState instantTrackingState) {
        // The new state is stored before the UI update is posted. Code reading trackingState may
        // therefore see the new value before the UI shows it.
        trackingState = instantTrackingState;
        runOnUiThread(() -> onTrackingStateChanged(instantTrackingState));
    }

    @Override
    public void onStop() {
        if (callWrapper != null) {
            // When the activity is finishing, the session is torn down and the application-wide
            // publisher, subscribers and session are cleared. Otherwise the call stays alive and
            // only the timer is restarted.
            if (isFinishing()) {
                Log.i("StreamActivity", "Disconnecting from the session.");
                if (getSession() != null) {
                    if (getPublisher() != null) {
                        // Publisher views are removed from the container before the session is
                        // disconnected.
                        videoContainer.removeAllViews();
                    }
                    disconnectSession();
                    // The OFFLINE status update is skipped when the call already reports
                    // "OFFLINE".
                    if (!"OFFLINE".equals(callWrapper.getCurrentStatus())) {
                        updateCallStatus(CallStatus.OFFLINE);
                    }
                }
                ZaltaRoApplication.getInstance().setPublisher(null);
                ZaltaRoApplication.getInstance().getSubscribers().clear();
                ZaltaRoApplication.getInstance().getRemoteSubscribers().clear();
                ZaltaRoApplication.getInstance().setSession(null);
                if (callWrapper.isGpsEnabled()) {
                    callServiceManager.stop();
                }
            } else {
                ZaltaRoApplication.getInstance().cancelTimer();
                // The timer is not restarted while screen sharing or in headset mode. onResume
                // cancels it again.
                if (!screenSharing && !DeviceInfo.isHeadsetMode()) {
                    ZaltaRoApplication instance = ZaltaRoApplication.getInstance();
                    instance.startTimer();
                }
            }
        }
        // super.onStop runs last, after the session cleanup.
        super.onStop();
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // ignored
    }

    /**
     * The stream is removed whether it comes from the local publisher ending or from the session
     * dropping it.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        removeStream(stream);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        removeStream(stream);
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        CallRequest callRequest = ZaltaRoApplication.getInstance().getCallRequest();
        // A stream named after the technician of the pending call request is only handed to the
        // application and not subscribed here, unless the call is being forwarded. The early
        // return also skips resetAudioMode at the end.
        if (callRequest != null && StringUtils.equals(stream.getName(), String.valueOf(callRequest.getTechnicianId())) && !forwarding) {
            ZaltaRoApplication.getInstance().setStream(stream);
            return;
        } else {
            Subscriber subscriber = new Subscriber.Builder(this, stream).renderer(new VideoRenderer(this, stream.getStreamVideoType(), true)).build();
            getSession().subscribe(subscriber);

            // A stream becomes the main video if it carries video, or if this is an incoming call
            // that is not a "FORWARD" request. Every other stream is kept as an audio-only
            // subscriber.
            if (stream.hasVideo() || (isIncomingCall() && (callRequest == null || !"FORWARD".equals(callRequest.getAction())))) {
                ZaltaRoApplication.getInstance().getRemoteSubscribers().put(stream, subscriber);
                subscriber.setVideoListener(this);

                ZaltaRoApplication.getInstance().setSubscriber(subscriber);
                remoteVideoShown = true;

                if (audioController != null) {
                    audioController.start();
                }

                PublisherKit publisher = getPublisher();
                // On outgoing calls the remote video replaces the local view, so local publishing,
                // capture, AR processing and annotation rendering are paused and the container is
                // emptied before showVideoStream adds the remote view.
                if (!isIncomingCall() && publisher != null) {
                    publisher.setPublishVideo(false);
                    BaseVideoCapturer capturer = publisher.getCapturer();
                    if (capturer != null) {
                        capturer.stopCapture();
                    }

                    if( evvivoSdk != null ) {
                        evvivoSdk.onPause();
                    }
                    arView.pauseRendering();
                    videoContainer.removeAllViews();
                }

                showVideoStream(stream);
            } else {
                subscriber.setSubscribeToVideo(false);
                subscriber.setSubscribeToAudio(true);
                Map<Stream, Subscriber> subscribers = ZaltaRoApplication.getInstance().getSubscribers();
                subscribers.put(stream, subscriber);
                // Only the first audio-only subscriber on an outgoing call with recording off
                // triggers goOnline. Later subscribers, incoming calls and recorded calls never
                // do.
                if (subscribers.size() == 1 && !isRecordingEnabled()) {
                    if (!isIncomingCall()) {
                        goOnline();
                    }
                }
            }
        }
        // This runs after both subscribe branches, so audio routing is reset once the new
        // subscriber is attached.
        resetAudioMode();
    }

    @Override
    public boolean onSubmit(CharSequence text) {
        // Without a session nothing is sent and false is returned. Otherwise the text goes out as
        // a "text" signal, is added to the chat and is stored as a history entry. The keyboard is
        // then hidden.
        if (getSession() != null) {
            String message = text.toString();
            sendSignal("text", message);
            sendTextMessage(ZaltaRoApplication.getInstance().getCurrentUser(), message);
            sendMessageEntry(message);
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null) {
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
            // Hiding the keyboard can bring the system bars back, so immersive mode is restored.
            onHelpDismissed();

            return true;
        }

        return false;
    }

    @Override
    public void onTargetsLoaded(ObjectTracker objectTracker) {
        // ignored
    }

    @Override
    public void onTracked(InstantTracker instantTracker, InstantTarget currentInstantTarget) {
        // Tracking results only apply when the annotation view renders through the AR renderer.
        // Every listed object takes the current target's view matrix.
        if( arView.getVideoRenderer() instanceof EvvivoVideoRenderer ) {
            EvvivoVideoRenderer vr = (EvvivoVideoRenderer) arView.getVideoRenderer();

            Collection<RenderableObject> objects = vr.listObjects();
            RenderableObject screenRect = vr.getObject("SurfaceRectangle");
            if( screenRect == null ) {
                // When the sink is listed under the name "SurfaceRectangle", the loop below
                // already updates it. Otherwise it must get the target's view matrix separately.
                getSurfaceRectangle().viewMatrix = currentInstantTarget.getViewMatrix();
            }
            for( RenderableObject obj : objects ) {
                obj.viewMatrix = currentInstantTarget.getViewMatrix();
            }
        }
    }

    @Override
    public void onTrackingStarted(InstantTracker instantTracker, InstantTarget currentInstantTarget) {
        // When tracking starts, the video sink is hidden and recoloured faint gray. The subscriber
        // view is then invalidated on the main thread through runOnUiThread.
        if( arView.getVideoRenderer() instanceof EvvivoVideoRenderer ) {
            SurfaceRectangle r = getSurfaceRectangle();
            r.setFaintGrayColor();
            r.setVisible(false);
            r.viewMatrix = currentInstantTarget.getViewMatrix();

            runOnUiThread(this::invalidateSubscriber);
        }
    }

    @Override
    public void onTrackingStopped(InstantTracker instantTracker) {
        // Once the tracker is loaded, a tracking stop ends the pending call. Before that, the sink
        // turns red and visible, and onTrackingLost runs. This happens only if the state was
        // Tracking and the connection has not been lost.
        if( isTrackerLoaded ) {
            runOnUiThread(this::endPendingCall);
        } else {
            if (arView.getVideoRenderer() instanceof EvvivoVideoRenderer) {
                SurfaceRectangle r = getSurfaceRectangle();
                if (trackingState == InstantTrackingState.Tracking && !connectionLost) {
                    r.setVisible(true);
                    r.setRedColor();
                    runOnUiThread(this::onTrackingLost);
                }
            }
        }
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriber) {
        // ignored
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriber) {
        Log.i(LOG_TAG, "Video may be disabled soon due to network quality degradation. Add UI handling here.");
        Toast.makeText(this, getString(R.string.toast_video_disable_warning), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
        Log.i(LOG_TAG, "Video may no longer be disabled as stream quality improved. Add UI handling here.");
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriber, String reason) {
        Log.i(LOG_TAG, "Video disabled:" + reason);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriber, String reason) {
        Log.i(LOG_TAG, "Video enabled:" + reason);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onHelpDismissed();
    }

    public InstantTrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * The toolbar is looked up in the presentation window when one exists, otherwise in the
     * activity window.
     */
    public void bindPresentationToolbar() throws Exception {
        StreamHudPresentation preso = getPresentation();
        bindToolbar((preso != null)? preso.getWindow() : getWindow());
    }

    public void setSeekBarVisible(boolean visible) {
        if( seekBar != null ) {
            if (visible) {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.bringToFront();
            } else {
                seekBar.setVisibility(View.GONE);
            }
        }
    }

    public Subscriber getCurrentSubscriber() {
        return ZaltaRoApplication.getInstance().getSubscriber();
    }

    public void bindToolbar( Window window ) throws Exception {
        toolbar = window.findViewById(R.id.mainToolbar);

        // Annotation callbacks are wired only when both the toolbar and the annotation view exist.
        // Voice command descriptions are applied to the toolbar regardless.
        if( toolbar != null && arView != null ) {
            arView.attachToolbar(toolbar);
            arView.setAnnotationsListener(this);
        }

        ViewUtils.applyVoiceCommandDescriptions(this, toolbar);
    }

    public void disconnect() {
        endSession(true);
    }

    public void endSession(boolean disconnect) {
        Session session = getSession();
        if (session == null) {
            Log.i(LOG_TAG, "No TOK session -> finishing without disconnecting");
            endCall();
            return;
        }

        // The "disconnected" signal is sent before disconnectSession below, while the session can
        // still deliver it.
        if(disconnect) {
            sendSignal("disconnected", "");
        }

        // The interval equals the total time, so this timer acts as a single 5 s delay. The call
        // ends then unless the application is reconnecting.
        disconnectTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long l) { }

            @Override
            public void onFinish() {
                if(!ZaltaRoApplication.getInstance().isReconnecting()) {
                    endCall();
                }
            }
        }.start();

        // The screen-share publisher is unpublished and destroyed before the session disconnects.
        // Without a session it is only destroyed.
        if( screenSharing ) {
            Publisher secondaryPublisher = getSecondaryPublisher();
            if ( secondaryPublisher != null) {
                if (session != null) {
                    session.unpublish(secondaryPublisher);
                }
                secondaryPublisher.destroy();
            }
        }

        disconnectSession();
    }

    public int getCameraId() {
        return cameraId;
    }

    public void fetchImageBytes(String encodedImage) {
        new DocumentFetchTask(this).execute(encodedImage);
    }

    public void sendDocument(String base64Data, String description) {
        new ImageLoadTask(this).execute(base64Data, description);
    }

    public InstantTracker getInstantTracker() {
        return instantTracker;
    }

    public void saveCapturedMedia() {
        // The label stays disabled until the save finishes. Only the image branch re-enables it
        // here.
        saveMediaLabel.setEnabled(false);
        if (videoActive) {
            if (encodedImage != null) {
                // Everything up to and including the first comma is dropped, so a data URI such as
                // "data:image/png;base64,QUJD" decodes only "QUJD". With no comma, indexOf gives
                // -1 and the whole string is decoded.
                byte[] data = Base64.decode(encodedImage.substring(encodedImage.indexOf(",") + 1), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                ImageFiles.insertImage(getContentResolver(), bitmap, imageFileName, null, imageDescription);

                Toast.makeText(this, getString(R.string.toast_image_saved_to_gallery), Toast.LENGTH_LONG).show();
                bitmap.recycle();
                saveMediaLabel.setEnabled(true);
                NotificationManager notificationManager = getNotificationManager();
                if (notificationManager != null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), DEFAULT_CHANNEL_ID)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(getString(R.string.download_complete))
                            .setContentText(imageFileName);

                    notificationManager.notify(DeviceInfo.timestampCode(), builder.build());
                }
            } else {
                saveMediaLabel.setEnabled(true);
            }
        } else if (videoPlaying) {
            new ConnectTask(this, Environment.DIRECTORY_MOVIES, getString(R.string.toast_video_saved_to_gallery), getString(R.string.toast_failed_to_save_video_to_gallery), false)
                    .execute(imageFileName, mimeType);
        } else if (audioActive) {
            new ConnectTask(this, Environment.DIRECTORY_DOCUMENTS, getString(R.string.toast_document_saved), getString(R.string.toast_failed_to_save_document), false)
                    .execute(imageFileName, documentFileName);
        }
    }

    public void fetchMedia(String mediaData) {
        new VideoUrlLoadTask(this).execute(mediaData);
    }

    public StreamHudPresentation getPresentation() {
        return ZaltaRoApplication.getInstance().getCallbackHandler();
    }

    public void resumeCaptureUi() {
        // Open media is closed first and the chat opened, so the attachment picker is shown over
        // the capture view with the chat visible.
        if( videoActive || videoPlaying || audioActive ) {
            toggleMediaView();
        }

        if( !chatOpen ) {
            toggleMessageBox();
        }

        openAttachmentPicker(true);
    }

    public int getMaxZoomLevel() {
        BaseVideoCapturer capturer = getVideoCapturer();
        // A fixed maximum of 100 is returned while remote video is shown or the capturer has no
        // CaptureFormat. With AR active, the frame input module's limit takes precedence over the
        // capturer's.
        if( remoteVideoShown ||!(capturer instanceof CaptureFormat) ) {
            return 100;
        } else {
            if( arEnabled && frameInputModule != null ) {
                return frameInputModule.getMaxZoomLevel();
            } else {
                return ((CaptureFormat) capturer).getMaxZoomLevel();
            }
        }
    }

    /**
     * The history entry goes to the service even without a session. The "activity" signal is sent
     * only when a session exists. Any failure returns null.
     */
    public HistoryEntry sendActivityEntry(String body) {
        HistoryEntry activityEntry = null;
        try {
            activityEntry = createHistoryEntry(body, "Activity");
            if (getSession() != null) {
                sendSignal("activity", new ObjectMapper().writeValueAsString(activityEntry));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send activity", e);
            activityEntry = null;
        }

        return activityEntry;
    }

    /**
     * The status is stored on callWrapper, which must be non-null. Outgoing calls report every
     * status as message 1000. Incoming calls report only OFFLINE, as message 1050, and only while
     * a call is active.
     */
    public void updateCallStatus(CallStatus status) {
        callWrapper.setCurrentStatus(status.toString());
        Message m = null;
        if (isIncomingCall()) {
            if( status == CallStatus.OFFLINE && ZaltaRoApplication.getInstance().isCallActive() ) {
                m = MessageFactory.obtainMessage(1050, callWrapper);
            }
        } else {
            m = MessageFactory.obtainMessage(1000, callWrapper);
        }

        if( m != null ) {
            try {
                serviceManager.send(m);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Error updating call status", e);
            }
        }
    }

    public String buildDownloadUrl(String mediaData, MediaType type) {
        String url = null;
        try {
            JSONObject obj = new JSONObject(mediaData);
            String filename = obj.getString("filename");
            long id = obj.getLong("id");
            // The URL has the form server URL + "/" + type + "/download/" + id + "/" + encoded
            // filename. For example, {"filename":"a b.pdf","id":7} gives
            // ".../<type>/download/7/a+b.pdf", because URLEncoder turns a space into "+". A
            // missing key or invalid JSON returns null.
            url = ZaltaRoApplication.getInstance().getServerUrl() + "/" + type.getType() + "/download/" + id + "/" + URLEncoder.encode(filename, "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Invalid media data", e);
        }

        return url;
    }

    /**
     * Null means failure: either there is no callWrapper or the service send threw. Otherwise the
     * same entry is returned.
     */
    public HistoryEntry sendHistoryEntry(HistoryEntry historyEntry) {
        if( callWrapper != null ) {
            try {
                Map<String, Object> data = new HashMap<>();
                data.put("historyEntry", historyEntry);
                data.put("callWrapper", callWrapper);
                getServiceManager().send(MessageFactory.obtainMessage(6000, data));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to send history entry", e);
                historyEntry = null;
            }
        } else historyEntry = null;

        return historyEntry;
    }

    /**
     * Entries need a logged-in user. Without one, nothing is sent and null is returned.
     */
    public HistoryEntry createHistoryEntry(String body, String name) {
        User user = ZaltaRoApplication.getInstance().getCurrentUser();
        if( user != null ) {
            return sendHistoryEntry(new HistoryEntry(user, name, body));
        } else {
            Log.e(LOG_TAG, "Can't send history entry without logged in user.");
            return null;
        }
    }

    public ObjectTracker getObjectTracker() {
        return objectTracker;
    }

    public HistoryEntry sendMessageEntry(String body) {
        return createHistoryEntry(body, "Message");
    }

    public void announceVoiceCommands() {
        // Voice help is built only on RealWear devices or in headset mode. The list depends on the
        // current state, and each group below is added only when its controls apply.
        boolean isRealWear = DeviceInfo.isRealWearBrand();
        boolean isTellatec = DeviceInfo.isHeadsetMode();
        if ((isRealWear || isTellatec)) {
            BaseVideoCapturer capturer = getVideoCapturer();
            ArrayList<String> commands = new ArrayList<>();

            // An incoming call that is not yet active offers only accept and decline in the
            // state-specific part. The shared commands below are still added.
            if( isIncomingCall()  && !ZaltaRoApplication.getInstance().isCallActive() ) {
                // commands for accepting/rejecting call
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_decline_call));
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_accept_call));
            } else {
                // general commands
                if (screenSharing) {
                    // command for stopping screen sharing
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_stop_screen_share));
                } else {
                    // While media is shown, only media commands are offered. Zoom applies to
                    // images and documents, PDF paging to documents, and playback controls to
                    // video.
                    if( audioActive || videoActive || videoPlaying ) {
                        // media viewer commands
                        commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_media));
                        if (audioActive || videoActive) {
                            commands.add(getString(R.string.zoom_level_commands_help));
                            commands.add(getString(R.string.zoom_commands_help));
                        }
                        if (audioActive) {
                            commands.add(getString(R.string.pdf_commands_help));
                        }
                        if( videoPlaying ) {
                            commands.add(getString(R.string.video_controls));
                        }
                    } else {
                        if( toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                            // toolbar commands
                            commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_screenshot));
                            commands.add(DeviceInfo.getCommandLabel(this, videoPaused ? R.string.hf_commands_unfreeze : R.string.hf_commands_freeze));
                            // Screen sharing is not offered in headset mode.
                            if( !isTellatec ) {
                                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_start_screen_share));
                            }
                            if(  arEnabled && evvivoSdk != null ) {
                                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_tracking));
                                // Orientation can be toggled only before tracking has left the
                                // Initializing state.
                                if( getTrackingState() == InstantTrackingState.Initializing ) {
                                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_orientation));
                                }
                            }
                            commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_clear));
                        }
                        if( capturer instanceof CaptureFormat ) {
                            // Zoom-level commands are listed only below a 720-pixel video height.
                            if( videoHeight < 720 ) {
                                commands.add(getString(isTellatec ? R.string.tellatec_zoom_level_commands_help : R.string.zoom_level_commands_help));
                            }
                            commands.add(getString(R.string.zoom_commands_help));
                        }
                    }
                }
            }

            // On RealWear the open and close chat buttons are swapped to match the chat state. The
            // combined close, submit and attach help line appears only while the chat is open.
            if( chatOpen ) {
                if( isRealWear ) {
                    setViewVisibility(R.id.openChat, View.GONE);
                    setViewVisibility(R.id.closeChat, View.VISIBLE);
                }

                commands.add(getString(R.string.close_chat) + ", " + DeviceInfo.getCommandLabel(this, R.string.hf_commands_chat_submit) + ", " + DeviceInfo.getCommandLabel(this, R.string.hf_commands_chat_add_picture));
            } else {
                if( isRealWear ) {
                    setViewVisibility(R.id.openChat, View.VISIBLE);
                    setViewVisibility(R.id.closeChat, View.GONE);
                }
                commands.add(getString(R.string.open_chat));
            }

            commands.add(getString(R.string.scan));

            // Flashlight commands require a camera capturer with a flash and no active screen
            // share. The label reflects the current torch state.
            if( !screenSharing && capturer instanceof CameraSelector && ((CameraSelector) capturer).isTorchSupported() ) {
                commands.add(DeviceInfo.getCommandLabel(this, isTorchOn() ? R.string.hf_commands_flashlight_off : R.string.hf_commands_flashlight_on));
            }

            if( micButton != null && micButton.getVisibility() == View.VISIBLE ) {
                commands.add(DeviceInfo.getCommandLabel(this, microphoneMuted ? R.string.hf_commands_unmute : R.string.hf_commands_mute));
            }

            if( cameraButton != null && cameraButton.getVisibility() == View.VISIBLE) {
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_switch_camera));
            }

            if( isTellatec ) {
                // In headset mode the capturer is assumed to be an TellatecVideoCapturer. The
                // focus button and command appear only when autofocus is supported.
                TellatecVideoCapturer videoCapturer = (TellatecVideoCapturer) getVideoCapturer();
                if( videoCapturer.isAutoFocusSupported() ) {
                    setViewVisibility(R.id.focus, View.VISIBLE);
                    commands.add(getString(R.string.focus));
                } else {
                    setViewVisibility(R.id.focus, View.GONE);
                }
            }
            // End-call is offered except on an incoming call that has not been answered yet.
            if( !isIncomingCall() || ZaltaRoApplication.getInstance().isCallActive() ) {
                // commands for disconnecting
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_end_call));
            }

            // RealWear receives the list as a help-commands broadcast tagged with this package.
            // Other headsets get it through voiceCmdReceiver, if one is set.
            if (isRealWear) {
                Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
                intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS", commands);
                intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", getPackageName());
                sendBroadcast(intent);
            } else if( voiceCmdReceiver != null ) {
                voiceCmdReceiver.setHelpLines(commands);
            }
        }
    }

    public static class StreamContextHolder extends Handler {
        private final StreamActivity activity;

        public static StreamActivity getActivity(StreamContextHolder holder) {
            return holder.activity;
        }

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
                            loginTask.showGdprIfNeeded();
                        } else if (msg.obj instanceof ExternalError) {
                            forwardError(activity, (ExternalError) msg.obj);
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
                int width = StreamActivity.getScreenShareCapturer(StreamActivity.this).getScreenWidth();
                int height = StreamActivity.getScreenShareCapturer(StreamActivity.this).getScreenHeight();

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
            if (!isStreamReady(StreamActivity.this) || getScreenShareCapturer(StreamActivity.this) == null || !ZaltaRoApplication.getInstance().isCallActive()) {
                return;
            }
            // Only the first pass schedules a recheck. The recheck calls back with false, so
            // checks never chain.
            if (scheduleCheck) scheduleCheck(o);
            getScreenShareCapturer(StreamActivity.this).onOrientationChanged(o);
            // Posted to the UI thread because the delayed recheck runs on a pool thread.
            runOnUiThread(this::updateOverlay);

            // The orientation event is only sent while a session exists, and one second late.
            if (getSessionOf(StreamActivity.this) != null) {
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
                    requestFeedback(activity, endCallWrapper);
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

                // The call service announces an upload with 2000 and reports its failure text
                // with 2020.
                case 2020:
                    String errorMessage = (String) msg.obj;
                    forwardSessionError(activity, errorMessage);
                    break;

                case 2010:
                    TextEntry textEntry = (TextEntry) msg.obj;
                    forwardEvent(activity, textEntry);
                    break;

                case 2000:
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
            // The icon update and the stop of the service manager happen only when the GPS
            // button exists.
            if (getGpsButton(activity) != null) {
                getGpsButton(activity).setImageResource(R.drawable.ic_gps_fixed);
                getGpsServiceManager(activity).stop();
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
            final NotificationManager notificationManager = getNotificationManagerOf(activity);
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
                final NotificationManager notificationManager = getNotificationManagerOf(activity);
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
     * Loads a video URL off the main thread, then switches the screen to the player view and hides
     * the preview, web and PDF views.
     */
    public static class VideoUrlLoadTask extends AsyncTask<String, Void, String> {

        public WeakReference<StreamActivity> activityRef;

        private VideoUrlLoadTask(StreamActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public String doInBackground(String... uris) {
            String videoUrl = uris[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(videoUrl);
                connection = (HttpURLConnection) url.openConnection();
                CookieHelper.applyCookies(activityRef.get(), connection);
                // The URL string is returned as given once a connection object is opened. A
                // malformed URL or an I/O error returns null instead.
                return videoUrl;
            } catch (MalformedURLException e) {
                Log.e("StreamActivity", "Invalid video URL: " + videoUrl);
            } catch (IOException e) {
                Log.e("StreamActivity", "Error retrieving video from URL: " + videoUrl);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String videoUrl) {
            // The task holds the activity weakly so a pending load does not keep a closed activity
            // alive. Nothing is updated once it has been collected.
            StreamActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            activity.loadVideo(videoUrl);
            StreamActivity.setPreviewVisible(activity,false);
            StreamActivity.setVideoActiveFor(activity,false);
            activity.setPlaybackActive(true);
            activity.playerView.setVisibility(View.VISIBLE);
            activity.webView.setVisibility(View.INVISIBLE);
            activity.pdfView.setVisibility(View.INVISIBLE);
            StreamActivity.getVideoContainer(activity).setVisibility(View.GONE);
            StreamActivity.getChatLayout(activity).setVisibility(View.GONE);
            activity.playerView.bringToFront();
            
            StreamActivity.setToolbarVisible(activity,false);
            activity.setSaveMediaVisible(true);
            // The bottom bar is raised after the player so it stays drawn on top of the video.
            StreamActivity.getBottomLayout(activity).bringToFront();
            // The status view and top layout may be absent. Each is touched only when present.
            if (StreamActivity.getStatusView(activity) != null) {
                final int fontAwesomeCameraIcon = R.string.fa_icon_video_camera;
                StreamActivity.getStatusView(activity).setText(activity.getString(fontAwesomeCameraIcon));
                if (StreamActivity.getOverlayLayout(activity) != null) {
                    StreamActivity.getOverlayLayout(activity).setVisibility(View.VISIBLE);
                    StreamActivity.getOverlayLayout(activity).bringToFront();
                }
            }
            activity.toggleMediaView();
            
            // Toggle again after a short delay
            new Handler().postDelayed(() -> {
                activity.toggleMediaView();
            }, 100);

            activity.announceVoiceCommands();
        }
    }
    /**
     * Downloads an image through the cookie-authenticated client. The image either fills a given
     * view as a thumbnail or becomes the main content shown in the web view.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<StreamActivity> activityRef;
        private WeakReference<ImageView> viewRef;
        private final ChatMessage message;
        private final Integer thumbWidth;
        private String label;
        
        private ImageLoadTask(StreamActivity activity) {
            // No view is given, so viewRef stays null and the loaded bitmap goes to the full
            // content display in onPostExecute. A null thumbWidth is never read on that path.
            this(activity, (ImageView) null, (ChatMessage) null, (Integer) null);
            
        }
        private ImageLoadTask(StreamActivity activity, ImageView view, ChatMessage message) {
            // The default thumbnail width is a third of the screen width, so a 1080-pixel-wide
            // display gives 360.
            this(activity, view, message, activity.displayInfo.getWidth() / 3);
        }

        private ImageLoadTask(StreamActivity activity, ImageView view, ChatMessage message, Integer thumbWidth) {
            this.activityRef = new WeakReference<>(activity);
            this.message = message;
            this.thumbWidth = thumbWidth;
            if (view != null) {
                this.viewRef = new WeakReference<>(view);
            }
        }

        private ImageLoadTask(StreamActivity activity, ImageView view, Integer thumbWidth){
            this(activity,view,null,thumbWidth);
        }

        @Override
        public Bitmap doInBackground(String... uris) {
            // Only the first URI is used. Calling execute with no arguments throws here.
            String imageUri = uris[0];
            // The optional second argument is a label that is passed to showBitmap along with the
            // image.
            if(uris.length>1){
                this.label = uris[1];
            }
            Bitmap bitmap = null;
            Request.Builder builder = new Request.Builder();
            builder = builder.url(imageUri);
            Request request = builder.build();
            OkHttpClient httpClient = CookieHelper.getAuthClient(activityRef.get());

            try {
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    InputStream inputStream = response.body()
                            .byteStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } else {
                    Log.e("StreamActivity", "Failed to retrieve image from URL: " + imageUri);
                }
            } catch (Exception e) {
                Log.e("StreamActivity", "Error retrieving image from URL: " + imageUri, e);
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The bitmap is null when the request throws, returns a non-2xx status, or the stream
            // cannot be decoded. The screen is left unchanged then.
            if (bitmap == null) {
                return;
            }
            StreamActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // viewRef is set only when a view was passed. In that case the image only fills that
            // view as a thumbnail and the screen layout is left alone.
            if (this.viewRef != null) {
                // Keeps the aspect ratio. The float cast avoids integer division, which would give
                // 0. Example: thumbWidth 360 and a 1080x720 bitmap give 360 / 1080 * 720 = 240.
                int targetHeight = (int) ((float) this.thumbWidth / bitmap.getWidth() * bitmap.getHeight());
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, targetHeight, false);
                ImageView imageView = this.viewRef.get();
                imageView.setImageBitmap(thumb);
                // A chat message keeps the thumbnail. Without a message, the view itself is
                // resized to the thumbnail's pixel size.
                if (this.message != null) {
                    this.message.setThumbnail(thumb);
                } else {
                    imageView.getLayoutParams().width = thumb.getWidth();
                    imageView.getLayoutParams().height = thumb.getHeight();
                    imageView.requestLayout();
                }
                return;
            }

            StreamActivity.setImageWidth(activity,bitmap.getWidth());
            StreamActivity.setImageHeight(activity,bitmap.getHeight());
            StreamActivity.showBitmap(activity,bitmap,label);
            StreamActivity.refreshImagePreview(activity);
            StreamActivity.setPreviewVisible(activity,false);
            activity.setPlaybackActive(false);
            StreamActivity.setVideoActiveFor(activity,true);
            activity.webView.setVisibility(View.VISIBLE);
            activity.pdfView.setVisibility(View.INVISIBLE);
            StreamActivity.getVideoContainer(activity).setVisibility(View.INVISIBLE);
            activity.overlayContainer.setVisibility(View.INVISIBLE);
            StreamActivity.getChatLayout(activity).setVisibility(View.GONE);
            activity.webView.bringToFront();
            activity.webView.getParent().requestLayout();
            
            // The bottom bar is raised after the web view so it stays above the shown image.
            StreamActivity.getBottomLayout(activity).bringToFront();
            
            StreamActivity.setToolbarVisible(activity,false);
            activity.setSaveMediaVisible(true);
            
            if (StreamActivity.getStatusView(activity) != null) {
                final int fontAwesomeCameraIcon = R.string.fa_icon_video_camera;
                StreamActivity.getStatusView(activity).setText(activity.getString(fontAwesomeCameraIcon));
                if (StreamActivity.getOverlayLayout(activity) != null) {
                    StreamActivity.getOverlayLayout(activity).setVisibility(View.VISIBLE);
                    StreamActivity.getOverlayLayout(activity).bringToFront();
                }
            }

            StreamActivity.applyVideoState(activity, true);
            activity.announceVoiceCommands();
        }
    }

    /**
     * Runs an autofocus pass and then captures a picture with the same camera.
     */
    public static class AutoFocusCapture implements Camera.AutoFocusCallback {

        private final Camera camera;
        private final Context context;

        public AutoFocusCapture(Context activity, Camera camera) {
            this.camera = camera;
            this.context = activity;
        }

        public static void startAutoFocus(AutoFocusCapture task) {
            task.requestAutoFocus();
        }

        private void requestAutoFocus() {
            // If the focus request fails, onAutoFocus is never called and no picture is taken.
            try {
                this.camera.autoFocus(this);
            } catch (Exception e) {
                //Unable to send autofocus request
            }
        }

        @Override
        public void onAutoFocus(boolean success,
                                Camera camera) {
            try {
                // The picture is taken whether or not focusing succeeded.
                Camera.PictureCallback callback = success
                        ? new CameraPictureCallback(this.context)
                        : new CameraPictureCallback(this.context);
                // The shutter and raw callbacks are null, so only the JPEG data reaches the
                // callback.
                camera.takePicture(null, null, callback);
            } catch (Exception e) {
                String errorMessage = "Problems taking a picture; "
                        + "reason: " + e.getMessage();
            }

        }
    }
}
