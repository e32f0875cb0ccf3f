/*
 * Routes spoken phrases to onVoiceCommand on an activity, using one of two backends chosen in the
 * constructor. On isM300Device() devices a VoiceCommand object takes the phrases and matches
 * arrive as broadcast intents in onReceive. In headset mode, phrases and actions go into parallel
 * lists that are handed to the Headset, and events come back by index. Subclasses add their
 * commands from registerCommands, which the constructor calls, so subclass field initializers have
 * not run yet at that point. release undoes the registration.
 */
package app.zaltaro.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;

import app.voice.VoiceCommand;

import app.util.DeviceInfo;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.support.app.TellatecApp;

import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/*
Rôle : Classe abstraite pour gérer les commandes vocales.
*/

public abstract class VoiceCommandReceiver <T extends Activity> extends BroadcastReceiver {

    /**
     * Voice-command resource strings must start with this prefix; the rest is a comma-separated
     * list of phrases.
     */
    public static final String VOICE_COMMAND_PREFIX = "hf_commands:";
    public static final String SHOW_HELP_COMMAND = "showHelp";

    private T activity;
    private Headset headset;
    private VoiceEvent.Callback voiceListener;
    private VoiceCommand dalvefenVoice;
    private ArrayList<String> helpLines;

    /**
     * Parallel lists: index i of commandPhrases and commandActions describe the same command, and
     * headset events are resolved by that shared index.
     */
    public List<String> commandPhrases = new ArrayList<>();
    public List<String> commandActions = new ArrayList<>();

    /**
     * Called from the constructor after the backend is set up; implementations add phrases through
     * addCommand or addCommandsFromResource.
     */
    public abstract void registerCommands();
    public abstract void onVoiceCommand(T activity, String action, String text);
    @NonNull public abstract String getLogTag();

    /**
     * Maps fixed spoken words to the numeric values passed here on the VoiceCommand backend; does
     * nothing when that backend is absent.
     */
    public void registerDefaultCommands() {
        if (dalvefenVoice!= null) {
            dalvefenVoice.setPhraseValue("Alfa", 29);
            dalvefenVoice.setPhraseValue("Bravo", 30);
            dalvefenVoice.setPhraseValue("Charlie", 31);
            dalvefenVoice.setPhraseValue("Delta", 32);
            dalvefenVoice.setPhraseValue("Echo", 33);
            dalvefenVoice.setPhraseValue("Foxtrot", 34);
            dalvefenVoice.setPhraseValue("Golf", 35);
            dalvefenVoice.setPhraseValue("Hotel", 36);
            dalvefenVoice.setPhraseValue("India", 37);
            dalvefenVoice.setPhraseValue("Juliett", 38);
            dalvefenVoice.setPhraseValue("Kilo", 39);
            dalvefenVoice.setPhraseValue("Lima", 40);
            dalvefenVoice.setPhraseValue("Mike", 41);
            dalvefenVoice.setPhraseValue("November", 42);
            dalvefenVoice.setPhraseValue("Oscar", 43);
            dalvefenVoice.setPhraseValue("Papa", 44);
            dalvefenVoice.setPhraseValue("Quebec", 45);
            dalvefenVoice.setPhraseValue("Romeo", 46);
            dalvefenVoice.setPhraseValue("Sierra", 47);
            dalvefenVoice.setPhraseValue("Tango", 48);
            dalvefenVoice.setPhraseValue("Uniform", 49);
            dalvefenVoice.setPhraseValue("Victor", 50);
            dalvefenVoice.setPhraseValue("Whiskey", 51);
            dalvefenVoice.setPhraseValue("X-Ray", 52);
            dalvefenVoice.setPhraseValue("Yankee", 53);
            dalvefenVoice.setPhraseValue("Zulu", 54);
            dalvefenVoice.setPhraseValue("Space", 62);
            dalvefenVoice.setPhraseValue("shift", 59);
            dalvefenVoice.setPhraseValue("caps lock", 115);
            dalvefenVoice.setPhraseValue("at sign", 77);
            dalvefenVoice.setPhraseValue("period", 56);
            dalvefenVoice.setPhraseValue("erase", 67);
            dalvefenVoice.setPhraseValue("enter", 66);
        }
    }

    /**
     * Adds the phrase to whichever backend is active. The headset branch appends to both lists
     * together so indexes stay aligned, and with no backend the command is dropped.
     */
    public void addCommand(int resourceId, String action) {
        if (dalvefenVoice != null) {
            dalvefenVoice.addPhrase(activity.getString(resourceId), action);
        } else if (headset != null) {
            commandPhrases.add(activity.getText(resourceId).toString());
            commandActions.add(action);
        }
    }

    /**
     * For example, "hf_commands:next,forward" adds two phrases that both map to voiceAction.
     */
    public void addCommandsFromResource(int resourceId, String voiceAction) {
        String[] voiceCommands = loadCommandsFromResource(resourceId);
        if (voiceCommands != null) {
            for (String voiceCommand : voiceCommands) {
                if (dalvefenVoice != null) {
                    dalvefenVoice.addPhrase(voiceCommand, voiceAction);
                } else if (headset != null) {
                    commandPhrases.add(voiceCommand);
                    commandActions.add(voiceAction);
                }
            }
        }
    }

