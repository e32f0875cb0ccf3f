package io.s2.passerelle.zaltaro.app.android.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.capture.CameraSelector;
import app.capture.CameraSwitcher;
import app.capture.TellatecVideoCapturer;
import app.capture.ScreenShareCapturer;
import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.MessageFactory;
import app.util.TiltDetector;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.DataItem;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import io.s2.passerelle.zaltaro.app.android.messaging.ClientCallState;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener, Session.SignalListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener,
        AnnotationListener, KeyboardHeightListener, ExternalRendering, InstantTrackerListener, ObjectTrackerListener, MessageInput.InputListener, MessageInput.AttachmentsListener, Session.ConnectionListener {

    public static final int REQUEST_CODE_CAMERA = 2;
    public static final int REQUEST_CODE_AUDIO_PERMISSIONS = 5;
    public static final int REQUEST_CODE_DRAW_OVERLAY = 7;
    public static final int REQUEST_CODE_SETTINGS = 15;
    public static final int REQUEST_CODE_SCAN_QR = 1;
    public static final String EXTRA_SHOW_CHAT = "showChat";

    private SeekBar seekBar;
    private TouchEvent.Callback touchCallback;
    public WebView pictureWebView;
    public StreamVoiceCmdReceiver voiceCommandReceiver;
    private ChatMessageAdapter chatAdapter;
    public MessageInput messageInput;
    private String pendingText;
    private RelativeLayout messageBox;
    private ImageButton messageButton;
    private int pendingCount;
    private ImageView unreadIndicator;
    public PlayerView playerView;
    private ArView arView;
    private SimpleExoPlayer player;
    public boolean messageBoxOpen;
    private RatingBar ratingBar;
    private MainToolbar toolbar;
    public PDFView pdfView;
    private DefaultScrollHandle scrollHandle;
    private boolean feedbackEnabled;
    private String sessionName;
    private TiltDetector tiltDetector;
    private boolean feedbackShown;
    private ProgressBar progressBar;
    private boolean chatInitialized;
    private List<ChatMessage> chatMessages;
    public SharedPreferences preferences;
    private ServiceManager serviceManager;
    private ServiceManager chatServiceManager;
    private boolean guestInvited;
    private ServiceManager callServiceManager;
    public DeviceInfo.ScreenSize screenSize;
    private RelativeLayout videoContainer;
    private boolean arInitialized;
    private CallWrapper currentCall;
    private boolean hudVisible;
    private RelativeLayout controlsLayout;
    private Camera camera;
    private int connectionCount;
    private LinearLayout progressLayout;
    private EvvivoSDK evvivoSdk;
    private FrameInputPluginModule frameInputModule;
    private TextView notificationLabel;
    private boolean publisherResetPending;
    private RenderExtension renderExtension;
    private boolean startedFromSplash;
    private InstantTracker instantTracker;
    private boolean startedFromContacts;
    private ImageButton flashlightButton;
    private boolean audioOnly;
    private boolean callAnswered;
    private ImageButton microphoneButton;
    private Uri pictureUri;
    private ImageButton endCallButton;
    public boolean videoPaused;
    private View callRequestView;
    private MediaProjectionManager projectionManager;
    private boolean screenSharing;
    private ScreenShareCapturer screenCapturer;
    private CountDownTimer countDownTimer;
    private CountDownTimer seekBarTimer;
    /**
     * Starts as Initializing, so the first toggle activates tracking.
     */
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private float zoomLevel = 0.0F;
    private boolean evvivoEnabled = false;
    private boolean sessionOpen = false;
    private final boolean headsetMode;
    private final Handler handler;
    public boolean showingImage;
    public boolean showingVideo;
    public boolean showingDocument;
    private boolean connectionStopped;
    public boolean ignorePictures;
    private final List<DataItem> dataItems;
    private int orientation;
    public boolean microphoneMuted;
    private List<ChatMessage> unreadMessages;
    public boolean userInteracted;
    private int safeInsetTop;

    public static class CameraPictureCallback implements Camera.PictureCallback {

        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Photos are handled only for a StreamActivity context. They are dropped while
            // ignorePictures is set.
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (activity.ignorePictures) {
                    return;
                }
                activity.savePhoto(data);
            }
        }
    }

    public void toggleMessageBox() {
        userInteracted = true;
        // The view's visibility, not messageBoxOpen, decides whether the box opens or closes.
        if( messageBox.getVisibility() == View.VISIBLE) {
            sendActivityEntry("message box closed");
            messageBox.setVisibility(View.GONE);
            messageBoxOpen = false;
            messageButton.setSelected(false);
        } else {
            sendActivityEntry("message box opened");
            messageBox.setVisibility(View.VISIBLE);
            messageButton.setSelected(true);
            messageBox.bringToFront();
            if (notificationLabel != null) {
                // Raised after the box so the label stays above it.
                notificationLabel.bringToFront();
            }
            messageBoxOpen = true;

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

            unreadIndicator.setVisibility(View.GONE);
        }
        announceVoiceCommands();
    }

    @Override
    public void finish() {
        super.finish();
        if (player != null) {
            // The player is stopped only while a video is shown, but it is always released.
            if(showingVideo) {
                player.stop();
            }
            player.release();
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
            setMeasureMode2(toolbar.isMeasureSelected());
        }
    }

    public void resetPdfPosition(boolean reset){
        if(reset) {
                pdfView.jumpTo(0);
        }
    }

    public void toggleFlashlight() {
        if (evvivoEnabled && evvivoSdk != null) {
            frameInputModule.reset();
            boolean torchOn = frameInputModule.isRunning();
            updateFlashlightButton(true, torchOn);
        } else {
            BaseVideoCapturer capturer = getCapturer2();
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
        BaseVideoCapturer capturer = getCapturer2();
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
            resetVideoViewSize();
            controlsLayout.bringToFront();
        } catch (Exception e) {
            Log.e("StreamActivity", "Error resetting publisher", e);
        }
    }

    public void setVideoPaused(boolean paused, boolean isDoubleClick) {

        this.videoPaused = paused;

        sendActivityEntry(paused ? "video paused" : "video resumed");

        // The frozen frame is cleared only when resuming outside Evvivo mode.
        if (!paused && !evvivoEnabled && arView != null) {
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

        BaseVideoCapturer capturer = getCapturer2();
        if (capturer != null) {
            // A CameraSwitcher pauses itself. Other capturers are stopped and restarted through
            // the publisher's capturer instead.
            if (capturer instanceof CameraSwitcher) {
                ((CameraSwitcher) capturer).setPaused(paused);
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
        pauseSession();
        // A no-arg Handler binds to the calling thread's looper, so this must be called on a
        // looper thread. Streaming stops 1000 ms after the session is paused.
        new Handler().postDelayed(() -> {
            stopStreaming();
        }, 1000);
    }

    public void acceptCall() {
        if (callRequestView != null) {
            callRequestView.setVisibility(View.GONE);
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
                while (pictureWebView.zoomOut()) ;
            } else {
                resetRenderSize(DeviceInfo.isHeadsetMode() ? 1 : 0);
            }
        }
    }

    public void toggleMediaView() {
        // Only the first set flag among image, video and document is toggled. Hiding the video
        // also stops playback, and showing it resumes playback.
        if (showingImage) {
            if (pictureWebView.getVisibility() == View.VISIBLE) {
                sendActivityEntry("hiding picture");
                pictureWebView.setVisibility(View.INVISIBLE);
                showInfoView(R.string.fa_icon_image);
            } else {
                sendActivityEntry("viewing picture");
                pictureWebView.setVisibility(View.VISIBLE);
                hideCallUi();
            }
        } else if (showingVideo) {
            if (playerView.getVisibility() == View.VISIBLE) {
                sendActivityEntry("hiding video");
                playerView.setVisibility(View.INVISIBLE);
                player.setPlayWhenReady(false);
                showInfoView(R.string.fa_icon_file_video_o);
            } else {
                sendActivityEntry("playing video");
                playerView.setVisibility(View.VISIBLE);
                player.setPlayWhenReady(true);
                hideCallUi();
            }
        } else if (showingDocument) {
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
        releaseHeadset();

        // Contacts is reopened only when started from there and no guest was invited. The splash
        // screen is reopened next, with the guest flag taken from the current user, if any.
        if (startedFromContacts && !guestInvited) {
            returnToContacts();
        } else if (startedFromSplash) {
            User user = ZaltaRoApplication.getInstance().getUser();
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
            microphoneButton.setImageResource(R.drawable.ic_mic_off);
            microphoneButton.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_unmute));
            microphoneButton.setSelected(true);
        } else {
            sendActivityEntry("microphone unmuted");
            microphoneButton.setImageResource(R.drawable.ic_mic);
            microphoneButton.setContentDescription(DeviceInfo.getCommandText(this, R.string.hf_commands_mute));
            microphoneButton.setSelected(false);
        }
    }

    public CallWrapper getCurrentCall() {
        return currentCall;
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
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                handleAppLink(pictureUri);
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
            ScreenShareCapturer capturer = screenCapturer;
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
        if (messageBox != null && messageBox.getVisibility() == View.VISIBLE) {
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
                showStream(getCurrentSubscriber().getStream());
            } else if (videoContainer != null) {
                PublisherKit pub = getPublisher();
                if (pub != null && pub.getView() != null && !screenSharing) {
                    if (evvivoEnabled && evvivoSdk != null) {
                        beginCallSetup();
                    } else {
                        resetVideoViewSize();
                    }
                }
            }

            // Orientation is signalled only while a session exists and hasActiveCall() is false.
            if (getSession() != null && !hasActiveCall()) {
                sendSignal2("screenorientation", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
            }

            initDisplayHelper();

            // Uses screenSize as refreshed by initDisplayHelper, so that call must come first.
            RelativeLayout.LayoutParams wikiLP = new RelativeLayout.LayoutParams(screenSize.getWidth(), screenSize.getHeight());
            wikiLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (pictureWebView != null) {
                pictureWebView.setLayoutParams(wikiLP);
            }

            // Hide and show the video again so that it is laid out for the new orientation
            if (playerView != null && showingVideo && playerView.getVisibility() == View.VISIBLE) {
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
            if (callRequestView != null) {
                callRequestView.setVisibility(View.VISIBLE);
                callRequestView.bringToFront();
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

            setToolbarVisible2(false);
            arView.setVisibility(View.GONE);

            if (screenSharing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setScreenSharing(false);
            }

            if (feedbackEnabled) {
                sendEvent(getString(R.string.connectionStopped), null, false, "connectionStopped");
            }

            // With feedback enabled, onDisconnected is invoked directly and the feedback dialog is
            // shown instead of calling disconnect2; disconnect2 is used only when feedback is off.
            if (feedbackEnabled) {
                onDisconnected(getSession());
                showFeedbackDialog(currentCall);
            } else {
                disconnect2();
            }

        }
    }
}
