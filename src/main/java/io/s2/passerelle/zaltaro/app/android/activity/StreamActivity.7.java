package io.s2.passerelle.zaltaro.app.android.activity;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;

import c.e.a.f_2;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.tellatec.smartglass.core.TouchEvent;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.skydoves.balloon.Balloon;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.evvivo.NativeStartupConfiguration;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.opengl.shapes.SurfaceRectangle;
import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.VideoSource;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.capture.CameraSelector;
import app.capture.CaptureFormat;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.ExifRotation;
import app.util.FontUtils;
import app.util.KeyboardHeightListener;
import app.util.SoundPlayer;
import app.util.StreamHudPresentation;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.ChatDocument;
import io.s2.passerelle.zaltaro.app.android.bean.ChatImage;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.ChatVideo;
import io.s2.passerelle.zaltaro.app.android.bean.HistoryEntry;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Call screen that also acts as the session, signal, publisher, annotation, AR tracker and chat
 * input listener, so all of those callbacks land on this one instance.
 */
public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener,
        Session.SignalListener, Session.ConnectionListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener,
        AnnotationListener, KeyboardHeightListener, ExternalRendering, InstantTrackerListener, ObjectTrackerListener,
        MessageInput.InputListener, MessageInput.AttachmentsListener {

    public static final int DEFAULT_STEPS = 4;

    public static final String CONNECTION_STOPPED = "connectionStopped";

    private Theme theme;
    private Theme.Colors themeColors;
    private Typeface iconTypeface;
    private String encodedImage;

    private NotificationManager notificationManager;
    private LinearLayout controlsLayout;
    private RelativeLayout chatLayout;
    private ImageView chatBadge;
    private ImageButton attachButton;
    public MessageInput messageInput;
    private SimpleExoPlayer exoPlayer;
    private ChatMessageAdapter chatAdapter;
    private MessagesList messagesList;

    private SeekBar seekBar;
    private boolean arEnabled = false;
    private OrientationListener orientationListener;
    private LinearLayout bottomBar;
    private boolean hasChannels;
    public SharedPreferences preferences;
    private TextView statusText2;
    private String documentUrl;
    private String documentDescription;
    private String videoUrl;
    private String imageUrl;
    public WebView webView;
    public PDFView pdfView;

    private TouchEvent.Callback touchCallback;
    private int videoWidth;
    private int videoHeight;
    private ArView chatController;
    private ServiceManager serviceManager;
    private ServiceManager boundServiceManager;
    private BroadcastReceiver callReceiver;
    public RelativeLayout rootLayout;
    private CallWrapper callWrapper;
    private EvvivoSDK evvivoSdk;
    private FrameInputPluginModule frameInputModule;
    private InstantTracker instantTracker;
    private SoundPlayer alertPlayer;
    private CountDownTimer sessionTimer;
    private CountDownTimer autoHideTimer;
    private int frameRate = 30;
    private final boolean isTablet;
    private final Handler handler;
    private final Runnable hideControlsRunnable;
    private boolean wasPaused;

    public boolean showingDocument;
    public boolean videoPlaying;
    public boolean showingImage;
    public boolean callEnded;
    public boolean chatOpen;
    public boolean zoomEnabled;
    public boolean speakerEnabled;
    private boolean microphoneActive;
    private boolean playbackPaused;
    private boolean sharingActive;
    private boolean demoMode;
    private boolean videoMuted;
    private boolean hasPendingCall;
    private boolean hasPendingPhoto;

    public interface FileWriter {
        void write(File file, FileOutputStream out) throws Exception;
    }

    private List<ChatMessage> unreadMessages;
    private String mimeType;
    private boolean addingAttachment;
    private CountDownTimer hideTimer;
    private ImageButton flashlightButton;
    private CountDownTimer freezeFrameTimer;

    private Balloon helpBalloon;

    private String documentFileName;

    private SoundPlayer chatBeepPlayer;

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

        createInstantTracker2();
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
                    if (!StreamActivity.isStreamActive(StreamActivity.this)) {
                        StreamActivity.updateRotation(StreamActivity.this, progress, false);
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
            ((VideoRenderer) getVideoRenderer()).zoom(Math.min(chatController.getZoomLevel() + steps, 10f));
        } else {
            if (showingPDF) {
                if(pdfView.getZoom() < pdfView.getMaxZoom()) {
                    pdfView.zoomWithAnimation(Math.min(pdfView.getZoom()  + steps, pdfView.getMaxZoom()));
                }
            } else if(showingWebPage) {
                webView.zoomIn();
            } else if (getCurrentZoom() < getMaxZoomLevel2()) {
                // Camera zoom is truncated to whole levels, e.g. current 3, steps 4, max 5 gives
                // 5. In headset mode the result is never below 2.
                final float zoomFactor = (int)Math.min((float) getCurrentZoom() + steps, getMaxZoomLevel2());
                resetRenderSize(DeviceInfo.isHeadsetMode() && zoomFactor < 2 ? 2 : (int)zoomFactor);
            }
        }
    }

    /**
     * Annotation zoom never goes below 1 and PDF zoom never below the view's minimum.
     */
    public void zoomOut(float steps, boolean annotating, boolean showingPDF, boolean showingWebPage) {
        if (annotating) {
            ((VideoRenderer) getVideoRenderer()).zoom(Math.max(chatController.getZoomLevel() - steps, 1f));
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
                    if (helpBalloon != null && helpBalloon.V()) {
                        helpBalloon.w();
                        dismissBalloon();
                    }
                    final String message = payload;
                    helpBalloon = new Balloon.a(this)
                            .o(c.e.a.d_2.BOTTOM)
                            .r(10).k(c.e.a.c_2.ALIGN_BALLOON)
                            .b1(Integer.MIN_VALUE)
                            .Y0(30f).E(10f)
                            .e(0.8f)
                            .R0(message.length() > 60 ? message.substring(0, 60) + "..." : message)
                            .W0(true)
                            .S0(theme.getColor()).v(theme.getBackgroundColor())
                            .G(true)
                            .r0(v -> onCaptureClick(v))
                            .t0(this::dismissBalloon)
                            .v0(v -> onInfoClick(v))
                            .z(f_2.ELASTIC)
                            .H0(10).e0(false)
                            .u(4000L)
                            .a();
                    helpBalloon.E0(statusText2);
                    helpBalloon.x(4000L);
                }
            }

            chatAdapter.addToStart(chatMessage, true);
            // Compares references, so only the same User instance as the application's current
            // user counts as one's own message and skips the beep and badge.
            if (chatMessage.getUser() != ZaltaRoApplication.getInstance().getUser()) {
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
            return ((EvvivoVideoRenderer) chatController.getVideoRenderer()).getSurfaceRectangle();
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
            HistoryEntry entry = new HistoryEntry(ZaltaRoApplication.getInstance().getUser(), "Photo", picture.getFilename());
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

    public BaseVideoCapturer getCapturer2() {
        BaseVideoCapturer cameraCapturer = ZaltaRoApplication.getInstance().getVideoCapturer();
        // When no capturer exists yet, capture is started, but this call still returns null, so
        // callers take their fallback path.
        if (cameraCapturer == null) {
            startCapture2();
        }
        return cameraCapturer;
    }

    public int getCurrentZoom() {
        BaseVideoCapturer cameraCapturer = getCapturer2();
        if (cameraCapturer instanceof CaptureFormat) {
            // In AR mode the zoom comes from the frame input module rather than the camera
            // capturer.
            if (arEnabled && frameInputModule != null) {
                return frameInputModule.getZoom();
            }
            return ((CaptureFormat) cameraCapturer).getZoom();
        }
        // -1 means no zoom-capable capturer.
        return -1;
    }

    public List<Integer> getFrameIndices() {
        BaseVideoCapturer cameraCapturer = getCapturer2();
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

        statusText2.setText(message);
        controlsLayout.bringToFront();

        statusText2.bringToFront();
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
        if (chatController != null) {
            return chatController.getVideoRenderer();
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
            BaseVideoCapturer videoCapturer = getCapturer2();
            return videoCapturer instanceof CameraSelector && ((CameraSelector) videoCapturer).isTorchOn();
        }
    }


    public void updateFlashButton() {
        // The button is shown only when flash is reported, and this method never hides it again.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) || DeviceInfo.isM300Device()) {
            BaseVideoCapturer videoCapturer = getCapturer2();
            if(videoCapturer instanceof CameraSelector) {
                if ((isInEvvivoMode() && evvivoSdk != null) ? frameInputModule.hasFlash() : ((CameraSelector) videoCapturer).hasFlash()) {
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
        if (showingDocument && documentUrl != null) {
            sendDocument(documentUrl, documentDescription);
            return;
        }
        if (videoPlaying && videoUrl != null) {
            fetchMedia(videoUrl);
            return;
        }
        if (showingImage && imageUrl != null) {
            fetchImageBytes(imageUrl);
        }
    }
}
