/*
 * Drives one binding: start binds and, on request, starts the service, the ServiceConnection
 * stores the service Messenger and registers the reply Messenger, send forwards messages once
 * connected, and stop unregisters, unbinds and stops in that order. The bound flag limits repeated
 * start calls to one bind, and bound and started let stop skip steps that never happened.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds a context to an {@link AbstractService}: messages go to the service with
 * {@link #send(Message)}, and its replies arrive at the given handler.
 */
public class ServiceManager {

    private static final String TAG = ServiceManager.class.getSimpleName();

    private final Context context;
    private final Class<? extends AbstractService> serviceClass;
    private final Messenger replyMessenger;
    /**
     * Null until the connection callback runs, and null again after the service disconnects; send
     * and stop both check it.
     */
    private Messenger service;
    private boolean bound;
    private boolean started;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            try {
                ServiceManager.this.onServiceConnected();
            } catch (RemoteException e) {
                Log.e(TAG, "Service connection failed", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true here, so stop still unbinds the connection later.
            service = null;
        }
    };

    public ServiceManager(Context context, Class<? extends AbstractService> serviceClass, Handler handler) {
        this.context = context;
        this.serviceClass = serviceClass;
        // Without a handler there is no reply Messenger, so the manager never registers and only
        // sends.
        this.replyMessenger = handler != null ? new Messenger(handler) : null;
    }

    public void start() {
        start(false);
    }

    /**
     * Binds the service; with startService it is also started, so it keeps running while unbound.
     */
    public void start(boolean startService) {
        Intent intent = new Intent(context, serviceClass);
        if (startService) {
            // startService runs on every start(true) call, while the bind below happens only once.
            context.startService(intent);
            started = true;
        }
        if (!bound) {
            // If bindService returns false, bound stays false and the next start tries again.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop() {
        if (bound) {
            // Unregistering before the unbind lets the service drop this reply Messenger from its
            // client list; a service that never connected has nothing to unregister.
            if (service != null && replyMessenger != null) {
                try {
                    Message msg = Message.obtain(null, AbstractService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = replyMessenger;
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.i(TAG, "Service is gone", e);
                }
            }
            context.unbindService(connection);
            bound = false;
            service = null;
        }
        if (started) {
            context.stopService(new Intent(context, serviceClass));
            started = false;
        }
    }

    public void send(Message msg) throws RemoteException {
        // Messages sent before the connection callback fail here instead of being queued.
        if (service == null) {
            throw new RemoteException("Service not connected");
        }
        service.send(msg);
    }

    /**
     * Called once the service is bound; registers this manager's handler for replies.
     */
    public void onServiceConnected() throws RemoteException {
        if (replyMessenger != null) {
            Message msg = Message.obtain(null, AbstractService.MSG_REGISTER_CLIENT);
            msg.replyTo = replyMessenger;
            service.send(msg);
        }
    }
}
