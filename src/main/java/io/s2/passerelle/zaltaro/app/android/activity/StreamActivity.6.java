package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.skydoves.balloon.Balloon;
import com.stfalcon.chatkit.messages.MessageInput;
import com.evvivo.EvvivoSDK;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.SmartAvailability;
import com.evvivo.tracker.TrackerEfficiencyMode;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.capture.Embt3CameraCapturer;
import app.capture.TellatecVideoCapturer;
import app.capture.M300VideoCapturer;
import app.capture.TabletCameraCapturer;
import app.util.CallHelper;
import app.util.CookieHelper;
import app.util.DeviceInfo;
import app.util.FontUtils;
import app.util.KeyboardHeightListener;
import app.util.StreamHelper;
import app.util.TiltDetector;
import app.util.ViewUtils;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import okhttp3.Call;

/**
 * Main call screen. It handles session, signal, publisher and subscriber callbacks, AR tracking
 * and chat input, and holds the views for the remote video, web pages, PDFs and videos shown over
 * the preview.
 */
public class StreamActivity extends AbstractBaseActivity
        implements Session.SessionListener, Session.SignalListener, PublisherKit.PublisherListener,
        SubscriberKit.VideoListener, AnnotationListener, KeyboardHeightListener,
        ExternalRendering, InstantTrackerListener, ObjectTrackerListener,
        MessageInput.InputListener, MessageInput.AttachmentsListener, Session.ConnectionListener {

    public static final int MODE_CALL = 1;
    public static final int REQUEST_CODE_THIRD = 3;
    public static final int DEFAULT_STEPS = 4;
    public static final int AUTO_HIDE_DELAY_MS = 5000;
    public static final String DEFAULT_CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/default";
    public static final String LOW_PROFILE = "io.supportsquare.passerelle.zaltaro/low";
    public static final String EXTRA_SHOW_CHAT = "showChat";
    public static final String CONNECTION_STOPPED = "connectionStopped";
    private static StreamActivity instance;
    private SeekBar seekBar;
    public WebView webView;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    private String pendingText;
    private CallHelper callHelper;
    public MessageInput messageInput;
    public PlayerView playerView;
    private ArView annotationsView;
    private SimpleExoPlayer exoPlayer;
    private DefaultDataSourceFactory dataSourceFactory;
    private Balloon helpBalloon;
    private MainToolbar toolbar;
    public PDFView pdfView;
    public boolean audioEnabled;
    private TiltDetector audioController;
    private Theme.Colors themeColors;
    private Theme theme;
    private boolean wasInBackground;
    private Typeface iconTypeface;
    public SharedPreferences preferences;
    private RelativeLayout previewLayout;
    private ServiceManager callServiceManager;
    public DeviceInfo.DisplayInfo displayInfo;
    private BroadcastReceiver callReceiver;
    public RelativeLayout overlayContainer;
    private CallWrapper callWrapper;
    private Camera camera;
    private EvvivoSDK evvivoSdk;
    private RelativeLayout overlayLayout;
    private FrameInputPluginModule frameInputModule;
    private TextView statusText;
    private TextView saveMediaLabel;
    private boolean isAppLinkLaunch;
    private InstantTracker instantTracker;
    private TextView statusText2;
    private boolean restoredFromIntent;
    private ImageButton flashlightButton;
    private boolean sendToBackground;
    private LinearLayout bottomBar;
    private ImageButton captureButton;
    private ImageButton muteButton;
    private String appLinkToken;
    private ImageView enhanceIcon;
    private ImageView overlayImage;
    public boolean chatShown;
    private View overlayView;
    private int orientation;
    private ImageButton switchCameraButton;
    private MediaProjectionManager projectionManager;
    private ImageButton recordButton;
    private boolean screenSharing;
    private StreamHelper streamHelper;
    private CountDownTimer reconnectTimer;
    private ArView secondaryAnnotationsView;
    /**
     * The default capture height. At 720 or above, fewer zoom-level buttons are bound.
     */
    public int videoHeight = 480;
    private int frameRate = 30;
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private float zoomLevel = 0.0F;
    private boolean hasLocation = false;
    private boolean arEnabled = false;
    /**
     * Final with no initializer here, so every constructor must assign it.
     */
    private final boolean fixedOrientation;
    public boolean hasPendingUrl;
    public boolean videoOpen;
    public boolean pdfOpen;
    private boolean connectionLost;
    public boolean helpShown;
    private int frameHeight;
    private int frameWidth;

    /**
     * Focuses the camera and then takes a picture, whether focusing succeeded or not.
     */
    public static class AutoFocusCapture implements Camera.AutoFocusCallback {
        private final Camera camera;
        private final Context context;

        public AutoFocusCapture(Context context, Camera camera) {
            this.camera = camera;
            this.context = context;
        }

        public static void startAutoFocus(AutoFocusCapture capture) {
            capture.requestAutoFocus();
        }

        private void requestAutoFocus() {
            // If autoFocus throws, the error is dropped and no picture is taken.
            try {
                this.camera.autoFocus(this);
            } catch (Exception e) {

            }
        }

        @Override
        public void onAutoFocus(final boolean success, final Camera cam) {
            // Any failure while taking the picture is caught here, so it never reaches the camera
            // callback thread.
            try {
                if (success) {
                    cam.takePicture(null, null, new CameraPictureCallback(context, null));
                } else {
                    cam.takePicture(null, null, new CameraPictureCallback(context, null));
                }
            } catch (Exception e) {
                final String message = "Problems taking a picture; reason: " + e.getMessage();
            }
        }
    }

    /**
     * Writes to a file through a stream the caller has already opened. Implementations may throw
     * any exception.
     */
    public interface FileWriter {
        void write(File file, FileOutputStream outputStream) throws Exception;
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
        streamActivity.sendStartCode();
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
        return fetchImage((Picture) message.obj) != null;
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
        streamActivity.onSessionCreated(session);
    }

    public static void forwardError(StreamActivity streamActivity, ExternalError error) {
        streamActivity.reportError(error);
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
        streamActivity.handleStartCode(text);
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
            BaseVideoCapturer capturer = getVideoCapturer();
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
            final boolean hasUser = ZaltaRoApplication.getInstance().getUser() != null;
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
        statusText2.setTextColor(Color.WHITE);
    }

    public static ImageButton getCaptureButton(StreamActivity streamActivity) {
        return streamActivity.captureButton;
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
                if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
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
                showStream(subscriber.getStream());
            }
        }
    }

    public static ServiceManager getServiceManager(StreamActivity streamActivity) {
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
        Call.Factory callFactory = CookieHelper.getAuthClient(this);
        OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(callFactory);
        // HTTP requests go through the client from CookieHelper.getAuthClient.
        // DefaultDataSourceFactory handles local and content URIs itself and passes network URIs
        // to that factory.
        dataSourceFactory = new DefaultDataSourceFactory(this, httpDataSourceFactory);
    }

    private void resumeStreaming() {
        if (isAppLinkLaunch) {
            final boolean hasUser = ZaltaRoApplication.getInstance().getUser() != null;
            relaunchSplash(hasUser);
            return;
        }
        if (restoredFromIntent) {
            returnToContacts();
            return;
        }
        startActivityForResult(new Intent(this, ScanActivity.class), MODE_CALL);
        showMessage(null);
        statusText2.setTextColor(Color.WHITE);
    }

    public static String getPendingToken(StreamActivity streamActivity) {
        return streamActivity.appLinkToken;
    }

    public static TextView getStatusText(StreamActivity streamActivity) {
        return streamActivity.statusText2;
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
                    boolean pdfShown = pdfOpen && pdfView.getVisibility() == View.VISIBLE;
                    boolean webPageShown = hasPendingUrl && webView.getVisibility() == View.VISIBLE;
                    boolean videoShown = videoOpen && playerView.getVisibility() == View.VISIBLE;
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
                                receiver.showHelp();
                            }
                            break;
                        case R.id.scanBarcode:
                            StreamActivity.this.scanBarcode();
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
        resetVideoViewSize();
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
}
