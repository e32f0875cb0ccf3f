package app.voice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

public class VoiceCommand {

    /**
     * Action string for voice command intents; phrase and active are its key names.
     */
    public static final String voiceCommandAction = "com.dalvefen.action.VOICE_COMMAND";

    /**
     * Methods with a parameter named phrase, and setActive's active, shadow these fields inside
     * their bodies.
     */
    public static final String phrase = "phrase";
    public static final String active = "active";

    /**
     * Both constructors declare RemoteException, so callers must handle a failed call to the
     * remote service.
     */
    public VoiceCommand(Activity activity) throws RemoteException {
        throw new RuntimeException("stub");
    }

    public VoiceCommand(Fragment fragment) throws RemoteException {
        throw new RuntimeException("stub");
    }

    /**
     * Static methods act for the whole process, not one VoiceCommand instance.
     */
    public static void setEnabled(Context c, boolean enabled) {
        throw new RuntimeException("stub");
    }

    public static void setDebug(boolean debug) {
        throw new RuntimeException("stub");
    }

    public static void stop() {
        throw new RuntimeException("stub");
    }

    public static void start(Context c) {
        throw new RuntimeException("stub");
    }

    public static void setActive(Context context, boolean active) {
        throw new RuntimeException("stub");
    }

    public static void setListening(boolean listening) {
        throw new RuntimeException("stub");
    }

    public boolean hasPhrase(String p) {
        throw new RuntimeException("stub");
    }

    public boolean addPhrase(String p, String literal) {
        throw new RuntimeException("stub");
    }

    /**
     * Declares RemoteException, like addPhraseParam and addPhraseParams; the other phrase methods
     * do not.
     */
    public boolean addPhraseIntent(String p, Intent i) throws RemoteException {
        throw new RuntimeException("stub");
    }

    public boolean removePhrase(String phrase) {
        throw new RuntimeException("stub");
    }

    public String getStatus() {
        throw new RuntimeException("stub");
    }

    public boolean addPhraseParam(String phrase, String param) throws RemoteException {
        throw new RuntimeException("stub");
    }

    public boolean addPhraseParams(String phrase, String param, String extra) throws RemoteException {
        throw new RuntimeException("stub");
    }

    public boolean setPhraseValue(String phrase, int value) {
        throw new RuntimeException("stub");
    }

    /**
     * min and max bound the values the phrase accepts.
     */
    public boolean setPhraseRange(String phrase, int min, int max) {
        throw new RuntimeException("stub");
    }

    /**
     * label names the range from min to max for this phrase.
     */
    public boolean setPhraseRangeLabel(String phrase, int min, int max, String label) {
        throw new RuntimeException("stub");
    }

    public boolean setPhraseValueLabel(String phrase, int value, String label) {
        throw new RuntimeException("stub");
    }

    public boolean enablePhrase(String phrase) {
        throw new RuntimeException("stub");
    }

    public boolean setPhraseLabel(String phrase, String label) {
        throw new RuntimeException("stub");
    }

    public boolean disablePhrase(String phrase) {
        throw new RuntimeException("stub");
    }

    public boolean clearPhrase(String phrase) {
        throw new RuntimeException("stub");
    }

    public boolean removePhraseIntent(String phrase) {
        throw new RuntimeException("stub");
    }
}
