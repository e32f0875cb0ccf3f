package com.opentok.android;

/** Stand-in for the video SDK's audio device registry: holds the device the app sets. */
public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static synchronized void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }

    public static synchronized BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}
