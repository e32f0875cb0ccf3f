package io.s2.passerelle.zaltaro.app.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.OpentokError;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.EvvivoError;
import com.evvivo.common.devicesupport.Feature;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InitializationPose;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.ObjectTarget;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.Plane;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.capture.CameraSource;
import app.capture.TellatecVideoCapturer;
import app.capture.ZoomControl;
import client.remote.support.app.android.common.opengl.ObjectMarker;
import client.remote.support.app.android.common.opengl.ObjectSurface;
import client.remote.support.app.android.common.opengl.PlaneSurface;
import app.opengl.shapes.SurfaceRectangle;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.FontUtils;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.DataItem;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import io.s2.passerelle.zaltaro.app.android.service.CallService;
import io.s2.passerelle.zaltaro.app.android.service.GPSService;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumSet;
import java.util.List;

/**
 * The call screen.
 */
public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener, Session.SignalListener,
        PublisherKit.PublisherListener, SubscriberKit.VideoListener, AnnotationListener, KeyboardHeightListener,
        ExternalRendering, InstantTrackerListener, ObjectTrackerListener, MessageInput.InputListener,
        MessageInput.AttachmentsListener, Session.ConnectionListener {

    public static final int PERMISSION_REQUEST_CODE = 15;

    public static final int MAX_ATTEMPTS = 7;

    public static final String CONNECTION_STOPPED = "connectionStopped";

    private final List<DataItem> dataItems;

    private final Handler handler;

    private final Runnable hideControlsRunnable;

    private final boolean isDemoMode;

    public int videoHeight = 480;
    private int frameRate = 30;
    private float zoomLevel = 0.0F;
    private boolean hasLocation = false;
    private boolean arEnabled = false;
    private boolean arBeenPaused = false;
    private boolean inputModulePaused;

    private boolean autoConnect;
    private boolean callRequestCancelled;
    private boolean connectionLost;
    private boolean screenSharing;

    private boolean addingAttachment;

    private boolean cameraActive;

    private int currentZoom;

    private CountDownTimer reconnectTimer;

    private EvvivoSDK evvivoSdk;

    private FrameInputPluginModule frameInputModule;

    private int retryCount;

    public SharedPreferences preferences;

    public SharedPreferences.Editor preferencesEditor;

    private Toast toast;

    private ChatMessageAdapter chatAdapter;

    private Uri appLinkUri;

    private MessagesList messagesList;

    private RelativeLayout chatLayout;

    private CountDownTimer disconnectTimer;

    private boolean wasInBackground;

    private BroadcastReceiver callReceiver;

    private KeyboardHeightPopup connectionMonitor;

    /**
     * The Evvivo SDK rendering extension
     */
    private RenderExtension renderExtension;

    private OrientationListener callbackHandler;

    private DefaultScrollHandle scrollHandle;

    private int streamIntentLevel;

    private boolean startedWithContact;
    private SimpleExoPlayer exoPlayer;
    private boolean isAttachmentReceived;

    private Typeface iconTypeface;
    private ProgressBar progressBar;
    private RelativeLayout previewLayout;
    private RelativeLayout videoContainer;
    private String pendingMessage;
    private Theme.Colors themeColors;
    private ArView chatController;

    private Theme theme;

    private boolean hasChannels;

    private CountDownTimer autoHideTimer;
    public boolean hasPendingPhoto;
    private LinearLayout bottomBar;

    private MediaProjectionManager projectionManager;
    private int cameraFacing;
    public StreamVoiceCmdReceiver voiceCmdReceiver;

    public boolean audioEnabled;
    public MessageInput messageInput;
    private ImageButton micButton;
    private ImageButton switchCameraButton;
    private ImageButton attachButton;
    public RelativeLayout overlayContainer;
    private ServiceManager serviceManager;

    public boolean forwarding;
    private ServiceManager callServiceManager;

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
            startCapture2();
        }

        wasInBackground = false;

        toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);

        boolean extraIntent = getIntent().getBooleanExtra("startedWidthCallRequest", false);

        // AR needs a zoom capable capturer on a device supporting instant tracking
        boolean inputPlugin = getCapturer2() instanceof ZoomControl ? EvvivoSDK
                .isDeviceSupporting(this, EnumSet.of(Feature.INSTANT_TRACKING)).isSuccess() : false;
        // AR is switched off if the capturer has no zoom control, the device is x86_64, the screen
        // was started from a call request, or instant tracking is unsupported. The toast is
        // skipped for call requests, so an incoming call is not interrupted.
        if ((!(getCapturer2() instanceof ZoomControl)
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
                StreamActivity.setStreamLevel(StreamActivity.this, StreamActivity.this.getIntent().getIntExtra("orientation", StreamActivity.this.getResources().getConfiguration().orientation));

                // With no call active, the session is reset. If none of the three intent handlers
                // accepts the launch intent, the media and pending flags are cleared and the scan
                // screen is opened for a result with request code 1.
                if (!callActive) {
                    ZaltaRoApplication.getInstance().resetSession();

                    if (!StreamActivity.handleIntent(StreamActivity.this, StreamActivity.this.getIntent())
                            && !StreamActivity.shouldHandleStreamIntent(StreamActivity.this, StreamActivity.this.getIntent())
                            && !StreamActivity.shouldHandleCaptureIntent(StreamActivity.this, StreamActivity.this.getIntent())) {
                        StreamActivity.setMediaSaved(StreamActivity.this, false);
                        StreamActivity.setPendingFlag(StreamActivity.this, false);
                        ZaltaRoApplication.getInstance().setInCall(false);
                        final Intent intent = new Intent(StreamActivity.this, ScanActivity.class);
                        StreamActivity.this.startActivityForResult(intent, 1);
                    }
                    // The current contact survives only when isRemoteMuted reports true. In every
                    // other case it is cleared.
                    if (!StreamActivity.isRemoteMuted(StreamActivity.this)) {
                        ZaltaRoApplication.getInstance().setContact(null);
                    }
                } else {
                    // During an active call the stored session is put back before the call state
                    // is restored, so the restore works on that session.
                    StreamActivity.setSession(StreamActivity.this, StreamActivity.getStoredSession(StreamActivity.this));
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
                                    StreamActivity.getCaptureButton(StreamActivity.this).setImageResource(R.drawable.ic_gps_not_fixed);
                                    StreamActivity.getServiceManager(StreamActivity.this).start(true);
                                } else {
                                    StreamActivity.getCaptureButton(StreamActivity.this).setImageResource(R.drawable.ic_gps_off);
                                    StreamActivity.getServiceManager(StreamActivity.this).stop();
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
            theme = ZaltaRoApplication.getInstance().getTheme();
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
                voiceCmdReceiver.unregister();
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
        if (chatController.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final SurfaceRectangle object = getVideoSink();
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
        BaseVideoCapturer videoCapturer = getCapturer2();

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
                voiceCmdReceiver.register();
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
        if (chatController.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final String title = objectTarget.getName();
            String message = "Lost target " + title;
            ((EvvivoVideoRenderer) getVideoRenderer()).removeSurfaceObject(title);
            showMessage(null);
        }
    }

    @Override
    public void onObjectRecognized(final ObjectTracker objectTracker, final ObjectTarget objectTarget) {
        // The overlay and marker are stored under the target name, which onObjectTracked and
        // onObjectLost use to find them.
        if (chatController.getVideoRenderer() instanceof EvvivoVideoRenderer) {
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
        if (chatController.getVideoRenderer() instanceof EvvivoVideoRenderer) {
            String title = objectTarget.getName();
            ObjectSurface object = (ObjectSurface) ((EvvivoVideoRenderer) getVideoRenderer()).findOverlay(title);
            if (object != null) {
                object.viewMatrix = objectTarget.getViewMatrix();
                object.setScaleX(objectTarget.getTargetScale().x);
                object.setScaleY(objectTarget.getTargetScale().y);
                object.setScaleZ(objectTarget.getTargetScale().z);
            }
            ObjectMarker objectMarker = (ObjectMarker) ((EvvivoVideoRenderer) getVideoRenderer()).findSurfaceObject(title);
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
        if (getCapturer2() instanceof TellatecVideoCapturer && !DeviceInfo.isHeadsetMode()) {
            BaseAudioDevice audioDevice = AudioDeviceManager.getAudioDevice();
            if (audioDevice != null) {
                audioDevice.onPause();
            }
            getCapturer2().destroy();
            return;
        }

        if (!isZoomEnabled() && ZaltaRoApplication.getInstance().getUser() != null && !connectionLost) {
            sendActivityEntry(
                    "application " + (cameraActive ? "paused" : "in background"));
        }
        hasChannels = true;

        // In the non-zoom case with the pause flag set, the whole session is paused. Otherwise,
        // while AR is publishing and no screen is being shared, AR and outgoing video are stopped
        // and arBeenPaused is set so AR can be restored later.
        if (cameraActive && !isZoomEnabled()) {
            pauseSession();
        } else if (evvivoSdk != null && getPublisher() != null && !screenSharing) {
            evvivoSdk.onPause();
            if (null != chatController) {
                chatController.pauseRendering();
            }
            stopPublishingVideo();
            arEnabled = false;
            arBeenPaused = true;
            resetPublisher();
        }
        if (hasPendingPhoto) {
            exoPlayer.setPlayWhenReady(false);
        }

        if (isZoomEnabled() && callbackHandler != null) {
            OrientationListener.forwardOrientation(callbackHandler, cameraFacing);
        }

        // The keyboard height listener is detached so a paused screen gets no layout callbacks.
        KeyboardHeightPopup connectionMonitor = this.connectionMonitor;
        if (connectionMonitor != null) {
            connectionMonitor.setHeightListener(null);
        }

        if (!cameraActive && ZaltaRoApplication.getInstance().
                isCallActive() && DeviceInfo.isHeadsetMode() && !isZoomEnabled()) {
            updateOverlay();
        }
    }

    @Override
    public void onPlaneLost(final InstantTracker instantTracker, final Plane plane) {
        if (getVideoRenderer() instanceof EvvivoVideoRenderer) {
            final String title = "plane-" + plane.getUniqueId();
            final EvvivoVideoRenderer evvivoVideoRenderer = (EvvivoVideoRenderer) getVideoRenderer();
            evvivoVideoRenderer.removeOverlay(title);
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
            final PlaneSurface planeSurface = (PlaneSurface) evvivoVideoRenderer.getObject(title);
            planeSurface.viewMatrix = plane.getViewMatrix();
            planeSurface.setConvexHull(plane.getConvexHull());
        }
    }

    @Override
    public void onRenderExtensionCreated(final RenderExtension renderExtension) {
        this.renderExtension = renderExtension;
    }

    /**
     * Receives location fixes from the GPS service. Each fix is sent with the caller's nickname,
     * the icon switches to "fixed", and updates stop, so one fix is taken per start.
     */
    public static class LocationHandler extends Handler {

        private final StreamActivity activity;

        private LocationHandler(final StreamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            String msg = "Receive coordinates: " + message.obj;
            StreamActivity.forwardAnalyticsEvent(this.activity, "location", message.obj + ";" + StreamActivity.getCurrentCall(this.activity).getNickname());
            if (StreamActivity.getCaptureButton(this.activity) != null) {
                StreamActivity.getCaptureButton(this.activity).setImageResource(R.drawable.ic_gps_fixed);
                StreamActivity.getServiceManager(this.activity).stop();
            }
        }
    }

    public static class CameraPictureCallback implements Camera.PictureCallback {

        private final Context context;

        private CameraPictureCallback(final Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // The callback only works when built with a StreamActivity. For any other context the
            // picture is dropped.
            if (!(context instanceof StreamActivity)) {
                return;
            }

            final StreamActivity streamActivity = (StreamActivity) context;

            // A picture that arrives after cancelPicture was set is discarded instead of saved.
            if (!streamActivity.cancelPicture) {
                streamActivity.savePhoto(data);
            }
        }
    }

    /**
     * Writes content to a file through a stream that is already open. Implementations may throw
     * any exception, and the caller handles it.
     */
    public interface FileWriter {

        void write(File file, FileOutputStream out) throws Exception;
    }
}
