/*
 * Immutable voice event carrying the index of the recognized command; toString prints it, e.g.
 * "VoiceEvent(3)" for index 3.
 */
package com.tellatec.smartglass.core.internal;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.core.VoiceEvent;

public class VoiceEventImpl extends VoiceEvent {

    private final int mIndex;

    public VoiceEventImpl(int index) {
        mIndex = index;
    }

    @Override
    public int getCommandIndex() {
        return mIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "VoiceEvent(" + mIndex + ")";
    }
}
