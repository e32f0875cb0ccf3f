package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the video SDK's Session (its runtime and cloud are not available). Sessions with the
 * same id in this process make one call: connecting, publishing and signals reach every connected
 * session of that id. Listener callbacks run on the main looper.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    /** Connected sessions of this process, by session id. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private volatile boolean paused;

    /**
     * The context and API key are dropped, so in this stub only the session id links sessions into
     * one call, whereas the SDK needs the API key to reach its service.
     */
    protected Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    private List<Session> peers() {
        List<Session> list = CONNECTED.get(sessionId);
        List<Session> others = list == null ? new ArrayList<>() : new ArrayList<>(list);
        others.remove(this);
        return others;
    }

    private void fail(String message) {
        OpentokError error = new OpentokError(message);
        handler.post(() -> {
            if (sessionListener != null) sessionListener.onError(this, error);
        });
    }

    /** Joins the sessions of the same id: onConnected, then the connections and streams already there. */
    public void connect(String token) {
        // The token is never read here, so any token joins the call and connecting never fails,
        // unlike the SDK, which authenticates with the token and reports a bad one through
        // onError.
        List<Session> others;
        List<Stream> streams = new ArrayList<>();
        synchronized (CONNECTED) {
            if (connection != null) return;
            connection = new Connection(UUID.randomUUID().toString());
            others = peers();
            CONNECTED.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(this);
            for (Session other : others) {
                for (PublisherKit publisher : other.publishers) streams.add(publisher.getStream());
            }
        }
        Connection own = connection;
        handler.post(() -> {
            if (sessionListener != null) sessionListener.onConnected(this);
        });
        for (Session other : others) {
            other.connectionCreated(own);
            connectionCreated(other.connection);
        }
        for (Stream stream : streams) streamReceived(stream);
    }

    public void disconnect() {
        Connection own;
        List<Session> others;
        synchronized (CONNECTED) {
            if (connection == null) return;
            for (PublisherKit publisher : new ArrayList<>(publishers)) unpublish(publisher);
            own = connection;
            connection = null;
            others = peers();
            List<Session> list = CONNECTED.get(sessionId);
            list.remove(this);
            if (list.isEmpty()) CONNECTED.remove(sessionId);
        }
        for (Session other : others) {
            other.handler.post(() -> {
                if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, own);
            });
        }
        handler.post(() -> {
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    private void connectionCreated(Connection created) {
        handler.post(() -> {
            if (connectionListener != null) connectionListener.onConnectionCreated(this, created);
        });
    }

    private void streamReceived(Stream stream) {
        handler.post(() -> {
            if (sessionListener != null) sessionListener.onStreamReceived(this, stream);
        });
    }

    /** Starts the publisher's capturer and announces its new stream to this and the other sessions. */
    public void publish(PublisherKit publisher) {
        Stream stream;
        List<Session> others;
        synchronized (CONNECTED) {
            if (connection == null) {
                fail("Session is not connected");
                return;
            }
            if (publisher.getStream() != null) return;
            stream = new Stream(connection, publisher);
            publisher.attach(this, stream);
            publishers.add(publisher);
            others = peers();
        }
        BaseVideoCapturer capturer = publisher.getCapturer();
        if (capturer != null && !capturer.isCaptureStarted()) {
            capturer.init();
            capturer.startCapture();
        }
        handler.post(() -> publisher.streamCreated(stream));
        for (Session other : others) other.streamReceived(stream);
    }

    public void unpublish(PublisherKit publisher) {
        Stream stream = publisher.getStream();
        List<Session> others;
        synchronized (CONNECTED) {
            if (stream == null || !publishers.remove(publisher)) return;
            publisher.attach(null, null);
            others = peers();
        }
        handler.post(() -> publisher.streamDestroyed(stream));
        for (Session other : others) {
            other.handler.post(() -> {
                if (other.sessionListener != null) other.sessionListener.onStreamDropped(other, stream);
            });
        }
    }

    /** Frames of the subscriber's stream reach its renderer from now on. */
    public void subscribe(SubscriberKit subscriber) {
        if (connection == null) {
            fail("Session is not connected");
            return;
        }
        subscriber.attach(this);
        subscriber.getStream().addSubscriber(subscriber);
    }

    /** Sends the signal to every connection of the sessions with this id, this one included, while they stay connected. */
    public void sendSignal(String type, String data) {
        Connection sender = getConnection();
        if (sender == null) {
            fail("Session is not connected");
            return;
        }
        List<Session> targets;
        synchronized (CONNECTED) {
            List<Session> list = CONNECTED.get(sessionId);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (Session target : targets) {
            target.handler.post(() -> {
                if (target.signalListener != null && target.connection != null) target.signalListener.onSignalReceived(target, type, data, sender);
            });
        }
    }

    /** Stops the video of this session's subscribers until onResume. */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    boolean isPaused() {
        return paused;
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }
}