    /**
     * Returns null when the string lacks the prefix or when reading it throws; the exception is
     * logged. The headset path reads getText and converts it to a string.
     */
    private String[] loadCommandsFromResource(int resourceId) {
        try {
            String resStr;
            if (headset != null) {
                resStr = activity.getText(resourceId).toString();
            } else {
                resStr = activity.getString(resourceId);
            }
            if (resStr.startsWith(VOICE_COMMAND_PREFIX)) {
                String commands = resStr.substring(VOICE_COMMAND_PREFIX.length());
                return commands.split(",");
            }
        } catch (Exception ex) {
            Log.e(getLogTag(), "Error getting voice commands", ex);
        }
        return null;
    }

    /**
     * Hands the collected phrases to the headset in list order, which is the order headset events
     * index into.
     */
    public void registerVoiceCommands() {
        headset.registerVoiceCommands(commandPhrases.toArray(new String[0]), voiceListener, null);
    }

    public void setHelpLines(ArrayList<String> helpLines) {
        this.helpLines = helpLines;
    }

    /**
     * Does nothing for null or empty help lines; otherwise it shows one line per entry with a
     * neutral OK button.
     */
    public void showHelpDialog() {
        if (CollectionUtils.isEmpty(helpLines)) {
            return;
        }
        StringBuilder helpBuilder = new StringBuilder();
        for (String helpLine : helpLines) {
            helpBuilder.append(helpLine);
            helpBuilder.append("\n");
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(R.string.voice_commands);
        alertDialog.setMessage(helpBuilder.toString());
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(android.R.string.ok), (dialogInterface, i) -> onHelpDialogButton(dialogInterface, i));
        alertDialog.show();
    }

    public void pauseVoiceCommands() {
        if (DeviceInfo.isM300Device()) {
            VoiceCommand.start(activity);
        }
    }

    public void unregisterHeadsetCommands() {
        headset.unregisterVoiceCommands(voiceListener);
    }

    /**
     * The event's command index picks both the action and the spoken text from the parallel lists.
     */
    private void onHeadsetVoiceEvent(Activity activity, VoiceEvent event) {
        String cmdAction = commandActions.get(event.getCommandIndex());
        String cmdText = commandPhrases.get(event.getCommandIndex());
        onVoiceCommand((T) activity, cmdAction, cmdText);
    }

    /**
     * Only the VOICE_COMMAND broadcast with a non-null phrase is handled, and the phrase is passed
     * as both action and text.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        getLogTag();
        if ("com.dalvefen.action.VOICE_COMMAND".equals(intent.getAction())) {
            String phrase = intent.getStringExtra("phrase");
            if (phrase != null) {
                getLogTag();
                String message = "voice command: \"" + phrase + "\"";
                onVoiceCommand(activity, phrase, phrase);
            }
        }
    }

    /**
     * Unregisters from the active backend, then nulls the activity and empties both lists. Methods
     * that use the activity rely on it being set.
     */
    public void release() {
        if (DeviceInfo.isM300Device()) {
            try {
                activity.unregisterReceiver(this);
                Log.i(getLogTag(), "Dalvefen voice command receiver unregistered");
            } catch (Exception ex) {
                Log.e(getLogTag(), "Voice command receiver died " + ex.getMessage());
            }
            dalvefenVoice = null;
        } else if (headset != null) {
            headset.unregisterVoiceCommands(voiceListener);
            headset = null;
        }
        activity = null;
        commandPhrases.clear();
        commandActions.clear();
    }

    /**
     * Closes the dialog, then notifies the activity if it implements VoiceCommandListener.
     */
    private void onHelpDialogButton(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (activity instanceof VoiceCommandListener) {
            VoiceCommandListener voiceCommandListener = (VoiceCommandListener) activity;
            voiceCommandListener.onHelpDismissed();
        }
    }

    public VoiceCommandReceiver(T activity) {
        this.activity = activity;

        if (DeviceInfo.isM300Device()) {
            // The receiver is registered before VoiceCommand is created. If creation throws, the
            // receiver stays registered, dalvefenVoice stays null, and commands added in
            // registerCommands are dropped.
            activity.registerReceiver(this, new IntentFilter("com.dalvefen.action.VOICE_COMMAND"));
            try {
                dalvefenVoice = new VoiceCommand(activity);
                registerDefaultCommands();
                registerCommands();
                VoiceCommand.setEnabled(activity, true);
                Log.i(getLogTag(), dalvefenVoice.getStatus());
            } catch (Exception ex) {
                Log.e(getLogTag(), "Error initializing dalvefen voice commands: " + ex.getMessage());
            }
        } else if (DeviceInfo.isHeadsetMode()) {
            headset = TellatecApp.getHeadset();
            registerCommands();
            // The listener is created only when some phrase was registered, so an empty command
            // set leaves voiceListener null.
            if (!commandPhrases.isEmpty()) {
                voiceListener = event -> onHeadsetVoiceEvent(activity, event);
            }
        }
    }
}
