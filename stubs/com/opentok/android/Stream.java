package com.opentok.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the video SDK's Stream: what one publisher sends, with the subscribers it reaches. */
public class Stream {
    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    /**
     * The connection is stored, but no getter returns it in this stub, unlike the SDK's Stream,
     * which exposes getConnection.
     */
    private final Connection connection;
    private final PublisherKit publisher;
    private final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();

    Stream(Connection connection, PublisherKit publisher) {
        this.connection = connection;
        this.publisher = publisher;
    }

    public String getName() {
        return publisher.getName();
    }

    public StreamVideoType getStreamVideoType() {
        return publisher.getVideoType() == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen
                ? StreamVideoType.StreamVideoTypeScreen : StreamVideoType.StreamVideoTypeCamera;
    }

    /** Width of the last frame sent; before the first, the width its publisher's capturer announces. */
    public int getVideoWidth() {
        return publisher.getFrameWidth();
    }

    public int getVideoHeight() {
        return publisher.getFrameHeight();
    }

    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }

    void addSubscriber(SubscriberKit subscriber) {
        subscribers.add(subscriber);
    }

    List<SubscriberKit> getSubscribers() {
        return subscribers;
    }
}
