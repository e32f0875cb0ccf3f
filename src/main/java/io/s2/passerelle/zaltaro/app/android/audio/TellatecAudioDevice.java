/*
 * Routes call audio to a USB headset. The constructor registers a device callback that runs on the
 * main looper. Whenever audio devices are added, it makes the first USB headset among the
 * available communication devices the communication device. stopHeadsetAudio clears that choice,
 * and onPause is overridden to do nothing.
 */
package io.s2.passerelle.zaltaro.app.android.audio;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.opentok.android.BaseAudioDevice;

/**
 * The calls' audio device. When the glasses' headset brings its own audio device (over USB), the
 * call's sound and microphone go through it; stopHeadsetAudio hands them back to the phone when
 * the headset goes away.
 */
public class TellatecAudioDevice extends BaseAudioDevice {

    /**
     * Kept from the constructor because both the callback and stopHeadsetAudio act on it.
     */
    private final AudioManager audioManager;

    public TellatecAudioDevice(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // Scans every available communication device rather than only addedDevices, so a
                // headset that was already present is picked too; the first match wins and the
                // loop returns.
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        audioManager.setCommunicationDevice(device);
                        return;
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** Call audio goes back to the phone's own speaker and microphone. */
    public void stopHeadsetAudio() {
        audioManager.clearCommunicationDevice();
    }

    @Override
    public void onPause() {
        // The call keeps its sound while the call screen is in the background.
    }
}
