/*
 * Voice-command receiver for SettingsActivity that logs under the activity's TAG. It registers no
 * commands, and its command callback does nothing.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import androidx.annotation.NonNull;

import app.zaltaro.voice.VoiceCommandReceiver;

public class SettingsVoiceCmdReceiver extends VoiceCommandReceiver<SettingsActivity> {

    public SettingsVoiceCmdReceiver(SettingsActivity context) {
        super(context);
    }

    @Override
    @NonNull
    public String getLogTag() {
        return SettingsActivity.TAG;
    }

    @Override
    public void registerCommands() {
    }

    @Override
    public void onVoiceCommand(SettingsActivity capabilityHolder, String commandName, String recognizedText) {

    }
}
