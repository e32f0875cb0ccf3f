package io.s2.passerelle.zaltaro.app.android.activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.tellatec.smartglass.core.Headset;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.evvivo.EvvivoSDK;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.opengl.shapes.VideoRenderer;
import io.s2.passerelle.zaltaro.app.android.util.CallMonitor;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;
import app.util.MessageFactory;
import io.s2.passerelle.zaltaro.app.android.util.StatusUpdater;
import app.capture.CaptureFormat;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.Call;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.DataItem;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.s2.passerelle.zaltaro.app.android.bean.ModelBase;
import io.s2.passerelle.zaltaro.app.android.bean.Picture;
import io.s2.passerelle.zaltaro.app.android.bean.Settings;
import io.s2.passerelle.zaltaro.app.android.bean.Theme;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.enums.MediaType;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.service.UserService;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class StreamActivity extends AbstractBaseActivity implements Session.SessionListener,
        Session.SignalListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener, AnnotationListener,
        KeyboardHeightListener, ExternalRendering, InstantTrackerListener,
        ObjectTrackerListener, MessageInput.InputListener,
        MessageInput.AttachmentsListener, Session.ConnectionListener {

    public static final int MODE_CALL = 1;
    public static final int DEFAULT_STEPS = 4;
    public static final int MAX_VIDEO_QUALITY = 7;
    private SeekBar seekBar;
    private String pendingMessage;
    public WebView webView;
    private int displayMode;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    private String pictureUrl;
    private CallMonitor callMonitor;
    private String encodedImage;
    public MessageInput messageInput;
    private String imageFileName;
    private RelativeLayout chatLayout;
    private String pictureMimeType;
    private ImageButton attachButton;
    private ArView chatController;
    private SimpleExoPlayer exoPlayer;
    public boolean chatOpen;
    private RatingBar ratingBar;
    private MainToolbar toolbar;
    private String documentFileName;
    public boolean audioEnabled;
    private boolean connectionLost;
    private boolean screenSharing;
    private Theme.Colors themeColors;
    private Theme theme;
    public SharedPreferences preferences;
    private ServiceManager serviceManager;
    private ServiceManager backupServiceManager;
    private ServiceManager callServiceManager;
    private RelativeLayout previewLayout;
    private ServiceManager screenShareService;
    public DeviceInfo.ScreenSize displayInfo;
    private RelativeLayout videoContainer;
    private BroadcastReceiver callReceiver;
    public RelativeLayout overlayContainer;
    private CallWrapper callWrapper;
    private boolean isPaused;
    private RelativeLayout bottomLayout;
    private EvvivoSDK evvivoSdk;
    private RelativeLayout overlayLayout;
    private FrameInputPluginModule frameInputModule;
    private TextView statusText;
    private boolean isCallActive;
    private boolean isAppLinkLaunch;
    private boolean startedWithContact;
    private ImageButton cameraButton;
    private boolean isRejectClicked;
    private LinearLayout arLayout;
    private Uri appLinkUri;
    private ImageView enhanceIcon;
    private String encryptedStartCode;
    private ImageView overlayImage;
    public boolean audioEnabled3;
    private int orientation;
    private boolean keepSessionOnPause;
    private StatusUpdater statusUpdater;
    private CountDownTimer reconnectTimer;
    private CountDownTimer autoHideTimer;
    private ArView annotationsView;
    private boolean restoreVideoOnLayout = false;
    private boolean arEnabled = false;
    private final boolean isDemoMode;
    private final Handler handler;
    private final Runnable hideControlsRunnable;
    private boolean isFullscreen;
    private boolean sessionPaused;
    public boolean hasPendingUrl;
    public boolean videoPlaying;
    public boolean cameraMuted;
    private boolean isCameraOn;
    public boolean cancelPicture;
    private final List<DataItem> dataItems;
    public boolean autoConnect;
    private int frameWidth;
    private int frameHeight;
    private int cameraId;

    // Hands a still image taken by the camera to the activity unless it was cancelled
    public static class CameraPictureCallback implements Camera.PictureCallback {

        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        /**
         * The image is saved only when the callback was built with a StreamActivity and that
         * activity's cancelPicture is false. In every other case the bytes are dropped without
         * notice.
         */
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Context context = this.context;
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (!activity.cancelPicture) {
                    activity.savePhoto(data);
                }
            }
        }
    }

    public interface FileWriter {
        void write(File file, FileOutputStream stream) throws Exception;
    }

    private void adjustZoom(int progress, boolean adjustProgress) {
        // The incoming video renderer is zoomed only when audioEnabled is set and the overlay is
        // showing. Otherwise the zoom goes to the local capturer, and only if that capturer is a
        // CaptureFormat. If getMaxZoomLevel2() is 18, progress 9 gives 9/18*9+1 = 5.5x. Progress 0
        // gives 1x, and any progress at or past the maximum is clamped to 10x.
        if (audioEnabled && overlayContainer.getVisibility() == View.VISIBLE) {
            // Zoom the incoming video between 1x and 10x
            float zoom = Math.min(9.0F / getMaxZoomLevel2() * progress + 1.0F, 10.0F);
            ((VideoRenderer) getVideoRenderer()).zoom(zoom);
        } else {
            BaseVideoCapturer capturer = getCapturer2();
            if (capturer instanceof CaptureFormat) {
                if (audioEnabled3) {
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
            Presentation presentation = ZaltaRoApplication.getInstance().getPresentation();
            if (presentation != null) {
                presentation.dismiss();
                if (voiceCmdReceiver != null) {
                    voiceCmdReceiver.onDisplayClosed();
                }
            }
            headset.closeDisplay();
            ZaltaRoApplication.getInstance().setHeadsetPresentation(null);
            ZaltaRoApplication.getInstance().setHeadset(null);
            ZaltaRoApplication.getInstance().setHeadsetDisplay(null);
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
                    overlayImage.setVisibility(View.VISIBLE);
                    overlayImage.bringToFront();
                    // The photo gets 40% of the smaller screen side, truncated, e.g. 1080 / 2.5 =
                    // 432 px.
                    int size = (int) (displayInfo.getMinDimension() / 2.5);
                    Integer imageSize = size;
                    new ImageLoadTask(this, overlayImage, imageSize).execute(new String[]{url});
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
            connectToSession(this.callWrapper.getSessionId(), String.valueOf(this.callWrapper.getApiKey()),
                    this.callWrapper.getToken());
            sendSignal2("app", "ANDROID");
            startCallTimer();
        } else {
            CallWrapper current = this.callWrapper;
            if (current != null) {
                current.setCall(wrapper.getCall());
            } else {
                abortCall();
            }
        }
    }

    private void processStartCode(String code) {
        ModelBase user = ZaltaRoApplication.getInstance().getUser();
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
                abortCall();
                return;
            }
            // A missing "requester" key throws and is reported as an invalid code, the same as a
            // mismatch.
            if (!object.getString("requester").equals(user.getId())) {
                ExternalError error = new ExternalError();
                error.setMessage(getString(R.string.invalid_qr_code_for_user));
                ZaltaRoApplication.getInstance().setSessionError(error);
                abortCall();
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
            abortCall();
            return;
        }
        resetCallState();
        // The AR SDK is created here only once, when AR is enabled and no SDK exists yet.
        if (arEnabled && evvivoSdk == null) {
            setArMode(false);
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
        // for or in a call. Any other case goes straight to finishSession.
        if (ZaltaRoApplication.getInstance().isCallActive() && (isWaitingForCall() || hasActiveCall())) {
            stopCallTimers();
            setToolbarVisible2(false);
            setLocalVideoVisible(false);
            setSeekBarVisible(false);
            if (chatOpen) {
                toggleMessageBox();
            }
            User user = ZaltaRoApplication.getInstance().getUser();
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
                finishSession();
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
            if (DeviceInfo.isRealWear()) {
                ArrayList<String> list = new ArrayList<>(1);
                list.add(getString(R.string.feedback_commands_help));
                Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
                intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS", list);
                intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", getPackageName());
                sendBroadcast(intent);
                setupHiddenButtons(new View.OnClickListener() {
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
                    .setOnKeyListener((di, keyCode, event) -> onFeedbackKey(di, keyCode, event))
                    .setPositiveButton(R.string.feedback_confirm, (di, which) -> onFeedbackConfirmed(di, which))
                    .setNegativeButton(R.string.feedback_no_thanks, (di, which) -> onFeedbackDeclined(di, which))
                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            finishSession();
        }
    }

    private void onVideoLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                     int oldRight, int oldBottom) {
        // The restore runs once per request. The flag is cleared in finally, so a throwing restore
        // is not retried on every later layout pass.
        if (restoreVideoOnLayout) {
            try {
                restoreVideoLayout();
                videoContainer.setVisibility(View.VISIBLE);
                setProgressVisible(false);
            } finally {
                restoreVideoOnLayout = false;
            }
        }
    }

    private void resetLayout() {
        updateLayout(false, false, true);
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
        activity.setToolbarVisible2(visible);
    }

    private void onEndCallClick(View view) {
        confirmEndSession();
    }

    private void showProgress() {
        setProgressVisible(true);
    }

    private void pauseAr() {
        if (evvivoSdk != null) {
            arLayout.setVisibility(View.GONE);
            evvivoSdk.onPause();
            if (chatController != null) {
                chatController.pauseRendering();
            }
        }
    }

    public static void setMessageBoxVisible(StreamActivity activity, boolean visible) {
        activity.setMessageBoxVisible(visible);
    }

    /**
     * A code that was sent ends here. A null code or a failed send falls through to the
     * invalid-link error.
     */
    private void decryptStartCode() {
        String code = this.encryptedStartCode;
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
                showPicture(pictureUrl, pictureMimeType);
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
        if (chatController != null) {
            chatController.pauseRendering();
        }
        if (videoPlaying) {
            exoPlayer.setPlayWhenReady(true);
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

    public static TextView getStatusText(StreamActivity activity) {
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
                sendSignal2("arEnabled", "0");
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
                // controls stay above both.
                overlayContainer.addView(subscriber.getView(), parms);
                VideoRenderer renderer = (VideoRenderer) subscriber.getRenderer();

                chatController.setVideoRenderer(renderer);
                chatController.setIncomingVideoStream(true);
                chatController.setVisibility(View.VISIBLE);
                chatController.setWidth(parms.width);
                chatController.setHeight(parms.height);
                overlayContainer.addView(chatController, parms);

                overlayContainer.bringToFront();
                chatController.bringToFront();
                if (toolbar != null) {
                    setToolbarVisible2(true);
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
        relaunchSplash(ZaltaRoApplication.getInstance().getUser() != null);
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
        activity.handleScannedCode(code);
    }

}
