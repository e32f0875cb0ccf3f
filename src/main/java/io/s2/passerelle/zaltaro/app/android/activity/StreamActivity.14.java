package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.stfalcon.chatkit.messages.MessageInput;
import com.evvivo.EvvivoSDK;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.ObjectTrackerListener;

import d.b.a.a.a.a.annotation.AnnotationListener;
import d.b.a.a.a.a.annotation.ArView;
import app.capture.ScreenShareCapturer;
import app.util.CookieHelper;
import app.util.DeviceInfo;
import app.util.KeyboardHeightListener;

import io.s2.passerelle.zaltaro.app.android.annotations.MainToolbar;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.service.ServiceManager;
import io.supportsquare.passerelle.zaltaro.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * android.hardware.Camera and AsyncTask are deprecated platform APIs used throughout this class.
 */
@SuppressWarnings("deprecation")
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

    public static final int MAX_VIDEO_QUALITY = 7;
    public int videoHeight = 480;
    private int frameRate = 30;

    public SharedPreferences preferences;
    private int cameraId = 0;

    public boolean cancelPicture;

    private OrientationListener callbackHandler;

    private ArView annotationsView;
    private boolean annotating;


    private boolean cameraActive;

    private boolean isAppLinkLaunch;
    private ServiceManager serviceManager;
    private ServiceManager backupServiceManager;
    public DeviceInfo.ScreenSize displayInfo;
    private ServiceManager screenShareService;
    private ServiceManager callServiceManager;
    private ArView chatController;
    private LinearLayout bottomBar;
    private String pendingMessage;
    private ScreenShareCapturer sessionHelper;
    private RelativeLayout videoContainer;
    public RelativeLayout overlayContainer;
    public PlayerView playerView;
    public WebView webView;
    public PDFView pdfView;
    private MainToolbar toolbar;


    private EvvivoSDK evvivoSdk;
    private RenderExtension renderExtension;

    private CountDownTimer disconnectTimer;
    private CountDownTimer reconnectTimer;

    /**
     * Loads a video URL off the main thread, then switches the screen to the player view and hides
     * the preview, web and PDF views.
     */
    public static class VideoUrlLoadTask extends AsyncTask<String, Void, String> {

        public WeakReference<StreamActivity> activityRef;

        private VideoUrlLoadTask(StreamActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public String doInBackground(String... uris) {
            String videoUrl = uris[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(videoUrl);
                connection = (HttpURLConnection) url.openConnection();
                CookieHelper.applyCookies(activityRef.get(), connection);
                // The URL string is returned as given once a connection object is opened. A
                // malformed URL or an I/O error returns null instead.
                return videoUrl;
            } catch (MalformedURLException e) {
                Log.e("StreamActivity", "Invalid video URL: " + videoUrl);
            } catch (IOException e) {
                Log.e("StreamActivity", "Error retrieving video from URL: " + videoUrl);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String videoUrl) {
            // The task holds the activity weakly so a pending load does not keep a closed activity
            // alive. Nothing is updated once it has been collected.
            StreamActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            StreamActivity.processScannedCode(activity, videoUrl);
            StreamActivity.setPreviewVisible(activity,false);
            StreamActivity.setContentVisible(activity,false);
            activity.setPlaybackActive(true);
            activity.playerView.setVisibility(View.VISIBLE);
            activity.webView.setVisibility(View.INVISIBLE);
            activity.pdfView.setVisibility(View.INVISIBLE);
            StreamActivity.getVideoContainer(activity).setVisibility(View.GONE);
            StreamActivity.getOverlayLayout(activity).setVisibility(View.GONE);
            activity.playerView.bringToFront();
            
            StreamActivity.setPlaybackPaused(activity,false);
            StreamActivity.setAudioMuted(activity,true);
            // The bottom bar is raised after the player so it stays drawn on top of the video.
            StreamActivity.getBottomLayout(activity).bringToFront();
            // The status view and top layout may be absent. Each is touched only when present.
            if (StreamActivity.getStatusView(activity) != null) {
                final int fontAwesomeCameraIcon = R.string.fa_icon_video_camera;
                StreamActivity.getStatusView(activity).setText(activity.getString(fontAwesomeCameraIcon));
                if (StreamActivity.getTopLayout(activity) != null) {
                    StreamActivity.getTopLayout(activity).setVisibility(View.VISIBLE);
                    StreamActivity.getTopLayout(activity).bringToFront();
                }
            }
            activity.toggleMediaView();
            
            // Toggle again after a short delay
            new Handler().postDelayed(() -> {
                activity.toggleMediaView();
            }, 100);

            activity.announceVoiceCommands();
        }
    }
    /**
     * Downloads an image through the cookie-authenticated client. The image either fills a given
     * view as a thumbnail or becomes the main content shown in the web view.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<StreamActivity> activityRef;
        private WeakReference<ImageView> viewRef;
        private final ChatMessage message;
        private final Integer thumbWidth;
        private String label;
        
        private ImageLoadTask(StreamActivity activity) {
            // No view is given, so viewRef stays null and the loaded bitmap goes to the full
            // content display in onPostExecute. A null thumbWidth is never read on that path.
            this(activity, (ImageView) null, (ChatMessage) null, (Integer) null);
            
        }
        private ImageLoadTask(StreamActivity activity, ImageView view, ChatMessage message) {
            // The default thumbnail width is a third of the screen width, so a 1080-pixel-wide
            // display gives 360.
            this(activity, view, message, activity.displayInfo.getWidth() / 3);
        }

        private ImageLoadTask(StreamActivity activity, ImageView view, ChatMessage message, Integer thumbWidth) {
            this.activityRef = new WeakReference<>(activity);
            this.message = message;
            this.thumbWidth = thumbWidth;
            if (view != null) {
                this.viewRef = new WeakReference<>(view);
            }
        }

        private ImageLoadTask(StreamActivity activity, ImageView view, Integer thumbWidth){
            this(activity,view,null,thumbWidth);
        }

        @Override
        public Bitmap doInBackground(String... uris) {
            // Only the first URI is used. Calling execute with no arguments throws here.
            String imageUri = uris[0];
            // The optional second argument is a label that is passed to showBitmap along with the
            // image.
            if(uris.length>1){
                this.label = uris[1];
            }
            Bitmap bitmap = null;
            Request.Builder builder = new Request.Builder();
            builder = builder.url(imageUri);
            Request request = builder.build();
            OkHttpClient httpClient = CookieHelper.getAuthClient(activityRef.get());

            try {
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    InputStream inputStream = response.body()
                            .byteStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } else {
                    Log.e("StreamActivity", "Failed to retrieve image from URL: " + imageUri);
                }
            } catch (Exception e) {
                Log.e("StreamActivity", "Error retrieving image from URL: " + imageUri, e);
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The bitmap is null when the request throws, returns a non-2xx status, or the stream
            // cannot be decoded. The screen is left unchanged then.
            if (bitmap == null) {
                return;
            }
            StreamActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // viewRef is set only when a view was passed. In that case the image only fills that
            // view as a thumbnail and the screen layout is left alone.
            if (this.viewRef != null) {
                // Keeps the aspect ratio. The float cast avoids integer division, which would give
                // 0. Example: thumbWidth 360 and a 1080x720 bitmap give 360 / 1080 * 720 = 240.
                int targetHeight = (int) ((float) this.thumbWidth / bitmap.getWidth() * bitmap.getHeight());
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, targetHeight, false);
                ImageView imageView = this.viewRef.get();
                imageView.setImageBitmap(thumb);
                // A chat message keeps the thumbnail. Without a message, the view itself is
                // resized to the thumbnail's pixel size.
                if (this.message != null) {
                    this.message.setThumbnail(thumb);
                } else {
                    imageView.getLayoutParams().width = thumb.getWidth();
                    imageView.getLayoutParams().height = thumb.getHeight();
                    imageView.requestLayout();
                }
                return;
            }

            StreamActivity.setCounter(activity,bitmap.getWidth());
            StreamActivity.setImageHeight(activity,bitmap.getHeight());
            StreamActivity.showBitmap(activity,bitmap,label);
            StreamActivity.refreshImagePreview(activity);
            StreamActivity.setPreviewVisible(activity,false);
            activity.setPlaybackActive(false);
            StreamActivity.setContentVisible(activity,true);
            activity.webView.setVisibility(View.VISIBLE);
            activity.pdfView.setVisibility(View.INVISIBLE);
            StreamActivity.getVideoContainer(activity).setVisibility(View.INVISIBLE);
            activity.overlayContainer.setVisibility(View.INVISIBLE);
            StreamActivity.getOverlayLayout(activity).setVisibility(View.GONE);
            activity.webView.bringToFront();
            activity.webView.getParent().requestLayout();
            
            // The bottom bar is raised after the web view so it stays above the shown image.
            StreamActivity.getBottomLayout(activity).bringToFront();
            
            StreamActivity.setPlaybackPaused(activity,false);
            StreamActivity.setAudioMuted(activity,true);
            
            if (StreamActivity.getStatusView(activity) != null) {
                final int fontAwesomeCameraIcon = R.string.fa_icon_video_camera;
                StreamActivity.getStatusView(activity).setText(activity.getString(fontAwesomeCameraIcon));
                if (StreamActivity.getTopLayout(activity) != null) {
                    StreamActivity.getTopLayout(activity).setVisibility(View.VISIBLE);
                    StreamActivity.getTopLayout(activity).bringToFront();
                }
            }

            StreamActivity.applyVideoState(activity, true);
            activity.announceVoiceCommands();
        }
    }


    /**
     * Receives the JPEG bytes of a captured photo and hands them to the activity unless the
     * capture was cancelled.
     */
    public static class CameraPictureCallback implements Camera.PictureCallback {

        private final Context context;

        private CameraPictureCallback(Context activity) {
            this.context = activity;
        }

        @Override
        public void onPictureTaken(byte[] bytes,
                                   Camera camera) {
            // Only a StreamActivity context can save. Setting cancelPicture before the JPEG
            // arrives drops the photo.
            if (this.context instanceof StreamActivity) {
                StreamActivity activity = (StreamActivity) this.context;
                if(!activity.cancelPicture){
                    activity.savePhoto(bytes);
                }

            }
        }
    }

    /**
     * Runs an autofocus pass and then captures a picture with the same camera.
     */
    public static class AutoFocusCapture implements Camera.AutoFocusCallback {

        private final Camera camera;
        private final Context context;

        public AutoFocusCapture(Context activity, Camera camera) {
            this.camera = camera;
            this.context = activity;
        }

        public static void startAutoFocus(AutoFocusCapture task) {
            task.requestAutoFocus();
        }

        private void requestAutoFocus() {
            // If the focus request fails, onAutoFocus is never called and no picture is taken.
            try {
                this.camera.autoFocus(this);
            } catch (Exception e) {
                //Unable to send autofocus request
            }
        }

        @Override
        public void onAutoFocus(boolean success,
                                Camera camera) {
            try {
                // The picture is taken whether or not focusing succeeded.
                Camera.PictureCallback callback = success
                        ? new CameraPictureCallback(this.context)
                        : new CameraPictureCallback(this.context);
                // The shutter and raw callbacks are null, so only the JPEG data reaches the
                // callback.
                camera.takePicture(null, null, callback);
            } catch (Exception e) {
                String errorMessage = "Problems taking a picture; "
                        + "reason: " + e.getMessage();
            }

        }
    }


    /**
     * Callback for writing data to a file through an already opened stream. Implementations may
     * throw any exception.
     */
    public interface FileWriter {
        void write(File file, FileOutputStream outputStream) throws Exception;
    }

}
