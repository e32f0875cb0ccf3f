package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Connection;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.tokbox.android.otsdkwrapper.wrapper.OTAcceleratorSession;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.remote.support.android.core.common.rendering.BasicVideoSource;
import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.VideoSource;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.MessageFactory;
import app.util.TiltDetector;
import app.capture.CameraSelector;
import app.capture.CameraSource;
import app.capture.CaptureFormat;
import app.capture.TellatecVideoCapturer;
import app.capture.ZoomControl;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import io.s2.passerelle.zaltaro.app.android.service.ScreenSharingService;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that runs the streaming session: it publishes local video, shows remote streams, and
 * drives annotation, chat, screen sharing and Evvivo AR tracking through the listener interfaces
 * it implements.
 */
public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener,
        Session.SignalListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener,
        AnnotationListener, KeyboardHeightListener, ExternalRendering, InstantTrackerListener,
        ObjectTrackerListener, MessageInput.InputListener, MessageInput.AttachmentsListener,
        Session.ConnectionListener {

    public static final String LOW_PROFILE = "io.supportsquare.passerelle.zaltaro/low";

    private SeekBar seekBar;
    private String apiKey;
    public WebView webView;
    private boolean basicRendering;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    private ChatMessageAdapter chatAdapter;
    public MessageInput messageInput;
    private CountDownTimer freezeFrameTimer;
    private String imageFileName;
    private ImageButton attachButton;
    public boolean annotationLayoutShown;
    private ArView chatController;
    private SimpleExoPlayer exoPlayer;
    public boolean chatOpen;
    private DefaultDataSourceFactory dataSourceFactory;
    private String mimeType;
    private MainToolbar toolbar;
    public PDFView pdfView;
    private DefaultScrollHandle scrollHandle;
    private TiltDetector audioController;
    private ProgressBar progressBar;
    private boolean addingAttachment;
    private Theme.Colors themeColors;
    private Theme theme;
    private boolean annotating;
    public SharedPreferences preferences;
    private ServiceManager serviceManager;
    private int lastMessageIndex;
    private ServiceManager backupServiceManager;
    private ServiceManager screenShareService;
    private boolean autoConnect;
    private ServiceManager callServiceManager;
    public DeviceInfo.ScreenSize displayInfo;
    private RelativeLayout videoContainer;
    private BroadcastReceiver callReceiver;
    private CallWrapper callWrapper;
    private RelativeLayout bottomLayout;
    private EvvivoSDK evvivoSdk;
    private FrameInputPluginModule frameInputModule;
    private TextView statusText;
    private RenderExtension renderExtension;
    private InstantTracker instantTracker;
    private TextView statusText2;
    private boolean measureMode;
    private boolean cameraMuted;
    private ObjectTracker objectTracker;
    private ImageButton cameraButton;
    private boolean forwarding;
    private ImageButton micButton;
    private LinearLayout bottomBar;
    private ImageButton captureButton;
    private Uri appLinkUri;
    private ImageButton switchCameraButton;
    public boolean audioEnabled3;
    private MediaProjectionManager projectionManager;
    private boolean screenSharing;
    private CountDownTimer reconnectTimer;
    private OrientationListener callbackHandler;
    private ArView annotationsView;
    public int videoHeight = 480;
    private int frameRate = 30;
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private boolean isTrackerLoaded = false;
    private boolean arEnabled = false;
    private final boolean isDemoMode;
    private boolean startedWithContact;
    public boolean hasPendingPhoto;
    public boolean hasPendingCall;
    private boolean connectionLost;
    public boolean cancelPicture;
    public boolean recording;
    private int frameWidth;
    public boolean accessibilityCheckPending;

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
                    activity.handlePicture(data);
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
            resetRenderSize(getMaxZoomLevel2());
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
            pauseTracking();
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

                sendSignal2("framesize", object.toString());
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
            sendSignal2("otConnectionDeclined", null);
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
        resetUi();

        showMessage(null);

        setProgressVisible(false);

        BaseVideoCapturer capturer = getCapturer2();

        if (capturer instanceof CameraSource && ((CameraSource) capturer).hasCameras()) {
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setImageResource(R.drawable.ic_switch_camera);
            cameraButton.setOnClickListener(v -> onMuteClick(v));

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
                && (!(getCapturer2() instanceof TellatecVideoCapturer) || DeviceInfo.isHeadsetMode())) {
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
                    Message msg = MessageFactory.obtainMessage(1000, callWrapper);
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
            micButton.setOnClickListener(v -> onFlashClick(v));

            if (theme != null) {
                theme.applyButtonStateStyling(micButton, themeColors);
            }
        } else {
            if (theme != null) {
                theme.applyDefaultButtonStyling(micButton, true, true, themeColors);
            }
        }

        if (captureButton != null) {
            // Capture stays disabled when going online, although the button is shown further down.
            captureButton.setEnabled(false);
        }

        if (toolbar != null) {
            setToolbarVisible2(true);
            toolbar.resetToPointerTool();
        }

        micButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);

        setOverlayVisible(true);

        // reset the max progress
        if (capturer instanceof CaptureFormat && seekBar != null) {
            setMaxProgress(getMaxZoomLevel2());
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
        videoContainer.addView(chatController, params);

        // do not show border
        videoContainer.setBackgroundDrawable(null);

        // bring container to front
        videoContainer.bringToFront();

        setToolbarVisible2(true);

        toolbar.setFreezeSelected(audioEnabled3);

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
        if (chatController != null) {
            chatController.setKeyboardHeight(height);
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
                    showStream(subscriber.getStream());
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

        if (statusText2 != null) {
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

        if (chatController != null) {
            chatController.setVisibility(View.GONE);
        }

        setToolbarVisible2(false);
        setOverlayVisible(false);
        setSeekBarVisible(false);

        if (getSession() != null) {
            disconnect2();
        } else {
            finish();
            StreamActivity.callSuperBackPressed(this);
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
        if (!"ANDROID".equals(appName) && chatController.isFreezeAllowed()
                && !isSharingActive()) {
            onRecordingChanged(true);
            chatController.applyAction(ArView.FrameAction.TOGGLE_FREEZE_FRAME,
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

            toolbar.setFreezeSelected(audioEnabled3);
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
            chatController.getToolbar().setReadOnly(false);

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

        if (isCallActive()) {
            onConnected(getSession());

            setupPublisherRenderer();

            goOnline();
        } else if (hasActiveCall()) {
            onConnected(getSession());

            onParticipantAdded(ZaltaRoApplication.getInstance().getAddParticipant());

            // The subscriber stream is reattached only when zoom is off and no stream is stored in
            // the application.
            if (!isZoomEnabled() && ZaltaRoApplication.getInstance().getStream() == null) {
                SubscriberKit subscriber = getCurrentSubscriber();
                if (subscriber != null) {
                    showStream(subscriber.getStream());
                }
            }
        }

        showOverlay();

        restorePendingContent();
    }

    /**
     * In AR mode the Evvivo frame input is reset instead of switching the capturer. Without a
     * CameraSource only the voice commands and the activity entry are refreshed.
     */
    public void switchCamera() {

        // get capturer
        BaseVideoCapturer capturer = getCapturer2();

        if (capturer instanceof CameraSource) {
            CameraSource cameraSource = ((CameraSource) capturer);

            // The video is unpaused first when audioEnabled3 is set.
            if (audioEnabled3) {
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
                restorePublisherLayout();
            }
        } else if (toolbar != null) {
            // hide the soft keyboard
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null && getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        chatController.setActive(false, null);

        if (hasActiveCall() && !"ANDROID".equals(getCallWrapper().getApp())) {
            if (isSharingActive()) {
                setVideoPaused(false, false);
            }
            chatController.applyAction(ArView.FrameAction.TOGGLE_FREEZE_FRAME,
                    String.valueOf(false));
        }

        if (DeviceInfo.isEmbt3Device()) {
            chatController.resetView();
            videoContainer.setBackgroundResource(R.drawable.white_border_black_background);
        }

        sendActivityEntry("done annotating");
        announceVoiceCommands();
    }
}
