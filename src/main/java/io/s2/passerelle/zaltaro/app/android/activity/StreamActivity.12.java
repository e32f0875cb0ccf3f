package io.s2.passerelle.zaltaro.app.android.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.evvivo.EvvivoSDK;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTarget;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.ObjectTracker;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.opengl.shapes.RenderableObject;
import app.opengl.shapes.SurfaceRectangle;
import app.opengl.shapes.VideoRenderer;
import app.opengl.shapes.EvvivoVideoRenderer;
import app.util.ChatMessageAdapter;
import app.util.DeviceInfo;
import app.util.ImageFiles;
import app.util.KeyboardHeightListener;
import app.util.KeyboardHeightPopup;
import app.util.MessageFactory;
import app.util.StreamHudPresentation;
import app.util.TiltDetector;
import app.util.ViewUtils;
import app.capture.CameraSelector;
import app.capture.CaptureFormat;
import app.capture.TellatecVideoCapturer;
import app.capture.ScreenShareCapturer;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.CallRequest;
import io.s2.passerelle.zaltaro.app.android.bean.CallWrapper;
import io.s2.passerelle.zaltaro.app.android.bean.DataItem;
import io.s2.passerelle.zaltaro.app.android.bean.HistoryEntry;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.s2.passerelle.zaltaro.app.android.enums.CallStatus;
import io.s2.passerelle.zaltaro.app.android.enums.MediaType;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.s2.passerelle.zaltaro.app.android.evvivo.FrameInputPluginModule;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamActivity extends AbstractBaseActivity
        implements Session.SessionListener, Session.SignalListener,
        PublisherKit.PublisherListener, SubscriberKit.VideoListener, AnnotationListener,
        KeyboardHeightListener, ExternalRendering, InstantTrackerListener, ObjectTrackerListener,
        MessageInput.InputListener, MessageInput.AttachmentsListener, Session.ConnectionListener {

    public static final int DEFAULT_STEPS = 4;

    public static final int REQUEST_CAPTURE = 1;

    public static final String LOG_TAG = "StreamActivity";

    public static final String DEFAULT_CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/default";

    private SeekBar seekBar;
    private boolean measureMode;
    public StreamVoiceCmdReceiver voiceCmdReceiver;
    private int connectionCount;
    private MessagesList messagesList;
    private ChatMessageAdapter chatAdapter;
    private String encodedImage;
    public MessageInput messageInput;
    private String mediaFileName;
    private String imageDescription;
    private CountDownTimer disconnectTimer;
    private ArView annotationView;
    private SimpleExoPlayer exoPlayer;
    public boolean chatOpen;
    private String videoUrl;
    private MainToolbar toolbar;
    private String documentUrl;
    public boolean remoteVideoShown;
    private TiltDetector tiltDetector;
    private boolean startedWithContact;
    public SharedPreferences preferences;
    private ServiceManager serviceManager;
    private ServiceManager callServiceManager;
    private RelativeLayout videoContainer;
    private CallWrapper callWrapper;
    private int retryCount;
    private EvvivoSDK evvivoSdk;
    private RelativeLayout overlayLayout;
    private KeyboardHeightPopup keyboardHeightPopup;
    private FrameInputPluginModule frameInputModule;
    private boolean isAppLinkLaunch;
    private TextView saveMediaLabel;
    private boolean annotating;
    private InstantTracker instantTracker;
    private boolean autoConnect;
    private boolean forwarding;
    private ObjectTracker objectTracker;
    private ImageButton cameraButton;
    private ImageButton micButton;
    private Uri appLinkUri;
    private String pendingMessage;
    public boolean frozen;
    private int frameWidth;
    private MediaProjectionManager projectionManager;
    private boolean screenSharing;
    private ScreenShareCapturer screenShareCapturer;
    private CountDownTimer reconnectTimer;
    private OrientationListener orientationListener;
    private CountDownTimer autoHideTimer;
    private ArView secondaryAnnotationView;
    public int videoHeight = 480;
    private int frameRate = 30;
    private InstantTrackingState trackingState = InstantTrackingState.Initializing;
    private boolean isTrackerLoaded = false;
    private boolean arEnabled = false;
    private final boolean isDemoMode;
    public boolean showingImage;
    public boolean showingVideo;
    public boolean showingDocument;
    private boolean connectionLost;
    public boolean cancelPicture;
    private final List<DataItem> dataItems;
    public boolean muted;
    private int orientation;
    private int cameraId;

    /**
     * The picture is saved only when the context is a StreamActivity whose cancelPicture flag is
     * clear. Otherwise the data is dropped.
     */
    public static class CameraPictureCallback implements Camera.PictureCallback {
        private final Context context;

        private CameraPictureCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) context;
                if (!activity.cancelPicture) {
                    activity.savePhoto(data);
                }
            }
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // ignored
    }

    /**
     * The stream is removed whether it comes from the local publisher ending or from the session
     * dropping it.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        removeStream(stream);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        removeStream(stream);
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        CallRequest callRequest = ZaltaRoApplication.getInstance().getCallRequest();
        // A stream named after the technician of the pending call request is only handed to the
        // application and not subscribed here, unless the call is being forwarded. The early
        // return also skips resetAudioMode at the end.
        if (callRequest != null && StringUtils.equals(stream.getName(), String.valueOf(callRequest.getTechnicianId())) && !forwarding) {
            ZaltaRoApplication.getInstance().setStream(stream);
            return;
        } else {
            Subscriber subscriber = new Subscriber.Builder(this, stream).renderer(new VideoRenderer(this, stream.getStreamVideoType(), true)).build();
            getSession().subscribe(subscriber);

            // A stream becomes the main video if it carries video, or if this is an incoming call
            // that is not a "FORWARD" request. Every other stream is kept as an audio-only
            // subscriber.
            if (stream.hasVideo() || (isIncomingCall() && (callRequest == null || !"FORWARD".equals(callRequest.getAction())))) {
                ZaltaRoApplication.getInstance().getRemoteSubscribers().put(stream, subscriber);
                subscriber.setVideoListener(this);

                ZaltaRoApplication.getInstance().setSubscriber(subscriber);
                remoteVideoShown = true;

                if (tiltDetector != null) {
                    tiltDetector.start();
                }

                PublisherKit publisher = getPublisher();
                // On outgoing calls the remote video replaces the local view, so local publishing,
                // capture, AR processing and annotation rendering are paused and the container is
                // emptied before showStream adds the remote view.
                if (!isIncomingCall() && publisher != null) {
                    publisher.setPublishVideo(false);
                    BaseVideoCapturer capturer = publisher.getCapturer();
                    if (capturer != null) {
                        capturer.stopCapture();
                    }

                    if( evvivoSdk != null ) {
                        evvivoSdk.onPause();
                    }
                    annotationView.pauseRendering();
                    videoContainer.removeAllViews();
                }

                showStream(stream);
            } else {
                subscriber.setSubscribeToVideo(false);
                subscriber.setSubscribeToAudio(true);
                Map<Stream, Subscriber> subscribers = ZaltaRoApplication.getInstance().getSubscribers();
                subscribers.put(stream, subscriber);
                // Only the first audio-only subscriber on an outgoing call with recording off
                // triggers goOnline. Later subscribers, incoming calls and recorded calls never
                // do.
                if (subscribers.size() == 1 && !isRecordingEnabled()) {
                    if (!isIncomingCall()) {
                        goOnline();
                    }
                }
            }
        }
        // This runs after both subscribe branches, so audio routing is reset once the new
        // subscriber is attached.
        resetAudioMode();
    }

    @Override
    public boolean onSubmit(CharSequence text) {
        // Without a session nothing is sent and false is returned. Otherwise the text goes out as
        // a "text" signal, is added to the chat and is stored as a history entry. The keyboard is
        // then hidden.
        if (getSession() != null) {
            String message = text.toString();
            sendSignal("text", message);
            sendTextMessage(ZaltaRoApplication.getInstance().getUser(), message);
            sendMessageEntry(message);
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null) {
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
            // Hiding the keyboard can bring the system bars back, so immersive mode is restored.
            hideSystemUi();

            return true;
        }

        return false;
    }

    @Override
    public void onTargetsLoaded(ObjectTracker objectTracker) {
        // ignored
    }

    @Override
    public void onTracked(InstantTracker instantTracker, InstantTarget currentInstantTarget) {
        // Tracking results only apply when the annotation view renders through the AR renderer.
        // Every listed object takes the current target's view matrix.
        if( annotationView.getVideoRenderer() instanceof EvvivoVideoRenderer ) {
            EvvivoVideoRenderer vr = (EvvivoVideoRenderer) annotationView.getVideoRenderer();

            Collection<RenderableObject> objects = vr.listObjects();
            RenderableObject screenRect = vr.findObject("SurfaceRectangle");
            if( screenRect == null ) {
                // When the sink is listed under the name "SurfaceRectangle", the loop below
                // already updates it. Otherwise it must get the target's view matrix separately.
                getVideoSink().viewMatrix = currentInstantTarget.getViewMatrix();
            }
            for( RenderableObject obj : objects ) {
                obj.viewMatrix = currentInstantTarget.getViewMatrix();
            }
        }
    }

    @Override
    public void onTrackingStarted(InstantTracker instantTracker, InstantTarget currentInstantTarget) {
        // When tracking starts, the video sink is hidden and recoloured faint gray. The subscriber
        // view is then invalidated on the main thread through runOnUiThread.
        if( annotationView.getVideoRenderer() instanceof EvvivoVideoRenderer ) {
            SurfaceRectangle r = getVideoSink();
            r.setFaintGrayColor();
            r.setVisible(false);
            r.viewMatrix = currentInstantTarget.getViewMatrix();

            runOnUiThread(this::invalidateSubscriber);
        }
    }

    @Override
    public void onTrackingStopped(InstantTracker instantTracker) {
        // Once the tracker is loaded, a tracking stop ends the pending call. Before that, the sink
        // turns red and visible, and onTrackingLost runs. This happens only if the state was
        // Tracking and the connection has not been lost.
        if( isTrackerLoaded ) {
            runOnUiThread(this::endPendingCall);
        } else {
            if (annotationView.getVideoRenderer() instanceof EvvivoVideoRenderer) {
                SurfaceRectangle r = getVideoSink();
                if (trackingState == InstantTrackingState.Tracking && !connectionLost) {
                    r.setVisible(true);
                    r.setRedColor();
                    runOnUiThread(this::onTrackingLost);
                }
            }
        }
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriber) {
        // ignored
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriber) {
        Log.i(LOG_TAG, "Video may be disabled soon due to network quality degradation. Add UI handling here.");
        Toast.makeText(this, getString(R.string.toast_video_disable_warning), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
        Log.i(LOG_TAG, "Video may no longer be disabled as stream quality improved. Add UI handling here.");
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriber, String reason) {
        Log.i(LOG_TAG, "Video disabled:" + reason);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriber, String reason) {
        Log.i(LOG_TAG, "Video enabled:" + reason);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

    public InstantTrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * The toolbar is looked up in the presentation window when one exists, otherwise in the
     * activity window.
     */
    public void bindPresentationToolbar() throws Exception {
        StreamHudPresentation preso = getPresentation();
        bindToolbar((preso != null)? preso.getWindow() : getWindow());
    }

    public void setSeekBarVisible(boolean visible) {
        if( seekBar != null ) {
            if (visible) {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.bringToFront();
            } else {
                seekBar.setVisibility(View.GONE);
            }
        }
    }

    public Subscriber getCurrentSubscriber() {
        return ZaltaRoApplication.getInstance().getSubscriber();
    }

    public void bindToolbar( Window window ) throws Exception {
        toolbar = window.findViewById(R.id.mainToolbar);

        // Annotation callbacks are wired only when both the toolbar and the annotation view exist.
        // Voice command descriptions are applied to the toolbar regardless.
        if( toolbar != null && annotationView != null ) {
            annotationView.attachToolbar(toolbar);
            annotationView.setAnnotationsListener(this);
        }

        ViewUtils.applyVoiceCommandDescriptions(this, toolbar);
    }

    public void disconnect() {
        endSession(true);
    }

    public void endSession(boolean disconnect) {
        Session session = getSession();
        if (session == null) {
            Log.i(LOG_TAG, "No TOK session -> finishing without disconnecting");
            endCall();
        }

        // The "disconnected" signal is sent before disconnectSession below, while the session can
        // still deliver it.
        if(disconnect) {
            sendSignal("disconnected", "");
        }

        // The interval equals the total time, so this timer acts as a single 5 s delay. The call
        // ends then unless the application is reconnecting. The timer is started even when there
        // is no session and endCall has already run above.
        disconnectTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long l) { }

            @Override
            public void onFinish() {
                if(!ZaltaRoApplication.getInstance().isReconnecting()) {
                    endCall();
                }
            }
        }.start();

        // The screen-share publisher is unpublished and destroyed before the session disconnects.
        // Without a session it is only destroyed.
        if( screenSharing ) {
            Publisher secondaryPublisher = getSecondaryPublisher();
            if ( secondaryPublisher != null) {
                if (session != null) {
                    session.unpublish(secondaryPublisher);
                }
                secondaryPublisher.destroy();
            }
        }

        disconnectSession();
    }

    public int getCameraId() {
        return cameraId;
    }

    public void fetchImageBytes(String encodedImage) {
        new DocumentFetchTask(this).execute(encodedImage);
    }

    public void sendDocument(String base64Data, String description) {
        new ImageLoadTask(this).execute(base64Data, description);
    }

    public InstantTracker getInstantTracker() {
        return instantTracker;
    }

    public void saveCapturedMedia() {
        // The label stays disabled until the save finishes. Only the image branch re-enables it
        // here.
        saveMediaLabel.setEnabled(false);
        if (showingImage) {
            if (encodedImage != null) {
                // Everything up to and including the first comma is dropped, so a data URI such as
                // "data:image/png;base64,QUJD" decodes only "QUJD". With no comma, indexOf gives
                // -1 and the whole string is decoded.
                byte[] data = Base64.decode(encodedImage.substring(encodedImage.indexOf(",") + 1), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                ImageFiles.insertImage(getContentResolver(), bitmap, mediaFileName, null, imageDescription);

                Toast.makeText(this, getString(R.string.toast_image_saved_to_gallery), Toast.LENGTH_LONG).show();
                bitmap.recycle();
                saveMediaLabel.setEnabled(true);
                NotificationManager notificationManager = getNotificationManager();
                if (notificationManager != null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), DEFAULT_CHANNEL_ID)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(getString(R.string.download_complete))
                            .setContentText(mediaFileName);

                    notificationManager.notify(DeviceInfo.timestampCode(), builder.build());
                }
            }
        } else if (showingVideo) {
            new SaveMediaTask(this, Environment.DIRECTORY_MOVIES, getString(R.string.toast_video_saved_to_gallery), getString(R.string.toast_failed_to_save_video_to_gallery), false)
                    .execute(mediaFileName, videoUrl);
        } else if (showingDocument) {
            new SaveMediaTask(this, Environment.DIRECTORY_DOCUMENTS, getString(R.string.toast_document_saved), getString(R.string.toast_failed_to_save_document), false)
                    .execute(mediaFileName, documentUrl);
        }
    }

    public void fetchMedia(String mediaData) {
        new VideoUrlLoadTask(this).execute(mediaData);
    }

    public StreamHudPresentation getPresentation() {
        return ZaltaRoApplication.getInstance().getPresentation();
    }

    public void resumeCaptureUi() {
        // Open media is closed first and the chat opened, so the attachment picker is shown over
        // the capture view with the chat visible.
        if( showingImage || showingVideo || showingDocument ) {
            toggleMediaView();
        }

        if( !chatOpen ) {
            toggleMessageBox();
        }

        openAttachmentPicker(true);
    }

    public int getMaxZoomLevel() {
        BaseVideoCapturer capturer = getCapturer();
        // A fixed maximum of 100 is returned while remote video is shown or the capturer has no
        // CaptureFormat. With AR active, the frame input module's limit takes precedence over the
        // capturer's.
        if( remoteVideoShown ||!(capturer instanceof CaptureFormat) ) {
            return 100;
        } else {
            if( arEnabled && frameInputModule != null ) {
                return frameInputModule.getMaxZoomLevel();
            } else {
                return ((CaptureFormat) capturer).getMaxZoomLevel();
            }
        }
    }

    /**
     * The history entry goes to the service even without a session. The "activity" signal is sent
     * only when a session exists. Any failure returns null.
     */
    public HistoryEntry sendActivityEntry(String body) {
        HistoryEntry activityEntry = null;
        try {
            activityEntry = createHistoryEntry(body, "Activity");
            if (getSession() != null) {
                sendSignal("activity", new ObjectMapper().writeValueAsString(activityEntry));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send activity", e);
            activityEntry = null;
        }

        return activityEntry;
    }

    /**
     * The status is stored on callWrapper, which must be non-null. Outgoing calls report every
     * status as message 1000. Incoming calls report only OFFLINE, as message 1050, and only while
     * a call is active.
     */
    public void updateCallStatus(CallStatus status) {
        callWrapper.setCurrentStatus(status.toString());
        Message m = null;
        if (isIncomingCall()) {
            if( status == CallStatus.OFFLINE && ZaltaRoApplication.getInstance().isCallActive() ) {
                m = MessageFactory.obtainMessage(1050, callWrapper);
            }
        } else {
            m = MessageFactory.obtainMessage(1000, callWrapper);
        }

        if( m != null ) {
            try {
                serviceManager.send(m);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Error updating call status", e);
            }
        }
    }

    public String buildDownloadUrl(String mediaData, MediaType type) {
        String url = null;
        try {
            JSONObject obj = new JSONObject(mediaData);
            String filename = obj.getString("filename");
            long id = obj.getLong("id");
            // The URL has the form server URL + "/" + type + "/download/" + id + "/" + encoded
            // filename. For example, {"filename":"a b.pdf","id":7} gives
            // ".../<type>/download/7/a+b.pdf", because URLEncoder turns a space into "+". A
            // missing key or invalid JSON returns null.
            url = ZaltaRoApplication.getInstance().getServerUrl() + "/" + type.getType() + "/download/" + id + "/" + URLEncoder.encode(filename, "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Invalid media data", e);
        }

        return url;
    }

    /**
     * Null means failure: either there is no callWrapper or the service send threw. Otherwise the
     * same entry is returned.
     */
    public HistoryEntry sendHistoryEntry(HistoryEntry historyEntry) {
        if( callWrapper != null ) {
            try {
                Map<String, Object> data = new HashMap<>();
                data.put("historyEntry", historyEntry);
                data.put("callWrapper", callWrapper);
                getServiceManager().send(MessageFactory.obtainMessage(6000, data));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to send history entry", e);
                historyEntry = null;
            }
        } else historyEntry = null;

        return historyEntry;
    }

    /**
     * Entries need a logged-in user. Without one, nothing is sent and null is returned.
     */
    public HistoryEntry createHistoryEntry(String body, String name) {
        User user = ZaltaRoApplication.getInstance().getUser();
        if( user != null ) {
            return sendHistoryEntry(new HistoryEntry(user, name, body));
        } else {
            Log.e(LOG_TAG, "Can't send history entry without logged in user.");
            return null;
        }
    }

    public ObjectTracker getObjectTracker() {
        return objectTracker;
    }

    public HistoryEntry sendMessageEntry(String body) {
        return createHistoryEntry(body, "Message");
    }

    public void announceVoiceCommands() {
        // Voice help is built only on RealWear devices or in headset mode. The list depends on the
        // current state, and each group below is added only when its controls apply.
        boolean isRealWear = DeviceInfo.isRealWearBrand();
        boolean isTellatec = DeviceInfo.isHeadsetMode();
        if ((isRealWear || isTellatec)) {
            BaseVideoCapturer capturer = getCapturer();
            ArrayList<String> commands = new ArrayList<>();

            // An incoming call that is not yet active offers only accept and decline in the
            // state-specific part. The shared commands below are still added.
            if( isIncomingCall()  && !ZaltaRoApplication.getInstance().isCallActive() ) {
                // commands for accepting/rejecting call
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_decline_call));
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_accept_call));
            } else {
                // general commands
                if (isScreenSharing()) {
                    // command for stopping screen sharing
                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_stop_screen_share));
                } else {
                    // While media is shown, only media commands are offered. Zoom applies to
                    // images and documents, PDF paging to documents, and playback controls to
                    // video.
                    if( showingDocument || showingImage || showingVideo ) {
                        // media viewer commands
                        commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_media));
                        if (showingDocument || showingImage) {
                            commands.add(getString(R.string.zoom_level_commands_help));
                            commands.add(getString(R.string.zoom_commands_help));
                        }
                        if (showingDocument) {
                            commands.add(getString(R.string.pdf_commands_help));
                        }
                        if( showingVideo ) {
                            commands.add(getString(R.string.video_controls));
                        }
                    } else {
                        if( toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                            // toolbar commands
                            commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_screenshot));
                            commands.add(DeviceInfo.getCommandLabel(this, frozen ? R.string.hf_commands_unfreeze : R.string.hf_commands_freeze));
                            // Screen sharing is not offered in headset mode.
                            if( !isTellatec ) {
                                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_start_screen_share));
                            }
                            if(  arEnabled && evvivoSdk != null ) {
                                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_tracking));
                                // Orientation can be toggled only before tracking has left the
                                // Initializing state.
                                if( getTrackingState() == InstantTrackingState.Initializing ) {
                                    commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_toggle_orientation));
                                }
                            }
                            commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_clear));
                        }
                        if( capturer instanceof CaptureFormat ) {
                            // Zoom-level commands are listed only below a 720-pixel video height.
                            if( videoHeight < 720 ) {
                                commands.add(getString(isTellatec ? R.string.tellatec_zoom_level_commands_help : R.string.zoom_level_commands_help));
                            }
                            commands.add(getString(R.string.zoom_commands_help));
                        }
                    }
                }
            }

            // On RealWear the open and close chat buttons are swapped to match the chat state. The
            // combined close, submit and attach help line appears only while the chat is open.
            if( chatOpen ) {
                if( isRealWear ) {
                    setViewVisibility(R.id.openChat, View.GONE);
                    setViewVisibility(R.id.closeChat, View.VISIBLE);
                }

                commands.add(getString(R.string.close_chat) + ", " + DeviceInfo.getCommandLabel(this, R.string.hf_commands_chat_submit) + ", " + DeviceInfo.getCommandLabel(this, R.string.hf_commands_chat_add_picture));
            } else {
                if( isRealWear ) {
                    setViewVisibility(R.id.openChat, View.VISIBLE);
                    setViewVisibility(R.id.closeChat, View.GONE);
                }
                commands.add(getString(R.string.open_chat));
            }

            commands.add(getString(R.string.scan));

            // Flashlight commands require a camera capturer with a flash and no active screen
            // share. The label reflects the current torch state.
            if( !isScreenSharing() && capturer instanceof CameraSelector && ((CameraSelector) capturer).hasFlash() ) {
                commands.add(DeviceInfo.getCommandLabel(this, isTorchOn() ? R.string.hf_commands_flashlight_off : R.string.hf_commands_flashlight_on));
            }

            if( micButton != null && micButton.getVisibility() == View.VISIBLE ) {
                commands.add(DeviceInfo.getCommandLabel(this, muted ? R.string.hf_commands_unmute : R.string.hf_commands_mute));
            }

            if( cameraButton != null && cameraButton.getVisibility() == View.VISIBLE) {
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_switch_camera));
            }

            if( isTellatec ) {
                // In headset mode the capturer is assumed to be an TellatecVideoCapturer. The
                // focus button and command appear only when autofocus is supported.
                TellatecVideoCapturer videoCapturer = (TellatecVideoCapturer) getCapturer();
                if( videoCapturer.isAutoFocusSupported() ) {
                    setViewVisibility(R.id.focus, View.VISIBLE);
                    commands.add(getString(R.string.focus));
                } else {
                    setViewVisibility(R.id.focus, View.GONE);
                }
            }
            // End-call is offered except on an incoming call that has not been answered yet.
            if( !isIncomingCall() || ZaltaRoApplication.getInstance().isCallActive() ) {
                // commands for disconnecting
                commands.add(DeviceInfo.getCommandLabel(this, R.string.hf_commands_end_call));
            }

            // RealWear receives the list as a help-commands broadcast tagged with this package.
            // Other headsets get it through voiceCmdReceiver, if one is set.
            if (isRealWear) {
                Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
                intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS", commands);
                intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", getPackageName());
                sendBroadcast(intent);
            } else if( voiceCmdReceiver != null ) {
                voiceCmdReceiver.updateHelpCommands(commands);
            }
        }
    }

}
