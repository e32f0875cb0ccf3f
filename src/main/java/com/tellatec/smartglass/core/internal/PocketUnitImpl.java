/*
 * Represents one connected pocket unit on the client side. It forwards actions to the service
 * through a shared Connection, tagging each action with this unit's id, and keeps the last
 * reported battery level. Battery changes arrive through handleEvent, which stores the new level
 * and posts it to every registered callback on that callback's Handler. After disconnect clears
 * the connection, execute no longer reaches the service, but the cached serial and battery values
 * can still be read.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PocketUnitImpl extends PocketUnit {

    @NonNull
    private final String mId;
    @NonNull
    private final String mSerial;
    @Nullable
    private volatile Connection mConnection;
    /**
     * Volatile so that getBatteryLevel sees the value written by handleEvent on another thread;
     * -1.0f when the service sent no level.
     */
    private volatile float mBatteryLevel;
    @NonNull
    private final Map<BatteryCallback, Handler> mBatteryCallbacks;

    public PocketUnitImpl(@NonNull Connection conn, @Nullable String id, @NonNull Bag details) {
        // Throws NullPointerException even though the parameter is marked @Nullable, so a missing
        // id fails construction.
        Objects.requireNonNull(id, "No headset id given");
        mConnection = conn;
        mId = id;
        mSerial = details.get(Bag.Key.POCKET_SERIAL, "N/A");
        mBatteryLevel = details.get(Bag.Key.BATTERY_LEVEL, -1.0f);
        mBatteryCallbacks = new HashMap<>();
    }

    public void disconnect() {
        mConnection = null;
    }

    @NonNull
    public Bag execute(@NonNull ServiceAction action, @NonNull Bag params) {
        // Read once into a local so that a concurrent disconnect between the null check and the
        // call cannot null it mid-use.
        Connection conn = mConnection;
        if (conn == null)
            return new Bag(2, "Disconnected");
        // Writes into the caller's Bag, so the params passed in carry POCKET_ID after the call.
        params.put(Bag.Key.POCKET_ID, mId);
        return conn.execute(action, params);
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @Override
    @NonNull
    public String getSerialNumber() {
        return mSerial;
    }

    @Override
    public float getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public void registerBatteryCallback(@NonNull BatteryCallback callback, @Nullable Handler handler) {
        // Without a Handler, callbacks run on the calling thread's Looper; new Handler() throws if
        // that thread has none.
        if (handler == null)
            handler = new Handler();
        synchronized (mBatteryCallbacks) {
            // Keyed by callback, so registering the same callback again only replaces its Handler.
            mBatteryCallbacks.put(callback, handler);
        }
    }

    @Override
    public void unregisterBatteryCallback(@NonNull BatteryCallback callback) {
        synchronized (mBatteryCallbacks) {
            mBatteryCallbacks.remove(callback);
        }
    }

    public void handleEvent(@NonNull ClientEvent msg, @NonNull Bag params) {
        switch (msg) {
            case BATTERY_CHANGED: {
                // Kept in a local so every posted callback reports the same value, even if a later
                // event updates the field before the callbacks run.
                float level = params.get(Bag.Key.BATTERY_LEVEL, -1.0f);
                mBatteryLevel = level;
                synchronized (mBatteryCallbacks) {
                    for (Map.Entry<BatteryCallback, Handler> entry : mBatteryCallbacks.entrySet()) {
                        BatteryCallback callback = entry.getKey();
                        Handler handler = entry.getValue();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLevelChanged(level);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

}
