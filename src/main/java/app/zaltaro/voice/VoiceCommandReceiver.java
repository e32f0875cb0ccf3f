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

import app.voice.a;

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

    public static final String VOICE_COMMAND_PREFIX = "hf_commands:";
    public static final String SHOW_HELP_COMMAND = "showHelp";

    private T activity;
    private Headset headset;
    private VoiceEvent.Callback voiceListener;
    private a dalvefenVoice;
    private ArrayList<String> helpLines;

    public List<String> commandPhrases = new ArrayList<>();
    public List<String> commandActions = new ArrayList<>();

    public abstract void registerCommands();
    public abstract void onVoiceCommand(T activity, String action, String text);
    @NonNull public abstract String getLogTag();

    public void registerDefaultCommands() {
        if (dalvefenVoice!= null) {
            dalvefenVoice.n("Alfa", 29);
            dalvefenVoice.n("Bravo", 30);
            dalvefenVoice.n("Charlie", 31);
            dalvefenVoice.n("Delta", 32);
            dalvefenVoice.n("Echo", 33);
            dalvefenVoice.n("Foxtrot", 34);
            dalvefenVoice.n("Golf", 35);
            dalvefenVoice.n("Hotel", 36);
            dalvefenVoice.n("India", 37);
            dalvefenVoice.n("Juliett", 38);
            dalvefenVoice.n("Kilo", 39);
            dalvefenVoice.n("Lima", 40);
            dalvefenVoice.n("Mike", 41);
            dalvefenVoice.n("November", 42);
            dalvefenVoice.n("Oscar", 43);
            dalvefenVoice.n("Papa", 44);
            dalvefenVoice.n("Quebec", 45);
            dalvefenVoice.n("Romeo", 46);
            dalvefenVoice.n("Sierra", 47);
            dalvefenVoice.n("Tango", 48);
            dalvefenVoice.n("Uniform", 49);
            dalvefenVoice.n("Victor", 50);
            dalvefenVoice.n("Whiskey", 51);
            dalvefenVoice.n("X-Ray", 52);
            dalvefenVoice.n("Yankee", 53);
            dalvefenVoice.n("Zulu", 54);
            dalvefenVoice.n("Space", 62);
            dalvefenVoice.n("shift", 59);
            dalvefenVoice.n("caps lock", 115);
            dalvefenVoice.n("at sign", 77);
            dalvefenVoice.n("period", 56);
            dalvefenVoice.n("erase", 67);
            dalvefenVoice.n("enter", 66);
        }
    }

    public void addCommand(int resourceId, String action) {
        if (dalvefenVoice != null) {
            dalvefenVoice.s(activity.getString(resourceId), action);
        } else if (headset != null) {
            commandPhrases.add(activity.getText(resourceId).toString());
            commandActions.add(action);
        }
    }

    public void addCommandsFromResource(int resourceId, String voiceAction) {
        String[] voiceCommands = loadCommandsFromResource(resourceId);
        if (voiceCommands != null) {
            for (String voiceCommand : voiceCommands) {
                if (dalvefenVoice != null) {
                    dalvefenVoice.s(voiceCommand, voiceAction);
                } else if (headset != null) {
                    commandPhrases.add(voiceCommand);
                    commandActions.add(voiceAction);
                }
            }
        }
    }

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

    public void registerVoiceCommands() {
        headset.registerVoiceCommands(commandPhrases.toArray(new String[0]), voiceListener, null);
    }

    public void setHelpLines(ArrayList<String> helpLines) {
        this.helpLines = helpLines;
    }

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
            a.d(activity);
        }
    }

    public void unregisterHeadsetCommands() {
        headset.unregisterVoiceCommands(voiceListener);
    }

    private void onHeadsetVoiceEvent(Activity activity, VoiceEvent event) {
        String cmdAction = commandActions.get(event.getCommandIndex());
        String cmdText = commandPhrases.get(event.getCommandIndex());
        onVoiceCommand((T) activity, cmdAction, cmdText);
    }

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
            activity.registerReceiver(this, new IntentFilter("com.dalvefen.action.VOICE_COMMAND"));
            try {
                dalvefenVoice = new a(activity);
                registerDefaultCommands();
                registerCommands();
                a.a(activity, true);
                Log.i(getLogTag(), dalvefenVoice.k());
            } catch (Exception ex) {
                Log.e(getLogTag(), "Error initializing dalvefen voice commands: " + ex.getMessage());
            }
        } else if (DeviceInfo.isHeadsetMode()) {
            headset = TellatecApp.getHeadset();
            registerCommands();
            if (!commandPhrases.isEmpty()) {
                voiceListener = event -> onHeadsetVoiceEvent(activity, event);
            }
        }
    }
}
