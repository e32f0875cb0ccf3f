/*
 * start records the current audio mode and speakerphone state before switching to communication
 * mode on the speaker, and stop writes the recorded values back, so calls must pair start with
 * stop.
 */
package remote.support.android.client.app.core.util;

import android.content.Context;
import android.media.AudioManager;

/** Puts the device's audio into call mode, on the loudspeaker, while started. */
public class AudioController {
    private final AudioManager audioManager;
    /**
     * Before any start these hold 0 (MODE_NORMAL) and false, and stop would apply those.
     */
    private int previousMode;
    private boolean previousSpeakerphone;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        previousMode = audioManager.getMode();
        previousSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    public void stop() {
        audioManager.setMode(previousMode);
        audioManager.setSpeakerphoneOn(previousSpeakerphone);
    }
}
