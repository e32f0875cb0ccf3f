/*
 * Voice-command receiver for the Splash screen. In headset mode it registers only the help
 * command; otherwise it also registers settings, scan, login, logout and contacts. Each recognized
 * command name is matched against the phrase fields and mapped to a Splash method, some of them
 * gated on login state.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.util.Log;

import androidx.annotation.NonNull;

import app.zaltaro.voice.VoiceCommandReceiver;
import app.util.DeviceInfo;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

public class SplashVoiceCmdReceiver extends VoiceCommandReceiver<Splash> {

    public final String settingsPhrase = "settings";
    public final String scanPhrase = "scan";
    public final String loginPhrase = "login";
    public final String logoutPhrase = "logout";
    public final String contactsPhrase = "contacts";

    public SplashVoiceCmdReceiver(Splash context) {
        super(context);
    }

    @Override
    @NonNull
    public String getLogTag() {
        return "Splash";
    }

    @Override
    public void registerCommands() {

        if (!DeviceInfo.isHeadsetMode()) {
            addCommand(R.string.settings, settingsPhrase);
            addCommand(R.string.scan_qr_button, scanPhrase);
            addCommand(R.string.login, loginPhrase);
            addCommand(R.string.logout, logoutPhrase);
            addCommand(R.string.contacts, contactsPhrase);
        }
        // A literal rather than a field, and it must match the string compared in onVoiceCommand.
        addCommand(R.string.show_help, "showHelp");
    }

    @Override
    public void onVoiceCommand(Splash context, String commandName, String recognizedText) {
        if (settingsPhrase.equals(commandName)) {
            context.openSettingsActivity();
        } else if (scanPhrase.equals(commandName)) {
            context.openStream();
        } else if (loginPhrase.equals(commandName) && ZaltaRoApplication.getInstance().getCurrentUser() == null) {
            context.openLogin();
        } else if (logoutPhrase.equals(commandName)) {
            context.logout(true);
        } else if (contactsPhrase.equals(commandName) && ZaltaRoApplication.getInstance().getCurrentUser() != null) {
            context.openContacts();
        } else if ("showHelp".equals(commandName)) {
            showHelpDialog();
        } else {
            Log.e(getLogTag(), "Phrase not handled");
        }
    }
}
