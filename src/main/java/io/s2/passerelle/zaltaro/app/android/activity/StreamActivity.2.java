package io.s2.passerelle.zaltaro.app.android.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.tellatec.smartglass.core.TouchEvent;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.skydoves.balloon.Balloon;
import com.stfalcon.chatkit.messages.MessageInput;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTrackerListener;

import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.SubscriptionObserver;
import app.util.ChatMessageAdapter;
import app.util.UriPathUtils;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import app.util.DeviceInfo;
import app.util.ImageFiles;
import app.util.MessageFactory;
import app.capture.CaptureCallbacks;
import app.capture.TellatecVideoCapturer;
import app.capture.ScreenShareCapturer;
import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.service.SecurityService;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

public class StreamActivity extends AbstractBaseActivity
        implements Session.SessionListener, Session.SignalListener, PublisherKit.PublisherListener,
        SubscriberKit.VideoListener, AnnotationListener, KeyboardHeightListener,
        ExternalRendering, InstantTrackerListener, ObjectTrackerListener,
        MessageInput.InputListener, MessageInput.AttachmentsListener,
        Session.ConnectionListener {

    public MessageInput messageInput;
    public boolean chatOpen;
    public boolean audioEnabled;
    public WebView webView;
    public PlayerView playerView;
    public PDFView pdfView;
    public RelativeLayout overlayContainer;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    public boolean hasPendingUrl;
    public boolean cameraMuted;
    public boolean cancelPicture;
    public boolean accessibilityCheckPending;
    public SharedPreferences preferences;
    public DeviceInfo.ScreenSize displayInfo;
    public static class CameraPictureCallback implements Camera.PictureCallback {
        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (context instanceof StreamActivity) {
                StreamActivity streamActivity = (StreamActivity) context;
                if (!streamActivity.cancelPicture) {
                    streamActivity.savePhoto(data);
                }
            }
        }
    }

    public static class AutoFocusCapture implements Camera.AutoFocusCallback {
        private final Camera camera;
        private final Context context;

        public AutoFocusCapture(Context context, Camera camera) {
            this.camera = camera;
            this.context = context;
        }

        public static void startAutoFocus(AutoFocusCapture focusCapture) {
            focusCapture.requestAutoFocus();
        }

        private void requestAutoFocus() {
            try {
                camera.autoFocus(this);
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            try {
                camera.takePicture(null, null, focused ? new CameraPictureCallback(context) : new CameraPictureCallback(context));
            }
            catch (Exception e) {
                String message = "Problems taking a picture; reason: " + e.getMessage();
            }
        }
    }


    public interface FileWriter {
        void write(File file, FileOutputStream fos) throws Exception;
    }

    public static final int DEFAULT_STEPS = 4;
    public static final String DEFAULT_CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/default"; //$NON-NLS-1$

    private MainToolbar toolbar;
    private NotificationManager notificationManager;
    private boolean hasChannels;


    private TextView statusText;
    private RelativeLayout videoContainer;
    private RelativeLayout overlayLayout;
    private RelativeLayout bottomLayout;
    private ImageButton micButton;
    private ImageButton attachButton;

    private Balloon helpBalloon;

    private RelativeLayout chatLayout;
    private ChatMessageAdapter chatAdapter;

    private Camera camera;

    private ServiceManager serviceManager;
    private ServiceManager backupServiceManager;
    private ServiceManager callServiceManager;
    private DefaultScrollHandle scrollHandle;
    private TouchEvent.Callback touchCallback;

    private KeyboardHeightPopup connectionMonitor;

    private int displayMode;
    private int retryCount;
    private int currentZoom;
    private int cameraFacing2;
    private String encodedImage;
    private String documentFileName;
    private boolean annotating;
    private boolean startedWithContact;
    private boolean wasInBackground;
    private boolean isAppLinkLaunch;
    private ScreenShareCapturer screenShareService;
    private boolean callRequestCancelled;

    private String appLinkToken;
    private String pendingMessage;
    private Uri appLinkUri;

    private Theme.Colors themeColors;
    private int frameRate = 30;

    private boolean addingAttachment;

    private RatingBar ratingBar;


    private CountDownTimer hideTimer;

    private CountDownTimer reconnectTimer;

    private final boolean isDemoMode;

    private SimpleExoPlayer exoPlayer;
    private DefaultDataSourceFactory dataSourceFactory;

    private EvvivoSDK evvivoSdk;
    private ArView arView;
    private RenderExtension renderExtension;
    private InstantTracker instantTracker;
    private boolean isInstantModeEnabled = false;

    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private float zoomLevel = 0.0F;


    private void setFrameRate(int fps) {
        String message = "Change FPS to: " + fps;
        frameRate = fps;

        if (getVideoRenderer() instanceof  EvvivoVideoRenderer) {
            ((EvvivoVideoRenderer) getVideoRenderer()).setFps(fps);
        }
        final BaseVideoCapturer capturer = getCapturer();
        if (capturer instanceof CaptureCallbacks) {
            ((CaptureCallbacks) capturer).setFps(fps);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (screenShareService != null) {
                screenShareService.setFps(fps);
            }
        }
    }

    private void onPreviewLayoutChanged(final View v, int left, int top, int right,
                                        int bottom,
                                        int oldLeft, int oldTop, int oldRight, int oldBottom) {


            currentZoom = v.getWidth();
            cameraFacing2 = v.getHeight();
            if (webView.getVisibility() == View.VISIBLE) {
                renderImagePreview();
            }

    }

    private void showPdf(byte [] bytes) {
        if (cameraMuted) {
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

    public static int setImageHeight(StreamActivity streamActivity, int height) {
        streamActivity.retryCount = height;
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
                showInvalidLinkError();
                return false;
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
                        getServiceManager(StreamActivity.this).send(msg);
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

        if(displayMode / ((double) currentZoom) < retryCount / ((double) cameraFacing2)){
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
                StreamActivity.this::hideControls, 500);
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
            attachButton.setSelected(true);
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
                startActivityForResult(activityIntent, 2);
                return true;
            }
            return handleAppLink(appLinkUri);
        }
        return false;
    }

    private void scrollContent(int x, int y) {
        if (audioEnabled && overlayContainer.getVisibility() == View.VISIBLE) {
            ((VideoRenderer) getVideoRenderer()).pan(x, y);
        } else if (cameraMuted && pdfView.getVisibility() == View.VISIBLE && pdfView.getPageCount() > 0) {
            pdfView.moveRelativeTo(-x, -y);
        } else if (hasPendingUrl && webView.getVisibility() == View.VISIBLE) {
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
            resetVideoViewSize();
        } else {
            showStream(getCurrentSubscriber().getStream());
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
                fileReady = true;
            }
            if (fileReady) {
                sendPicture(file);
                return;
            }
        }
        showOverlay();
    }



    private void onInfoClick(View view) {
        showInfo();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void openCamera() {
        runOnUiThread(this::showLoading);
        final int cameraId = ((CaptureCallbacks) getCapturer()).getCameraIndex();
        if (DeviceInfo.isHeadsetMode()) {
            runOnUiThread(this::setEnhanceIcon);
            ((TellatecVideoCapturer) getCapturer()).takeStillPhoto();
            return;
        }
        if (!hasActiveCall()) {
            pauseTracking();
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
            Toast.makeText(this, getString(R.string.toast_no_camera), Toast.LENGTH_LONG).show();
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
            disconnect2();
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
                    if (aBoolean && getSessionFor(StreamActivity.this) != null) {
                        setPhotoPending(StreamActivity.this, true);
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

    private void togglePlaneOrientation(View view) {
        if (zoomLevel == 0.0F) {
            zoomLevel = 90.0F;
        } else {
            zoomLevel = 0.0F;
        }
        instantTracker.setTrackingPlaneOrientation(zoomLevel);
    }

}
