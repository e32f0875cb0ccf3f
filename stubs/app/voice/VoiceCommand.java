package app.voice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the M300 glasses' speech service (a device): it keeps the phrases each
 * VoiceCommand registers, and whether speech is enabled and listening for the whole process.
 * {@link #say} plays the wearer: while enabled and listening, a registered, enabled phrase is
 * broadcast as {@link #voiceCommandAction} with its literal in the {@link #phrase} extra. Members
 * that no caller uses do nothing and answer false.
 */
public class VoiceCommand {

    private static final List<WeakReference<VoiceCommand>> clients = new ArrayList<>();
    private static boolean enabled;
    private static boolean listening;

    private final Activity activity;
    private final Map<String, String> literals = new HashMap<>();
    private final Map<String, Integer> values = new HashMap<>();
    private final Set<String> disabled = new HashSet<>();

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
        this.activity = activity;
        synchronized (VoiceCommand.class) {
            clients.add(new WeakReference<>(this));
        }
    }

    public VoiceCommand(Fragment fragment) throws RemoteException {
        this(fragment.getActivity());
    }

    /**
     * Static methods act for the whole process, not one VoiceCommand instance.
     */
    public static void setEnabled(Context c, boolean enabled) {
        VoiceCommand.enabled = enabled;
    }

    public static void setDebug(boolean debug) {
    }

    public static void stop() {
        setListening(false);
    }

    public static void start(Context c) {
        setListening(true);
    }

    public static void setActive(Context context, boolean active) {
        setListening(active);
    }

    public static void setListening(boolean listening) {
        VoiceCommand.listening = listening;
    }

    public boolean hasPhrase(String p) {
        return literals.containsKey(p) || values.containsKey(p);
    }

    public boolean addPhrase(String p, String literal) {
        literals.put(p, literal);
        return true;
    }

    /**
     * Declares RemoteException, like addPhraseParam and addPhraseParams; the other phrase methods
     * do not.
     */
    public boolean addPhraseIntent(String p, Intent i) throws RemoteException {
        return false;
    }

    public boolean removePhrase(String phrase) {
        boolean had = hasPhrase(phrase);
        literals.remove(phrase);
        values.remove(phrase);
        disabled.remove(phrase);
        return had;
    }

    public String getStatus() {
        return "speech " + (enabled ? "enabled" : "disabled") + (listening ? ", listening" : "")
                + ", " + (literals.size() + values.size()) + " phrases, " + disabled.size() + " disabled";
    }

    public boolean addPhraseParam(String phrase, String param) throws RemoteException {
        return false;
    }

    public boolean addPhraseParams(String phrase, String param, String extra) throws RemoteException {
        return false;
    }

    public boolean setPhraseValue(String phrase, int value) {
        values.put(phrase, value);
        return true;
    }

    /**
     * min and max bound the values the phrase accepts.
     */
    public boolean setPhraseRange(String phrase, int min, int max) {
        return false;
    }

    /**
     * label names the range from min to max for this phrase.
     */
    public boolean setPhraseRangeLabel(String phrase, int min, int max, String label) {
        return false;
    }

    public boolean setPhraseValueLabel(String phrase, int value, String label) {
        return false;
    }

    public boolean enablePhrase(String phrase) {
        if (!hasPhrase(phrase)) {
            return false;
        }
        disabled.remove(phrase);
        return true;
    }

    public boolean setPhraseLabel(String phrase, String label) {
        return false;
    }

    public boolean disablePhrase(String phrase) {
        if (!hasPhrase(phrase)) {
            return false;
        }
        disabled.add(phrase);
        return true;
    }

    public boolean clearPhrase(String phrase) {
        return false;
    }

    public boolean removePhraseIntent(String phrase) {
        return false;
    }

    /**
     * The wearer says words: true when the service hears them as a phrase and tells the app, the
     * newest registration first.
     */
    public static synchronized boolean say(String words) {
        if (!enabled || !listening) {
            return false;
        }
        for (int i = clients.size() - 1; i >= 0; i--) {
            VoiceCommand client = clients.get(i).get();
            if (client == null || client.activity.isDestroyed()) {
                clients.remove(i);
                continue;
            }
            for (Map.Entry<String, String> registered : client.literals.entrySet()) {
                if (registered.getKey().equalsIgnoreCase(words.trim()) && !client.disabled.contains(registered.getKey())) {
                    client.activity.sendBroadcast(new Intent(voiceCommandAction).putExtra(phrase, registered.getValue()));
                    return true;
                }
            }
        }
        return false;
    }
}
