package io.s2.passerelle.zaltaro.app.android.activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.ObjectTrackerListener;
import com.evvivo.tracker.TrackerEfficiencyMode;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.util.DeviceInfo;
import app.util.FontUtils;
import app.util.ImageFiles;
import app.util.ChatMessageAdapter;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import app.util.MessageFactory;
import app.util.SoundPlayer;
import app.util.UploadedPicture;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.AddParticipant;
import io.s2.passerelle.zaltaro.app.android.bean.Call;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.KPI;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.service.CallService;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamActivity extends AbstractBaseActivity implements
    Session.SessionListener,
    Session.SignalListener,
    PublisherKit.PublisherListener,
    SubscriberKit.VideoListener,
    AnnotationListener,
    KeyboardHeightListener,
    ExternalRendering,
    InstantTrackerListener,
    ObjectTrackerListener,
    MessageInput.InputListener,
    MessageInput.AttachmentsListener,
    Session.ConnectionListener {

    public static final int MODE_CALL = 1;
    public static final int REQUEST_FILE = 2;
    public static final int REQUEST_CODE_THIRD = 3;
    public static final int DEFAULT_STEPS = 4;
    public static final int REQUEST_CODE_SIX = 6;
    public static final int CONNECT_TIMEOUT_SECONDS = 30;
    public static final int AUTO_HIDE_DELAY_MS = 5000;
    public static final String DEFAULT_CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/default";
    public static final String LOW_PROFILE = "io.supportsquare.passerelle.zaltaro/low";
    public static final String EXTRA_SHOW_CHAT = "showChat";
    private static StreamActivity instance;
    private RelativeLayout videoContainer;
    public RelativeLayout overlayContainer;
    private RelativeLayout overlayLayout;
    private LinearLayout controlsLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout previewLayout;
    private RelativeLayout chatLayout;
    public MessageInput messageInput;
    public WebView webView;
    private EvvivoSDK evvivoSdk;
    private ArView arView;
    public PlayerView playerView;
    public PDFView pdfView;
    private DefaultDataSourceFactory dataSourceFactory;
    private ImageButton flashlightButton;
    private ImageButton cameraButton;
    private ImageButton micButton;
    private ImageButton gpsButton;
    private TextView statusText;
    private ProgressBar progressBar;
    private ImageButton chatButton;
    private ImageView chatBadge;
    private TextView saveMediaLabel;
    private TextView statusText2;
    private ImageButton endCallButton;
    private ImageView enhanceIcon;
    private ImageButton declineCallButton;
    private Camera camera;
    private ImageButton acceptCallButton;
    private View callRequestLayout;
    private CountDownTimer pictureTimer;
    private RenderExtension renderExtension;
    private ImageView userPhotoView;
    public boolean audioEnabled;
    public SharedPreferences preferences;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    public boolean chatOpen;
    private CallWrapper callWrapper;
    private ServiceManager serviceManager;
    private NotificationManager notificationManager;
    private ServiceManager backupServiceManager;
    private ServiceManager screenShareService;
    private InstantTracker instantTracker;
    private RatingBar ratingBar;
    private SessionCallback sessionCallback;

    private SeekBar seekBar;
    public boolean cancelPicture;
    public boolean autoConnect;
    private SoundPlayer alertPlayer;
    private KeyboardHeightPopup keyboardHeightPopup;
    /**
     * The default matches the "high" preset.
     */
    private int frameRate = 30;
    private int orientation;
    public boolean accessibilityCheckPending;
    private int currentZoom;
    private float zoomLevel = 0;
    private MessagesList messagesList;
    private ChatMessageAdapter chatAdapter;
    private List<ChatMessage> chatMessages;
    private int cameraId;
    private ServiceManager callServiceManager;
    private MediaProjectionManager projectionManager;
    private BroadcastReceiver callReceiver;
    private Theme theme;
    private Theme.Colors themeColors;
    private boolean audioEnabled2;
    private boolean wasInBackground;
    private String pendingMessage;
    private boolean annotating;
    private boolean cameraActive;
    private boolean isCallActive;
    private boolean forwarding;
    private boolean startedWithContact;
    private boolean isAppLinkLaunch;
    private int lastMessageIndex;
    private boolean accessibilityCheckPending2;
    private String imageFileName;

    // Handler for location data
    public static class LocationHandler extends Handler {

        private final StreamActivity activity;

        private LocationHandler(StreamActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            String location = "Receive coordinates: " + msg.obj;
            // The signal payload is the coordinates and the caller's nickname joined by ";".
            postSignal(activity, "location", msg.obj + ";" + getCurrentCall(activity).getNickname());
            // Once a fix arrives, the icon shows a fixed position and the tracker is stopped. A
            // single fix ends tracking.
            if (getGpsButton(activity) != null) {
                getGpsButton(activity).setImageResource(R.drawable.ic_gps_fixed);
                getLocationTracker(activity).stop();
            }
        }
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
        statusText2.setVisibility(View.VISIBLE);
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
        statusText2.setVisibility(View.INVISIBLE);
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
                    onContainerLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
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
            declineCallButton.setOnClickListener(this::onDeclineCallClick);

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
            hangUp();
        } else {
            this.forwarding = true;
            if (this.callWrapper != null) {
                this.callWrapper.setCall(participant.getCall());
            }
            ZaltaRoApplication.getInstance().setForwarding(true);
            updateUi();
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
                this.micButton.setOnClickListener(this::onMuteClick);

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
            Stream stream = ZaltaRoApplication.getInstance().getPendingStream();
            if (stream != null) {
                onStreamReceived(getSession(), stream);
            }
        }
    }

    private void showKeyboardHeightPopup() {
        if (keyboardHeightPopup != null) {
            keyboardHeightPopup.showPopup();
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

    private void showProgress() {
        setProgressVisible(true);
    }

    public static void handleRecordingRequest(StreamActivity activity, CallWrapper wrapper, CallRequest callRequest) {
        activity.handleCallRequest(wrapper, callRequest);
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
        activity.showFeedbackDialog(wrapper);
    }

    private void bindWindowViews(Window window) {
        previewLayout = (RelativeLayout) window.findViewById(R.id.mainContainer);

        controlsLayout = (LinearLayout) window.findViewById(R.id.infoContainer);
        overlayLayout = (RelativeLayout) window.findViewById(R.id.mediaToolbar);
        saveMediaLabel = (TextView) window.findViewById(R.id.saveMedia);
        statusText= (TextView) window.findViewById(R.id.toggleMedia);
        progressBar = (ProgressBar) window.findViewById(R.id.loadingSpinner);
        statusText2 = (TextView) window.findViewById(R.id.infoText);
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
            // handlePictureMessage.
            CallService.getPictureAsync(imageId, message -> handlePictureMessage(message));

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
                    handleStartCode(scanResult);
                }
            } catch (JSONException e) {
                handleStartCode(scanResult);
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
        updateUi();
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

    public static class CameraPictureCallback implements Camera.PictureCallback {

        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The picture is saved only when the callback belongs to a StreamActivity and
            // cancelPicture is not set.
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (!activity.cancelPicture) {
                    activity.savePhoto(data);
                }
            }
        }
    }

    public interface FileWriter {

        void write(File file, FileOutputStream out) throws Exception;
    }

}
