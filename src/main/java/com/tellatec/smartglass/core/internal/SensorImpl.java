/*
 * Client-side proxy for one headset sensor that holds listener registrations. Through a
 * SENSOR_SETUP request, it tells the service to deliver data at the shortest period any listener
 * asked for. Each register or unregister recomputes that period and sends the setup request again
 * through the owning HeadsetImpl. SENSOR_DATA events are turned into a float array and posted to
 * each listener on its own Handler. This instance's lock guards the listener map.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEvent;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SensorImpl extends Sensor {

    @NonNull
    private final HeadsetImpl mHeadset;
    @NonNull
    private final Map<SensorEventListener, Registration> mListeners;
    private final int mId;
    private final int mType;

    public static class Registration {
        @NonNull
        public final SensorEventListener listener;
        @NonNull
        public final Handler handler;
        /**
         * Requested sampling period in microseconds; always positive, because registerListener
         * rejects zero and negative values.
         */
        public final int rateUs;

        private Registration(@NonNull SensorEventListener listener, @NonNull Handler handler, int rateUs) {
            this.listener = listener;
            this.handler = handler;
            this.rateUs = rateUs;
        }

        private void fireEvent(@NonNull final SensorEvent event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSensorChanged(event);
                }
            });
        }
    }

    public SensorImpl(@NonNull HeadsetImpl headset, @NonNull Bag details) {
        Integer id = (Integer) details.get(Bag.Key.SENSOR_ID);
        Integer type = (Integer) details.get(Bag.Key.SENSOR_TYPE);
        Objects.requireNonNull(id, "Missing SENSOR_ID");
        Objects.requireNonNull(type, "Missing SENSOR_TYPE");
        mHeadset = headset;
        mId = id;
        mType = type;
        mListeners = new HashMap<>();
    }

    public int getId() {
        return mId;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean registerListener(@NonNull SensorEventListener listener, int rateUs, @Nullable Handler handler) {
        if (rateUs <= 0)
            throw new IllegalArgumentException("rateUs must be strictly positive");
        if (handler == null)
            handler = new Handler();
        synchronized (this) {
            // A listener registered again replaces its earlier Handler and rate.
            mListeners.put(listener, new Registration(listener, handler, rateUs));
        }
        // Runs outside the lock; returns false when the service answers with an error, but the
        // registration stays in the map.
        return setup();
    }

    @Override
    public void unregisterListener(@NonNull SensorEventListener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
        // The setup result is ignored here; when no listeners are left, the request sends a rate
        // of 0.
        setup();
    }

    @CheckResult
    private synchronized int getMinimumRate() {
        int rateUs = 0;
        for (Registration reg : mListeners.values()) {
            // A rate of 0 means nothing has been chosen yet; this works because every stored rate
            // is positive.
            if (rateUs != 0 && rateUs <= reg.rateUs)
                continue;
            rateUs = reg.rateUs;
        }
        return rateUs;
    }

    private boolean setup() {
        Bag params = new Bag();
        // The protocol id, not the sensor type, selects the sensor on the service side.
        params.put(Bag.Key.SENSOR_ID, getId());
        params.put(Bag.Key.SENSOR_RATE, getMinimumRate());
        Bag result = mHeadset.execute(ServiceAction.SENSOR_SETUP, params);
        return !result.isError();
    }

    public void handleEvent(@NonNull ClientEvent msg, @NonNull Bag params) {
        switch (msg) {
            case SENSOR_DATA: {
                List<Float> l = params.getAll(Bag.Key.SENSOR_VALUE);
                // Unboxes the Float list into a primitive array, keeping the order.
                float[] values = new float[l.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = l.get(i);
                // All listeners share one event object, and with it one values array.
                EventImpl event = new EventImpl(values);
                synchronized (this) {
                    for (Registration reg : mListeners.values()) {
                        // Only posts here; each listener's code runs later on its registration's
                        // Handler, after this lock is released.
                        reg.fireEvent(event);
                    }
                }
                break;
            }
        }
    }

    public class EventImpl extends SensorEvent {
        /**
         * Ties the event to the enclosing sensor through SensorImpl.this.
         */
        public EventImpl(@NonNull float[] values) {
            super(SensorImpl.this, values);
        }
    }
}
