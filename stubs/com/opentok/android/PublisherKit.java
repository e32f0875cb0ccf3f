package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the video SDK's publisher: frames its capturer provides reach its own renderer and,
 * while video is published, the renderers of the stream's subscribers.
 */
public class PublisherKit {
    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private final String name;
    private final BaseVideoCapturer capturer;
    private BaseVideoRenderer renderer;
    private PublisherListener listener;
    private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private volatile boolean publishVideo = true;
    private boolean publishAudio;
    private volatile Session session;
    private volatile Stream stream;
    private int frameWidth, frameHeight;

    protected PublisherKit(Context context, String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer,
                           boolean audioTrack) {
        this.context = context;
        this.name = name;
        this.capturer = capturer;
        this.renderer = renderer != null ? renderer : new BaseVideoRenderer.PlainRenderer(context);
        this.publishAudio = audioTrack;
        if (capturer != null) capturer.setPublisher(this);
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    /** Without a renderer, the SDK's own plain one. */
    public void setRenderer(BaseVideoRenderer renderer) {
        this.renderer = renderer != null ? renderer : new BaseVideoRenderer.PlainRenderer(context);
    }

    public View getView() {
        return renderer.getView();
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setPublisherVideoType(PublisherKitVideoType type) {
        videoType = type;
    }

    /** Subscribers of the stream are told when video stops or starts again. */
    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) return;
        this.publishVideo = publishVideo;
        Stream current = stream;
        if (current == null) return;
        for (SubscriberKit subscriber : current.getSubscribers()) subscriber.videoChanged(publishVideo);
    }

    /**
     * This only stores the flag, since the stub sends no audio; in the SDK it mutes or unmutes the
     * published audio track.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    /** Leaves the session and stops the capturer. */
    public void destroy() {
        Session current = session;
        if (current != null) current.unpublish(this);
        if (capturer != null && capturer.isCaptureStarted()) capturer.stopCapture();
    }

    String getName() {
        return name;
    }

    PublisherKitVideoType getVideoType() {
        return videoType;
    }

    boolean getPublishVideo() {
        return publishVideo;
    }

    boolean getPublishAudio() {
        return publishAudio;
    }

    Stream getStream() {
        return stream;
    }

    /** The last frame's size; before the first, the size the capturer announces. */
    int getFrameWidth() {
        return frameWidth == 0 && capturer != null ? capturer.getCaptureSettings().width : frameWidth;
    }

    int getFrameHeight() {
        return frameHeight == 0 && capturer != null ? capturer.getCaptureSettings().height : frameHeight;
    }

    void attach(Session session, Stream stream) {
        this.session = session;
        this.stream = stream;
    }

    void streamCreated(Stream created) {
        if (listener != null) listener.onStreamCreated(this, created);
    }

    void streamDestroyed(Stream destroyed) {
        if (listener != null) listener.onStreamDestroyed(this, destroyed);
    }

    /**
     * In the SDK, frames are encoded and sent through the session. Here each one goes straight to
     * this publisher's renderer and to each subscriber of the stream in the same process.
     */
    void deliverFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        frameWidth = width;
        frameHeight = height;
        BaseVideoRenderer own = renderer;
        if (own != null) own.onFrame(new BaseVideoRenderer.Frame(data, format, width, height, rotation));
        Stream current = stream;
        if (current == null || !publishVideo) return;
        for (SubscriberKit subscriber : current.getSubscribers()) {
            subscriber.deliverFrame(new BaseVideoRenderer.Frame(data, format, width, height, rotation));
        }
    }
}
