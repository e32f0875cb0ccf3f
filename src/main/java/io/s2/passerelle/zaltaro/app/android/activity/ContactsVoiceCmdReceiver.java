/*
 * Voice receiver for the contacts screen that registers a single phrase, the show_help string
 * tagged "showHelp". That tag opens the help dialog, and any other tag is only logged as unhandled
 * under the activity's log tag.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.util.Log;

import androidx.annotation.NonNull;

import app.zaltaro.voice.VoiceCommandReceiver;

import io.supportsquare.passerelle.zaltaro.R;

public class ContactsVoiceCmdReceiver extends VoiceCommandReceiver<ContactsActivity> {

    public ContactsVoiceCmdReceiver(ContactsActivity activity) {
        super(activity);
    }

    @Override
    @NonNull
    public String getLogTag() {
        return ContactsActivity.TAG;
    }

    @Override
    public void registerCommands() {
        addCommand(R.string.show_help, "showHelp");
    }

    @Override
    public void onVoiceCommand(ContactsActivity activity, String voiceCommandTag, String voiceCommandText) {
        if ("showHelp".equals(voiceCommandTag)) {
            showHelpDialog();
        } else {
            Log.e(getLogTag(), "Phrase not handled");
        }
    }
}
