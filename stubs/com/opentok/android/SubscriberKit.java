package com.opentok.android;

import android.content.Context;
import android.view.View;

/** Stand-in for the video SDK's subscriber: the frames of one stream reach its renderer. */
public class SubscriberKit {

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final BaseVideoRenderer renderer;
    private VideoListener videoListener;
    private volatile boolean subscribeToVideo = true;
    private boolean subscribeToAudio = true;
    private volatile Session session;
    private volatile boolean videoDataReceived;

    protected SubscriberKit(Context context, Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer != null ? renderer : new BaseVideoRenderer.PlainRenderer(context);
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        // Nothing in this stub reads this flag, so turning audio off changes nothing here, unlike
        // the SDK, where false stops the subscriber from receiving the stream's audio.
        this.subscribeToAudio = subscribeToAudio;
    }

    void attach(Session session) {
        this.session = session;
    }

    void deliverFrame(BaseVideoRenderer.Frame frame) {
        Session current = session;
        if (current == null || current.isPaused() || !subscribeToVideo) return;
        if (!videoDataReceived) {
            videoDataReceived = true;
            current.post(() -> {
                if (videoListener != null) videoListener.onVideoDataReceived(this);
            });
        }
        renderer.onFrame(frame);
    }

    void videoChanged(boolean enabled) {
        Session current = session;
        if (current == null) return;
        current.post(() -> {
            if (videoListener == null) return;
            if (enabled) videoListener.onVideoEnabled(this, "publishVideo");
            else videoListener.onVideoDisabled(this, "publishVideo");
        });
    }
}
