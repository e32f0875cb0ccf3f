package io.s2.passerelle.zaltaro.app.android.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import com.github.barteksc.pdfviewer.PDFView;
import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.chat.holders.ChatDateHeaderHolder;
import app.chat.holders.ChatIncomingImageHolder;
import app.chat.holders.ChatIncomingTextHolder;
import app.chat.holders.ChatOutgoingImageHolder;
import app.chat.holders.ChatOutgoingTextHolder;
import app.remote.support.client.core.lib.opengl.LocalVideoSource;
import app.opengl.shapes.VideoSource;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import app.util.MessageFactory;
import app.util.SoundPlayer;
import app.util.StreamHudPresentation;
import app.util.TextEntry;
import app.capture.ScreenShareCapturer;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Call;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.ModelBase;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity drives a streaming call: session, publishers and subscribers, screen sharing, AR
 * tracking, annotation, measure mode, chat and the Tellatec HUD. The static forward and get
 * helpers expose private state and methods to other classes.
 */
public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener, Session.SignalListener, PublisherKit.PublisherListener,
        SubscriberKit.VideoListener, AnnotationListener, KeyboardHeightListener, ExternalRendering, InstantTrackerListener, ObjectTrackerListener,
        MessageInput.InputListener, MessageInput.AttachmentsListener, Session.ConnectionListener {

    public static final int MODE_CALL = 1;
    public static final int REQUEST_CODE_5 = 5;
    public static final int REQUEST_CODE_SIX = 6;
    public static final int DEFAULT_FRAME_RATE = 30;
    public static final int REQUEST_OVERLAY_PERMISSION = 7;

    private SeekBar seekBar;
    private CountDownTimer reconnectTimer;
    private boolean measureMode;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    private MessagesList messagesList;
    private String pendingMessage;
    private ChatMessageAdapter chatAdapter;
    public MessageInput messageInput;
    private String imageDescription;
    private RelativeLayout chatLayout;
    private ImageButton attachButton;
    public boolean epsonFullScreen;
    private SoundPlayer chatBeepPlayer;
    private ArView chatController;
    public boolean chatOpen;
    private MainToolbar toolbar;
    public PDFView pdfView;
    private Theme.Colors themeColors;
    private Theme theme;
    private boolean annotating;
    private List<ChatMessage> chatMessages;
    public SharedPreferences preferences;
    private ServiceManager serviceManager;
    private ServiceManager screenShareService;
    private boolean uploadInProgress;
    private ServiceManager callServiceManager;
    public DeviceInfo.ScreenSize displayInfo;
    private RelativeLayout videoContainer;
    public RelativeLayout overlayContainer;
    private CallWrapper callWrapper;
    private boolean isCameraOn;
    private EvvivoSDK evvivoSdk;
    private RelativeLayout overlayLayout;
    private KeyboardHeightPopup connectionMonitor;
    private TextView statusText;
    private boolean audioEnabled2;
    private RenderExtension renderExtension;
    private TextView saveMediaLabel;
    private boolean isAppLinkLaunch;
    private TextView statusText2;
    private boolean remoteMuted;
    private ImageButton flashlightButton;
    private ImageButton cameraButton;
    private boolean callRequestCancelled;
    private ImageButton callButton;
    private LinearLayout bottomBar;
    private ImageButton captureButton;
    private Uri appLinkUri;
    private String pictureUrl;
    private int orientation;
    private MediaProjectionManager projectionManager;
    private boolean screenSharing;
    private Toast toast;
    private SoundPlayer alertPlayer;
    private ScreenShareCapturer sessionHelper;
    private CountDownTimer hideTimer;
    private ScreenOrientationListener orientationListener;
    private ArView annotationsView;
    /**
     * The default video height of 480 sets the screen-share frame height; the width is derived
     * from it in toggleScreenShare.
     */
    public int videoHeight = 480;
    private int frameRate = 30;
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private float zoomLevel = 0.0F;
    private boolean isTrackerLoaded = false;
    private boolean arEnabled = false;
    private boolean isLocalVideoOn;
    public boolean autoConnect;
    public boolean cancelPicture;
    private int cameraId;
    public boolean accessibilityCheckPending;
    private int frameWidth;
    public boolean hasPendingCall;
    private int frameHeight;

    /**
     * The photo is saved only when the context is a StreamActivity and cancelPicture is not set at
     * the time the picture arrives.
     */
    public static class CameraPictureCallback implements Camera.PictureCallback {
        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            if (context instanceof StreamActivity) {
                if (!((StreamActivity) context).cancelPicture) {
                    ((StreamActivity) context).savePhoto(bytes);
                }
            }
        }
    }

    public static class AutoFocusCapture implements Camera.AutoFocusCallback {
        private final android.hardware.Camera camera;
        private final Context context;

        public AutoFocusCapture(Context context, android.hardware.Camera camera) {
            this.camera = camera;
            this.context = context;
        }

        public static void startAutoFocus(AutoFocusCapture capture) {
            capture.requestAutoFocus();
        }

        /**
         * If autoFocus throws, the exception is dropped and no picture is taken.
         */
        private void requestAutoFocus() {
            try {
                this.camera.autoFocus(this);
            } catch (Exception localException) {
            }
        }

        @Override
        public void onAutoFocus(boolean paramBoolean, android.hardware.Camera camera) {
            try {
                camera.takePicture(null, null, paramBoolean ? new StreamActivity.CameraPictureCallback(this.context) : new StreamActivity.CameraPictureCallback(this.context));
            } catch (Exception localException) {
                String str = "Problems taking a picture; reason: " + localException.getMessage();
            }
        }
    }

    public interface FileWriter {
        void write(File file, FileOutputStream fileOutputStream) throws Exception;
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
                    if (sessionHelper.isDisplayStarted()) {
                        sessionHelper.stopCapture();
                        if (toolbar != null) {
                            toolbar.getToggleScreenShareBtn().setEnabled(false);
                        }
                        startActivityForResult(projectionManager.createScreenCaptureIntent(), 4);
                    } else {
                        setScreenShareActive(false);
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
            sessionHelper = new ScreenShareCapturer(this, projection, videoWidth, videoHeight, displayInfo.getDensityDpi(), frameRate);
            orientationListener = new ScreenOrientationListener();
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            showMessage(getString(R.string.screen_share_initializing));
            setProgressVisible(true);
            // The screen publisher carries video only; audio stays on the main publisher.
            Publisher publisher = new Publisher.Builder(this).capturer(sessionHelper).audioTrack(false).name("androidScreenSharing").build();
            publisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
            ZaltaRoApplication.getInstance().setSecondPublisher(publisher);

            // From API 23 the overlay needs a runtime grant. Without it, code 7
            // (REQUEST_OVERLAY_PERMISSION) is requested and no overlay is added here. Below API 23
            // there is no runtime check, so the overlay is added directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    // 7 is REQUEST_OVERLAY_PERMISSION.
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 7);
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

            this.chatController.setRunning(false, null);
            this.chatController.setVisibility(View.GONE);

            // The camera stream is stopped and its view hidden only when no call is active. During
            // an active call the camera publisher keeps running next to the screen share.
            if (!hasActiveCall()) {
                pauseTracking();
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
            // the publisher view or chatController again while still attached would throw.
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

            this.chatController.setIncomingVideoStream(false);

            // chatController is added after the publisher view with the same params, so it draws
            // on top and lines up with the video.
            videoContainer.addView(this.chatController, videoParams);

            // Toolbar and seek bar are restored only while online or in an active call. Annotation
            // and zoom state read before the views were cleared are reapplied here.
            if (toolbar != null && (isOnline || ZaltaRoApplication.getInstance().isCallActive())) {
                setSeekBarVisible(isMeasuring);
                setToolbarVisible2(true);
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

    private void setToolbarVisible2(boolean isVisible) {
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
            statusText2.setTextColor(Color.RED);
            showMessage(getString(R.string.connectionFailed));
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resumeStreaming();
                }
            }, 3000);

        } else if (callWrapper.getError() != null) {
            statusText2.setTextColor(Color.RED);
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
            toggleChat();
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
                getEvvivoRenderer().enableDrawing();
            } else {
                this.bottomBar.setVisibility(View.VISIBLE);
                getEvvivoRenderer().setDrawingEnabled(false);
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
    private void setMeasureMode2(boolean isMeasureMode) {
        if (this.measureMode != isMeasureMode) {
            runOnUiThread(this::enterFullscreen);
            pauseTracking();
            VideoSource renderer = getVideoRenderer();
            if (renderer instanceof LocalVideoSource) {
                renderer.onPause();
                ((LocalVideoSource) renderer).resetBounds();
            }
            stopPublishingVideo();
            this.measureMode = isMeasureMode;
            // The argument is true only when leaving measure mode with AR off.
            updateOrientation(!isMeasureMode && !this.arEnabled);
            // Entering measure mode in portrait only sets audioEnabled2. Every other case rebuilds
            // the publisher right away.
            if (isMeasureMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.audioEnabled2 = true;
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
    public static boolean isValid(StreamActivity streamActivity) {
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

        ModelBase user = ZaltaRoApplication.getInstance().getUser();

        // The user id is the sender id the adapter compares against to pick outgoing or incoming
        // holders.
        chatAdapter = new ChatMessageAdapter(user.getId(), holders, imageLoader);

        MessagesListAdapter.OnMessageViewClickListener<ChatMessage> listener = this::onMessageClick;
        chatAdapter.registerViewClickListener(R.id.imageOverlay, listener);
        chatAdapter.registerViewClickListener(com.google.android.material.R.id.image, listener);
        chatAdapter.setOnMessageLongClickListener(this::copyMessageText);

        messagesList.setAdapter(chatAdapter);

        // Messages already held are replayed so a rebuilt adapter keeps the chat history.
        if (this.chatMessages != null) {
            chatAdapter.addToEnd(this.chatMessages, false);
        }

        attachButton.setOnClickListener(this::onToggleClick);
        if (theme != null) {
            theme.applyButtonStateStyling(attachButton, themeColors);
        }
    }

    private void sendAnalyticsParams() {
        // Values are sent as strings. Any orientation other than landscape is reported as
        // portrait.
        sendSignal2("arEnabled", arEnabled ? "1" : "0");
        sendSignal2("screenorientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        sendSignal2("app", "ANDROID");
    }

    private void invalidateSubscriber() {
        chatController.invalidate();
    }

    /**
     * The first call only sets isLocalVideoOn and returns true, without resuming the session.
     * Later calls resume the session unless screen sharing is active, and return false.
     */
    private boolean resumeViews() {
        if (chatController != null) {
            chatController.resumeView();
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
    public static boolean forwardStatusText2(StreamActivity streamActivity, boolean captured) {
        streamActivity.callRequestCancelled = captured;
        return captured;
    }

    public static void showPicture(StreamActivity streamActivity, Picture picture) {
        streamActivity.handlePictureReceived(picture);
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
                        ZaltaRoApplication.getInstance().setDisplay(display);
                        StreamHudPresentation presentation = new StreamHudPresentation(ZaltaRoApplication.getInstance(), display);
                        setSettingsListener(presentation);
                        presentation.show();
                        // The receiver may still be null at this point, in which case voice
                        // commands are not registered.
                        StreamVoiceCmdReceiver receiver = voiceCmdReceiver;
                        if (receiver != null) {
                            receiver.register();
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

    private void onFlashClick(View view) {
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
    public static boolean setMediaSaved(StreamActivity streamActivity, boolean isCaptured) {
        streamActivity.isAppLinkLaunch = isCaptured;
        return isCaptured;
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
        streamActivity.sendSignal2(key, value);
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
}
