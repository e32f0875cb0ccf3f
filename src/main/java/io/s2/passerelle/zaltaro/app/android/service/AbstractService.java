/*
 * Keeps a list of client Messengers, built from register and unregister messages that arrive on a
 * main-thread handler, and passes every other message code to the subclass. The lifecycle hooks
 * map onCreate to onStartService and onDestroy to onStopService.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A bound service that talks to its clients through {@link Message}s. Clients bind through a
 * {@link ServiceManager}, which registers the client's reply {@link Messenger}; every other
 * message is handed to {@link #onReceiveMessage(Message)}, and {@link #send(Message)} replies to
 * all registered clients.
 */
public abstract class AbstractService extends Service {

    private static final String TAG = AbstractService.class.getSimpleName();

    /**
     * Message codes used between {@link ServiceManager} and the service to (un)register a client.
     */
    public static final int MSG_REGISTER_CLIENT = 9991;
    /**
     * Subclasses must use other what codes, since the handler consumes these two and they never
     * reach onReceiveMessage.
     */
    public static final int MSG_UNREGISTER_CLIENT = 9992;

    private final List<Messenger> clients = new ArrayList<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // The check keeps a client that registers twice from receiving every reply
                    // twice.
                    if (!clients.contains(msg.replyTo)) {
                        clients.add(msg.replyTo);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Removing a Messenger that was never registered does nothing.
                    clients.remove(msg.replyTo);
                    break;
                default:
                    onReceiveMessage(msg);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        onStartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onStopService();
    }

    /**
     * Sends the message to every registered client; a client that is gone is dropped.
     */
    public void send(Message msg) {
        // Walking backwards lets remove(i) drop a dead client without skipping the one after it.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                // Each client gets its own copy obtained from msg, so the caller's message itself
                // is never sent.
                clients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                Log.i(TAG, "Client is gone", e);
                clients.remove(i);
            }
        }
    }

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract void onReceiveMessage(Message msg);
}
