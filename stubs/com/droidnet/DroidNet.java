// Stand-in for DroidNet (com.droidnet, not served): watches the default network through
// ConnectivityManager and tells its listeners, on the main thread, when connectivity changes.
package com.droidnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DroidNet {
    private static DroidNet instance;

    private final List<DroidListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Boolean connected;

    private DroidNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    changed(true);
                }

                @Override
                public void onLost(Network network) {
                    changed(false);
                }
            });
        }
    }

    public static synchronized DroidNet init(Context context) {
        if (instance == null) {
            instance = new DroidNet(context.getApplicationContext());
        }
        return instance;
    }

    public static DroidNet getInstance() {
        return instance;
    }

    /**
     * Unlike the library, this stub cannot remove a single listener; only
     * removeAllInternetConnectivityChangeListeners exists.
     */
    public void addInternetConnectivityListener(DroidListener listener) {
        listeners.add(listener);
    }

    public void removeAllInternetConnectivityChangeListeners() {
        listeners.clear();
    }

    private void changed(boolean isConnected) {
        handler.post(() -> {
            if (connected == null || connected != isConnected) {
                connected = isConnected;
                for (DroidListener listener : listeners) {
                    listener.onInternetConnectivityChanged(isConnected);
                }
            }
        });
    }
}
