package io.s2.passerelle.zaltaro.app.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Keep;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.tokbox.android.otsdkwrapper.signal.SignalInfo;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.EvvivoError;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.opengl.shapes.VideoRenderer;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import app.util.MessageFactory;
import app.capture.CaptureCallbacks;
import app.capture.CaptureManager;
import app.capture.TellatecVideoCapturer;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import io.s2.passerelle.zaltaro.app.android.enums.MediaType;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

// AnnotationListener - Annotation callback methods
// KeyboardHeightListener - Keyboard display listener
// ExternalRendering - Methods for advanced rendering using Evvivo
// InstantTrackerListener - Instant tracking result callbacks
// ObjectTrackerListener - Object tracking result callback
public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener,
        Session.SignalListener, PublisherKit.PublisherListener,
        SubscriberKit.VideoListener,
        AnnotationListener, KeyboardHeightListener,
        ExternalRendering, InstantTrackerListener,
        ObjectTrackerListener, MessageInput.InputListener, MessageInput.AttachmentsListener,
        Session.ConnectionListener {

    public static final int DEFAULT_STEPS = 4;

    /** Main activity instance */
    private static StreamActivity instance;

    private Camera camera;

    public int videoHeight = 480;
    private int frameRate = 30;

    private boolean cameraActive;

    private boolean isCameraOn;

    private int connectionCount;

    private EvvivoSDK evvivoSdk;

    private FrameInputPluginModule frameInputModule;

    private InstantTrackingState trackingState = InstantTrackingState.Initializing;

    private boolean initialized = false;

    private boolean arEnabled = false;

    private boolean arBeenPaused = false;

    private final boolean arSupported;

    private boolean inputModulePaused;

    private CountDownTimer timer;

    private ServiceManager serviceManager;

    private ServiceManager callServiceManager;

    public WebView webView;

    public PDFView pdfView;

    public PlayerView playerView;

    private SimpleExoPlayer exoPlayer;

    private RelativeLayout overlayLayout;

    private TextView statusText2;

    private ImageView enhanceIcon;

    private RelativeLayout videoContainer;

    private RelativeLayout chatLayout;

    public MessageInput messageInput;

    private MainToolbar toolbar;

    private ArView chatController;

    private ArView annotationsView;

    private KeyboardHeightPopup connectionMonitor;

    private CaptureManager captureManager;

    private CallWrapper callWrapper;

    public boolean autoConnect;

    private boolean isAppLinkLaunch;

    private String appLinkToken;

    private boolean startedWithContact;

    private Uri appLinkUri;

    private String pendingMessage;

    private int orientation;

    public boolean epsonFullScreen;

    private String imageFileName;

    private String imageDescription;

    private String pictureUrl;

    private String mimeType;

    private String documentFileName;

    private String lastUrl;

    private int viewWidth;

    private int viewHeight;

    private int selectedIndex;

    private boolean isLocalVideoOn;

    public boolean hasPendingUrl;

    public boolean hasPendingPhoto;

    public boolean cameraMuted;

    private boolean connectionLost;

    private boolean annotating;

    public boolean cancelPicture;

    private boolean forwarding;

    private boolean callRequestCancelled;

    private boolean screenSharing;

    private String apiKey;

    private int cameraFacing;

    private List<ChatMessage> chatMessages;

    private ChatMessageAdapter chatAdapter;

    /** List of unread messages from organizer */
    private List<ChatMessage> unreadMessages;

    private boolean hasChannels;

    private boolean isCallActive;

    public boolean chatOpen;

    public boolean audioEnabled;

    public boolean audioEnabled3;

    private boolean addingAttachment;

    private int frameWidth;

    private int frameHeight;

    private boolean wasInBackground;

    private int lastMessageIndex;

    private int retryCount;

    private CountDownTimer freezeFrameTimer;

    public SharedPreferences preferences;

    private boolean measureMode;

    /** Hands a taken picture to the activity unless the picture was cancelled. */
    public static class PictureTakenCallback implements Camera.PictureCallback {
        private final Context context;

        private PictureTakenCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Context context = this.context;
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (!activity.cancelPicture) {
                    activity.handlePicture(data);
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(@NotNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys pair one-to-one with those written in onSaveInstanceState, and several keys
        // do not match the field they hold (e.g. "pdfActive" holds cameraMuted). Renaming a key on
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
        hasPendingUrl = savedInstanceState.getBoolean("pictureActive");
        hasPendingPhoto = savedInstanceState.getBoolean("videoActive");
        // exoPlayer must already exist when state is restored. Playback resumes at the position
        // saved in onSaveInstanceState.
        if (hasPendingPhoto) {
            long currentPosition = savedInstanceState.getLong("CurrentVideoPosition");
            exoPlayer.seekTo(currentPosition);
            exoPlayer.setPlayWhenReady(true);
        }
        cameraMuted = savedInstanceState.getBoolean("pdfActive");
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
        audioEnabled3 = savedInstanceState.getBoolean("freeze");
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
        if (getCapturer() instanceof TellatecVideoCapturer && !DeviceInfo.isHeadsetMode()) {
            return;
        }
        releaseHeadset();
        if (!isZoomEnabled() && ZaltaRoApplication.getInstance().getUser() != null) {
            sendActivityEntry("application resumed");
        }
        // When returning from picking an attachment, only the system UI is hidden. Call, AR and
        // view handling are skipped so the call state is left untouched.
        if (addingAttachment) {
            hideSystemUi();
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
                    showStream(stream);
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
            if (getCapturer() instanceof CaptureCallbacks) {
                CaptureCallbacks capturer = (CaptureCallbacks) getCapturer();
                if (capturer.isCameraReleased()) {
                    capturer.openCamera(capturer.getCameraIndex());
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
        hideSystemUi();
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
        savedInstanceState.putBoolean("pictureActive", hasPendingUrl);
        savedInstanceState.putBoolean("videoActive", hasPendingPhoto);
        // The current playback position is stored before playback is paused, so restoring can seek
        // back to it.
        if (hasPendingPhoto) {
            long currentPosition = exoPlayer.getCurrentPosition();
            savedInstanceState.putLong("CurrentVideoPosition", currentPosition);
            exoPlayer.setPlayWhenReady(false);
        }
        savedInstanceState.putBoolean("pdfActive", cameraMuted);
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
        savedInstanceState.putBoolean("freeze", audioEnabled3);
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
                showFeedbackDialog(callWrapper);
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
            // Cleared here so the picture this request leads to reaches handlePicture. The
            // "cancel" signal sets it again.
            cancelPicture = false;
            enhanceIcon.setImageResource(R.drawable.ic_photo_camera_36dp);
            // dismissOverlays runs on a new background thread, not the main thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    StreamActivity.dismissOverlays(StreamActivity.this);
                }
            };
            thread.start();
        } else if ("cancel".equals(type)) {
            webView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            pdfView.setVisibility(View.INVISIBLE);
            pdfView.recycle();
            statusText2.setVisibility(View.VISIBLE);
            if (overlayLayout != null) {
                overlayLayout.setVisibility(View.INVISIBLE);
            }
            setVideoActive(false);
            setPlaybackActive(false);
            setAudioActive(false);
            updateOrientation(true);
            announceVoiceCommands();
            videoContainer.setVisibility(View.VISIBLE);
            setToolbarVisible2(true);
            if (chatOpen) {
                chatLayout.setVisibility(View.VISIBLE);
            }
            // This only happens while a camera is held. Setting cancelPicture makes any
            // PictureTakenCallback still in flight drop its image instead of passing it to
            // handlePicture.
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
                    showStream(stream);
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
                        // This cast requires chatController's renderer to be a VideoRenderer.
                        VideoRenderer videoRenderer = (VideoRenderer) (chatController.getVideoRenderer());
                        videoRenderer.resetZoom();
                    }
                    chatController.setVisibility(View.VISIBLE);
                    break;
                case "otAnnotation_toggleFreezeFrame":
                    // The freeze state is kept in audioEnabled3, which is saved under the "freeze"
                    // key. Each signal flips it.
                    setVideoPaused(!audioEnabled3, true);
                    break;
                default:
                    SignalInfo info = new SignalInfo<String>(senderConnectionId, connectionId, type, data);
                    // While screen sharing, annotation signals go to annotationsView. Otherwise
                    // they go to chatController. If neither view exists, the signal is dropped.
                    if (screenSharing && annotationsView != null) {
                        annotationsView.onSignalReceived(info, false);
                    } else if (chatController != null) {
                        chatController.onSignalReceived(info, false);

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
                                            if (!getMainToolbar(StreamActivity.this).isAnnotating()) {
                                                getRenderer(StreamActivity.this).hidePointer();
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
                    if (chatController != null && chatController.getVisibility() != View.VISIBLE) {
                        chatController.setVisibility(View.VISIBLE);
                    }
            }
        } else if ("otConnectionDeclined".equals(type)) {
            // Each decline lowers the open-invitation count by one, and the call ends only when
            // the count reaches exactly 0. For example, with 2 invitations open, the first decline
            // leaves 1 and only shows the status text; the second leaves 0 and disconnects. When
            // the wrapper has no count (null), the signal is ignored.
            Integer openInvitations = callWrapper.getOpenInvitations();
            if (openInvitations != null) {
                statusText2.setText(R.string.connectionDeclined);
                openInvitations--;
                callWrapper.setOpenInvitations(openInvitations);
                // This is the same ending as for "cancelRequest". When hasChannels is set, the
                // activity runs its own disconnect handling and opens the feedback dialog instead
                // of calling disconnectSession.
                if (openInvitations == 0) {
                    if (hasChannels) {
                        onDisconnected(getSession());
                        showFeedbackDialog(callWrapper);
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
}
