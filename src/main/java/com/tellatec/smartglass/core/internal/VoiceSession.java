/*
 * Links a service-side token to a client VoiceEvent.Callback and the Handler the callback should
 * run on. handleEvent turns each VOICE message with a non-negative command index into a
 * VoiceEventImpl and posts it to the callback on that Handler. Other message types are ignored.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;

public final class VoiceSession {

    @NonNull
    private final IBinder mToken;
    @NonNull
    private final VoiceEvent.Callback mCallback;
    @NonNull
    private final Handler mHandler;

    public VoiceSession(@NonNull IBinder token, @NonNull VoiceEvent.Callback callback, @NonNull Handler handler) {
        mToken = token;
        mCallback = callback;
        mHandler = handler;
    }

    @CheckResult
    @NonNull
    public IBinder getToken() {
        return mToken;
    }

    @CheckResult
    @NonNull
    public VoiceEvent.Callback getCallback() {
        return mCallback;
    }

    public void handleEvent(@NonNull ClientEvent msg, @NonNull Bag params) {
        switch (msg) {
            case VOICE: {
                // -1 marks an absent index; it and any other negative value are dropped without
                // calling the callback.
                final int voice = params.get(Bag.Key.VOICE_INDEX, -1);
                if (voice >= 0) {
                    final VoiceEvent event = new VoiceEventImpl(voice);
                    // Delivery is asynchronous: handleEvent returns before the callback runs on
                    // mHandler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onVoiceEvent(event);
                        }
                    });
                }
                break;
            }
        }
    }
}
